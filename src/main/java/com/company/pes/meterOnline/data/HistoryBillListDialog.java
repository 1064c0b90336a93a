/*
 * A bottom sheet that lists bill history as table rows. newInstance stores a JSON string in the
 * arguments. onCreateDialog, which a dialog fragment calls before its view is built, parses that
 * string into the billHistory "Table" array. onViewCreated then calls populateRows, which shows a
 * spinner and runs RenderRowsTask. The task's onPostExecute adds one row per array element on the
 * main thread and dismisses the spinner.
 */
package com.company.pes.meterOnline.data;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.company.pes.meterOnline.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bottom sheet listing the bill history rows.
 */
public class HistoryBillListDialog extends BottomSheetDialogFragment {
    private TableLayout historyTable;
    JSONArray billHistory = null;
    private ProgressDialog progressDialog;

    /**
     * For example, "120" and "15" give "120/15".
     */
    private String joinWithSlash(String left, String right) {
        return left + "/" + right;
    }

    /**
     * Converts "dd/MM/yyyy" to "MMM-yy", using the default locale for month names. Input that
     * fails to parse is returned unchanged.
     */
    private String formatMonthYear(String dateStr) {
        SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
        Date dateObj = null;
        try {
            dateObj = curFormater.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateStr;
        }

        SimpleDateFormat postFormater = new SimpleDateFormat("MMM-yy");

        return postFormater.format(dateObj);
    }

    /**
     * The payload is expected to be a JSON object string with a "Table" array. Because it is
     * stored in the arguments, it survives recreation of the fragment.
     */
    public static HistoryBillListDialog newInstance(String payload) {
        final HistoryBillListDialog fragment = new HistoryBillListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("payload", payload);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historybill_list_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        historyTable = (TableLayout) view.findViewById(R.id.simpleTableLayout);
        historyTable.setStretchAllColumns(true);

        progressDialog = new ProgressDialog(getContext());

        // billHistory is null when the payload was missing or unparseable; the table then stays
        // empty and no spinner shows.
        if (billHistory != null) {
            populateRows(view, billHistory);
        }
    }

    /**
     * The rows come from the billHistory field, not from items.
     */
    public void populateRows(View view, JSONArray items) {
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching Invoices..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // doInBackground does no work and returns null, so onPostExecute soon runs on the main
        // thread and builds every row there.
        new RenderRowsTask(items, view).execute("");
    }

    /**
     * Inflates a row against the table for its layout params, appends it, then fills the five
     * cells.
     */
    void addRow(View rootView, JSONObject dataItem) {
        TableLayout historyTable = (TableLayout) rootView.findViewById(R.id.simpleTableLayout);
        View newRow = getLayoutInflater().inflate(R.layout.row_layout, historyTable, false);
        newRow.setElevation(getResources().getDimension(R.dimen.margin_tiny));
        historyTable.addView(newRow);

        TextView durationField = (TextView) newRow.findViewById(R.id.Duration);
        TextView netBillField = (TextView) newRow.findViewById(R.id.net_bill);
        TextView paymentField = (TextView) newRow.findViewById(R.id.payment);
        TextView payDateField = (TextView) newRow.findViewById(R.id.pay_date);
        TextView unitsField = (TextView) newRow.findViewById(R.id.units);

        // A null item, from an element that was not an object, shows "--" in every cell.
        if (dataItem != null) {
            try {
                // Each getString throws if its key is missing. Cells set before that keep their
                // text, and the rest keep the layout's defaults.
                durationField.setText(formatMonthYear(dataItem.getString("ToDate")));
                durationField.setBackgroundColor(getResources().getColor(R.color.colorSplashText));

                netBillField.setText(dataItem.getString("FinalAmount"));
                netBillField.setBackgroundColor(getResources().getColor(R.color.colorSplashText));

                paymentField.setText(dataItem.getString("BillAmount"));
                paymentField.setBackgroundColor(getResources().getColor(R.color.colorSplashText));

                payDateField.setText(dataItem.getString("RechargeAmount"));
                payDateField.setBackgroundColor(getResources().getColor(R.color.colorSplashText));

                // Shows mains and DG units as "mains/DG".
                unitsField.setText(joinWithSlash(dataItem.getString("UnitConsumedMain"), dataItem.getString("UnitConsumedDg")));
                unitsField.setBackgroundColor(getResources().getColor(R.color.colorSplashText));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            durationField.setText("--");
            netBillField.setText("--");
            paymentField.setText("--");
            payDateField.setText("--");
            unitsField.setText("--");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the string stored by newInstance. A missing key gives null, which the parse below
        // does not accept.
        final String payload = getArguments().containsKey("payload") ? getArguments().get("payload").toString() : null;
        try {
            JSONObject data = new JSONObject(payload);
            // Assigned here, before onViewCreated checks it.
            billHistory = data.getJSONArray("Table");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    private class RenderRowsTask extends AsyncTask<String, String, String> {

        View rootView;

        public RenderRowsTask(JSONArray items, View rootView) {
            this.rootView = rootView;
        }

        @Override
        protected String doInBackground(String... args) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Iterates the fragment's billHistory, in array order.
            for (int i = 0; i < billHistory.length(); i++) {
                JSONObject dataItem = null;
                try {
                    dataItem = billHistory.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addRow(rootView, dataItem);
            }
            // Dismissed only after every row has been added.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ... Runs in UI before background thread is called
        }
    }

}
