/*
 * A registration screen that receives meter and site IDs through intent extras and lets the user
 * attach an email address and password to that account. onCreate shows the IDs and starts
 * AccountDetailsTask, which posts them and fills in the contact number, the address and, when the
 * server has one, a locked email field. The submit button or the Done key calls attemptRegister,
 * which validates the fields and runs RegisterAccountTask; on success the user is sent to
 * LoginActivity. Both tasks post JSON through HttpUtils.postJson on a background thread and update
 * views in onPostExecute. showProgress swaps the form for the spinner while the registration
 * request runs.
 */
package com.company.pes.meterOnline.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;
import app.data.remote.http.util.RequestUtils;

import com.company.pes.meterOnline.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A register screen that offers register via email/password.
 */
public class RegisterAccountActivity extends AppCompatActivity {

    // UI references.
    private EditText emailField;
    private TextView addressText;
    private TextView mobileText;
    private EditText passwordField;
    private TextView siteIdText;
    private TextView meterIdText;
    private View loginLink;
    private View formView;
    private View progressView;
    /**
     * Non-null only while a registration request is pending. attemptRegister returns early while
     * it is set, and onPostExecute or onCancelled clears it.
     */
    private RegisterAccountTask registerTask = null;
    private AccountDetailsTask fetchTask = null;
    /**
     * Copied from the intent extras in onCreate and stay null when the intent has none. Both tasks
     * send them as SiteID and MeterID.
     */
    private String meterId, siteId;


    @Override
    public void onBackPressed(){
        // The super call finishes this activity. LoginActivity is then started with
        // FLAG_ACTIVITY_CLEAR_TOP, so an existing login instance in the task is reused and
        // everything above it is removed.
        super.onBackPressed();
        Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
        // Clear the activities above the login screen
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Fades the form and the spinner in opposite directions. Because show is final, both listeners
     * capture it. With show=true the form becomes GONE and fades to alpha 0, while the spinner
     * becomes VISIBLE and fades to 1. Visibility is set again in onAnimationEnd, so the final
     * state matches show even after the alpha animation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The platform's short animation duration in milliseconds, shared by both fades so
            // they finish together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only checks for an '@': "a@" passes and "user.example" fails.
     */
    private boolean isValidEmail(String emailAddr) {
        return (emailAddr.contains("@"));
    }

    private boolean isValidPassword(String password) {
        // Requires at least four characters: "abc" is rejected and "abcd" is accepted.
        return password.length() > 3;
    }

    /**
     * Validates the email and password fields and starts the register request
     */
    private void attemptRegister() {

        // Ignores repeated taps or Done presses while a registration request is still pending.
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);


        // Store values at the time of the register attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();


        boolean cancel = false;
        View focusView = null;


        // Password is checked before email, so when both are invalid both fields get errors but
        // focusView ends on the email field.
        if (TextUtils.isEmpty(password) || !isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt create account and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress(true);
            RequestUtils.beforeRequest(this);
            // The task gets the IDs from the intent and the email and password as they were when
            // the user submitted.
            registerTask = new RegisterAccountTask(meterId, siteId, email, password);
            // The URL becomes params[0] in doInBackground.
            registerTask.execute("http://www.meter-service.example:8080/WebServicesFinal/Android/AndroidRegister");
        }
    }

    /**
     * Binds the views, reads the meter and site IDs and loads the account details.
     *
     * @param savedInstanceState The saved state of the activity.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);

        emailField = (EditText) findViewById(R.id.email_id);

        addressText = (TextView) findViewById(R.id.userAddress);
        mobileText = (TextView) findViewById(R.id.userMobile);
        siteIdText = (TextView) findViewById(R.id.userSiteID);
        meterIdText = (TextView) findViewById(R.id.userMeterID);
        // Opens LoginActivity and finishes this screen. Unlike onBackPressed, it sets no intent
        // flags.
        loginLink = (TextView) findViewById(R.id.go_to_login);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        passwordField = (EditText) findViewById(R.id.create_pswd);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action ID reported for the Enter key, so both the soft-keyboard
                // Done action and Enter submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        Button registerButton = (Button) findViewById(R.id.submit_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        formView = findViewById(R.id.rootView);
        progressView = findViewById(R.id.ProgressBar);


        // Without extras the ID labels keep their layout text and both IDs stay null.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            meterId = extras.getString("METER_ID");
            siteId = extras.getString("SITE_ID");
            meterIdText.setText("MeterID : " + meterId);
            siteIdText.setText("SiteID : " + siteId);
        }


        // Runs on every creation, whether or not the IDs were found. The URL comes from
        // RequestUtils and becomes strings[0] in doInBackground.
        fetchTask = new AccountDetailsTask(meterId, siteId);
        fetchTask.execute(RequestUtils.ACCOUNT_DETAILS_URL);

    }


    /**
     * Posts the account IDs with the chosen email and password, and interprets the JSON reply on
     * the UI thread.
     */
    public class RegisterAccountTask extends AsyncTask<String, Void, String> {

