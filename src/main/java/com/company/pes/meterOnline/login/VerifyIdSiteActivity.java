/*
 * A screen that takes a site and meter ID, has a one-time code sent, and once the user types the
 * matching code in OtpDialog, moves on to GeneratePswdActivity or RegisterAccountActivity. The
 * choice depends on the action string in the launching intent. The submit button, or Done on the
 * site field, calls requestOtp, which validates the IDs, shows the dialog and starts
 * RequestOtpTask. The task generates a four-digit code into the shared otpValue field and posts it
 * with the IDs. Its onPostExecute either wires the dialog's submit button to compare the typed
 * code with otpValue, or hides the dialog and shows the server message. requestTask blocks a
 * second request until the first finishes.
 */
package com.company.pes.meterOnline.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;
import app.data.remote.http.util.RequestUtils;

import com.company.pes.meterOnline.R;
import com.google.android.material.snackbar.Snackbar;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyIdSiteActivity extends AppCompatActivity {


    private EditText siteIdField;
    private EditText meterIdField;
    private Button submitButton;
    /**
     * Written in doInBackground and read by onPostExecute and by the dialog's submit listener.
     * Each new request replaces it, so an earlier code no longer matches.
     */
    private String otpValue;
    /**
     * Created in bindViews before any request, so requestOtp and onBackPressed can use it.
     */
    private OtpDialog otpDialog;
    private TextView loginLink;
    private RequestOtpTask requestTask = null;

    private void requestOtp(String action) {

        if (requestTask != null) {
            return;
        }

        // Reset errors.
        siteIdField.setError(null);
        meterIdField.setError(null);

        // Store values at the time of the request.
        String siteId = siteIdField.getText().toString();
        String meterId = meterIdField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Site is checked before meter, so when both are empty focus ends on the meter field.
        if (TextUtils.isEmpty(siteId)) {
            siteIdField.setError(getString(R.string.error_field_required));
            focusView = siteIdField;
            cancel = true;
        }

        if (TextUtils.isEmpty(meterId)) {
            meterIdField.setError(getString(R.string.error_field_required));
            focusView = meterIdField;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show the OTP dialog, and kick off a background task to
            // request the OTP.
            RequestUtils.beforeRequest(this);
            // The dialog appears before the reply arrives. Its views exist only after show(),
            // which is why showOtpDialog looks them up after showing it.
            if (!otpDialog.isShowing()) {
                otpDialog.show();
            }
            // The context argument is accepted but not stored by the constructor.
            requestTask = new RequestOtpTask(getBaseContext(), meterId, siteId, action);
            // No URL is passed; doInBackground picks it from the action.
            requestTask.execute();
        }
    }

    private class RequestOtpTask extends AsyncTask<String, String, String> {
        private final String siteId, meterId, action;

        RequestOtpTask(Context context, String meterId, String siteId, String action) {
            this.meterId = meterId;
            this.siteId = siteId;
            this.action = action;
        }

        /**
         * Both actions pass METER_ID and SITE_ID, which RegisterAccountActivity reads in onCreate.
         * Any other action value opens nothing.
         */
        private void proceedToNextScreen() {

            if (action.equals("forgotPswd")) {
                Intent intent = new Intent(VerifyIdSiteActivity.this, GeneratePswdActivity.class);
                intent.putExtra("METER_ID", meterId);
                intent.putExtra("SITE_ID", siteId);
                startActivity(intent);
                finish();
            }
            if (action.equals("RegisterAccount")) {
                Intent intent = new Intent(VerifyIdSiteActivity.this, RegisterAccountActivity.class);
                intent.putExtra("METER_ID", meterId);
                intent.putExtra("SITE_ID", siteId);
                startActivity(intent);
                finish();
            }

        }

        private String generateOtp() {
            SecureRandom rand = new SecureRandom();
            // nextInt(10000) yields 0 to 9999, and %04d pads with zeros: 427 becomes "0427". The
            // code therefore always has four characters, one per dialog box.
            int otpValue = rand.nextInt(10000);
            String printOtp = String.format("%04d", otpValue);
            return printOtp;
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            String url = null;
            JSONObject json = new JSONObject();
            // Generated before the request so the code goes into the JSON body and is available
            // when the reply is checked.
            otpValue = generateOtp();
            try {

                // Both recognised actions send the same body to the same URL. Any other action
                // leaves response null, which onPostExecute reports as service unavailable.
                if (action.equals("forgotPswd")) {
                    json.accumulate("SiteID", siteId);
                    json.accumulate("VendorID", "PesAndroid");
                    json.accumulate("OTP", otpValue);
                    json.accumulate("MeterID", meterId);
                    url = "http://www.meter-service.example:8080/WebServicesFinal/Android/GenerateOTPAndroid";
                    response = HttpUtils.postJson(url, json.toString());
                    return response;
                }

                if (action.equals("RegisterAccount")) {
                    json.accumulate("SiteID", siteId);
                    json.accumulate("VendorID", "PesAndroid");
                    json.accumulate("OTP", otpValue);
                    json.accumulate("MeterID", meterId);
                    url = "http://www.meter-service.example:8080/WebServicesFinal/Android/GenerateOTPAndroid";
                    response = HttpUtils.postJson(url, json.toString());
                    return response;
                }

            } catch (JSONException jErr) {
                jErr.printStackTrace();
            }
            return response;
        }

        /**
         * Reuses the dialog if it is already showing and replaces its submit button's click
         * listener with one that reads otpValue when clicked.
         */
        void showOtpDialog() {
            if (!otpDialog.isShowing()) {
                otpDialog.show();
            }
            final TextView otpMsg = (TextView) otpDialog.findViewById(R.id.OTPmsg);
            Button otpSubmitView = (Button) otpDialog.findViewById(R.id.otpSubmit);
            otpSubmitView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Concatenate the four digits and match them against the generated OTP.
                    String otpDialogInput = otpDialog.digitOne.getText().toString() +
                            otpDialog.digitTwo.getText().toString() +
                            otpDialog.digitThree.getText().toString() +
                            otpDialog.digitFour.getText().toString();
                    // Empty boxes shorten the input: "0", "4", "" and "7" give "047", which never
                    // equals a four-digit code.
                    if (otpDialog.matchesOtp(otpValue, otpDialogInput)) {
                        proceedToNextScreen();
                        // Navigation starts before the dialog is dismissed.
                        otpDialog.dismiss();
                    } else {
                        // On a mismatch the dialog stays open with an error title and message in
                        // the accent colour; the boxes are not cleared.
                        otpDialog.setTitle("Please Enter Correct OTP");
                        otpMsg.setText("Please Enter Correct OTP");
                        otpMsg.setTextColor(getResources().getColor(R.color.colorAccent));
                    }

                }
            });
        }

        @Override
        protected void onPostExecute(final String response) {
            requestTask = null;

            if (response != null) {
                try {
                    JSONObject jsonAPIObject = new JSONObject(response);
                    // With ApiStatus "TRUE", the dialog is wired for input only if ApiMessage
                    // contains the generated code; otherwise it is hidden. In both cases the code
                    // digits and every '=' are removed before the message is shown: "Code=0427"
                    // with code "0427" becomes "Code".
                    if (response != null && TextUtils.equals(jsonAPIObject.getString("ApiStatus"), "TRUE")) {
                        Snackbar snackbar;
                        if (jsonAPIObject.getString("ApiMessage").contains(otpValue)) {
                            showOtpDialog();
                            snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), jsonAPIObject.getString("ApiMessage").replace(otpValue, "").replace("=", ""), Snackbar.LENGTH_LONG);
                        } else {
                            snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), jsonAPIObject.getString("ApiMessage").replace(otpValue, "").replace("=", ""), Snackbar.LENGTH_LONG);
                            // hide() keeps the dialog instance, so the next requestOtp can show it
                            // again.
                            otpDialog.hide();
                        }
                        if (snackbar != null) {
                            View snackView = snackbar.getView();
                            snackView.setBackgroundResource(R.color.colorProgressBar);
                            snackbar.show();
                        }

                    } else {
                        otpDialog.hide();
                        Snackbar.make(findViewById(R.id.myCoordinatorLayout), jsonAPIObject.getString("ApiMessage"), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException jObjErr) {
                    // A non-JSON reply or a missing key hides the dialog and shows the
                    // service-unavailable notice.
                    jObjErr.printStackTrace();
                    otpDialog.hide();
                    NetworkUtils.showServiceUnavailable(VerifyIdSiteActivity.this);
                }
            } else {
                otpDialog.hide();
                NetworkUtils.showServiceUnavailable(VerifyIdSiteActivity.this);
            }
        }

        @Override
        protected void onCancelled() {
            requestTask = null;
        }
    }

    /**
     * Only constructs the dialog; its layout is inflated on the first show().
     */
    void bindViews() {
        siteIdField = (EditText) findViewById(R.id.site_id);
        meterIdField = (EditText) findViewById(R.id.login_meterID);
        submitButton = (Button) findViewById(R.id.submit);
        loginLink = (TextView) findViewById(R.id.go_login);
        otpDialog = new OtpDialog(VerifyIdSiteActivity.this);

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VerifyIdSiteActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (otpDialog != null) {
            // Dialog.onBackPressed cancels the dialog when it is cancelable, before the activity
            // handles Back itself.
            otpDialog.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_id_site);

        bindViews();

        Intent fromLogin = getIntent();
        Bundle extras = fromLogin.getExtras();
        String action = null;
        if (extras != null) {
            // When the extra is missing, action stays null and neither the submit button nor Done
            // sends a request.
            action = extras.getString("com.company.pes.login.MESSAGE");
        }
        // The forgot-password flow hides the login link. Every other case hides the action bar
        // instead.
        if (action != null && action.equals("forgotPswd")) {
            loginLink.setVisibility(View.GONE);
        } else {
            // Disable the toolbar when registering an account
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().hide();
        }
        // A final copy so the anonymous listeners below can capture the action.
        final String chosenAction = action;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chosenAction != null) {
                    requestOtp(chosenAction);
                }
            }
        });

        siteIdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the site field shows the dialogMsg snackbar before requesting. The
                // submit button requests without it.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    if (chosenAction != null) {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), getString(R.string.dialogMsg), Snackbar.LENGTH_LONG);
                        if (snackbar != null) {
                            View snackView = snackbar.getView();
                            snackView.setBackgroundResource(R.color.colorProgressBar);
                            snackbar.show();
                        }
                        requestOtp(chosenAction);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
