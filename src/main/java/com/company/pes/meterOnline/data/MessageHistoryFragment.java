/*
 * Shows the meter's SMS message history in a list fetched from a web service. onCreateView wires
 * the list, progress bar, error icon and empty-list text, then starts MessageHistoryTask, which
 * posts the site, vendor and meter IDs as JSON off the main thread. Back on the main thread,
 * onPostExecute parses the reply, refills the static HistoryRecords.smsRecords list and installs a
 * new MessageHistoryAdapter over it, or shows a toast and the error icon on failure. The view
 * fields must be set before the task runs, because onPreExecute and onPostExecute both touch them.
 */
package com.company.pes.meterOnline.data;

import android.content.Context;
import android.content.SharedPreferences;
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

public class MessageHistoryFragment extends Fragment {

    private MessageHistoryAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView errorIcon;
    private TextView noMessageText;

    public MessageHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_history_item_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        progressBar = view.findViewById(R.id.progress_bar);
        errorIcon = view.findViewById(R.id.error_icon);
        noMessageText = view.findViewById(R.id.no_msg_textView);
        SharedPreferences preferences = getActivity().getSharedPreferences("user_details", Context.MODE_PRIVATE);
        String meterID = preferences.getString("meterID", null);
        String siteID = preferences.getString("SITE_ID", null);

        new MessageHistoryTask().execute("http://www.metering-service.example:8080/WebServicesFinal/Android/MessageHistory", meterID, siteID);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public class MessageHistoryTask extends AsyncTask<String, String, String> {
        /**
         * This is evaluated when the task object is constructed, so the task must be created while
         * the fragment is attached to an activity; otherwise getActivity() returns null and
         * construction throws.
         */
        private final Context context = getActivity().getBaseContext();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... bgParams) {
            JSONObject jsonObject = new JSONObject();
            String result = null;

            SessionPreferences session = new SessionPreferences(context);
            HashMap<String, String> userProfile = session.getClientDetails();

            // The IDs sent with the request are read from the stored session under the keys
            // ClientID and SITE_ID.
            String meterID = userProfile.get("ClientID");
            String siteId = userProfile.get("SITE_ID");
            try {
                jsonObject.accumulate("SiteID", siteId);
                jsonObject.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonObject.accumulate("MeterID", meterID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String json = jsonObject.toString();
            // A null result is what onPostExecute treats as a failed request.
            result = HttpUtils.postJson(bgParams[0], json);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The reply can arrive after the fragment is detached, and returning early avoids
            // touching its views or a null context.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            JSONObject jsonObject = null;
            String apiMessage = null;
            JSONArray jsonArray = new JSONArray();
            if (result != null) {
                try {
                    jsonObject = new JSONObject(result);
                    // Data is read before ApiMessage, so a reply without a Data array throws here
                    // and leaves apiMessage null. That reply then lands in the failure branch even
                    // if its message was SUCCESS.
                    jsonArray = jsonObject.getJSONArray("Data");
                    apiMessage = jsonObject.getString("ApiMessage");
                    // An empty array with SUCCESS shows this text, and the code below still
                    // installs an adapter over the now-empty list.
                    if (jsonArray.length() == 0) {
                        noMessageText.setText("No Message History.");
                        noMessageText.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (jsonObject != null && apiMessage != null && apiMessage.equals("SUCCESS")) {
                //clear previous records
                HistoryRecords.smsRecords.clear();
                try {
                    // If loading fails partway, the records parsed so far remain in the list and
                    // are still handed to the adapter.
                    HistoryRecords.loadSmsRecords(jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The adapter holds the static list itself, so every successful fetch replaces
                // both the list contents and the adapter.
                adapter = new MessageHistoryAdapter(HistoryRecords.smsRecords);
                recyclerView.setAdapter(adapter);

            } else {
                // This branch covers a null reply, unparseable JSON, a missing field, or any
                // ApiMessage other than SUCCESS.
                Toast.makeText(getContext(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                errorIcon.setVisibility(View.VISIBLE);
            }

        }
    }

}