        private final String meterId, siteId, email, password;

        RegisterAccountTask(String meterId, String siteId, String email, String password) {
            this.email = email;
            this.password = password;
            this.meterId = meterId;
            this.siteId = siteId;

        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            JSONObject json = new JSONObject();
            try {
                // If building the body throws JSONException, the error is only logged and the
                // request still goes out with the keys added so far.
                json.accumulate("SiteID", siteId);
                json.accumulate("VendorID", "PesAndroid");
                json.accumulate("MeterID", meterId);
                json.accumulate("EMAIL_ID", email);
                json.accumulate("PASSWORD", password);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            response = HttpUtils.postJson(params[0], json.toString());
            return response;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Cleared first so the user can submit again whatever the outcome.
            registerTask = null;
            showProgress(false);


            // A null response only hides the progress view; no message is shown.
            if (response != null) {
                try {
                    JSONObject jsonAPIObject = new JSONObject(response);


                    // Success requires ApiStatus to be exactly "TRUE" and ApiMessage exactly
                    // "SUCCESS". A missing key makes getString throw JSONException, which ends in
                    // the service-unavailable notice.
                    if (response != null && TextUtils.equals(jsonAPIObject.getString("ApiStatus"), "TRUE") && TextUtils.equals(jsonAPIObject.getString("ApiMessage"), "SUCCESS")) {
                        Toast.makeText(getApplicationContext(), "User Registered Successfully!!", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // ApiStatus "TRUE" with any other message is treated as an already
                        // registered email, so the login link is revealed. Any other status shows
                        // the server's message as a toast.
                        if (TextUtils.equals(jsonAPIObject.getString("ApiStatus"), "TRUE")) {
                            // Email already registered => show the login link
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.RegisterCoordinatorLayout), "Already Registered", Snackbar.LENGTH_LONG);
                            View snackView = snackbar.getView();
                            snackView.setBackgroundResource(R.color.colorProgressBar);
                            snackbar.show();
                            loginLink.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getApplicationContext(), jsonAPIObject.getString("ApiMessage"), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException jObjErr) {
                    jObjErr.printStackTrace();
                    NetworkUtils.showServiceUnavailable(RegisterAccountActivity.this);
                }
            }
        }
        @Override
        protected void onCancelled() {
            registerTask = null;
            showProgress(false);
        }
    }

    /**
     * Fetches the account's contact details for the given IDs and fills the read-only fields. It
     * also locks the email field when the server already holds an email.
     */
    public class AccountDetailsTask extends AsyncTask<String, String, String> {

        private final String meterId, siteId;

        AccountDetailsTask(String meterId, String siteId) {
            this.meterId = meterId;
            this.siteId = siteId;

        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            JSONObject json = new JSONObject();
            try {
                json.accumulate("SiteID", siteId);
                json.accumulate("VendorID", "PesAndroid");
                json.accumulate("MeterID", meterId);

            } catch (JSONException je) {
                je.printStackTrace();
            }
            response = HttpUtils.postJson(strings[0], json.toString());
            return response;

        }

        @Override
        protected void onPreExecute() {
            // Shows only the spinner; unlike showProgress it leaves the form visible.
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final String response) {
            fetchTask = null;
            progressView.setVisibility(View.GONE);
            JSONArray jsonData = new JSONArray();

            if (response != null) {
                try {
                    JSONObject jsonAPIObject = new JSONObject(response);


                    if (response != null && TextUtils.equals(jsonAPIObject.getString("ApiStatus"), "TRUE")) {
                        // Only the first element of Data is used. An empty array makes get(0)
                        // throw JSONException, which is logged, and the detail fields stay
                        // unfilled.
                        jsonData = jsonAPIObject.getJSONArray("Data");
                        // The element is converted to text and parsed again as a JSONObject.
                        JSONObject jsonDataValue = new JSONObject(jsonData.get(0).toString());
                        mobileText.setText("Contact : " + jsonDataValue.getString("MobileNo"));
                        // Removes every occurrence of the text "null": "12 Main St null" becomes
                        // "12 Main St ".
                        addressText.setText("Address : " + jsonDataValue.getString("Address").replace("null", ""));

                        // The same '@' test as isValidEmail. When it passes, the stored email is
                        // shown, editing is disabled and "Already Registered" is announced, so the
                        // user cannot register a different address.
                        if (jsonDataValue.getString("Email").contains("@")) {
                            emailField.setText(jsonDataValue.getString("Email"));
                            emailField.setEnabled(false);
                            // Email already registered
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.RegisterCoordinatorLayout), "Already Registered", Snackbar.LENGTH_LONG);
                            View snackView = snackbar.getView();
                            snackView.setBackgroundResource(R.color.colorProgressBar);
                            snackbar.show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), jsonAPIObject.getString("ApiMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jObjErr) {
                    // Parse errors are only logged here, with no service-unavailable notice as in
                    // the register task.
                    jObjErr.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Only clears the reference; the progress view is left as it is.
            fetchTask = null;
        }
    }
}
