/*
 * Small connectivity and app-info helpers: they check for a connected network, show the offline
 * and service-unavailable toasts, draw the window into a bitmap, and read the app's label and
 * version name.
 */
package lib.net.http.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import com.company.pes.meterOnline.R;

public class NetworkUtils {

    public static final String profileUrl = "http://www.metering-service.example:8080/WebServicesFinal/Android/UserProfile";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return network != null && network.isConnected();
    }

    public static void showNetworkError(Context context) {
        Toast.makeText(context, R.string.status_internet_offline, Toast.LENGTH_LONG).show();
    }

    public static void showServiceUnavailable(Context context) {
        Toast.makeText(context, R.string.service_unavailable, Toast.LENGTH_LONG).show();
    }

    // A picture of the activity's window, sent with an issue report.
    public static Bitmap captureScreenshot(Activity activity) {
        View view = activity.getWindow().getDecorView().getRootView();
        // createBitmap rejects zero sizes, so a window not yet laid out yields a 1 by 1 bitmap
        // instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String getAppName(Context context) {
        // The label comes from the application info set in the manifest.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty name when the package manager can't find this package.
            return "";
        }
    }
}
