package com.company.pes.meterOnline.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.company.pes.meterOnline.login.LoginActivity;

import java.util.HashMap;

public class SessionPreferences {

    public static final String ClientID = "ClientID";
    private static final String PREFERENCES_NAME = "AndroidPesPref";
    private static final String IS_LOGIN = "IsClientLoggedIn";
    private static final String CARSH_LOG_DATA = "CARSH_LOG_DATA";
    private static final String CRASH_LOG = "CRASH_LOG";
    public final String SITE_ID = "SITE_ID";
    // Context
    Context context;
    // Shared pref mode
    int mode = Context.MODE_PRIVATE;
    // Shared Preferences
    SharedPreferences prefs;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Constructor
    public SessionPreferences(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(PREFERENCES_NAME, mode);
        editor = prefs.edit();
    }


    public void saveCrashLog(String log) {
        editor.putBoolean(CRASH_LOG, true);
        editor.putString(CARSH_LOG_DATA, log);
        editor.commit();
    }

    //Create login session
    public void saveClientSession(String clientId, String siteId) {
        // Storing isLoggedin in prefs
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(ClientID, clientId);
        editor.putString(SITE_ID, siteId);
        editor.commit();
    }

    public boolean ensureLoggedIn() {
        if (!isLoggedIn()) {
            Intent i = new Intent(context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            context.startActivity(i);
            return false;
        }
        return true;
    }

    public void clearSession() {
        editor.clear();
        editor.commit();
    }

    // Sends the stored crash log if one is pending; returns false when a send was started.
    public boolean sendCrashLogIfPending(String siteID, String ClientId) {
        if (hasCrashLog()) {
            ErrorReporter reporter = new ErrorReporter();
            reporter.sendErrorLog(null, siteID, ClientId, "CRASH", context, getCrashLogData());
            return false;
        } else {
            return true;
        }
    }

    public String getCrashLogData() {
        return prefs.getString(CARSH_LOG_DATA, null);
    }

    //Get stored session data
    public HashMap<String, String> getClientDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(ClientID, prefs.getString(ClientID, null));
        user.put(SITE_ID, prefs.getString(SITE_ID, null));
        return user;
    }


    public boolean isLoggedIn() {
        return prefs.getBoolean(IS_LOGIN, false);
    }

    public boolean hasCrashLog() {
        return prefs.getBoolean(CRASH_LOG, false);

    }

    public void logout() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
        // After logout redirect user to Login Activity
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public void clearCrashFlag() {
        if (editor != null) {
            editor.putBoolean(CRASH_LOG, false);
            editor.commit();
        }
    }
}
