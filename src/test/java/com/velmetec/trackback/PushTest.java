/*
 * Feeds Cloud Messaging intents into the app's messaging service under Robolectric and checks what
 * the app shows and what it sends back. push builds the intent the system would deliver, shown
 * reads notifications posted to the shadowed NotificationManager, and sent returns the newest
 * message captured by FcmSend. Topics combine the user ID and device name, so signIn must run
 * before any push. The tests cover a plain message, an alert this device forwards for
 * verification, and a verification that toasts only when the alert's from field names this phone.
 */
package com.velmetec.trackback;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import googleapis.FcmSend;
import photoserver.PhotoServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Alert payload whose from field is filled in by String.format while its device field stays
     * push phone.
     */
    static final String ALERT = "{\"device\":\"push phone\",\"from\":\"%s\",\"alertOn\":\"true\","
            + "\"address\":\"12 Grid Road, Square 34, USA\",\"timeFrame\":\"M - Su\",\"repeat\":\"true\"}";

    String user;

    /**
     * Starts the photo server, then signs in as push phone and keeps the user ID the app stored.
     */
    void signIn() throws Exception {
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        dashboard main = AppRun.toDashboard("push family", "secret1", "push phone");
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
    }

    // a push message from Firebase Cloud Messaging, as the system delivers it
    static void push(String topic, String title, String body) {
        // The action and gcm.notification extras give the shape a delivered push has; a null title
        // or body leaves its extra out, so a push with neither can be sent.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "/topics/" + topic);
        if (title != null) intent.putExtra("gcm.notification.title", title);
        if (body != null) intent.putExtra("gcm.notification.body", body);
        // Start id 1 with no flags hands the intent to the service as a delivered message would
        // be.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, intent).create().startCommand(0, 1);
        AppRun.idle();
    }

    // what the app sent through Cloud Messaging last
    static JSONObject sent() {
        List<JSONObject> sent = FcmSend.messages();
        // Throws if nothing was sent yet, so callers wait for FcmSend to capture a message first.
        return sent.get(sent.size() - 1);
    }

    static List<Notification> shown() {
        return shadowOf((NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushesShowNotificationsAndVerifyAlerts() throws Exception {
        signIn();
        // A topic made of the user ID, the device name and all; the newest notification must carry
        // the same title and body.
        push(user + "push phoneall", "New message", "see you at six");
        Notification last = shown().get(shown().size() - 1);
        assertEquals("New message", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at six", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String alert = String.format(ALERT, "kid phone");
        push(user + "push phonealerts", "new alert", alert);
        // The forward happens later, so the test idles until FcmSend holds a message; it must go
        // to verifyalert with the alert text unchanged as its body.
        AppRun.idleUntil(() -> !FcmSend.messages().isEmpty());
        assertEquals("verifyalert", sent().getString("topic"));
        assertEquals(alert, sent().getJSONObject("notification").getString("body"));

        // The verification comes back with from set to this phone, which makes the app toast that
        // the alert is set.
        push("verifyalert", "new alert", String.format(ALERT, "push phone"));
        assertEquals("Alert verified and set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheDeviceThatSetAnAlertIsToldItIsVerified() throws Exception {
        signIn();
        // The count before the push, so toasts from sign-in are left out of the comparison.
        int toasts = ShadowToast.shownToastCount();
        push("verifyalert", "new alert", String.format(ALERT, "kid phone"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A verification naming another device posts one notification but no toast.
        assertEquals(1, shown().size());

        int before = FcmSend.messages().size();
        // A body that is not alert JSON: after the wait no message may have been sent, while a
        // second notification is still posted.
        push(user + "push phonealerts", "new alert", "not an alert");
        AppRun.idleUntil(() -> FcmSend.messages().size() > before);
        assertEquals(before, FcmSend.messages().size());
        assertEquals(2, shown().size());

        // A push with neither title nor body posts no notification, so the count stays at two.
        push(user + "push phoneall", null, null);
        assertEquals(2, shown().size());
    }
}
