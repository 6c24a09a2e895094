/*
 * Checks the settings screen: row taps flip stored preferences and toast, the frequency dialog
 * turns a number and a unit into seconds, and the style list is refused in free mode but saves a
 * marker and a background when subscribed. openSettings signs in and opens settings from the
 * drawer, setting main and prefs that the other helpers use, so each test calls it first. Each
 * interaction is followed by AppRun.idle so toasts, dialogs and preference writes are done before
 * the checks. dashboard.subscribed is static, so freeMode puts it back after every test.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and replaced by the new dashboard after the re-login in
     * recordSwitchAndRowAgree.
     */
    dashboard main;
    SharedPreferences prefs;

    /**
     * Runs a drawer menu action as if the item had been tapped.
     */
    void open(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppRun.idle();
    }

    void openSettings() {
        AppRun.device(51.5072, -0.1276);
        main = AppRun.toDashboard("settings family", "secret1", "settings phone");
        prefs = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        open(R.id.nav_settings);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        AppRun.idle();
    }

    // the picker turned to number, a unit ticked, Update tapped
    void pick(int number, int unit) {
        // Works on the most recent dialog, so it must follow the tap that opened the frequency
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MyNumberPicker picker = dialog.findViewById(R.id.picker);
        int old = picker.getValue();
        picker.setValue(number);
        // NumberPicker.setValue does not call the change listener, so the test calls it itself
        // with the old and new values, as turning the picker by hand would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, number);
        ((CheckBox) dialog.findViewById(unit)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    void choose(ExpandableListView list, int group, int child) {
        // Collapsing groups 0 and 1 first makes flat positions depend only on the group opened
        // next.
        for (int g = 0; g < 2; g++) list.collapseGroup(g);
        list.expandGroup(group);
        AppRun.idle();
        // Flat positions count group headers and the children of open groups; with only group 1
        // open, child 3 is at 5 (header 0 at 0, header 1 at 1, children 0 to 3 at 2 to 5).
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only visible rows, so the first visible position is subtracted to
        // reach the row on screen.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        AppRun.idle();
    }

    @After
    public void freeMode() {
        // The flag is static and outlives a test, so it is set back to free mode for the next one.
        dashboard.subscribed = false;
    }

    @Test
    public void switchRowsAndUpdateFrequency() {
        openSettings();
        // Recording is expected to be on before any tap.
        assertTrue(prefs.getBoolean("recordLayout", false));
        click(R.id.RecordLocations);
        assertFalse(prefs.getBoolean("recordLayout", true));
        assertEquals("Location recording off.", ShadowToast.getTextOfLatestToast());
        // Each tap on the behavior row flips sameSpeed, and the toast wording tells which mode is
        // now on.
        click(R.id.behaviorLayout);
        assertTrue(prefs.getBoolean("sameSpeed", false));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("faster than indicated"));
        click(R.id.behaviorLayout);
        assertFalse(prefs.getBoolean("sameSpeed", true));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("at the same speed"));
        click(R.id.locLayout);
        // 5 with minutes ticked stores 5 × 60 = 300 seconds.
        pick(5, R.id.chkMinute);
        assertEquals(300, prefs.getInt("locationUpdates", 0));
        assertEquals("Location update Interval changed: 5 minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordSwitchAndRowAgree() {
        openSettings();
        Switch record = main.findViewById(R.id.RecordLocations);
        // Tapping the row rather than the switch must leave the switch matching the stored value.
        click(R.id.recordLayout);
        assertEquals(prefs.getBoolean("recordLayout", true), record.isChecked());
        // A second tap turns recording back on; after logging out and signing in again it must
        // still be on.
        click(R.id.recordLayout);
        open(R.id.nav_logout);
        Activity login = AppRun.next();
        AppRun.signIn(login, "settings family", "secret1", "settings phone");
        main = (dashboard) AppRun.next();
        open(R.id.nav_settings);
        assertTrue(prefs.getBoolean("recordLayout", false));
    }

    @Test
    public void frequencyArithmetic() {
        openSettings();
        click(R.id.locLayout);
        pick(2, R.id.chkDay);
        // Each pick replaces the last: 2 days is 2 × 86400 = 172,800 seconds, 3 hours 10,800, and
        // 45 seconds stays 45.
        assertEquals(2 * 86400, prefs.getInt("locationUpdates", 0));
        click(R.id.locLayout);
        pick(3, R.id.chkHour);
        assertEquals(3 * 3600, prefs.getInt("locationUpdates", 0));
        click(R.id.locLayout);
        pick(45, R.id.chkSecond);
        assertEquals(45, prefs.getInt("locationUpdates", 0));
    }

    @Test
    public void styleRefusedInFreeMode() {
        openSettings();
        click(R.id.styleLayout);
        // The refusal comes as a dialog, and no fragment tagged style is added.
        assertEquals("This feature is not available in free mode.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(dashboard.fragmentManager.findFragmentByTag("style"));
    }

    @Test
    public void stylesSetMarkerAndBackground() {
        openSettings();
        // Set after openSettings, so sign-in runs in free mode and only the style row sees the
        // subscription.
        dashboard.subscribed = true;
        click(R.id.styleLayout);
        ExpandableListView styles = main.findViewById(R.id.style);
        // Group 0, child 1 picks the red marker; the app also sets newMarkers and says the change
        // applies on the next start.
        choose(styles, 0, 1);
        assertEquals(R.drawable.redmarker, prefs.getInt("marker", 0));
        assertTrue(prefs.getBoolean("newMarkers", false));
        assertEquals("This will take effect the next time you start the app ", ShadowToast.getTextOfLatestToast());
        // Group 1, child 3 stores the dark blue colour resource as the background.
        choose(styles, 1, 3);
        assertEquals(R.color.dark_blue, prefs.getInt("bgrndStyle", 0));
    }
}
