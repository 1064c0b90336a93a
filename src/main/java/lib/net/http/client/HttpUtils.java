/*
 * Sends a JSON body by HTTP POST and reads the reply back as text, turning every I/O failure and
 * every status other than 200 into a null result.
 */
package lib.net.http.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    // POSTs a JSON string to the URL; returns the response body, or null when the request fails.
    public static String postJson(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Fifteen seconds each for connecting and for reading, so a silent server ends in an
            // IOException and a null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset in the content type.
            out.write(json.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply comes back joined into one line.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString();
        } catch (IOException e) {
            Log.e("HttpUtils", "POST " + url + " failed", e);
            return null;
        }
    }
}
