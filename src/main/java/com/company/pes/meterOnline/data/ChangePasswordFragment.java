/*
 * Lets the user set a new account password with two matching fields. submitPassword validates the
 * form and starts UpdatePasswordTask, which posts the new password with the site and meter ids
 * read in onViewCreated. The result appears as a Snackbar or as an error on the new-password
 * field. The passwordTask field blocks overlapping submits: it is set when a task starts and
 * cleared in onPostExecute or onCancelled.
 */
package com.company.pes.meterOnline.data;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import lib.net.http.client.HttpUtils;

/**
 * A screen for changing the account password.
 */
public class ChangePasswordFragment extends Fragment {
    private EditText newPasswordInput;
    private EditText verifyPasswordInput;
    private Button doneButton;
    private UpdatePasswordTask passwordTask;
    private String clientId;
    private String siteId;
    private SessionPreferences sessionPrefs;
    HashMap<String, String> sessionData = new HashMap<String, String>();

    /**
     * Accepts lengths above three, so "abcd" passes and "abc" fails. The argument must not be
     * null.
     */
    public static boolean isValidPassword(String  password) {
        return password.length() > 3;
    }

    private void submitPassword() {
        // Taps are ignored while a request is still in flight.
        if (passwordTask != null) {
            return;
        }


        // Reset errors.
        newPasswordInput.setError(null);
        verifyPasswordInput.setError(null);

        // Store values at the time of the submit attempt.
        String newPassword = newPasswordInput.getText().toString();
        String verifyPassword = verifyPasswordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // An empty or short password gets the same required-field error.
        if (TextUtils.isEmpty(newPassword) || !isValidPassword(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_field_required));
            focusView = newPasswordInput;
            cancel = true;
        }
        // Both checks always run, so both errors can show at once. The verify field is assigned
        // last, so it receives focus in that case.
        if (!TextUtils.equals(newPassword, verifyPassword)) {
            verifyPasswordInput.setError(getString(R.string.error_password_match));
            focusView = verifyPasswordInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't submit and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to update the password.
            passwordTask = new UpdatePasswordTask(newPassword);
            // One null Void argument; doInBackground does not read its params.
            passwordTask.execute((Void) null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        newPasswordInput = (EditText) view.findViewById(R.id.newPassword);
        verifyPasswordInput = (EditText) view.findViewById(R.id.verifyPassword);
        doneButton = (Button) view.findViewById(R.id.buttonDone);

        sessionPrefs = new SessionPreferences(getContext());
        // Read once per view creation. Missing keys leave the ids null in the request body.
        sessionData = sessionPrefs.getClientDetails();
        clientId = sessionData.get("ClientID");
        siteId = sessionData.get("SITE_ID");

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

    }
    private class UpdatePasswordTask extends AsyncTask<Void, String, String> {

        private final String newPassword;

        public UpdatePasswordTask(String password) {
            newPassword = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.accumulate("SiteID", siteId);
                jsonParams.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonParams.accumulate("MeterID", clientId);
                jsonParams.accumulate("PASSWORD", newPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // web-service endpoint to change password
            String url = "http://www.metering-service.example:8080/WebServicesFinal/Android/UpdatePassword";
            return HttpUtils.postJson(url, jsonParams.toString());
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so the user can submit again, even if the fragment is no longer added.
            passwordTask = null;
            if (!isAdded()) return;
            // A null result only marks the field; no Snackbar is shown.
            if (result == null) {
                newPasswordInput.setError(getString(R.string.try_again));
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(result);
                Snackbar sb;
                // Success needs ApiStatus exactly "TRUE" and an ApiMessage containing "SUCCESS".
                // Both branches show the server's ApiMessage on the same background, but only
                // failure marks and focuses the field.
                if (TextUtils.equals(json.getString("ApiStatus"), "TRUE") && json.getString("ApiMessage").contains("SUCCESS")) {
                    // The layout must contain a view with id myCoordinatorLayout to anchor the
                    // Snackbar.
                    sb = Snackbar.make(getView().findViewById(R.id.myCoordinatorLayout), json.getString("ApiMessage"), Snackbar.LENGTH_LONG);
                    sb.getView().setBackgroundResource(R.color.colorProgressBar);
                } else {
                    newPasswordInput.setError(getString(R.string.try_again));
                    newPasswordInput.requestFocus();
                    sb = Snackbar.make(getView().findViewById(R.id.myCoordinatorLayout), json.getString("ApiMessage"), Snackbar.LENGTH_LONG);
                    sb.getView().setBackgroundResource(R.color.colorProgressBar);
                }
                sb.show();
            } catch (JSONException e) {
                e.printStackTrace();
                newPasswordInput.setError(getString(R.string.try_again));
            }
        }

        @Override
        protected void onCancelled() {
            passwordTask = null;
        }
    }
}
