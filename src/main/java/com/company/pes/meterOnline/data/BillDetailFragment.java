/*
 * Shows the current live-balance charges as a two-column table and offers a report-issue link when
 * loading fails. onViewCreated reads the client and site ids from the session, shows a spinner
 * that cannot be dismissed, and starts LiveBalanceTask with the service URL. The task posts the
 * ids as JSON on a background thread. Its onPostExecute turns every key of the first "Data" object
 * into a "name : value" string, and addChargeRows splits each string back into a table row.
 * Tapping the report link runs the storage-permission flow under request code 200, or opens
 * ReportIssueDialog directly.
 */
package com.company.pes.meterOnline.data;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

public class BillDetailFragment extends Fragment {
    private TextView messageText;
    /**
     * Filled by LiveBalanceTask.onPostExecute just before addChargeRows reads it. Because it is
     * static, every instance of this fragment shares it, and each successful response replaces it.
     */
    private static String[] chargeRows;
    private ProgressDialog progressDialog;

    private TableLayout chargesTable;
    private TextView reportIssueText;
    private ImageView errorIcon;

    /**
     * Each entry needs at least one colon. split with limit 2 cuts only at the first colon, so
     * "Rate : 5:30" gives key "Rate " and value " 5:30", keeping the spaces around them. An entry
     * with no colon has no second element, and indexing it throws.
     */
    private void addChargeRows(View rootView, String[] rows) {
        for(int i = 0; i < rows.length; i++) {
            this.addChargeRow(rootView, rows[i].split(":", 2)[0], rows[i].split(":", 2)[1]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bill_detail_info, container, false);
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 200 is the one both requestPermissions calls in requestStoragePermission use; any
        // other code goes to the superclass.
        if (requestCode == 200) {

            boolean permissionFlag = true;
            // An empty array comes back when the request was interrupted. In that case the dialog
            // opens without looking at any grant.
            if (permissions.length <= 0 || grantResults.length <= 0) {
                ReportIssueDialog actionDialog = ReportIssueDialog.newInstance(NetworkUtils.captureScreenshot(getActivity()), getContext());
                actionDialog.show(getParentFragmentManager(), "ActionBottomDialog");
                return;
            }
            // permissionFlag stays true only if every entry is PERMISSION_GRANTED; a single denial
            // clears it.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionFlag = false;
                }
            }

            if (!permissionFlag) {
                loadDataAfterPermission();
            } else {
                ReportIssueDialog actionDialog = ReportIssueDialog.newInstance(NetworkUtils.captureScreenshot(getActivity()), getContext());
                actionDialog.show(getParentFragmentManager(), "ActionBottomDialog");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // true only when neither storage permission is granted
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a SessionPreferences for the current context and calls ensureLoggedIn; nothing else
     * happens here.
     */
    private void loadDataAfterPermission() {
        SessionPreferences sessionPrefs = new SessionPreferences(getContext());
        sessionPrefs.ensureLoggedIn();
    }

    /**
     * The request path runs only when both permissions are missing; if either is already granted,
     * loadDataAfterPermission runs instead. The rationale dialog appears only when the system asks
     * for an explanation of both permissions; otherwise the request starts right away.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true);
                alertDialog.setTitle(getString(R.string.permission_necessary));
                alertDialog.setMessage(R.string.storage_permission_is_necessary_to_wrote_event);
                // The request starts only from the positive button. Cancelling the dialog leaves
                // the permissions unrequested, and nothing follows.
                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                200);
                    }
                });
                alertDialog.create().show();
                Log.e("", "permission denied, show dialog");
            } else {
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        200);
            }
        } else {
            loadDataAfterPermission();
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageText = (TextView) view.findViewById(R.id.textViewMsg);


        chargesTable = (TableLayout) view.findViewById(R.id.simpleTableLayoutChargesInfo);
        // Stretching lets the charge-name and total columns share the full table width.
        chargesTable.setStretchAllColumns(true);
        reportIssueText = (TextView) view.findViewById(R.id.report_issue_text);

        reportIssueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hasStoragePermission is true when neither permission is granted, so the request
                // flow runs. Otherwise the dialog opens at once.
                if (hasStoragePermission()) {
                    requestStoragePermission();
                } else {
                    ReportIssueDialog actionDialog = ReportIssueDialog.newInstance(NetworkUtils.captureScreenshot(getActivity()), getContext());
                    actionDialog.show(getParentFragmentManager(), "ActionBottomDialog");
                }
            }
        });

        // Created here and dismissed only by LiveBalanceTask.onPostExecute, so it must exist
        // before the task can finish.
        progressDialog = new ProgressDialog(getContext());

        errorIcon = (ImageView) view.findViewById(R.id.error_icon);

        HashMap<String, String> clientInfo = new HashMap<String, String>();
        SessionPreferences session = new SessionPreferences(getActivity().getBaseContext());
        clientInfo = session.getClientDetails();
        String clientId = clientInfo.get("ClientID");
        String siteId = clientInfo.get("SITE_ID");

        // Not cancellable, so the spinner stays up until onPostExecute dismisses it on every
        // result path.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching Invoices..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // web-service endpoint to fetch bill data
        String fetchUrl = "http://www.metering-service.example:8080/WebServicesFinal/PesAdmin/LiveBalanceCalculation";
        // The root view goes to the task so it can find the charges table when the response
        // arrives on the main thread.
        new LiveBalanceTask(view, clientId, siteId).execute(fetchUrl);
    }

    /**
     * Finds the table through rootView on each call. The row is inflated against the table for its
     * layout params but not attached, then appended by addView, so rows appear in call order.
     */
    void addChargeRow(View rootView, String key, String value) {
        TableLayout chargesTableLayout = (TableLayout) rootView.findViewById(R.id.simpleTableLayoutChargesInfo);
        View newRow = getLayoutInflater().inflate(R.layout.row_layout_charges_info, chargesTableLayout, false);
        newRow.setElevation(getResources().getDimension(R.dimen.margin_tiny));
        chargesTableLayout.addView(newRow);

        TextView chargeTypeField = (TextView) newRow.findViewById(R.id.firstRowData);
        TextView totalField = (TextView) newRow.findViewById(R.id.units_info_data);


        chargeTypeField.setText(key);

        totalField.setText(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getActionBar();

    }
    /**
     * An inner class, so it reads and writes the fragment's progressDialog, views and the shared
     * chargeRows.
     */
    public class LiveBalanceTask extends AsyncTask<String, String, String> {

        private final String clientId;
        private final String siteId;
        private final View rootView;

        LiveBalanceTask(View rootView, String clientId, String siteId) {
            this.clientId = clientId;
            this.siteId = siteId;
            this.rootView = rootView;
        }

        @Override
        protected String doInBackground(String... args) {
            // Request body with four fields. On a fresh object, accumulate stores each single
            // value just as put would.
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.accumulate("SiteID", siteId);
                jsonParams.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonParams.accumulate("MeterID", clientId);
                jsonParams.accumulate("Password", "YOUR_API_PASSWORD");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // args[0] is the URL passed from onViewCreated. The returned string, or null, is
            // handed to onPostExecute on the main thread.
            return HttpUtils.postJson(args[0], jsonParams.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before any parsing, so the spinner goes away even when a JSON error is
            // thrown below.
            progressDialog.dismiss();

            JSONObject json = null;

            if (result != null) {
                try {
                    json = new JSONObject(result);
                    // TextUtils.equals is case-sensitive, so only the exact string "TRUE" counts
                    // as success.
                    if (result != null && TextUtils.equals(json.getString("ApiStatus"), "TRUE")) {
                        JSONArray data = json.getJSONArray("Data");
                        // Only the first element of "Data" is used, and each of its keys becomes
                        // one row.
                        JSONObject charges = data.getJSONObject(0);
                        chargeRows = new String[charges.length()];
                        Iterator<String> names = charges.keys();
                        // Because charges.length() equals the key count, i fills the array
                        // exactly. For example, {"Balance":"120.5","Units":"34"} becomes "Balance
                        // : 120.5" and "Units : 34", in the order keys() yields them. getString
                        // also renders numeric values as text.
                        for (int i = 0; names.hasNext(); i++) {
                            String name = names.next();
                            chargeRows[i] = name + " : " + charges.getString(name);
                        }
                        addChargeRows(rootView, chargeRows);
                    } else {
                        // Any status other than "TRUE" reveals the report link and error icon and
                        // toasts the server's ApiMessage. A missing ApiMessage throws and ends in
                        // the catch below.
                        reportIssueText.setVisibility(View.VISIBLE);
                        errorIcon.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), json.getString("ApiMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key reveals only the report link, not the
                    // error icon.
                    reportIssueText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            } else if (!NetworkUtils.isNetworkAvailable(getContext())) {
                errorIcon.setVisibility(View.VISIBLE);
                messageText.setText("Please Check Your Internet Connection");
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

}
