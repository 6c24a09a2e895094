/*
 * Drives the alerts screen end to end under Robolectric. openAlerts signs a fresh account in to
 * the dashboard, waits for the device list to be saved and opens the alerts drawer item. After
 * that, tap opens the add or edit dialog, set fills and confirms it, and row reads what a list row
 * shows. Assertions check toasts, the SharedPreferences keys an alert is stored under, the push
 * recorded by FcmSend, and the rows. Addresses resolve through GeocoderHost, so "n Grid Road,
 * Square m" is found and other names are not.
 */
package com.velmetec.trackback;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import googleapis.FcmSend;
import photoserver.PhotoServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    dashboard main;
    SharedPreferences prefs;
    RecyclerView list;

    /**
     * fix adds a second GPS fix after sign-in, and every test here passes true. Must run before
     * tap, row or set, which read main and list.
     */
    void openAlerts(String account, boolean fix) throws Exception {
        fragment_alerts.alerts.clear(); // static: a new process starts it empty
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        main = AppRun.toDashboard(account, "secret1", "alert phone");
        prefs = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        if (fix) AppRun.moveTo(51.5074, -0.1278);
        // the map saves the device list once its photos are checked
        AppRun.idleUntil(() -> prefs.contains("deviceIDList"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        AppRun.idle();
        list = main.findViewById(R.id.Ralerts);
    }

    /**
     * getChildAt counts the rows laid out on screen, so i is a position in the RecyclerView, not
     * an alert's name.
     */
    String row(int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    /**
     * A negative row taps the add button, any other value taps that list row. The result is
     * Robolectric's latest dialog, which is the new one only if the tap opened one.
     */
    Dialog tap(int row) {
        if (row < 0) main.findViewById(R.id.addAlert).performClick();
        else list.getChildAt(row).performClick();
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Day buttons are clicked before the address is typed and Set is pressed. With no days given,
     * the tests expect the saved time frame "M T W Tr F Sa Su".
     */
    void set(Dialog dialog, String address, int... days) {
        for (int day : days) dialog.findViewById(day).performClick();
        ((TextView) dialog.findViewById(R.id.addressTextView)).setText(address);
        dialog.findViewById(R.id.btnSet).performClick();
        AppRun.idle();
    }

    // the first push the app sent through Cloud Messaging, once it has arrived
    static JSONObject sent() throws Exception {
        // Waits at most 40 idle() rounds; if nothing arrived by then, get(0) throws.
        AppRun.idleUntil(() -> !FcmSend.messages().isEmpty());
        return FcmSend.messages().get(0);
    }

    @Test
    public void addEditDeleteAndVerifyAnAlert() throws Exception {
        openAlerts("alert family", true);
        // Before any alert exists, one placeholder row shows this phone and its geocoded fix.
        // 51.5074 and -0.1278 give round(51507.4) % 1000 = 507 and 128, and the row shows the
        // first 13 characters plus "...".
        assertEquals(1, list.getChildCount());
        assertEquals("alert phone", row(0, R.id.device));
        assertEquals("507 Grid Road...", row(0, R.id.address));

        set(tap(-1), "12 grid road, square 34");
        // The typed address is geocoded and replaced. GeocoderHost finds 12 and 34 at 0.012, 0.034
        // and turns that back into "12 Grid Road, Square 34, USA", which is what gets shown and
        // stored.
        assertEquals("Alert set for 12 Grid Road, Square 34, USA", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(Collections.singleton("alert0"), prefs.getStringSet("alerts", null));
        assertEquals("alert phone", prefs.getString("alert0device", null));
        assertEquals("alert phone", prefs.getString("alert0from", null));
        assertEquals("true", prefs.getString("alert0alertOn", null));
        assertEquals("12 Grid Road, Square 34, USA", prefs.getString("alert0address", null));
        assertEquals("M T W Tr F Sa Su", prefs.getString("alert0timeFrame", null));
        assertEquals("true", prefs.getString("alert0repeat", null));
        // The topic is userID + device name + "alerts", and the notification body is itself JSON
        // carrying the alert.
        assertEquals(prefs.getString("userID", null) + "alert phonealerts", sent().getString("topic"));
        JSONObject body = new JSONObject(sent().getJSONObject("notification").getString("body"));
        assertEquals("12 Grid Road, Square 34, USA", body.getString("address"));
        assertEquals("alert phone", body.getString("from"));
        // the first alert takes the placeholder's row
        assertEquals(1, list.getChildCount());
        assertEquals("12 Grid Road,...", row(0, R.id.address));
        assertEquals("M T W Tr F Sa Su", row(0, R.id.timeframe));

        // The edit dialog opens filled from the stored alert, and saving keeps the name alert0.
        Dialog edit = tap(0);
        assertEquals("12 Grid Road, Square 34, USA", ((TextView) edit.findViewById(R.id.addressTextView)).getText().toString());
        ((Switch) edit.findViewById(R.id.repeatOn)).setChecked(false);
        set(edit, "56 Grid Road, Square 78");
        assertEquals("56 Grid Road, Square 78, USA", prefs.getString("alert0address", null));
        assertEquals("false", prefs.getString("alert0repeat", null));
        assertEquals("56 Grid Road,...", row(0, R.id.address));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));

        // Cancel on an existing alert's dialog deletes it, leaving an empty name set and no keys.
        tap(0).findViewById(R.id.btnCancel).performClick();
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(Collections.emptySet(), prefs.getStringSet("alerts", null));
        assertNull(prefs.getString("alert0address", null));

        // The body sent in the push is fed back as the reply that confirms the alert.
        alerts_adapter.messageVerified(body);
        assertEquals("Alert verified and set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeFrameFollowsTheDayButtons() throws Exception {
        openAlerts("alert family", true);
        // One dialog receives two rejected addresses: one too short, then one the geocoder cannot
        // find. Neither saves an alert.
        Dialog add = tap(-1);
        set(add, "12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Address too short!"));
        set(add, "Main Street, Atlantis");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving coordinates"));
        assertNull(prefs.getStringSet("alerts", null));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        set(tap(-1), "12 Grid Road, Square 34", R.id.m, R.id.t, R.id.w, R.id.tr, R.id.f, R.id.s, R.id.su);
        assertEquals("M - Su", prefs.getString("alert0timeFrame", null));

        set(tap(0), "12 Grid Road, Square 34", R.id.s);
        assertEquals("M T W Tr F Su", prefs.getString("alert0timeFrame", null));
    }

    @Test
    public void eachAlertKeepsItsNameAndOneRow() throws Exception {
        openAlerts("alert family", true);
        set(tap(-1), "1 Grid Road, Square 1");
        assertFalse(fragment_alerts.alerts.contains("default"));
        set(tap(-1), "2 Grid Road, Square 2");
        set(tap(-1), "3 Grid Road, Square 3");
        tap(0).findViewById(R.id.btnCancel).performClick();
        AppRun.idle();
        set(tap(-1), "4 Grid Road, Square 4");
        // After three adds, one delete and another add, three names remain, and alert3 is expected
        // to hold the third address.
        assertEquals(3, prefs.getStringSet("alerts", null).size());
        assertEquals("3 Grid Road, Square 3, USA", prefs.getString("alert3address", null));

        set(tap(1), "5 Grid Road, Square 5");
        assertEquals(3, list.getChildCount());
        // each row shows its own alert after the list is bound again
        assertEquals("5 Grid Road, ...", row(1, R.id.address));
        assertEquals("4 Grid Road, ...", row(2, R.id.address));
        // the repeat switch was left on
        assertEquals("true", prefs.getString("alert3repeat", null));
    }

    @Test
    public void signingInAgainShowsEachAlertOnce() throws Exception {
        // After logging out and signing in again as the same account, the one saved alert must
        // fill exactly one row.
        openAlerts("alert family", true);
        set(tap(-1), "1 Grid Road, Square 1");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppRun.signIn(AppRun.next(), "alert family", "secret1", "alert phone");
        main = (dashboard) AppRun.next();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        AppRun.idle();
        list = main.findViewById(R.id.Ralerts);
        assertEquals(1, list.getChildCount());
        assertEquals("1 Grid Road, ...", row(0, R.id.address));
    }
}
