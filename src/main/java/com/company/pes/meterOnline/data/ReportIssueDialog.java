/*
 * Bottom-sheet dialog for sending user feedback together with a screenshot and the user's meter
 * and site IDs. newInstance stores the screenshot in a static field. onViewCreated wires the
 * views, shows the screenshot and reads the IDs from SessionPreferences. The report button hands
 * everything to ErrorReporter.sendErrorLog tagged FEEDBACK. Both the cancel and report actions
 * close the sheet through slideOutAndDismiss, which animates the container downward and dismisses
 * only when the animation ends.
 */
package com.company.pes.meterOnline.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.ErrorReporter;
import com.company.pes.meterOnline.common.SessionPreferences;

public class ReportIssueDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    private EditText reportIssueEditText;
    /**
     * The screenshot is static rather than an argument, so every instance shares it. Each
     * newInstance call replaces the bitmap shown by any dialog created later, including one the
     * system recreates.
     */
    private static Bitmap screenshot;
    private TextView meterIdText, siteIdText, cancelActionView;
    private ImageView screenshotView;
    private Button reportButton;
    private String meterId, siteId;

    public static ReportIssueDialog newInstance(Bitmap screenshot, Context context) {
        ReportIssueDialog.screenshot = screenshot;
        return new ReportIssueDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        meterIdText = view.findViewById(R.id.meterID);
        siteIdText = view.findViewById(R.id.site_id);
        screenshotView = view.findViewById(R.id.image_screenshot);
        reportIssueEditText = view.findViewById(R.id.report_issue_editText);

        cancelActionView = view.findViewById(R.id.cancel_action_dialog);
        cancelActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slide the bottom sheet container out before dismissing
                slideOutAndDismiss((View) v.getParent().getParent());
                // The highlight switches to this colour while the slide runs, and onAnimationEnd
                // sets it back to colorPrimary.
                reportButton.setHighlightColor(getResources().getColor(R.color.colorSplashText));
            }
        });

        reportButton = view.findViewById(R.id.report_issue_btn);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.equals compares contents, so only a truly empty field is rejected and
                // whitespace alone counts as text.
                if (TextUtils.equals(reportIssueEditText.getText(), "")) {
                    reportIssueEditText.setError(getString(R.string.error_field_required));
                } else {
                    // meterId and siteId are read at click time, by which point the end of
                    // onViewCreated has filled them from the session.
                    new ErrorReporter().sendErrorLog(screenshot, siteId, meterId,
                            "FEEDBACK", getActivity().getApplicationContext(),
                            reportIssueEditText.getText().toString());
                    // This assumes the button sits two levels below the sheet container in the
                    // layout, because that grandparent view is the one that slides away.
                    slideOutAndDismiss((View) v.getParent().getParent());
                    reportButton.setHighlightColor(getResources().getColor(R.color.colorSplashText));
                }
            }
        });
        if (screenshot != null){
            screenshotView.setImageBitmap(screenshot);
        }
        SessionPreferences preferences = new SessionPreferences(getContext());
        meterId = preferences.getClientDetails().get("ClientID");
        siteId = preferences.getClientDetails().get("SITE_ID");
        meterIdText.setText("Meter ID : "+meterId);
        siteIdText.setText("Site ID : "+siteId);
    }

    public void slideOutAndDismiss(View view) {
        // The view moves from its current spot to one full height below. For example, a 600 px
        // tall sheet ends 600 px lower, entirely below where it started.
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                view.getHeight());
        animate.setDuration(1000);
        // Fill-after keeps the view at its end position, so it doesn't jump back for a frame
        // before dismiss runs.
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits for the one-second slide, so the sheet is off screen before the
                // fragment is removed.
                dismiss();
                reportButton.setHighlightColor(getResources().getColor(R.color.colorPrimary));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animate);
    }

}
