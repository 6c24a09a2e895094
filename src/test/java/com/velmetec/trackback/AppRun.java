package com.velmetec.trackback;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, as Android and a user would do it: the device's location, the
 * permissions the user grants, the activities the app starts, what the user types and taps.
 */
public class AppRun {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone: location on (GPS and network) at lat/lng, and the user's yes to the permissions. */
    static void device(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(lat, lng);
    }

    /** A new fix from the GPS. */
    static void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** Runs what is due on the main thread, waiting a little for background tasks to post back. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until done holds, for at most 40 rounds of idle(). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && !done.call(); i++) idle();
    }

    /** Starts the launcher's activity for this app, as the launcher does. */
    static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** The activity the app asked Android to start last, started; null when it asked for none. */
    static Activity next() {
        idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the 3-page welcome dialog with its Continue button, when login shows it. */
    static void skipWelcome() {
        Dialog welcome = ShadowDialog.getLatestDialog();
        if (welcome != null && welcome.isShowing() && welcome.findViewById(R.id.dialogButtonContinue) != null) {
            for (int i = 0; i < 3; i++) {
                welcome.findViewById(R.id.dialogButtonContinue).performClick();
                idle();
            }
        }
    }

    /** Types the login name and password into login, taps Sign in and names the device when asked. */
    static void signIn(Activity login, String name, String password, String deviceName) {
        skipWelcome();
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        Dialog asked = ShadowDialog.getLatestDialog();
        if (asked instanceof AlertDialog && asked.isShowing() && asked.findViewById(R.id.edittext) != null) {
            ((EditText) asked.findViewById(R.id.edittext)).setText(deviceName);
            ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** From the launcher to the main screen: splash, login, sign-in, dashboard. */
    static dashboard toDashboard(String name, String password, String deviceName) {
        launch();
        Activity login = next();
        signIn(login, name, password, deviceName);
        return (dashboard) next();
    }

    /** Another phone of the account writes a node: its path, then keys and values. */
    static void write(String path, Object... pairs) {
        HashMap<String, Object> value = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** A position as the app writes one ("locations", "last" .. "last4"): the time is epoch ms as a String. */
    static void place(String path, double lat, double lng, long minutesAgo) {
        write(path, "latitude", lat, "longitude", lng, "time", String.valueOf(System.currentTimeMillis() - minutesAgo * 60000));
    }

    /** The children of a database node, as a listener gets them. */
    static TreeMap<String, Object> node(String path) {
        final TreeMap<String, Object> children = new TreeMap<>();
        FirebaseDatabase.getInstance().getReference(path).addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String previous) { children.put(s.getKey(), s.getValue()); }
            public void onChildChanged(DataSnapshot s, String previous) { }
            public void onChildRemoved(DataSnapshot s) { }
            public void onChildMoved(DataSnapshot s, String previous) { }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return children;
    }

    /** The titles of the markers the map holds. */
    static List<String> onMap() throws Exception {
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Marker marker : (List<Marker>) field.get(map_fragment.map)) titles.add(marker.getTitle());
        return titles;
    }

    /** Opens a drawer screen, scrolls its device list to the end and returns the names its rows show. */
    static List<String> scrolledToEnd(Activity main, int drawerItem, int recycler) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        RecyclerView list = main.findViewById(recycler);
        list.scrollBy(0, 5000);
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.userTextView)).getText().toString());
        return rows;
    }

    /** Draws the activity's window into target/screens/name.png. */
    static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
