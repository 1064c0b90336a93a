/*
 * Receives Firebase Cloud Messaging callbacks. For each incoming message, it queues a one-time
 * MyWorker job when the data payload is non-empty, then posts a notification built from the
 * payload's Title and Body entries. On each token refresh, it reads the stored client and site ids
 * from SessionPreferences and hands them, with the new token, to TokenUpdateTask for upload. On
 * Android 8.0 and later, showNotification registers its channel before posting, because a
 * notification on an unregistered channel is not shown there.
 */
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
    /**
     * The builder and the channel created in showNotification both use this id, and they must
     * match for the notification to appear on Android 8.0 and later.
     */
    private static final String CHANNEL_ID = "com.example.pessmartswitch";
    private static final String CHANNEL_NAME = "Channel human readable title";

    /**
     * Called when message is received
     *
     * @param remoteMessage message that has been received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleWorker();
        }

        // Show the title and body from the data payload.
        if (remoteMessage.getData() != null) {
            // A missing Title or Body key gives null, so the notification still posts with that
            // field empty.
            showNotification(remoteMessage.getData().get("Title"), remoteMessage.getData().get("Body"));
        }
    }

    private void showNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the tap intent fires at most once. CLEAR_TOP
        // reuses an existing MainActivity in the task instead of stacking another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            // Creating a channel whose id already exists changes nothing, so repeating this on
            // every message adds no duplicate channels.
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Because the id is fixed at 111, each new notification replaces the one still shown
        // rather than adding another.
        notificationManager.notify(111, notificationBuilder.build());
    }

    private void scheduleWorker() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(request).enqueue();
    }

    // Called with a refreshed registration token.
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
        SessionPreferences session = new SessionPreferences(getApplicationContext());
        // getClientDetails maps missing preferences to null, so before login both ids reach the
        // task as null.
        String ClientId = session.getClientDetails().get(SessionPreferences.ClientID);
        String siteId = session.getClientDetails().get(session.SITE_ID);
        new TokenUpdateTask(getApplicationContext(), token, ClientId, siteId).execute();
    }

}
