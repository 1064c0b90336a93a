/*
 * Shows one meter's billing state, pulled from a remote billing service, and keeps it up to date.
 * onCreate copies the client and site IDs from session preferences into static fields and starts a
 * version check. onViewCreated binds the views and starts BillingStatusTask, which posts those
 * IDs, fills the reading, balance and usage views, and then chains a MeterStatusTask for the DG
 * status line. The billingStatusTask field is set to null when a billing task finishes or is
 * cancelled, and onResume starts a new task only while it is null.
 */
package com.company.pes.meterOnline.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBalanceFragment extends Fragment {
    /**
     * Static, so every instance of the fragment shares these values; onCreate overwrites them and
     * the background tasks read them.
     */
    private static String clientId;
    private static String siteId;

    /**
     * Replaced in onCreate by the map returned from getClientDetails, so this initial empty map is
     * only a placeholder until then.
     */
    HashMap<String, String> preferences = new HashMap<String, String>();
    SessionPreferences preferenceHelper;
    private ProgressBar progressBar;
    private View contentView;
    private Activity activity;
    private Context context;
    private TextView dgStatusView, mainReadingView, dgReadingView, liveBalanceView, liveBalanceCamView, liveBalanceDgView, lastBalanceView, messageView, infoUpdateView;
    private TextView unbilledUsageView, lastMainKwhView, lastDgKwhView, lastBillUpdateView, billedUsageLastView, meterIdView, refreshDateView;
    private Button checkBalanceButton;
    private ImageButton pdfDownloadButton;
    private View tempLineView;
    private Toast toast;
    /**
     * All four start at 0.0, because unset double fields default to zero. updateUsageInfo
     * subtracts the last readings from the current ones, so both setters must run before it for
     * the difference to mean anything.
     */
    private double currentMainKwh = 0.0, currentDgKwh, lastMainKwh = 0.0, lastDgKwh;
    private LinearLayout tempLiveBalanceLayout;
    /**
     * Non-null while a billing request started through this field is still running; onResume reads
     * it to avoid starting a second request.
     */
    private BillingStatusTask billingStatusTask = null;

    /**
     * Fetches the latest published app version in the background and, on the main thread, offers
     * an update dialog when that version differs from the installed versionName.
     */
    private class AppVersionCheckTask extends AsyncTask<Void, String, String>{
        private String appVersion;

        /**
         * Only the version is kept; the other two arguments are not stored.
         */
        public AppVersionCheckTask(String appVersion, String clientId, String siteId){
            this.appVersion = appVersion;
        }


        @Override
        protected String doInBackground(Void... params) {


            JSONObject jsonObjectParam = new JSONObject();
            try {

                // The request body names the app, and the server's first Data record is expected
                // to carry its version.
                jsonObjectParam.accumulate("AppName", "Meter Billing");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String urlString = "http://www.meter-billing.example:8080/WebServicesFinal/Android/AndroidAppVersion";
            String  response = HttpUtils.postJson(
                    urlString,
                    jsonObjectParam.toString()

            );
            String playStoreVersion = null;
            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("ApiMessage");
                    // Takes the first element of Data. A missing or empty array makes getJSONArray
                    // or get throw JSONException, which is caught below and leaves the result
                    // null.
                    JSONObject jsonObject = (JSONObject) responseJson.getJSONArray("Data").get(0);


                    // A version is returned only when ApiMessage is exactly "SUCCESS". Otherwise
                    // the result is null, and onPostExecute treats null as no update.
                    if (status != null && jsonObject != null && status.equals("SUCCESS")){

                        playStoreVersion = jsonObject.getString("Version");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return playStoreVersion;

        }


        @Override
        protected void onPostExecute(String playStoreVersion) {
            super.onPostExecute(playStoreVersion);

            if (playStoreVersion != null && !playStoreVersion.isEmpty()) {
                // This is a plain string inequality, not an ordering, so any mismatch triggers the
                // dialog: "1.10" against "1.2" prompts, and so does an older server value.
                if (!playStoreVersion.equals(this.appVersion)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle("Update");
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setMessage("New Update is available");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        // The market: scheme opens the store app. If no activity
                                        // can handle it, the ActivityNotFoundException falls back
                                        // to the web store URL.
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + context.getPackageName())));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                    }

                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    alertDialog.show();
                }

            }
            Log.d("update", "Current version " + appVersion + "playstore version " + playStoreVersion);


        }
    }

    private String formatKwh(double value){
        // The pattern keeps exactly one fractional digit, and DecimalFormat rounds half-even by
        // default: 12.34 becomes "12.3" and 7 becomes "7.0".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(value);
    }

    private String formatDate(String date) {
        // The literal text "null" becomes an empty string. Any text that fails to parse is
        // returned unchanged rather than reformatted.
        if ("null".equals(date)) return "";

        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = null;
        try {
            parsedDate = parseFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }

        // Reformats a parsed yyyy-MM-dd value as day, abbreviated month name and two-digit year.
        // The month name follows the default locale.
        SimpleDateFormat outFormat = new SimpleDateFormat("dd-MMM-yy");
        return outFormat.format(parsedDate);
    }

    private void updateLiveBalances(JSONObject jsonObject){
        try {
            String liveBalCam = jsonObject.getString("CamLiveBalance");
            String liveBalDg = jsonObject.getString("LiveBalanceDg");
            // A "NULL" or "NA" value hides its own view and the shared divider line. The whole
            // layout is hidden only when both values carry the same marker, so a mix of NULL and
            // NA hides both views but keeps the layout.
            if(TextUtils.equals(liveBalCam,"NULL") || TextUtils.equals(liveBalCam,"NA")){
                liveBalanceCamView.setVisibility(View.GONE);
                tempLineView.setVisibility(View.GONE);
            }
            if(TextUtils.equals(liveBalDg,"NULL") || TextUtils.equals(liveBalDg,"NA")){
                liveBalanceDgView.setVisibility(View.GONE);
                tempLineView.setVisibility(View.GONE);
            }
            if((TextUtils.equals(liveBalDg,"NULL")&& TextUtils.equals(liveBalCam,"NULL")) || (TextUtils.equals(liveBalDg,"NA")&& TextUtils.equals(liveBalCam,"NA"))){
                tempLiveBalanceLayout.setVisibility(View.GONE);
            }
            // Text is still set on views that may be hidden. The replace calls strip any NULL or
            // null that the formatted string picked up from the raw value.
            liveBalanceCamView.setText(getString(R.string.Live_Balance_cam, jsonObject.getString("CamLiveBalance")).replace("NULL","").replace("null",""));
            liveBalanceDgView.setText(getString(R.string.Live_Balance_dg, jsonObject.getString("LiveBalanceDg")).replace("NULL","").replace("null",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }



    /**
     * Shows the progress UI and hides the content view.
     */
    private void showProgress(final boolean show) {
        // Progress bar and content are shown one at a time, never both together.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 is handled here; every other code goes to the superclass.
        switch (requestCode){
            case 200:
                if (permissions.length>0 && grantResults.length>0) {
                    boolean writePermission = true;
                    // The flag stays true only if every result is PERMISSION_GRANTED. When either
                    // array is empty, the loop is skipped and the outer else branch runs.
                    for (int i = 0; i < grantResults.length; i++) {
                        writePermission = writePermission && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }

                    if (!writePermission) {
                        downloadBill();
                    }
                    else {
                        ReportIssueDialog.newInstance(NetworkUtils.captureScreenshot(activity), context).show(getParentFragmentManager(),"ActionBottomDialog");

                    }
                }
                else {
                    ReportIssueDialog.newInstance(NetworkUtils.captureScreenshot(activity), context).show(getParentFragmentManager(),"ActionBottomDialog");

                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void downloadBill(){
        // Builds a fresh SessionPreferences on the cached context and asks it to ensure a
        // logged-in session.
        SessionPreferences sessionPreferences = new SessionPreferences(context);
        sessionPreferences.ensureLoggedIn();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Starts a request only when none is tracked. Because onViewCreated already started one,
        // the first resume after view creation usually finds the field non-null and skips.
        if (billingStatusTask == null) {
            billingStatusTask = new BillingStatusTask();
            String urlString = "http://www.meter-billing.example:8080/WebServicesFinal/Android/BillingStatusSingle";
            billingStatusTask.execute(urlString);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.toast_bluetooth_message,
                (ViewGroup) container.findViewById(R.id.bluetooth_toast_container));

        toast = new Toast(activity.getBaseContext());
        toast.setView(layout);


        View view = inflater.inflate(R.layout.fragment_sync_balance, container, false);

        return view;
    }

    /**
     * Only stores the values, without touching any view; updateUsageInfo reads them later.
     */
    public void setCurrentReadings(double main, double DG){
        currentMainKwh = main;
        currentDgKwh = DG;
    }

    /**
     * Updates three views but stores only the main and DG readings for updateUsageInfo; the
     * balance is displayed and then dropped.
     */
    public void setLastReadings(double main, double DG, double balance){
        lastDgKwhView.setText(getString(R.string.DG_KWH, formatKwh(DG)));
        lastMainKwhView.setText(getString(R.string.MainKWH, formatKwh(main)));
        lastBalanceView.setText(getString(R.string.live_balance_last, formatKwh(balance)));
        lastMainKwh = main;
        lastDgKwh = DG;
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        messageView = v.findViewById(R.id.msg);
        contentView = v.findViewById(R.id.rootView);

        unbilledUsageView = (TextView) v.findViewById(R.id.info_un_billed_usage);

        infoUpdateView = (TextView) v.findViewById(R.id.info_update);


        mainReadingView = (TextView) v.findViewById(R.id.main_reading_Textview);

        dgReadingView = (TextView) v.findViewById(R.id.DG_reading_view);

        tempLiveBalanceLayout = (LinearLayout) v.findViewById(R.id.temp_live_bal);

        liveBalanceView = (TextView) v.findViewById(R.id.live_balance_view);

        liveBalanceCamView = (TextView) v.findViewById(R.id.Live_Balance_cam);
        tempLineView = v.findViewById(R.id.line_temp);
        liveBalanceDgView = (TextView) v.findViewById(R.id.live_balance_dg);
        lastMainKwhView = (TextView) v.findViewById(R.id.last_main_kwh);
        lastDgKwhView = (TextView) v.findViewById(R.id.last_dg_kwh);
        lastBalanceView = (TextView) v.findViewById(R.id.last_balance);
        refreshDateView = (TextView) v.findViewById(R.id.info_refresh_date);
        meterIdView = (TextView) v.findViewById(R.id.info_meter_id);
        dgStatusView = (TextView) v.findViewById(R.id.dg_status);
        billedUsageLastView = (TextView) v.findViewById(R.id.val_billed_usage_last);
        lastBillUpdateView = (TextView) v.findViewById(R.id.info_update_last_bill);
        pdfDownloadButton = (ImageButton) v.findViewById(R.id.pdf_download_button);
        pdfDownloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BillGenerationActivity.class);
                startActivity(intent);
            }
        });

        checkBalanceButton = (Button) v.findViewById(R.id.button_check_balance);
        // Each click starts a new task and replaces the field, whether or not an earlier request
        // is still running.
        checkBalanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                billingStatusTask = new BillingStatusTask();
                String urlString = "http://www.meter-billing.example:8080/WebServicesFinal/Android/BillingStatusSingle";
                billingStatusTask.execute(urlString);
            }
        });
        // Must be bound before execute below, because execute runs onPreExecute on this thread at
        // once, and onPreExecute calls showProgress, which uses progressBar.
        progressBar = v.findViewById(R.id.main_progress);

        billingStatusTask = new BillingStatusTask();
        String urlString = "http://www.meter-billing.example:8080/WebServicesFinal/Android/BillingStatusSingle";
        billingStatusTask.execute(urlString);

    }

    public void updateUsageInfo(JSONObject object){
            // Unbilled usage is current minus last billed reading for each source. Example: main
            // 150.0 − 120.5 = 29.5, DG 10.2 − 8.0 = 2.2, total 31.7, shown as "31.7".
            double unbilledMains = currentMainKwh - lastMainKwh;
            double unbilledDg = currentDgKwh - lastDgKwh;
            double unbilledUsage = unbilledMains + unbilledDg;
        try {
            // Keeps only the part before "T" of the server datetime, which is the date that
            // formatDate then reformats.
            String lastBillUpdateTime = object.getString("LastBillDate").split("T")[0];
            String dataUpdateTime = object.getString("RecordDatetime").split("T")[0];

            infoUpdateView.setText(getString(R.string.readingMainLast,
                    formatKwh(unbilledMains)) +
                    getString(R.string.readingDGLast, formatKwh(unbilledDg)) +
                    getString(R.string.infoUpdate, formatDate(lastBillUpdateTime)) + " " +
                    getString(R.string.infoUpdate2, formatDate(dataUpdateTime)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set outside the try block, so the unbilled total still updates even when a date field is
        // missing.
        unbilledUsageView.setText(formatKwh(unbilledUsage));

    }

    /**
     * The billed total is the sum of the last consumed main and DG values: 80.0 + 5.5 gives
     * "85.5".
     */
    public void updateLastBill(JSONObject object, double main, double DG){
        double usage = main+DG;
        try {
            String lastBillUpdateTime = object.getString("LastBillDate").split("T")[0];
            String dataUpdateTime = object.getString("RecordDatetime").split("T")[0];

            lastBillUpdateView.setText(getString(R.string.readingMainLast,
                    formatKwh(main)) +
                    getString(R.string.readingDGLast, formatKwh(DG)) );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        billedUsageLastView.setText(formatKwh(usage));

    }


    /**
     * Posts the site and meter IDs to the billing service, renders the first returned record into
     * the views, and then chains the meter status request.
     */
    private class BillingStatusTask extends AsyncTask<String, Void, String> {
        String notAvailableText = "-N/A-";

        private JSONObject billingData;

        /**
         * Fallback display that fills every value view with the N/A text. The message includes the
         * meter ID only when one is known.
         */
        private void showNoBillData(){
            messageView.setVisibility(View.VISIBLE);
            if (clientId != null)
                messageView.setText("Bill has not generated for meter ID : " + clientId + " . Please contact customer care");
            else
                messageView.setText("Bill has not generated for your meter ID. Please contact customer care");
            mainReadingView.setText(notAvailableText);
            dgReadingView.setText(notAvailableText);
            liveBalanceView.setText(notAvailableText);
            liveBalanceCamView.setText(notAvailableText);
            liveBalanceDgView.setText(notAvailableText);
            infoUpdateView.setText(getString(R.string.readingMainLast,notAvailableText)+getString(R.string.readingDGLast,notAvailableText)+getString(R.string.infoUpdate,notAvailableText)+" "+getString(R.string.infoUpdate2,notAvailableText));
            unbilledUsageView.setText(notAvailableText);
            refreshDateView.setText(getString(R.string.refreshDate, notAvailableText));
            meterIdView.setText(getString(R.string.meter_ID_with_val, notAvailableText));
            lastBillUpdateView.setText(getString(R.string.readingMainLast,notAvailableText)+getString(R.string.readingDGLast,notAvailableText));
            billedUsageLastView.setText(notAvailableText);
        }

        @Override
        protected String doInBackground(String... params) {

            JSONObject jsonObjectParam = new JSONObject();
            try {

                jsonObjectParam.accumulate("SiteID", siteId);
                jsonObjectParam.accumulate("VendorID", "MeterAndroid");
                jsonObjectParam.accumulate("MeterID", clientId);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return  HttpUtils.postJson(
                    "http://www.meter-billing.example:8080/WebServicesFinal/Android/BillingStatusSingle",
                    jsonObjectParam.toString()
            );


        }

        @Override
        protected void onPostExecute(final String response) {
            // The field is cleared and progress hidden before the isAdded check, so a detached
            // fragment still resets its state but returns before getString or any view update
            // needs the host.
            billingStatusTask = null;
            showProgress(false);
            if (!isAdded()) return;


            try {
                if (response != null){
                    JSONObject jsonObject = new JSONObject(response);
                    int count = Integer.parseInt(jsonObject.getString("Count"));
                    if (TextUtils.equals(jsonObject.getString("ApiStatus"), "TRUE") &&
                            TextUtils.equals(jsonObject.getString("ApiMessage"), "SUCCESS")) {
                        // A successful response with Count 0 leaves the views as they are and
                        // shows no message.
                        if (count > 0) {


                            JSONArray jsonArray = jsonObject.getJSONArray("Data");
                            if (jsonArray.length()==0) {
                                showNoBillData();
                                return;
                            }
                            // Only the first record is used, even when Data holds more than one.
                            billingData = new JSONObject(jsonArray.get(0).toString());
                            mainReadingView.setText(getString(R.string.MainKWH, billingData.getString("KwhMainActual")));
                            dgReadingView.setText(getString(R.string.DG_KWH, billingData.getString("KwhDgActual")));
                            liveBalanceView.setText(getString(R.string.live_balance, billingData.getString("LiveBalance")));

                            updateLiveBalances(billingData);
                            // Order matters: both readings setters must run before
                            // updateUsageInfo, because it subtracts the fields they set.
                            setCurrentReadings(billingData.getDouble("KwhMainActual"), billingData.getDouble("KwhDgActual"));
                            setLastReadings(billingData.getDouble("LastKwhReading"), billingData.getDouble("LastDgReading"), billingData.getDouble("LastBalance"));
                            updateUsageInfo(billingData);
                            refreshDateView.setText(getString(R.string.refreshDate, billingData.getString("RecordDatetime")).replace("T", " "));
                            meterIdView.setText(getString(R.string.meter_ID_with_val, billingData.getString("MeterID")));
                            updateLastBill(billingData, billingData.getDouble("LastConsumedMain"), billingData.getDouble("LastConsumedDg"));
                            // The DG status is fetched only after billing data has been rendered
                            // successfully, so it is refreshed only together with billing.
                            MeterStatusTask meterStatusTask = new MeterStatusTask(clientId, siteId);
                            String urlString = "http://www.meter-billing.example:8080/WebServicesFinal/Android/MeterStatusSingleCommon";

                            meterStatusTask.execute(urlString);
                        }

                    } else {
                        // When the API reports failure and the device is offline, the task returns
                        // silently. Only when online does it show the retry message and hide the
                        // content.
                        if (!NetworkUtils.isNetworkAvailable(context)) return;
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText("OOPS! Please try again if issue persists then Report Issue");
                        contentView.setVisibility(View.GONE);
                    }
                } else {
                    // Problem with the internet or server
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        NetworkUtils.showNetworkError(context);
                        return;
                    }
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("OOPS! No Data Found \n Please try again if issue persists then contact customer care");
                    contentView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute, so onResume can start a new request after a
            // cancel.
            billingStatusTask = null;
            showProgress(false);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the thread that called execute, before the background work starts.
            showProgress(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Context and activity are cached here, and the tasks, dialogs and click handlers use
        // these cached references later.
        context = getContext();
        activity = getActivity();
        preferenceHelper = new SessionPreferences(activity);
        preferences = preferenceHelper.getClientDetails();

        // These keys fill the static IDs that both request bodies send. A missing key leaves the
        // ID null.
        clientId = preferences.get("ClientID");
        siteId = preferences.get("SITE_ID");

        // Stays empty if the package lookup fails, and any non-empty server version then differs
        // and triggers the prompt.
        String versionName = "";

        try {
            versionName = getContext().getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0).versionName;
            Log.e("Current Version", "::" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppVersionCheckTask task = new AppVersionCheckTask(versionName, clientId, siteId);
        task.execute();

    }

    public class MeterStatusTask extends AsyncTask<String, String, String > {
        /**
         * These fields shadow the outer static siteId, and both IDs are fixed when the task is
         * constructed.
         */
        private final String meterId;
        private final String siteId;

        MeterStatusTask(String clientId, String siteId){
            this.meterId = clientId;
            this.siteId = siteId;
        }

        @Override
        protected String doInBackground(String... strings) {

            JSONObject jsonObjectParam = new JSONObject();
            try {

                jsonObjectParam.accumulate("SiteID", siteId);
                jsonObjectParam.accumulate("VendorID", "MeterAndroid");
                jsonObjectParam.accumulate("MeterID", meterId);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Posts to the URL passed to execute, whereas BillingStatusTask posts to its own fixed
            // URL.
            return  HttpUtils.postJson(
                    strings[0],
                    jsonObjectParam.toString()
            );

        }

        @Override
        protected void onPostExecute(String response) {
            if (!isAdded()) return;

            if (response != null){


                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Data is read before the status check, so a missing array throws here and the
                    // catch skips the toast.
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    if (response != null && TextUtils.equals(jsonObject.getString("ApiStatus"), "TRUE")) {
                        JSONObject meterStatus = new JSONObject(jsonArray.get(0).toString());
                        // "ON" and "OFF" each set their own label and colour. Any other DGStatus
                        // value leaves the view unchanged.
                        if (TextUtils.equals(meterStatus.getString("DGStatus"),"ON")) {
                            dgStatusView.setText(getString(R.string.dg_status, "Grid"));
                            dgStatusView.setTextColor(getResources().getColor(R.color.colorProgressBar));

                        }
                        else if (TextUtils.equals(meterStatus.getString("DGStatus"),"OFF")){
                            dgStatusView.setText(getString(R.string.dg_status, "Mains"));
                            dgStatusView.setTextColor(getResources().getColor(R.color.colorSeaGreen));

                        }

                    }
                    else {
                        // For a non-TRUE status, the server's own ApiMessage is shown as a long
                        // toast.
                        Toast.makeText(context, jsonObject.getString("ApiMessage"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
