/*
 * Drives the messages screen under Robolectric: a signed-in phone gets messages written under its
 * account, opens the messages list from the navigation drawer, and checks the rows and the chat
 * fragment that a tapped row opens. The say helper keys each message by the test's start time
 * minus a number of minutes, so each message's age is known and the time view can be checked as a
 * relative phrase. Each write or tap is followed by AppRun.idle, so queued main-looper work runs
 * before the views are read. The second half signs in to a larger account and scrolls, so rows
 * bound after scrolling are checked too.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The user ID read from the app's preferences after sign-in; say builds every message path
     * from it, so it must be set before the first say call.
     */
    String user;
    /**
     * Taken once when the test object is built; every message key is an offset back from this
     * instant.
     */
    long now = System.currentTimeMillis();

    /**
     * Writes to user/from/messages/<millis>, where millis is now minus minutesAgo times 60000;
     * minutesAgo 180 gives a key 10,800,000 ms before now, and the recipient device goes in a
     * separate to field.
     */
    void say(String from, String to, String message, long minutesAgo) {
        AppRun.write(user + "/" + from + "/messages/" + (now - minutesAgo * 60000), "message", message, "to", to);
        AppRun.idle();
    }

    /**
     * Casts the view found by id to TextView, so the id must name a text view inside the given
     * row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messages() {
        AppRun.device(51.5072, -0.1276);
        dashboard main = AppRun.toDashboard("inbox family", "secret1", "my phone");
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        AppRun.moveTo(51.5074, -0.1278);
        // Gives the tablet a stored location under the same account before any of its messages are
        // written.
        AppRun.place(user + "/tablet/locations", 51.52, -0.10, 0);
        // Three messages, oldest first: tablet to this phone, tablet to another device, and this
        // phone to the tablet; the list opened below must still hold a single row, for the tablet.
        say("tablet", "my phone", "where are you?", 180);
        say("tablet", "car", "not for my phone", 150);
        say("my phone", "tablet", "at the station, platform 2", 120);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.RecyclerViewMessages);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("tablet", text(row, R.id.userTextView));

        // A newer message from the tablet, written while the list is already open, must show in
        // the same first row.
        say("tablet", "my phone", "wait there", 60);
        assertEquals("wait there", text(list.getChildAt(0), R.id.userMessageView));
        // A message 60 minutes older than now must read as 1 hour ago.
        assertEquals("1 hour ago", text(list.getChildAt(0), R.id.userTimeView));

        // The tap opens a chat fragment, found by the tag message in the dashboard's static
        // fragment manager; its device field must name the tablet.
        list.getChildAt(0).findViewById(R.id.users_item_layout).performClick();
        AppRun.idle();
        message_item_fragment chat = (message_item_fragment) dashboard.fragmentManager.findFragmentByTag("message");
        assertEquals("tablet", chat.device);
        assertTrue(chat.isVisible());

        // signed in to a family of twelve phones, six of them heard from: the rows scrolled into view show their
        // own device's message and time, and each row opens its own device's chat
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppRun.signIn(AppRun.next(), "busy family", "secret1", "my phone");
        main = (dashboard) AppRun.next();
        // Read again because the new account has its own user ID, and later says write under it.
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        // Twelve devices each get a location at latitude 51.5 plus i hundredths (phone 3 at
        // 51.53); only odd-numbered phones send a message 60 minutes old, so six rows carry text
        // and six stay empty.
        for (int i = 1; i <= 12; i++) {
            AppRun.place(user + "/phone " + i + "/locations", 51.5 + i / 100.0, -0.1, 0);
            if (i % 2 == 1) say("phone " + i, "my phone", "hi from phone " + i, 60);
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        AppRun.idle();
        list = main.findViewById(R.id.RecyclerViewMessages);
        // Forty scrolls of 40 pixels, 1600 in all, bring later rows into view.
        for (int i = 0; i < 40; i++) list.scrollBy(0, 40);
        AppRun.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            row = list.getChildAt(i);
            String name = text(row, R.id.userTextView);
            // Names have the form phone N; substring(6) drops the six characters of phone and its
            // space, so phone 7 gives 7, an odd number that marks a phone that sent a message.
            boolean said = Integer.parseInt(name.substring(6)) % 2 == 1;
            // The row's name is the assertion message so a failure names the row; even phones must
            // show empty text rather than another row's message.
            assertEquals(name, said ? "hi from " + name : "", text(row, R.id.userMessageView));
            assertEquals(name, said ? "1 hour ago" : "", text(row, R.id.userTimeView));
            row.findViewById(R.id.users_item_layout).performClick();
            AppRun.idle();
            chat = (message_item_fragment) dashboard.fragmentManager.findFragmentByTag("message");
            // A missing fragment gives null here, so the failure still names the row instead of
            // throwing.
            assertEquals(name, chat == null ? null : chat.device);
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
            AppRun.idle();
        }
    }
}
