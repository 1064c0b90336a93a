package com.company.pes.meterOnline.Service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.company.pes.meterOnline.R;
import com.company.pes.meterOnline.common.SessionPreferences;
import com.company.pes.meterOnline.data.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "com.example.pessmartswitch";
    private static final String CHANNEL_NAME = "Channel human readable title";

    /**
     * Called when message is received
     *
     * @param remoteMessage message that has been received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.g());

        // Check if message contains a data payload.
        if (remoteMessage.f().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.f());

            scheduleWorker();
        }

        // Show the title and body from the data payload.
        if (remoteMessage.f() != null) {
            showNotification(remoteMessage.f().get("Title"), remoteMessage.f().get("Body"));
        }
    }

    private void showNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .e(R.drawable.logo)
                        .b(title)
                        .a((CharSequence) text)
                        .a(true);
        NotificationCompat.c_2 bigTextStyle = new NotificationCompat.c_2();
        bigTextStyle.a(text);
        notificationBuilder.a(bigTextStyle);
        notificationBuilder.a(defaultSoundUri);
        notificationBuilder.a(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        notificationManager.notify(111, notificationBuilder.a());
    }

    private void scheduleWorker() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class)
                .a();
        WorkManager.a().a(request).a();
    }

    // Called with a refreshed registration token.
    @Override
    public void b(String s) {
        Log.d(TAG, "Refreshed token: " + s);

        sendTokenToServer(s);
    }

    private void sendTokenToServer(String s) {
        SessionPreferences session = new SessionPreferences(getApplicationContext());
        String ClientId = session.getSessionDetails().get(SessionPreferences.ClientID);
        String siteId = session.getSessionDetails().get(session.SITE_ID);
        new TokenUpdateTask(getApplicationContext(), s, ClientId, siteId).execute();
    }

}
