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

    public static void loadSmsRecords(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            smsRecords.add(new SmsRecord(row.getString("SmsID"), row.getString("Message"), row.getString("SentDate")));
        }
    }

    public static void loadRechargeRecords(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            rechargeRecords.add(new RechargeRecord(row.getString("RechargeID"), row.getString("RechargeAmount"), row.getString("RechargeDate")));
        }
    }

    public static class SmsRecord {
        public final String id, text, date;

        SmsRecord(String id, String text, String date) {
            this.id = id;
            this.text = text;
            this.date = date;
        }
    }

    public static class RechargeRecord {
        public final String id, text, date;

        RechargeRecord(String id, String text, String date) {
            this.id = id;
            this.text = text;
            this.date = date;
        }
    }
}
