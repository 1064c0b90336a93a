/*
 * Holds an endpoint address and a helper that clears the on-screen keyboard from an activity
 * before a network call starts.
 */
package app.data.remote.http.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class RequestUtils {

    public static final String ACCOUNT_DETAILS_URL = "http://www.meter-service.example:8080/WebServicesFinal/Android/AccountDetails";

    // Hides the soft keyboard before a form's request starts.
    public static void beforeRequest(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the hide call is skipped.
        if (focused != null) {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
