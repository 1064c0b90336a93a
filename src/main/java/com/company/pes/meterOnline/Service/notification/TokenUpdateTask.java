/*
 * Uploads a refreshed messaging token off the main thread. doInBackground posts JSON holding the
 * site id, the client id as MeterID, a fixed vendor tag and the token. onPostExecute then runs on
 * the main thread, checks the server's ApiMessage, and reports failures through ErrorReporter.
 */
package com.company.pes.meterOnline.Service.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.company.pes.meterOnline.common.ErrorReporter;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenUpdateTask extends AsyncTask<String, String, String> {
    String token, ClientId, siteId;
    Context context;

    public TokenUpdateTask(Context context, String token, String clientId, String siteId) {
        this.context = context;
        this.token = token;
        ClientId = clientId;
        this.siteId = siteId;

    }


    @Override
    protected String doInBackground(String... args) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("SiteID", siteId);
            jsonObject.accumulate("MeterID", ClientId);
            jsonObject.accumulate("VendorID", "MeterAndroid");
            jsonObject.accumulate("Token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://www.meterportal.example/WebServicesFinal/Android/UpdateToken";
        // The returned string goes to onPostExecute, which treats null as an unreachable service.
        String response = HttpUtils.postJson(url, jsonObject.toString());
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null) {
                JSONObject response = new JSONObject(result);
                // getString throws if ApiMessage is absent; the catch below then reports the
                // exception message.
                String message = response.getString("ApiMessage");
                if (!TextUtils.equals(message, "SUCCESS")) {

                    ErrorReporter reporter = new ErrorReporter();
                    reporter.sendErrorLog(null, ClientId, ClientId, "TOKEN_ERROR", context, token);
                }
            } else {
                // The unavailable notice appears only when the device has a network, so being
                // offline stays silent.
                if (NetworkUtils.isNetworkAvailable(context))
                    NetworkUtils.showServiceUnavailable(context);
            }


        } catch (Exception e) {
            ErrorReporter reporter = new ErrorReporter();
            reporter.sendErrorLog(null, ClientId, ClientId, "TOKEN_ERROR", context, e.getMessage());
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
    }

}
