/*
 * Robolectric tests that drive single screens and check how they refuse bad input and handle
 * failed or missing answers from BackendStub's HTTP server, which TestSupport starts once. Each
 * test launches an activity through TestSupport.launch, types into fields and clicks, then polls
 * with waitFor until the app's background requests have answered on the main looper.
 * BackendStub.down is a static flag seen by every test, so the one test that sets it clears it in
 * a finally block. Sessions come from TestSupport.signIn, which writes SessionPreferences directly
 * instead of going through the sign-in screen.
 */
package com.company.pes.meterOnline;

import static com.company.pes.meterOnline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.BillGenerationActivity;
import com.company.pes.meterOnline.login.GeneratePswdActivity;
import com.company.pes.meterOnline.login.OtpDialog;
import com.company.pes.meterOnline.login.RegisterAccountActivity;
import com.company.pes.meterOnline.login.VerifyIdSiteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import webservices.BackendStub;

/** The rules the jobs rest on: OTP entry, the forms' checks, the crash flag, and the screens' error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void settleRequests() {
        // settle waits until the request pool has been idle with an empty queue for three polls in
        // a row; without it, an answer from one test could change a screen or the session during
        // the next.
        settle();
    }

    @Test
    public void otpDialogMovesFocusForwardAsDigitsAreTypedAndBackAsTheyAreDeleted() {
        // The dialog needs a host activity, and VerifyIdSiteActivity launched with an empty intent
        // serves as one.
        OtpDialog dialog = new OtpDialog(launch(VerifyIdSiteActivity.class, new Intent()));
        dialog.show();
        EditText one = dialog.findViewById(R.id.editTextone);
        EditText two = dialog.findViewById(R.id.editTexttwo);
        EditText three = dialog.findViewById(R.id.editTextthree);
        EditText four = dialog.findViewById(R.id.editTextfour);
        // Focus starts on the first box so the chain can be followed: each digit entered is
        // expected to move focus to the next box, and clearing a box to move it back.
        one.requestFocus();
        one.setText("4");
        assertTrue(two.isFocused());
        two.setText("2");
        assertTrue(three.isFocused());
        three.setText("7");
        assertTrue(four.isFocused());
        // Clearing the third box while the fourth has focus sends focus to the second, the box
        // before the one cleared, so the backward move follows the box whose text changed.
        three.setText("");
        assertTrue(two.isFocused());
        two.setText("");
        assertTrue(one.isFocused());
    }

    @Test
    public void formsRefuseInvalidInput() {
        // Both form screens read the METER_ID and SITE_ID extras, so one intent serves
        // RegisterAccountActivity and GeneratePswdActivity.
        Intent meter = new Intent().putExtra("METER_ID", "M2001").putExtra("SITE_ID", "S200");
        View register = root(launch(RegisterAccountActivity.class, meter));
        // A bad address and a three-character password are refused together on one submit, each
        // field with its own error, so the second check still runs when the first fails.
        type(register, R.id.email_id, "no-at-sign");
        type(register, R.id.create_pswd, "abc");
        click(register, R.id.submit_register);
        assertEquals(register.getContext().getString(R.string.error_invalid_email), error(register, R.id.email_id));
        assertEquals(register.getContext().getString(R.string.error_invalid_password), error(register, R.id.create_pswd));

        View reset = root(launch(GeneratePswdActivity.class, meter));
        type(reset, R.id.newPassword, "abc");
        type(reset, R.id.verifyPassword, "abc");
        click(reset, R.id.buttonDone);
        // With identical entries the confirmation stays clear, while the first field still reports
        // error_field_required for a three-character value.
        assertEquals(reset.getContext().getString(R.string.error_field_required), error(reset, R.id.newPassword));
        assertNull(error(reset, R.id.verifyPassword));

        // The MESSAGE extra selects the flow; with only the site filled in, the meter field is
        // flagged and no OTP dialog opens, which the null latest dialog shows.
        View verify = root(launch(VerifyIdSiteActivity.class, new Intent().putExtra("com.company.pes.login.MESSAGE", "forgotPswd")));
        type(verify, R.id.site_id, "S100");
        click(verify, R.id.submit);
        assertEquals(verify.getContext().getString(R.string.error_field_required), error(verify, R.id.login_meterID));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otpForAnUnknownMeterOrWithNoAnswerClosesTheOtpEntryAndSaysWhy() {
        // BackendStub finds no meter M9999 at S100 and answers GenerateOTPAndroid with FALSE and
        // "Site ID and Meter ID do not match", which the screen is expected to show in a Snackbar.
        View verify = root(launch(VerifyIdSiteActivity.class, new Intent().putExtra("com.company.pes.login.MESSAGE", "RegisterAccount")));
        type(verify, R.id.site_id, "S100");
        type(verify, R.id.login_meterID, "M9999");
        click(verify, R.id.submit);
        // The dialog is captured right after the click, before the answer arrives; the failure
        // must then dismiss it and leave otpSubmit without a click listener.
        Dialog otpDialog = ShadowDialog.getLatestDialog();
        waitFor(() -> verify.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Site ID and Meter ID do not match", text(verify, com.google.android.material.R.id.snackbar_text));
        assertFalse(otpDialog.isShowing());
        assertFalse(otpDialog.findViewById(R.id.otpSubmit).hasOnClickListeners());

        // With down set, BackendStub throws before reading the request and replies with status
        // 500; the dialog must close and the service_unavailable toast appear.
        BackendStub.down = true;
        try {
            type(verify, R.id.login_meterID, "M1001");
            click(verify, R.id.submit);
            waitFor(() -> !otpDialog.isShowing());
        } finally {
            // Clearing the flag in finally keeps a failed assertion from leaving every later
            // request failing.
            BackendStub.down = false;
        }
        assertEquals(verify.getContext().getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashFlagStaysUntilTheLogIsSent() {
        signIn("S100", "M1001");
        SessionPreferences session = new SessionPreferences(RuntimeEnvironment.getApplication());
        assertFalse(session.hasCrashLog());
        // With no stored log, sendCrashLogIfPending reports true, meaning nothing is left to send.
        assertTrue("nothing to send", session.sendCrashLogIfPending("S100", "M1001"));

        session.saveCrashLog("trace");
        assertTrue(session.hasCrashLog());
        // Once a log is stored, the call returns false because it has only started the upload; the
        // flag must last until BackendStub answers, and the log text must stay readable after the
        // flag clears.
        assertFalse("a send was started", session.sendCrashLogIfPending("S100", "M1001"));
        assertTrue("kept until the backend answers", session.hasCrashLog());
        waitFor(() -> !session.hasCrashLog());
        assertEquals("trace", session.getCrashLogData());
    }

    @Test
    public void billScreenOffersAReportWhenNoBillWasGeneratedAfterAskingForStorage() {
        signIn("S200", "M2001");
        BillGenerationActivity activity = launch(BillGenerationActivity.class, new Intent());
        View bill = root(activity);
        // The test expects no bill for S200/M2001, so the screen must show the error icon and the
        // report link and add no rows to the charges table.
        waitFor(() -> bill.findViewById(R.id.report_issue_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bill.findViewById(R.id.error_icon).getVisibility());
        assertEquals(0, ((android.widget.TableLayout) bill.findViewById(R.id.simpleTableLayoutChargesInfo)).getChildCount());

        click(bill, R.id.report_issue_text);
        // Tapping the report link must ask for write and then read external storage, and must not
        // open the ActionBottomDialog sheet before the grant arrives.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog"));
        // The answer reaches the fragment that asked, which opens the report sheet.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog") != null);
    }
}
