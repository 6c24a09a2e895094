/*
 * Exercises the chat screen against the Firebase database and FcmSend. say writes messages as
 * another phone of the account would. The test opens the conversation from the first row of the
 * messages list and checks the rows shown. It then sends from the chat box and checks the written
 * node, the adapter, the cleared box and the pushes. rows turns the visible chat rows into
 * "sender: message, time" strings.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import googleapis.FcmSend;
import photoserver.PhotoServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    dashboard main;
    String user;
    /**
     * Fixed once per test, so the message keys written by say can be rebuilt exactly, as the later
     * removal of the 120-minute key does.
     */
    long now = System.currentTimeMillis();

    /**
     * Writes user/from/messages/<epoch ms> with message and to; a message 60 minutes old gets the
     * key now - 3600000.
     */
    void say(String from, String to, String message, long minutesAgo) {
        AppRun.write(user + "/" + from + "/messages/" + (now - minutesAgo * 60000), "message", message, "to", to);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // the rows on screen: "<sender>: <message>, <time>", "me" for this phone's
    List<String> rows() {
        RecyclerView chat = main.findViewById(R.id.reyclerview_message_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chat.getChildCount(); i++) {
            View row = chat.getChildAt(i);
            rows.add((row.findViewById(R.id.text_message_name) == null ? "me" : text(row, R.id.text_message_name)) + ": "
                    + text(row, R.id.text_message_body) + ", " + text(row, R.id.text_message_time));
        }
        return rows;
    }

    @Test
    public void chat() throws Exception {
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        main = AppRun.toDashboard("chat family", "secret1", "my phone");
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        AppRun.moveTo(51.5074, -0.1278);
        AppRun.place(user + "/tablet/locations", 51.52, -0.10, 0);
        say("tablet", "my phone", "where are you?", 180);
        say("my phone", "tablet", "at the station", 120);
        // Addressed to "car", so it must stay out of this conversation; the expected rows list
        // only the other three, oldest first.
        say("tablet", "car", "not for my phone", 90);
        say("tablet", "my phone", "wait there", 60);
        AppRun.idle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        AppRun.idle();
        ((RecyclerView) main.findViewById(R.id.RecyclerViewMessages)).getChildAt(0).findViewById(R.id.users_item_layout).performClick();
        AppRun.idle();
        assertEquals("[tablet: where are you?, 3 hours ago, me: at the station, 2 hours ago, tablet: wait there, 1 hour ago]", rows().toString());

        ((EditText) main.findViewById(R.id.edittext_chatbox)).setText("coming");
        main.findViewById(R.id.button_chatbox_send).performClick();
        AppRun.idle();
        // node gathers the children once the listener reports them. Dropping the 120-minute
        // message leaves only the one just sent, whose key must be an epoch time within a minute
        // of now.
        Map<String, Object> sent = AppRun.node(user + "/my phone/messages");
        sent.remove(String.valueOf(now - 120 * 60000));
        assertEquals(1, sent.size());
        String key = sent.keySet().iterator().next();
        assertTrue(key, Math.abs(Long.parseLong(key) - System.currentTimeMillis()) < 60000);
        assertEquals("coming", ((HashMap) sent.get(key)).get("message"));
        assertEquals("tablet", ((HashMap) sent.get(key)).get("to"));
        // The three earlier messages plus the new one.
        assertEquals(4, message_item_fragment.adapter.getItemCount());
        assertEquals("me: coming, moments ago", rows().get(rows().size() - 1));
        assertEquals("", ((EditText) main.findViewById(R.id.edittext_chatbox)).getText().toString());
        // the push reached Cloud Messaging for the other phone's topic, with a token from Google's sign-in
        AppRun.idleUntil(() -> !FcmSend.messages().isEmpty());
        JSONObject push = FcmSend.messages().get(0);
        assertEquals(user + "tablet", push.getString("topic"));
        assertEquals("Message from my phone", push.getJSONObject("notification").getString("title"));
        assertEquals("coming", push.getJSONObject("notification").getString("body"));

        // two messages sent in quick succession each reach the other phone as typed
        ((EditText) main.findViewById(R.id.edittext_chatbox)).setText("on my way");
        main.findViewById(R.id.button_chatbox_send).performClick();
        ((EditText) main.findViewById(R.id.edittext_chatbox)).setText("see you at the café");
        main.findViewById(R.id.button_chatbox_send).performClick();
        // Three pushes in total are awaited: "coming" plus the two new ones. Only their presence
        // is checked, not their order, so messages sent in a burst must each keep their own text.
        AppRun.idleUntil(() -> FcmSend.messages().size() >= 3);
        List<String> bodies = new ArrayList<>();
        for (JSONObject m : FcmSend.messages()) bodies.add(m.getJSONObject("notification").getString("body"));
        assertEquals(3, bodies.size());
        assertTrue(bodies.toString(), bodies.containsAll(Arrays.asList("coming", "on my way", "see you at the café")));
    }
}
