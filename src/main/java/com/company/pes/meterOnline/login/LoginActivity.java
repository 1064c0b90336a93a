/*
 * Activity that checks three sign-in fields, posts them as JSON to the login service in a
 * background task, and on success stores the session and moves to MainActivity. The
 * forgot-password and register links both open VerifyIdSiteActivity and differ only in a string
 * extra. A single LoginTask reference allows one request at a time and shows the progress view
 * from the start of a request to its end.
 */
package com.company.pes.meterOnline.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.data.remote.http.util.RequestUtils;
import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via site ID, meter ID and password.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText siteIdField;
    private EditText meterIdField;
    private EditText passwordField;
    private View progressView;
    /**
     * Non-null from the start of a request until onPostExecute or onCancelled clears it.
     */
    private LoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        siteIdField = (EditText) findViewById(R.id.site_id);
        meterIdField = (EditText) findViewById(R.id.login_meterID);
        passwordField = (EditText) findViewById(R.id.password);
        progressView = findViewById(R.id.login_progress);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVerifyIdSite("forgotPswd");
            }
        });
        findViewById(R.id.register_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVerifyIdSite("RegisterAccount");
            }
        });
    }

    private void openVerifyIdSite(String action) {
        Intent intent = new Intent(LoginActivity.this, VerifyIdSiteActivity.class);
        // This extra is the only difference between the launches made by the two links.
        intent.putExtra("com.company.pes.login.MESSAGE", action);
        startActivity(intent);
    }

    /**
     * Validates the fields and starts the login request.
     */
    private void attemptLogin() {
        // A tap while a request is running is ignored.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        siteIdField.setError(null);
        meterIdField.setError(null);
        passwordField.setError(null);

        String siteId = siteIdField.getText().toString();
        String meterId = meterIdField.getText().toString();
        String password = passwordField.getText().toString();

        View focusView = null;
        // The checks run password, then meter ID, then site ID, so the last failing check takes
        // focus. For example, with site ID and password both empty, both fields show errors and
        // site ID gets focus.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        }
        if (TextUtils.isEmpty(meterId)) {
            meterIdField.setError(getString(R.string.error_field_required));
            focusView = meterIdField;
        }
        if (TextUtils.isEmpty(siteId)) {
            siteIdField.setError(getString(R.string.error_field_required));
            focusView = siteIdField;
        }
        if (focusView != null) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // The keyboard is hidden before the progress view appears.
            RequestUtils.beforeRequest(this);
            loginTask = new LoginTask(siteId, meterId, password);
            loginTask.execute("http://www.meter-service.example:8080/WebServicesFinal/Android/AndroidLogin");
        }
    }

    /**
     * Holds the three field values captured when the button was tapped, so later edits to the form
     * don't change what is sent.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        private final String siteId, meterId, password;

        LoginTask(String siteId, String meterId, String password) {
            this.siteId = siteId;
            this.meterId = meterId;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("SiteID", siteId);
                json.accumulate("VendorID", "PesAndroid");
                json.accumulate("MeterID", meterId);
                json.accumulate("PASSWORD", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Uses the same JSON keys and fixed VendorID as the password update; a null reply
            // means the POST failed or the status was not 200.
            return HttpUtils.postJson(params[0], json.toString());
        }

        @Override
        protected void onPostExecute(final String response) {
            // Reset before anything else so the form can be submitted again whatever the outcome.
            loginTask = null;
            progressView.setVisibility(View.GONE);

            if (response == null) {
                // A null reply is split by connectivity: with a connected network the service is
                // reported unavailable, otherwise the device is reported offline.
                if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
                    NetworkUtils.showServiceUnavailable(LoginActivity.this);
                } else {
                    NetworkUtils.showNetworkError(LoginActivity.this);
                }
                return;
            }
            try {
                JSONObject jsonAPIObject = new JSONObject(response);
                // Unlike the password update, login needs ApiMessage to equal SUCCESS exactly.
                if (TextUtils.equals(jsonAPIObject.getString("ApiStatus"), "TRUE") && TextUtils.equals(jsonAPIObject.getString("ApiMessage"), "SUCCESS")) {
                    // Saved before MainActivity starts, since that activity checks the stored
                    // session in onCreate.
                    new SessionPreferences(LoginActivity.this).saveClientSession(meterId, siteId);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing removes the login screen from the back stack, so Back from the
                    // main screen does not return here.
                    finish();
                } else {
                    // Any other answer puts the server's message on the password field; a missing
                    // key is only printed.
                    passwordField.setError(jsonAPIObject.getString("ApiMessage"));
                    passwordField.requestFocus();
                }
            } catch (JSONException jObjErr) {
                jObjErr.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Same reset as onPostExecute, so a cancelled request doesn't block later logins or
            // leave the progress view showing.
            loginTask = null;
            progressView.setVisibility(View.GONE);
        }
    }
}
