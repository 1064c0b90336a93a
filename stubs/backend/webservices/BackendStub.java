// Stand-in for the "WebServicesFinal" backend that every job of the app talks to, which can't be had here.
// A small working replacement on the JDK's HTTP server, listening on 127.0.0.1 ports 8080 and 80: it answers each
// endpoint the app names from the accounts in backend-data.json beside it and from what it is sent, and keeps what
// it is sent (registrations, passwords, OTPs, tokens, error reports) for the rest of its run. Start it alone: README.md.
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BackendStub {

    public static final JSONObject data = load();
    public static final List<JSONObject> errorReports = new ArrayList<>();
    private static boolean started;
    // While a test sets this, every request fails as an unreachable server's would: the app gets no answer.
    public static volatile boolean down;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("WebServicesFinal stand-in listening on 127.0.0.1:8080 and 127.0.0.1:80");
    }

    public static synchronized void start() throws IOException {
        if (started) return;
        for (int port : new int[]{8080, 80}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/WebServicesFinal/", BackendStub::handle);
            server.start();
        }
        started = true;
    }

    private static JSONObject load() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/webservices/backend-data.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend-data.json can't be read", e);
        }
    }

    // The meter with these IDs, as it stands now (what was sent to it included), or null.
    public static JSONObject meter(String siteId, String meterId) {
        JSONArray meters = data.optJSONArray("Meters");
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.optJSONObject(i);
            if (meter.optString("SiteID").equals(siteId) && meter.optString("MeterID").equals(meterId)) return meter;
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (down) throw new IOException("the server is down");
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject params = type != null && type.startsWith("multipart/form-data")
                    ? multipart(request, type.replaceAll(".*boundary=([^;\\s]+).*", "$1"))
                    : new JSONObject(new String(request, StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (data) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
            }
            if (answer == null) status = 404;
            body = answer == null ? "no such endpoint: " + path : answer.toString();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JSONObject answer(String endpoint, JSONObject request) throws JSONException {
        switch (endpoint) {
            case "AndroidAppVersion":
                return success(new JSONArray().put(new JSONObject().put("Version", data.getString("AppVersion"))));
            case "NoticeBoard":
                JSONObject notices = data.getJSONObject("Notices");
                String site = request.optString("SiteID");
                if (!notices.has(site)) return answer("FALSE", "Unknown site " + site);
                return success(new JSONObject().put("Table", new JSONArray().put(new JSONObject().put("NoticeBoard", notices.get(site)))));
            case "AndroidErrorLog":
                errorReports.add(request);
                return success(new JSONArray());
        }
        JSONObject meter = meter(request.optString("SiteID"), request.optString("MeterID"));
        if (meter == null) {
            return endpoint.equals("GenerateOTPAndroid") ? answer("FALSE", "Site ID and Meter ID do not match")
                    : answer("FALSE", "No meter " + request.optString("MeterID") + " at site " + request.optString("SiteID"));
        }
        switch (endpoint) {
            case "AndroidLogin":
                return meter.getString("Password").equals(request.optString("PASSWORD"))
                        ? success(new JSONArray()) : answer("FALSE", "Wrong password");
            case "AndroidRegister":
                if (!meter.isNull("Email")) return answer("TRUE", "Email already registered");
                meter.put("Email", request.getString("EMAIL_ID")).put("Password", request.getString("PASSWORD"));
                return success(new JSONArray());
            case "AccountDetails":
                return success(new JSONArray().put(pick(meter, "MobileNo", "Address", "Email")));
            case "GenerateOTPAndroid":
                String otp = request.getString("OTP");
                meter.put("OTP", otp);
                System.out.println("SMS to " + meter.getString("MobileNo") + ": your meter OTP is " + otp);
                return answer("TRUE", "OTP sent to your registered mobile number =" + otp);
            case "UpdatePassword":
                meter.put("Password", request.getString("PASSWORD"));
                return answer("TRUE", "Password updated SUCCESSFULLY");
            case "UpdateToken":
                meter.put("Token", request.getString("Token"));
                return success(new JSONArray());
            case "BillingStatusSingle":
                if (meter.isNull("Billing")) return success(new JSONArray());
                JSONArray bills = meter.getJSONArray("Bills");
                JSONObject lastBill = bills.getJSONObject(bills.length() - 1);
                return success(new JSONArray().put(new JSONObject(meter.getJSONObject("Billing").toString())
                        .put("MeterID", meter.getString("MeterID"))
                        .put("LastConsumedMain", lastBill.get("UnitConsumedMain"))
                        .put("LastConsumedDg", lastBill.get("UnitConsumedDg"))));
            case "MeterStatusSingleCommon":
                return success(new JSONArray().put(pick(meter, "DGStatus")));
            case "UserProfile":
                return success(new JSONArray().put(pick(meter, "MeterName", "Address", "Email", "MeterID", "CustomerID", "Area", "SanctionLoad", "SanctionLoadDg")));
            case "LiveBalanceCalculation":
                JSONObject charges = meter.getJSONObject("Charges");
                return charges.length() == 0 ? answer("FALSE", "Bill has not been generated") : success(new JSONArray().put(charges));
            case "BillDetailHistorySingle":
                return success(new JSONObject().put("Table", meter.getJSONArray("Bills")));
            case "RechargeHistory":
                return success(meter.getJSONArray("Recharges"));
            case "MessageHistory":
                return success(meter.getJSONArray("Messages"));
            default:
                return null;
        }
    }

    private static JSONObject answer(String status, String message) throws JSONException {
        return new JSONObject().put("ApiStatus", status).put("ApiMessage", message);
    }

    // Count is the number of rows: of Data itself, or of its "Table".
    private static JSONObject success(Object rows) throws JSONException {
        int count = rows instanceof JSONArray ? ((JSONArray) rows).length() : ((JSONObject) rows).getJSONArray("Table").length();
        return answer("TRUE", "SUCCESS").put("Count", count).put("Data", rows);
    }

    private static JSONObject pick(JSONObject meter, String... keys) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : keys) row.put(key, meter.get(key));
        return row;
    }

    // The text parts of a multipart form as fields; of a file part, its name and size in bytes.
    private static JSONObject multipart(byte[] body, String boundary) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                fields.put(name + "Size", content.length());
                fields.put(name + "Name", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
