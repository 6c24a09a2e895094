/*
 * Handles push messages delivered to this install. A message with no notification payload is only
 * logged. Any other message is first posted as a system notification that opens splash, and then
 * its sender decides what else happens. A message on this account and device's alerts topic is
 * answered through createNotification on "verifyalert", addressed to the "from" field of its JSON
 * body. A message on "verifyalert" is passed to alerts_adapter.messageVerified. The alerts topic
 * name is rebuilt from the userID and deviceID preferences on every message.
 */
package com.velmetec.trackback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

// RECEIVES THE PUSH MESSAGES: SHOWS EACH ONE AS A NOTIFICATION, ANSWERS A NEW ALERT FOR THIS DEVICE
// ON "verifyalert" AND HANDS "verifyalert" MESSAGES TO alerts_adapter

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String topic = remoteMessage.getFrom();
        Log.e("DEBUG MESSAGES", "message received from: " + topic);
        // Data-only messages stop here, so they get neither a notification nor alert handling.
        if (remoteMessage.getNotification() == null) return;
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        showNotification(title, body);

        // For topic messages getFrom gives "/topics/<name>"; stripping the prefix turns
        // "/topics/verifyalert" into "verifyalert" so it can be compared with bare topic names.
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        SharedPreferences prefs = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        // With userID "u1" and deviceID "d1" this is "u1d1alerts".
        String alertsTopic = prefs.getString("userID", null) + prefs.getString("deviceID", null) + "alerts";
        try {
            if (alertsTopic.equals(topic)) {
                // the alert's JSON goes back to the device that set it
                new createNotification(this, body, title, "verifyalert", new JSONObject(body).getString("from"));
            } else if ("verifyalert".equals(topic)) {
                alerts_adapter.messageVerified(new JSONObject(body));
            }
        } catch (JSONException e) {
            // Reached when the body isn't JSON or has no "from"; the notification above has
            // already been shown by then.
            Log.e("DEBUG MESSAGES", "alert message is not JSON: " + e);
        }
    }

    private void showNotification(String title, String body) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, splash.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "messages")
                .setSmallIcon(R.drawable.circle2)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
