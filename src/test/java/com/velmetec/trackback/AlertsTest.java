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

import java.lang.reflect.Field;
import java.util.Collections;

import photoserver.PhotoServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    dashboard main;
    SharedPreferences prefs;
    RecyclerView list;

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

    String row(int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    Dialog tap(int row) {
        if (row < 0) main.findViewById(R.id.addAlert).performClick();
        else list.getChildAt(row).performClick();
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    void set(Dialog dialog, String address, int... days) {
        for (int day : days) dialog.findViewById(day).performClick();
        ((TextView) dialog.findViewById(R.id.addressTextView)).setText(address);
        dialog.findViewById(R.id.btnSet).performClick();
        AppRun.idle();
    }

    // what createNotification was last asked to send
    static String sent(String field) throws Exception {
        Field f = createNotification.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    @Test
    public void addEditDeleteAndVerifyAnAlert() throws Exception {
        openAlerts("alert family", true);
        assertEquals(1, list.getChildCount());
        assertEquals("alert phone", row(0, R.id.device));
        assertEquals("507 Grid Road...", row(0, R.id.address));

        set(tap(-1), "12 grid road, square 34");
        assertEquals("Alert set for 12 Grid Road, Square 34, USA", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("alert1"), prefs.getStringSet("alerts", null));
        assertEquals("alert phone", prefs.getString("alert1device", null));
        assertEquals("alert phone", prefs.getString("alert1from", null));
        assertEquals("true", prefs.getString("alert1alertOn", null));
        assertEquals("12 Grid Road, Square 34, USA", prefs.getString("alert1address", null));
        assertEquals("M T W Tr F Sa Su", prefs.getString("alert1timeFrame", null));
        assertEquals("true", prefs.getString("alert1repeat", null));
        assertEquals(prefs.getString("userID", null) + "alert phonealerts", sent("topic"));
        JSONObject body = new JSONObject(sent("BODY"));
        assertEquals("12 Grid Road, Square 34, USA", body.getString("address"));
        assertEquals("alert phone", body.getString("from"));
        assertEquals("12 Grid Road,...", row(1, R.id.address));
        assertEquals("M T W Tr F Sa Su", row(1, R.id.timeframe));

        Dialog edit = tap(1);
        assertEquals("12 Grid Road, Square 34, USA", ((TextView) edit.findViewById(R.id.addressTextView)).getText().toString());
        ((Switch) edit.findViewById(R.id.repeatOn)).setChecked(false);
        set(edit, "56 Grid Road, Square 78");
        assertEquals("56 Grid Road, Square 78, USA", prefs.getString("alert1address", null));
        assertEquals("false", prefs.getString("alert1repeat", null));
        assertEquals("56 Grid Road,...", row(1, R.id.address));

        tap(1).findViewById(R.id.btnCancel).performClick();
        AppRun.idle();
        assertEquals(Collections.emptySet(), prefs.getStringSet("alerts", null));
        assertNull(prefs.getString("alert1address", null));

        alerts_adapter.messageVerified(body);
        assertEquals("Alert verified and set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeFrameFollowsTheDayButtons() throws Exception {
        openAlerts("alert family", true);
        Dialog add = tap(-1);
        set(add, "12");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Address too short!"));
        set(add, "Main Street, Atlantis");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving coordinates"));
        assertNull(prefs.getStringSet("alerts", null));
        set(add, "12 Grid Road, Square 34", R.id.m, R.id.t, R.id.w, R.id.tr, R.id.f, R.id.s, R.id.su);
        assertEquals("M - Su", prefs.getString("alert1timeFrame", null));

        set(tap(1), "12 Grid Road, Square 34", R.id.s);
        assertEquals("M T W Tr F Su", prefs.getString("alert1timeFrame", null));
    }

    @Test
    public void eachAlertKeepsItsNameAndOneRow() throws Exception {
        openAlerts("alert family", true);
        set(tap(-1), "1 Grid Road, Square 1");
        set(tap(-1), "2 Grid Road, Square 2");
        tap(1).findViewById(R.id.btnCancel).performClick();
        AppRun.idle();
        set(tap(-1), "3 Grid Road, Square 3");
        assertEquals(2, prefs.getStringSet("alerts", null).size());
        assertEquals("2 Grid Road, Square 2, USA", prefs.getString("alert2address", null));

        set(tap(1), "4 Grid Road, Square 4");
        assertEquals(3, list.getChildCount());
        set(tap(0), "5 Grid Road, Square 5");
        assertEquals("5 Grid Road, Square 5, USA", prefs.getString("alert0address", null));
        assertFalse(fragment_alerts.alerts.contains("default"));
    }
}
