/*
 * Turns server JSON arrays into message and recharge records, which are kept in two static lists
 * that any code in the process can read.
 */
package com.company.pes.meterOnline.data.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The message and recharge history rows last fetched from the server.
 */
public class HistoryRecords {

    public static final List<SmsRecord> smsRecords = new ArrayList<SmsRecord>();
    public static final List<RechargeRecord> rechargeRecords = new ArrayList<RechargeRecord>();

    /**
     * Appends one record per array element, in array order. An element missing a field throws
     * JSONException, and the records added before it stay in the list.
     */
    public static void loadSmsRecords(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            smsRecords.add(new SmsRecord(rows.getJSONObject(i)));
        }
    }

    public static void loadRechargeRecords(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            rechargeRecords.add(new RechargeRecord(rows.getJSONObject(i)));
        }
    }

    /** One history row: its ID, its text and its date, read from the server's row under the given names. */
    public static class Record {
        public final String id, text, date;

        /**
         * All three values must be present: getString throws for a missing name and turns a
         * non-string value into its text.
         */
        Record(JSONObject row, String idName, String textName, String dateName) throws JSONException {
            id = row.getString(idName);
            text = row.getString(textName);
            date = row.getString(dateName);
        }
    }

    public static class SmsRecord extends Record {
        SmsRecord(JSONObject row) throws JSONException {
            // Maps this server row's field names onto the shared id, text and date.
            super(row, "SmsID", "Message", "SentDate");
        }
    }

    public static class RechargeRecord extends Record {
        RechargeRecord(JSONObject row) throws JSONException {
            super(row, "RechargeID", "RechargeAmount", "RechargeDate");
        }
    }
}
