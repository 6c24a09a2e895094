/*
 * Robolectric tests of the History screen. Each test signs a fresh account in to the dashboard,
 * writes device places through AppRun.place, then opens History and taps a device's row. It then
 * reads the dialog's lines and the static map picture and request that load. open must run first,
 * because it sets the main and user fields that the other helpers and the place paths use.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import googleapis.StaticMaps;
import photoserver.PhotoServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Both are set by open and read by the helpers; user is the first segment of every place path
     * written below.
     */
    dashboard main;
    String user;

    /**
     * Starts the photo server, sets the simulated device position and signs in with the given
     * account, leaving the dashboard activity in main.
     */
    void open(String account) throws Exception {
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        main = AppRun.toDashboard(account, "secret1", "my phone");
        // The user ID is read from the app's private preferences, where sign-in stored it; if it
        // were missing, every place path would start with "null".
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
    }

    // opens History, taps the device's row and returns the lines shown ("time: " and "n: address")
    List<String> history(String device) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The map is selected first and History second, so History is entered from the map on
        // every call, even when an earlier call left it open.
        drawer.getMenu().performIdentifierAction(R.id.nav_map, 0);
        drawer.getMenu().performIdentifierAction(R.id.nav_history, 0);
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.usersRecycler);
        // Only rows currently laid out are checked, so an off-screen device is not clicked and the
        // assertion below then fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.userTextView)).getText().toString().equals(device))
                list.getChildAt(i).findViewById(R.id.users_item_layout).performClick();
        }
        AppRun.idle();
        // Confirms that the dialog belongs to the tapped device before its lines are read.
        assertEquals(device, ((TextView) main.findViewById(R.id.dialog_device)).getText().toString());
        ViewGroup content = main.findViewById(R.id.dialogContent);
        List<String> lines = new ArrayList<>();
        // Every child is cast to TextView; a device with no places gives an empty list, as
        // historyWithoutPlaces expects.
        for (int i = 0; i < content.getChildCount(); i++) lines.add(((TextView) content.getChildAt(i)).getText().toString());
        return lines;
    }

    // the map picture under the lines, once loaded, as "<width>x<height>"
    String mapPicture() throws Exception {
        ImageView map = main.findViewById(R.id.mappymap);
        // The picture loads asynchronously, so the looper runs until the image view has a
        // drawable.
        AppRun.idleUntil(() -> map.getDrawable() != null);
        Bitmap picture = ((BitmapDrawable) map.getDrawable()).getBitmap();
        return picture.getWidth() + "x" + picture.getHeight();
    }

    // the static map URL the screen asked for last
    static String mapUrl() {
        // With no request recorded, the index is -1 and get throws IndexOutOfBoundsException.
        return StaticMaps.requests().get(StaticMaps.requests().size() - 1);
    }

    @Test
    public void history() throws Exception {
        open("history family");
        // The locations entry is the current place and is not listed while last entries exist; the
        // last argument is minutes ago, as the expected text turns 180 into "3 hours ago" and 2 *
        // 1440 into "2 days ago".
        AppRun.place(user + "/tablet/locations", 51.53, -0.09, 0);
        AppRun.place(user + "/tablet/last", 51.52, -0.10, 1);
        AppRun.place(user + "/tablet/last1", 51.51, -0.11, 180);
        AppRun.place(user + "/tablet/last2", 51.50, -0.12, 2 * 1440);
        AppRun.place(user + "/tablet/last3", 51.49, -0.13, 3 * 1440);
        AppRun.place(user + "/tablet/last4", 51.48, -0.14, 4 * 1440);
        // Each place gives a time line with an empty value, then a numbered address line; last is
        // numbered 1 and last1 to last4 follow as 2 to 5.
        assertEquals("[1 minute ago: , 1: 520 Grid Road, Square 100, 3 hours ago: , 2: 510 Grid Road, Square 110, "
                + "2 days ago: , 3: 500 Grid Road, Square 120, 3 days ago: , 4: 490 Grid Road, Square 130, "
                + "4 days ago: , 5: 480 Grid Road, Square 140]", history("tablet").toString());
        double scale = main.getResources().getDisplayMetrics().density;
        // The picture is 600 by 400 scaled by screen density, so at density 2 it would be
        // 1200x800.
        assertEquals(Math.round(600 * scale) + "x" + Math.round(400 * scale), mapPicture());
        // The centre is the first entry's address plus ", USA", and each entry gets a marker
        // coloured blue, orange, yellow, purple or red for labels 1 to 5, with -0.10 printed as
        // -0.1.
        assertEquals("https://maps.googleapis.com/maps/api/staticmap?center=520%20Grid%20Road,%20Square%20100,%20USA%20"
                + "&zoom=15&size=600x400&maptype=roadmap%20&markers=color:blue%7Clabel:1%7C51.52,-0.1&"
                + "markers=color:orange%7Clabel:2%7C51.51,-0.11&markers=color:yellow%7Clabel:3%7C51.5,-0.12&"
                + "markers=color:purple%7Clabel:4%7C51.49,-0.13&markers=color:red%7Clabel:5%7C51.48,-0.14&"
                + "&key=YOUR_MAPS_API_KEY", mapUrl());
    }

    @Test
    public void historyParsing() throws Exception {
        open("records family");
        AppRun.place(user + "/car/locations", 51.53, -0.09, 0);
        // Keys are written out of order and with gaps, yet come back in key order, renumbered 1 to
        // 3.
        AppRun.place(user + "/car/last4", 51.48, -0.14, 4 * 1440);
        AppRun.place(user + "/car/last2", 51.50, -0.12, 2 * 1440);
        AppRun.place(user + "/car/last", 51.52, -0.10, 1);
        AppRun.place(user + "/bike/locations", 51.47, -0.15, 5);
        assertEquals("[1 minute ago: , 1: 520 Grid Road, Square 100, 2 days ago: , 2: 500 Grid Road, Square 120, "
                + "4 days ago: , 3: 480 Grid Road, Square 140]", history("car").toString());
        // With no last entries, the bike's current place itself is listed as entry 1.
        assertEquals("[5 minutes ago: , 1: 470 Grid Road, Square 150]", history("bike").toString());
        mapPicture();
        // A single entry gets a green marker, not the blue that label 1 has among several.
        assertEquals("https://maps.googleapis.com/maps/api/staticmap?center=470%20Grid%20Road,%20Square%20150,%20USA%20"
                + "&zoom=15&size=600x400&maptype=roadmap%20&markers=color:green%7Clabel:1%7C51.47,-0.15"
                + "&key=YOUR_MAPS_API_KEY", mapUrl());
    }

    @Test
    public void historyWithoutAddress() throws Exception {
        open("sea family");
        // The test geocoder finds no street for this point.
        AppRun.place(user + "/boat/last", -70.5, -0.1, 1);
        AppRun.place(user + "/boat/last1", 51.51, -0.11, 180);
        // no street is found at sea: the place shows, and the map is centred, by its coordinates
        assertEquals("[1 minute ago: , 1: -70.5,-0.1, 3 hours ago: , 2: 510 Grid Road, Square 110]", history("boat").toString());
        mapPicture();
        assertTrue(mapUrl(), mapUrl().startsWith("https://maps.googleapis.com/maps/api/staticmap?center=-70.5,-0.1%20&zoom=15"));
    }

    @Test
    public void historyOffline() throws Exception {
        open("offline family");
        AppRun.place(user + "/van/last", 51.52, -0.10, 1);
        AppRun.place(user + "/van/last1", 51.51, -0.11, 180);
        // The switch is static and shared by all tests, so it is reset in finally even when the
        // assertion fails; while it is on, every place shows its coordinates.
        GeocoderHost.offline = true;
        try {
            assertEquals("[1 minute ago: , 1: 51.52,-0.1, 3 hours ago: , 2: 51.51,-0.11]", history("van").toString());
        } finally {
            GeocoderHost.offline = false;
        }
    }

    @Test
    public void historyScrolled() throws Exception {
        open("big family");
        // Twelve devices, phone 10 to phone 21, plus this phone make 13, more than one screen of
        // rows.
        for (int i = 10; i < 22; i++) AppRun.place(user + "/phone " + i + "/locations", 51.5, -0.1, i);
        List<String> rows = AppRun.scrolledToEnd(main, R.id.nav_history, R.id.usersRecycler);
        assertEquals("phone 21", rows.get(rows.size() - 1));
        // The visible rows must be the last rows.size() entries of the 13-device list; with 8
        // visible, that is indices 5 to 12.
        assertEquals(dashboard.deviceIDList.subList(13 - rows.size(), 13), rows);
    }

    @Test
    public void historyWithoutPlaces() throws Exception {
        // a device an earlier run listed, of which no places are known
        AppRun.app().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).edit()
                .putStringSet("deviceIDList", new HashSet<>(Arrays.asList("watch"))).commit();
        // The device list saved before sign-in is kept, so the watch gets a row although no place
        // exists for it.
        open("watch family");
        assertEquals("[]", history("watch").toString());
    }
}
