/*
 * Robolectric tests of the app's background paths: a push message posting a notification and
 * running MyWorker, a new push token reaching BackendStub for the session's meter, and the
 * uncaught-exception handler storing a crash log, scheduling a restart of MainActivity and sending
 * the log. Each test calls the service or application object directly instead of going through a
 * screen, then polls with waitFor until the asynchronous result shows. The @After hook waits for
 * the app's request pool to drain, so that no answer crosses into the next test.
 */
package com.company.pes.meterOnline;

import static com.company.pes.meterOnline.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.company.pes.meterOnline.Service.notification.MyFirebaseMessagingService;
import com.company.pes.meterOnline.Service.notification.MyWorker;
import com.company.pes.meterOnline.common.MyApplication;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.List;

import webservices.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

    /**
     * The Robolectric application; the crash test casts it to MyApplication to call its handler.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void settleRequests() {
        settle();
    }

    @Test
    public void pushMessagePostsNotificationAndRunsWorker() throws Exception {
        // Creating the androidx.startup InitializationProvider under the app's authority runs the
        // app's startup initializers, so that WorkManager is ready when getInstance is called
        // below.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.company.pes.meterOnline.androidx-startup");
        Bundle payload = new Bundle();
        payload.putString("Title", "Low balance");
        payload.putString("Body", "Your balance is below Rs. 100.");
        // The Title and Body keys of the data payload must become the notification's title and
        // text.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(payload));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Low balance", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your balance is below Rs. 100.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        WorkManager workManager = WorkManager.getInstance(app);
        // Work is looked up by MyWorker's class name as tag, and the wait ends only when exactly
        // one such request exists and has SUCCEEDED, so a second enqueue would fail the test.
        waitFor(() -> {
            try {
                List<WorkInfo> work = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void newTokenReachesTheBackendForTheSignedInMeter() {
        signIn("S100", "M1002");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-7f3a");
        // BackendStub stores the token on the meter named in the UpdateToken request, so finding
        // it on S100/M1002 shows the signed-in meter was used.
        waitFor(() -> "token-7f3a".equals(BackendStub.meter("S100", "M1002").optString("Token")));
    }

    @Test
    public void crashIsStoredThenSentWhenMainActivityRestarts() {
        signIn("S200", "M2001");
        SessionPreferences session = new SessionPreferences(app);
        // The handler ends the process with System.exit; a SecurityManager whose checkExit throws
        // turns that into a catchable SecurityException carrying the status, and the empty
        // checkPermission refuses nothing else.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            ((MyApplication) app).handleUncaughtException(Thread.currentThread(), new IllegalStateException("meter read failed"));
            fail("the handler ends the process");
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            // Restoring the previous manager in finally leaves exit and permission checks as they
            // were for later tests.
            System.setSecurityManager(previous);
        }
        assertTrue(session.hasCrashLog());
        assertTrue(session.getCrashLogData().contains("meter read failed"));
        // The restart is read from the next scheduled alarm's PendingIntent: it must target
        // MainActivity with the crash extra set to true.
        Intent restart = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("crash", false));

        // Here the process lives on, so the handler's own send lands and clears the flag.
        waitFor(() -> !session.hasCrashLog());

        // Where the process was gone before that, the restarted app sends the stored log.
        session.saveCrashLog("2026/12/16 10:00:00\nmeter read failed\nat Meter.read");
        // The count taken before the launch shows that the restarted MainActivity added a report;
        // the last one must carry IssueType CRASH, the session's meter and the stored text
        // unchanged.
        int before = BackendStub.errorReports.size();
        launch(MainActivity.class, restart);
        waitFor(() -> !session.hasCrashLog());
        JSONObject report = BackendStub.errorReports.get(BackendStub.errorReports.size() - 1);
        assertTrue(BackendStub.errorReports.size() > before);
        assertEquals("CRASH", report.optString("IssueType"));
        assertEquals("M2001", report.optString("MeterID"));
        assertEquals("2026/12/16 10:00:00\nmeter read failed\nat Meter.read", report.optString("Content"));
    }
}
