/*
 * Fetches the current notice for the user's site and shows it in a single text view. onCreateView
 * reads the client and site IDs from SessionPreferences into fields and starts NoticeBoardTask.
 * That task posts the vendor and site IDs as JSON in the background and hands the raw reply to
 * onPostExecute. There the text first falls back to the default notice and is replaced only when
 * the reply reports success and carries a notice. The progress bar is shown in onPreExecute and
 * hidden at the end of onPostExecute.
 */
package com.company.pes.meterOnline.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;
import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;

/**
 * A simple {@link Fragment} subclass.
 */
public class NoticeBoardFragment extends Fragment {

    /**
     * The context is kept for the network-availability check in onPostExecute, which runs after
     * onCreateView has returned.
     */
    private Context context;
    private SessionPreferences userSession;
    private TextView noticeTextView;
    private String siteId, clientId;
    private ProgressBar progressBar;

    public NoticeBoardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_board, container, false);
        context = getContext();
        userSession = new SessionPreferences(context);
        noticeTextView = view.findViewById(R.id.notice_text_view);
        progressBar = view.findViewById(R.id.progressBar_notice);
        progressBar.setVisibility(View.INVISIBLE);
        userSession = new SessionPreferences(context);
        clientId = userSession.getClientDetails().get("ClientID");
        siteId = userSession.getClientDetails().get("SITE_ID");

        new NoticeBoardTask(clientId, siteId).execute("http://www.metering-service.example/WebServicesFinal/Android/NoticeBoard");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private class NoticeBoardTask extends AsyncTask<String, String, String> {
        NoticeBoardTask(String meterID, String siteID) {
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            noticeTextView.setText(getString(R.string.fetching_detail));
        }

        @Override
        protected String doInBackground(String... urls) {
            String result;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("VendorID", "YOUR_VENDOR_ID");
                // This reads the fragment's siteId field, which onCreateView fills before the task
                // starts.
                jsonObject.accumulate("SiteID", siteId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String json = jsonObject.toString();
            result = HttpUtils.postJson(urls[0], json);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            // The default is set first, so every path that finds no notice, including a parse
            // error or an empty table, ends with the default text.
            noticeTextView.setText(R.string.default_notice);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Both flags must match exactly, and any other status leaves the default
                    // notice in place.
                    if (jsonObject.getString("ApiStatus").equals("TRUE")
                            && jsonObject.getString("ApiMessage").equals("SUCCESS")) {
                        JSONArray table = jsonObject.getJSONObject("Data")
                                .getJSONArray("Table");

                        // Only the first row is used; an empty Table throws here, and the caught
                        // JSONException keeps the default text.
                        JSONObject obj = table.getJSONObject(0);

                        String notice = obj.getString("NoticeBoard");
                        // A JSON null read with getString arrives as the text null, so that value
                        // is treated as no notice.
                        if (notice.equals("null"))
                            noticeTextView.setText(R.string.default_notice);
                        else {
                            noticeTextView.setText(notice);
                            noticeTextView.setTextColor(getResources().getColor(R.color.black));
                        }

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else if (!NetworkUtils.isNetworkAvailable(context)){
                noticeTextView.setText(getString(R.string.status_internet_offline));
            }
            // This line is reached on every path through the method, because JSON errors are
            // caught above.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    }
