/*
 * Application subclass that installs a process-wide uncaught exception handler in onCreate and
 * keeps a reference to itself in a static field. On a crash, the handler saves a timestamped stack
 * trace to SessionPreferences and starts sending it as a CRASH report. It then schedules
 * MainActivity to relaunch with a crash extra about half a second later, and ends the process.
 */
package com.company.pes.meterOnline.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.company.pes.meterOnline.data.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }


    public void handleUncaughtException
            (Thread thread, Throwable e) {
        String timestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        final String stacktrace = Log.getStackTraceString(e);
        final String message = e.getMessage();
        String log_details = timestamp + "\n" + message + "\n" + stacktrace;
        SessionPreferences session = new SessionPreferences(getApplicationContext());
        session.saveCrashLog(log_details);
        // saveCrashLog just set this flag with a synchronous commit, so the check normally passes
        // and the send starts.
        if (session.hasCrashLog()) {
            String clientId = session.getClientDetails().get(SessionPreferences.ClientID);
            String siteId = session.getClientDetails().get(session.SITE_ID);
            session.sendCrashLogIfPending(siteId, clientId);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // replaces whatever task remains.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) MyApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        // Exit status 2 ends the process at once, and the alarm set just above brings the app
        // back.
        System.exit(2);

    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {


            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });


    }


}
