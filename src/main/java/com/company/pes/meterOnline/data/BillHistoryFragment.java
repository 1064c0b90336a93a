/*
 * Plots units consumed per billing period as a bar chart with two datasets, "Mains" and "DG".
 * onCreateView reads the session ids, shows a spinner and starts FetchBillHistoryTask before
 * returning the layout. onViewCreated then binds barChart and fab, and the task's onPostExecute,
 * which runs later on the main thread, uses both. The task posts the ids and parses a response
 * whose "Data" holds a JSON string with a "Table" array. On "SUCCESS" it turns that array into the
 * mains, DG and date-label lists. The fab is wired on every result and opens HistoryBillListDialog
 * with the parsed data.
 */
package com.company.pes.meterOnline.data;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

public class BillHistoryFragment extends Fragment {

    private BarChart barChart;
    FloatingActionButton fab;
    private String clientId;
    private String siteId;
    private ProgressDialog progressDialog;

    /**
     * Turns each "dd/MM/yyyy" string into a short month name and two-digit year ("MMM-yy"), with
     * the month name in the default locale. A string that fails to parse is kept unchanged, so the
     * output keeps the input's length and order.
     */
    private ArrayList<String> formatMonthLabels(ArrayList<String> labels) {
        ArrayList<String> labelsFormatted = new ArrayList<>();
        for (int i = 0; i < labels.size(); ++i) {

            String dateStr = labels.get(i);
            SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
            Date dateObj = null;
            try {
                dateObj = curFormater.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat postFormater = new SimpleDateFormat("MMM-yy");

            String newDateStr = dateObj == null ? dateStr : postFormater.format(dateObj);
            labelsFormatted.add(newDateStr);
        }
        return labelsFormatted;
    }

    /**
     * Both datasets share the formatted labels. Each BarEntry carries its table row index as the x
     * index, so a bar sits over the label at that position.
     */
    private void showChart(ArrayList<BarEntry> mainUnits, ArrayList<BarEntry> dgUnits, ArrayList<String> toDates) {
        // now draw bar chart with dynamic data
        DataSet<BarEntry> set1;

        // create 1st DataSet
        set1 = new BarDataSet(mainUnits, "Mains");
        set1.setColors(ColorTemplate.COLORFUL_COLORS);

        // create 2nd DataSet
        DataSet<BarEntry> set2;
        set2 = new BarDataSet(dgUnits, "DG");
        set2.setColors(ColorTemplate.COLORFUL_COLORS);

        ArrayList<String> toDatesFormatted = formatMonthLabels(toDates);

        // creating dataset for Bar Chart
        ArrayList dataSets = null;
        dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        // The labels list supplies the x-axis values; the two datasets are drawn against it.
        BarData data = new BarData(toDatesFormatted, dataSets);


        barChart.setData(data);
        // The bars grow vertically over 5000 ms.
        barChart.animateY(5000);
        barChart.setDescription("Bill Usage History(Units Consumed)");
    }

    private class FetchBillHistoryTask extends AsyncTask<String, String, String> {

        /**
         * A row without "ToDate" is skipped. The label list then has fewer items than the table
         * has rows.
         */
        private ArrayList<String> extractToDates(JSONArray tableRows) {
            ArrayList<String> data = new ArrayList<>();
            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject tableRow = null;
                try {
                    tableRow = tableRows.getJSONObject(i);
                    data.add(tableRow.getString("ToDate"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        /**
         * A failing row is skipped, but later entries still use the row's own index i, so each bar
         * stays tied to its table position.
         */
        private ArrayList<BarEntry> extractDgUnits(JSONArray tableRows) {
            ArrayList<BarEntry> data = new ArrayList();
            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject tableRow = null;
                try {
                    tableRow = tableRows.getJSONObject(i);
                    float dataItem = (float) tableRow.getDouble("UnitConsumedDg");
                    data.add(new BarEntry(dataItem, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        /**
         * Same as the DG extractor but reads "UnitConsumedMain"; a skipped row leaves a gap in x
         * indexes, not a shift.
         */
        private ArrayList<BarEntry> extractMainsUnits(JSONArray tableRows) {
            ArrayList<BarEntry> data = new ArrayList();
            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject tableRow = null;
                try {
                    tableRow = tableRows.getJSONObject(i);
                    float dataItem = (float) tableRow.getDouble("UnitConsumedMain");
                    data.add(new BarEntry(dataItem, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }


        @Override
        protected String doInBackground(String... args) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.accumulate("SiteID", siteId);
                jsonParams.accumulate("VendorID", "YOUR_VENDOR_ID");
                jsonParams.accumulate("MeterID", clientId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HttpUtils.postJson(args[0], jsonParams.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed before the isAdded check, so it goes away even when the
            // fragment has been detached. A detached fragment then returns before touching views
            // or context.
            hideProgress();
            if (!isAdded()) return;
            int resultCount = 0;
            String apiMessage = null;
            JSONObject json = null;
            JSONArray table = new JSONArray();
            JSONObject data = null;
            if (result != null) {
                try {
                    json = new JSONObject(result);
                    resultCount = Integer.parseInt(json.getString("Count"));
                    apiMessage = json.getString("ApiMessage");
                    // "Data" arrives as a string holding JSON, so it is parsed a second time to
                    // reach "Table".
                    data = new JSONObject(json.getString("Data"));
                    table = data.getJSONArray("Table");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The chart is drawn only when ApiMessage equals "SUCCESS" exactly. A null result
            // leaves json null and takes the failure toast.
            if (json == null || apiMessage == null || !apiMessage.equals("SUCCESS")) {
                // failure
                Toast.makeText(getContext(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
            } else {
                showChart(extractMainsUnits(table), extractDgUnits(table), extractToDates(table));
            }
            // Copied into an effectively final local so the anonymous listener can capture it.
            JSONObject finalJson = data;

            // Set on every path. When data is null, a tap only runs the network check.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (finalJson != null) {
                        // The whole "Data" object, which holds "Table", is passed as a string; the
                        // dialog parses it again in onCreateDialog.
                        HistoryBillListDialog bottomSheetDialogFragment = HistoryBillListDialog.newInstance(finalJson.toString());
                        bottomSheetDialogFragment.show(getParentFragmentManager(), "dialog");

                    }
                    // display error msg if failed to connect internet
                    if (!NetworkUtils.isNetworkAvailable(getContext())) {
                        Toast.makeText(getContext(), "Failed to fetch data! Please check your Internet", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing session keys leave clientId or siteId null in the request body.
        HashMap<String, String> clientInfo = new SessionPreferences(getContext()).getClientDetails();
        clientId = clientInfo.get("ClientID");
        siteId = clientInfo.get("SITE_ID");

        showProgress();
        // web-service endpoint to fetch bill data
        String url = "http://www.metering-service.example:8080/WebServicesFinal/Android/BillDetailHistorySingle";
        // Started before the layout is inflated. The task's results are applied only later in
        // onPostExecute.
        new FetchBillHistoryTask().execute(url);

        return inflater.inflate(R.layout.fragment_bar_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        barChart = (BarChart) view.findViewById(R.id.barchart);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requires showProgress to have run first; otherwise progressDialog is null.
     */
    void hideProgress() {
        progressDialog.dismiss();
    }

    void showProgress() {
        // A new dialog is created on each call, and hideProgress dismisses only the latest one.
        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching Invoices..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

}
