/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity when
 * tapped. onMessageReceived accepts a message only when its data map holds the id, type and
 * description keys. It then makes sure the notification channel exists and builds a high-priority
 * notification whose text is the description. The notification is posted under an ID that createID
 * derives from the current time. onNewToken only logs the refreshed registration token.
 */
package com.example.androidstarter.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.androidstarter.MainActivity;
import com.example.androidstarter.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "StarterFirebaseMessagingService";

    private SharedPreferences prefs = null;
    private static int id = 0;
    private static NotificationManager notificationManager = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived" + data.toString());
        // A message missing any of the three keys is only logged and produces no notification.
        // Only description is shown; id and type are checked for presence but never read.
        if (data.containsKey("id") && data.containsKey("type") && data.containsKey("description")) {
            Log.d(TAG, "onMessageReceived: data valid");
            Log.d(TAG, "onMessageReceived: data valid" + data.toString());

            String channelId = getString(R.string.notification_channel_id);
            String channelName = getString(R.string.notification_channel_name);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26, and on those versions a notification posted to a
            // channel that was never created is not shown. The channel is therefore registered
            // before every post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_IMMUTABLE exists from API 23, and newer platforms reject a PendingIntent that
            // states no mutability; older versions get 0. Request code 0 with the same intent
            // means every notification reuses one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            Notification notification = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(data.get("description"))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager.notify(createID(), notification);
            Log.d(TAG, "onMessageReceived: notification saved!");
        }
    }

    /**
     * Packs day-of-month, hour, minute and second into an int: at 14:03:07 on the 5th, the text
     * "05140307" parses to 5140307. The largest value, 31235959, fits an int. Calls within the
     * same second give the same ID, and notify with an ID already shown replaces that
     * notification.
     */
    public int createID() {
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }
}
