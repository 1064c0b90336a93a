/*
 * Activity that collects a new password twice, checks it locally, then posts it to the
 * password-update service with the site and meter IDs from its launching intent. The background
 * task reports back on the main thread. A success answer shows a toast and returns to login, while
 * any other answer, or no answer, is shown as an error on the new-password field.
 */
package com.company.pes.meterOnline.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import lib.net.http.client.HttpUtils;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.data.ChangePasswordFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password for a meter whose owner proved it by OTP.
 */
public class GeneratePswdActivity extends AppCompatActivity {

    private EditText newPasswordInput;
    private EditText verifyPasswordInput;
    private String meterId, siteId;
    /**
     * Non-null while a request is in flight and cleared in onPostExecute, so it also blocks a
     * second submit.
     */
    private GeneratePasswordTask passwordTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_change_password);

        newPasswordInput = (EditText) findViewById(R.id.newPassword);
        verifyPasswordInput = (EditText) findViewById(R.id.verifyPassword);
        // Both IDs come from the launching intent and are sent unchanged with the new password.
        meterId = getIntent().getStringExtra("METER_ID");
        siteId = getIntent().getStringExtra("SITE_ID");

        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        if (passwordTask != null) {
            return;
        }
        newPasswordInput.setError(null);
        verifyPasswordInput.setError(null);

        String newPassword = newPasswordInput.getText().toString();
        String verifyPassword = verifyPasswordInput.getText().toString();

        View focusView = null;
        // Both checks always run, so both fields can show errors at once; the mismatch check comes
        // second, so its field gets focus.
        if (!ChangePasswordFragment.isValidPassword(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_field_required));
            focusView = newPasswordInput;
        }
        if (!TextUtils.equals(newPassword, verifyPassword)) {
            verifyPasswordInput.setError(getString(R.string.error_password_match));
            focusView = verifyPasswordInput;
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // A new task is made per request, since an AsyncTask can be executed only once.
            passwordTask = new GeneratePasswordTask(newPassword);
            passwordTask.execute("http://www.metering-service.example:8080/WebServicesFinal/Android/UpdatePassword");
        }
    }

    private class GeneratePasswordTask extends AsyncTask<String, Void, String> {

        private final String newPassword;

        GeneratePasswordTask(String password) {
            newPassword = password;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.accumulate("SiteID", siteId);
                jsonParams.accumulate("VendorID", "PesAndroid");
                jsonParams.accumulate("MeterID", meterId);
                jsonParams.accumulate("PASSWORD", newPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs off the main thread; HttpUtils.postJson returns null on any I/O failure or
            // non-200 status.
            return HttpUtils.postJson(params[0], jsonParams.toString());
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so that every outcome, including a parse failure, lets the user submit
            // again.
            passwordTask = null;
            if (result == null) {
                newPasswordInput.setError(getString(R.string.try_again));
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Success needs ApiStatus to be exactly TRUE and ApiMessage to contain SUCCESS, so
                // a message such as Password updated SUCCESSFULLY passes. A missing key throws
                // JSONException, which is only printed and leaves the form as it is.
                if (TextUtils.equals(json.getString("ApiStatus"), "TRUE") && json.getString("ApiMessage").contains("SUCCESS")) {
                    Toast.makeText(getApplicationContext(), json.getString("ApiMessage"), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(GeneratePswdActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // The server's own message is shown as the error.
                    newPasswordInput.setError(json.getString("ApiMessage"));
                    newPasswordInput.requestFocus();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
