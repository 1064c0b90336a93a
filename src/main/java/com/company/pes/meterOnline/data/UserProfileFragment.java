/*
 * Shows the signed-in user's profile and offers a way to report an issue. onViewCreated finds the
 * text views, shows the progress bar, reads the meter and site IDs from SessionPreferences, and
 * starts UserProfileTask with them and NetworkUtils.profileUrl. The task posts the IDs as JSON in
 * the background. onPostExecute then fills the fields from the first Data entry or shows the
 * server's ApiMessage. The report-issue link captures a screenshot of the activity and opens
 * ReportIssueDialog with it, while profileTask holds the running task and is cleared when it
 * finishes or is cancelled.
 */
package com.company.pes.meterOnline.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;
import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;

public class UserProfileFragment extends Fragment {

    private TextView userNameText, userAddressText, customerIdText, meterIdText, sanctionLoadText, sanctionLoadDgText;
    private TextView emailText, areaText, reportIssueView;
    /**
     * This field is non-null only while a fetch is in flight, and onPostExecute and onCancelled
     * both reset it.
     */
    private UserProfileTask profileTask;
    private ProgressBar loadingProgressBar;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        userNameText = view.findViewById(R.id.userName);
        userAddressText = view.findViewById(R.id.userAddress);
        emailText = view.findViewById(R.id.emailUser);
        customerIdText = view.findViewById(R.id.customer_ID);
        meterIdText = view.findViewById(R.id.meterID);
        areaText = view.findViewById(R.id.area);
        sanctionLoadText = view.findViewById(R.id.sanction);
        sanctionLoadDgText = view.findViewById(R.id.sanction_dg);

        loadingProgressBar = view.findViewById(R.id.loadingProgressBar);

        // The bar is shown before the task starts and hidden in onPostExecute once any reply,
        // including null, comes back to an attached fragment.
        loadingProgressBar.setVisibility(View.VISIBLE);

        SessionPreferences preferences = new SessionPreferences(getActivity().getBaseContext());
        HashMap<String, String> userProfile = preferences.getClientDetails();
        String meterID = userProfile.get("ClientID");
        String siteID = userProfile.get("SITE_ID");
        reportIssueView =  view.findViewById(R.id.report_issue);
        reportIssueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screenshot is captured at click time, before the bottom sheet opens, so the
                // image shows the profile screen itself.
                Bitmap screenshot =  NetworkUtils.captureScreenshot(getActivity());
                    final ReportIssueDialog dialog = ReportIssueDialog.newInstance(screenshot, getContext());
                    dialog.show(getParentFragmentManager(), "ActionBottomDialog");
            }
        });

        profileTask = new UserProfileTask(meterID, siteID);
        profileTask.execute(NetworkUtils.profileUrl);
    }

    public class UserProfileTask extends AsyncTask<String, String, String> {

        /**
         * The IDs are fixed when the task is created, so the task keeps using the session values
         * read in onViewCreated.
         */
        private final String clientId;
        private final String siteId;

        UserProfileTask(String meterId, String siteId) {
            this.clientId = meterId;
            this.siteId = siteId;
        }

        @Override
        protected String doInBackground(String... urls) {

            JSONObject jsonObject = new JSONObject();
            String result = null;
            try {
                jsonObject.accumulate("SiteID", siteId);
                jsonObject.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonObject.accumulate("MeterID", clientId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String json = jsonObject.toString();

            result = HttpUtils.postJson(urls[0], json);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The reference is cleared before the isAdded check, so it is dropped even when the
            // fragment has gone.
            profileTask = null;
            if (!isAdded()) return;
            loadingProgressBar.setVisibility(View.GONE);

            if (result != null) {
                try {

                    JSONObject jsonObject = new JSONObject(result);

                    // Only ApiStatus TRUE fills the fields, and any other status shows ApiMessage
                    // as a toast.
                    if (result != null && TextUtils.equals(jsonObject.getString("ApiStatus"), "TRUE")) {
                        JSONArray data = jsonObject.getJSONArray("Data");
                        // Only the first Data entry is read. An empty array makes get(0) throw;
                        // the catch below absorbs it and leaves the fields as they were.
                        JSONObject obj = new JSONObject(data.get(0).toString());
                        //set name ,meterID and address
                        userNameText.setText(obj.getString("MeterName"));
                        // Every occurrence of the substring null is removed, so an address sent as
                        // the text null shows as empty.
                        userAddressText.setText(obj.getString("Address").replace("null", ""));
                        emailText.setText(obj.getString("Email"));
                        // A missing key throws partway through this sequence, so fields already
                        // set keep their new values and the rest stay unchanged.
                        meterIdText.setText(getString(R.string.show_meter_ID, obj.getString("MeterID")));
                        customerIdText.setText(getString(R.string.cust_ID, obj.getString("CustomerID")));
                        areaText.setText(getString(R.string.area, obj.getString("Area")));
                        sanctionLoadText.setText(getString(R.string.SanctionLoad, obj.getString("SanctionLoad")));
                        sanctionLoadDgText.setText(getString(R.string.SanctionLoad_dg, obj.getString("SanctionLoadDg")));
                    } else {
                        Toast.makeText(getContext(), jsonObject.getString("ApiMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }



        @Override
        protected void onCancelled() {
            // This releases the reference when the task is cancelled instead of finishing, since
            // onPostExecute does not run in that case.
            profileTask = null;
        }
    }
}
