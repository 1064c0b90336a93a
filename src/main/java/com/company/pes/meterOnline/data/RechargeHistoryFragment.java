/*
 * Shows the meter's recharge history, fetched from a web service into a list. A
 * RechargeHistoryTask is started from both onCreateView and onResume, so two requests run on first
 * display and each later resume sends another. Each task posts site, vendor and meter IDs as JSON
 * in the background. onPostExecute then parses the reply, refills the static
 * HistoryRecords.rechargeRecords list and installs a fresh RechargeHistoryAdapter, or shows a
 * toast and the error icon. Because every completed request replaces the list and the adapter, the
 * last reply to finish is what stays on screen.
 */
package com.company.pes.meterOnline.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.net.http.client.HttpUtils;
import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.records.HistoryRecords;

public class RechargeHistoryFragment extends Fragment {


    private RechargeHistoryAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView errorIcon;
    private TextView noRechargeText;

    public RechargeHistoryFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // AsyncTask.execute queues tasks on a single serial executor, so this request runs only
        // after any earlier one has finished.
        new RechargeHistoryTask().execute("http://www.metering-service.example:8080/WebServicesFinal/Android/RechargeHistory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_history_item_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressBar = view.findViewById(R.id.progress_bar);
        errorIcon = view.findViewById(R.id.error_icon);
        noRechargeText = view.findViewById(R.id.no_msg_textView);

        new RechargeHistoryTask().execute("http://www.metering-service.example:8080/WebServicesFinal/Android/RechargeHistory");
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public class RechargeHistoryTask extends AsyncTask<String, Void, String> {
        /**
         * This is evaluated at construction, so the task must be created while the fragment has an
         * activity; both onResume and onCreateView run while the fragment is attached.
         */
        private final Context context = getActivity().getBaseContext();

        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... bgParams) {
            JSONObject jsonObject = new JSONObject();
            String result, json;
            SessionPreferences preferences = new SessionPreferences(context);
            HashMap<String, String> userProfile = preferences.getClientDetails();

            // The IDs are read from the saved session on the background thread.
            String meterID = userProfile.get("ClientID");
            String siteId = userProfile.get("SITE_ID");
            try {
                jsonObject.accumulate("SiteID", siteId);
                jsonObject.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonObject.accumulate("MeterID", meterID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            json = jsonObject.toString();
            result = HttpUtils.postJson(bgParams[0], json);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // This check stops a late reply from updating views or showing a toast after the
            // fragment is detached.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            JSONObject jsonObject = null;
            String apiMessage = null;
            JSONArray jsonArray = new JSONArray();
            if (result != null) {
                try {
                    jsonObject = new JSONObject(result);
                    // If Data is missing, the exception skips the ApiMessage read, so the reply
                    // counts as failed whatever its message says.
                    jsonArray = jsonObject.getJSONArray("Data");
                    apiMessage = jsonObject.getString("ApiMessage");
                    if (jsonArray.length() == 0) {
                        noRechargeText.setText("No Recharge History.");
                        noRechargeText.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (jsonObject != null && apiMessage != null && apiMessage.equals("SUCCESS")) {
                // The list is emptied before loading so the shared list holds only this reply's
                // records; if loading fails partway, the rows parsed so far are kept.
                HistoryRecords.rechargeRecords.clear();
                try {
                    HistoryRecords.loadRechargeRecords(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter = new RechargeHistoryAdapter(HistoryRecords.rechargeRecords);
                recyclerView.setAdapter(adapter);

            } else {
                // This branch is reached for a null reply, malformed JSON, a missing field, or a
                // message other than SUCCESS.
                Toast.makeText(getContext(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                errorIcon.setVisibility(View.VISIBLE);
            }

        }
    }
}
