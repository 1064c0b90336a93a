/*
 * Sends error reports to the portal's error-log endpoint from background threads. sendErrorLog
 * first loads SessionPreferences into the shared field, then starts a JSON upload on every call,
 * plus a multipart upload carrying a JPEG when a bitmap is given. Both run on AsyncTask's thread
 * pool, so they proceed in parallel. Each task's onPostExecute reads ApiMessage from the reply
 * and, on SUCCESS, clears the stored crash flag through that field and shows the message as a
 * toast. A reply that fails to parse is shown as a toast of the exception text.
 */
package com.company.pes.meterOnline.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import lib.net.http.client.HttpUtils;
import lib.net.http.client.util.NetworkUtils;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.BasicHttpContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {

    /**
     * Set in sendErrorLog before either task starts, and read by both tasks when they finish.
     * Another call on the same reporter replaces it.
     */
    SessionPreferences preferences;

    public void sendErrorLog(Bitmap image, String siteId,
                             String MeterID, String issueType, Context context, String content) {

        // This must be assigned before the tasks start, because their onPostExecute methods
        // dereference it.
        preferences = new SessionPreferences(context);

        // executeOnExecutor with THREAD_POOL_EXECUTOR keeps this upload from waiting behind other
        // AsyncTasks on the serial default executor.
        new ErrorReportTextTask(image, siteId, MeterID, issueType, context, content)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (image != null) {
            new ErrorReportWithImageTask(image, siteId, MeterID, issueType, context, content).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Multipart variant, started only when an image is present. It sends the same text fields as
     * form parts, plus the JPEG as a file part.
     */
    private class ErrorReportWithImageTask extends AsyncTask<String, String, String> {

        Context context;
        String siteId, meterId, issueType, content;
        Bitmap image;

        ErrorReportWithImageTask(Bitmap image, String siteId, String MeterID, String issueType, Context context, String content) {
            this.image = image;
            this.siteId = siteId;
            this.meterId = MeterID;
            this.issueType = issueType;
            this.context = context;
            this.content = content;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                @SuppressWarnings("deprecation")
                HttpClient httpclient = new DefaultHttpClient();
                BasicHttpContext httpContext = new BasicHttpContext();
                HttpResponse response;
                HttpPost httppost = new HttpPost("http://www.meterportal.example:8080/WebServicesFinal/Android/AndroidErrorLog");
                MultipartEntity builder = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addPart("SiteID", new StringBody(siteId, ContentType.create("text/plain")));
                builder.addPart("VendorID", new StringBody("MeterAndroid", ContentType.create("text/plain")));
                builder.addPart("MeterID", new StringBody(meterId, ContentType.create("text/plain")));
                builder.addPart("IssueType", new StringBody(issueType, ContentType.create("text/plain")));
                builder.addPart("AppName", new StringBody(NetworkUtils.getAppName(context), ContentType.create("text/plain")));
                builder.addPart("Content", new StringBody(content, ContentType.create("text/plain")));
                builder.addPart("Version", new StringBody(NetworkUtils.getVersionName(context), ContentType.create("text/plain")));

                if (image != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 keeps full JPEG quality, so a large bitmap produces a large
                    // upload.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageBytes = stream.toByteArray();
                    // The file name joins the meter and site ids; for example, meterId M7 and
                    // siteId S2 give ImageM7_S2.jpg.
                    builder.addPart("Image", new ByteArrayBody(imageBytes, "Image" + meterId + "_" + siteId + ".jpg"));
                }
                httppost.setEntity(builder);
                response = httpclient.execute(httppost, httpContext);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
                    // Only the first line of the reply body is returned, so onPostExecute expects
                    // the whole JSON object on that line.
                    return r.readLine();
                } finally {
                    // Runs whether reading succeeds or throws, and releases the client's
                    // connections. The try-with-resources closes the reader before this block
                    // runs.
                    httpclient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                // Any failure, network errors included, is logged and yields null, which
                // onPostExecute passes over without a toast.
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            try {
                if (str != null) {
                    JSONObject response = new JSONObject(str);
                    String message = response.getString("ApiMessage");
                    if (TextUtils.equals(message, "SUCCESS")) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        // Clears the flag that sendCrashLogIfPending checks, so a delivered crash
                        // log is not sent again.
                        preferences.clearCrashFlag();
                    }
                }

            } catch (Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }

        }

    }

    /**
     * JSON variant, started for every report; it posts through HttpUtils.postJson to the same
     * endpoint the multipart task uses.
     */
    private class ErrorReportTextTask extends AsyncTask<String, String, String> {
        Bitmap image;
        String siteId, meterId, issueType, content;
        Context context;

        ErrorReportTextTask(Bitmap image, String siteId, String MeterID, String issueType,
                            Context context, String content) {
            this.image = image;
            this.siteId = siteId;
            this.meterId = MeterID;
            this.issueType = issueType;
            this.context = context;
            this.content = content;
        }

        @Override
        protected String doInBackground(String... params) {

            JSONObject jsonObject = new JSONObject();
            try {
                String imageStr = "No Image";
                if (image != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageBytes = stream.toByteArray();
                    imageStr = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                }
                jsonObject.accumulate("SiteID", siteId);
                jsonObject.accumulate("VendorID", "MeterAndroid");
                jsonObject.accumulate("MeterID", meterId);
                jsonObject.accumulate("IssueType", issueType);
                jsonObject.accumulate("AppName", NetworkUtils.getAppName(context.getApplicationContext()));
                jsonObject.accumulate("Content", content);
                jsonObject.accumulate("Image", "No Image");
                jsonObject.accumulate("Version", NetworkUtils.getVersionName(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = "http://www.meterportal.example:8080/WebServicesFinal/Android/AndroidErrorLog";
            // The result goes to onPostExecute. Null means no reply, which leads to no toast and
            // no change to the flag.
            String response = HttpUtils.postJson(url, jsonObject.toString());
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                if (result != null) {
                    JSONObject response = new JSONObject(result);
                    String message = response.getString("ApiMessage");
                    if (TextUtils.equals(message, "SUCCESS")) {
                        // On SUCCESS the crash flag is cleared here, even if the multipart upload
                        // for the same report has not finished.
                        preferences.clearCrashFlag();
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }

            } catch (Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }

    }

}
