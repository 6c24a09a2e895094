/*
 * Hosts the app's screens and keeps process-wide state in static fields read by the fragments,
 * adapters and background classes. onCreate loads userID and deviceID from preferences, empties
 * the per-device maps when the account differs from the one being listened to, restores the saved
 * device list, opens the requested screen and starts location updates. onStart then attaches one
 * database listener per account to the <userID> node; its callbacks fill users, snapshots,
 * locations and times and start a photo fetch or move a marker. Each fix goes through
 * saveLocation, which writes the current position and, when recording is on, rotates a five-slot
 * history under the device node.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.hdodenhof.circleimageview.CircleImageView;

// THE MAIN SCREEN: HOLDS THE SCREENS IN R.id.fragment_container, SWITCHED FROM THE DRAWER,
// FOLLOWS THE USER'S DEVICES IN THE DATABASE AND TRACKS THIS DEVICE

public class dashboard extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        map_fragment.OnFragmentInteractionListener, fragment_messages.OnFragmentInteractionListener,
        message_item_fragment.OnFragmentInteractionListener, fragment_alerts.OnFragmentInteractionListener,
        fragment_users.OnFragmentInteractionListener, users_item_fragment.OnFragmentInteractionListener,
        fragment_settings.OnFragmentInteractionListener, style_fragment.OnFragmentInteractionListener,
        delete_item_fragment.OnFragmentInteractionListener, fragment_delete.OnFragmentInteractionListener {

    // Other classes copy these references when they load, so the collections are never replaced.
    static Context context;
    /**
     * Set in each onCreate, so it belongs to the newest dashboard.
     */
    static FragmentManager fragmentManager;
    /**
     * Tags of the shown screens, in order; show moves the current one to the end, so the last
     * entry is the visible screen.
     */
    static List<String> fragTag = new ArrayList<>();
    static ArrayList<String> deviceIDList = new ArrayList<>();
    /**
     * Devices whose photo fetch has started: deviceChanged starts a fetch only for devices not yet
     * here and just moves the marker of the others.
     */
    static List<String> checkedForPhotoDeviceList = new ArrayList<>();
    static HashMap<String, Bitmap> photos = new HashMap<>();
    static HashMap<String, Bitmap> markerPhotos = new HashMap<>();
    static HashMap<String, String> addresses = new HashMap<>();
    /**
     * Relative text such as "5 minutes ago", computed when the device's node arrives and not
     * refreshed between changes.
     */
    static HashMap<String, String> times = new HashMap<>();
    static HashMap<String, LatLng> locations = new HashMap<>();
    /**
     * Device ID to that device's whole database node as a map.
     */
    static HashMap<String, HashMap> users = new HashMap<>();
    static HashMap<String, DataSnapshot> snapshots = new HashMap<>();
    /**
     * This device's newest fix, set by saveLocation and by the login extras.
     */
    static LatLng location;
    static CircleImageView profileView;
    static boolean newPhoto = false;
    static boolean restartMap = false;
    // No billing in this code: the app runs in free mode.
    static boolean subscribed = false;
    static String userID, deviceID;

    // the <userID> node the device listener follows
    static String listenedUserID;
    static LocationManager locationManager;
    static LocationListener locationListener;
    // "<userID>/<deviceID>" -> that node's children, kept by a listener, for the history shift
    static HashMap<String, HashMap<String, Object>> nodes = new HashMap<>();

    // top-level screens are hidden when left; any other tag ("delete", "item", "message", "style") is removed
    static final List<String> screens = Arrays.asList("map", "messages", "alerts", "users", "settings");

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    /**
     * Per instance, so each new dashboard calls listenToDevices once, in its first onStart after a
     * login is known.
     */
    boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        context = this;
        fragmentManager = getSupportFragmentManager();

        SharedPreferences prefs = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE);
        userID = prefs.getString("userID", null);
        deviceID = prefs.getString("deviceID", null);
        // Also true for the first dashboard of the process, when listenedUserID is still null, so
        // the maps start empty there too.
        if (userID != null && !userID.equals(listenedUserID)) {
            // another account: forget the devices of the last one
            deviceIDList.clear();
            users.clear();
            snapshots.clear();
            locations.clear();
            times.clear();
        }
        // The stored set has no order; devicesCheck then adds this device and drops duplicates.
        Set<String> savedDevices = prefs.getStringSet("deviceIDList", null);
        if (savedDevices != null) {
            deviceIDList.addAll(savedDevices);
        }
        devicesCheck();
        if (getIntent().hasExtra("lat")) {
            location = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
            // the fix login had is this device's first: the screens read it before the next one comes
            saveLocation(this, location);
        }
        Log.e("DEBUG", "dashboard onCreate userID: " + userID + " deviceID: " + deviceID + " devices: " + deviceIDList);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        profileView = (CircleImageView) navView.getHeaderView(0).findViewById(R.id.profileView);
        // The profile picture is loaded under the name <deviceID>.png.
        Bitmap photo = bitmaps.loadBitmap(this, deviceID + ".png");
        if (photo != null) {
            profileView.setImageBitmap(photo);
        }

        // Only on a fresh start; after recreation the fragment manager restores the fragments, and
        // the static fragTag still lists them.
        if (savedInstanceState == null) {
            fragTag.clear();
            checkedForPhotoDeviceList.clear();
            String screen = getIntent().getStringExtra("fragment");
            // The "fragment" extra picks the screen, "map" when absent; newScreen gives a
            // map_fragment for any tag it doesn't name.
            show(screen == null ? "map" : screen);
        }
        startLocationUpdates(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer icon to the drawer's restored open or closed state.
        toggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the map fragment's views exist from here on, and getPhoto needs them
        if (!listening && userID != null) {
            listening = true;
            listenToDevices();
        }
    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    // Every child of <userID> is a device.
    void listenToDevices() {
        // A later dashboard for the same account attaches no second listener; instead it replays
        // the stored snapshots so its map gets every known device. The loop runs over a copy
        // because deviceChanged writes to snapshots.
        if (userID.equals(listenedUserID)) {
            // already followed in this process: hand the devices known so far to the new map
            for (DataSnapshot snapshot : new ArrayList<>(snapshots.values())) {
                deviceChanged(snapshot);
            }
            return;
        }
        // Set before attaching, and every callback below compares its own user with it, so
        // listeners left from an earlier account go silent after a switch instead of mixing in
        // that account's devices.
        listenedUserID = userID;
        final String user = userID;
        FirebaseDatabase.getInstance().getReference(userID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                if (user.equals(listenedUserID)) deviceChanged(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                if (user.equals(listenedUserID)) deviceChanged(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                if (!user.equals(listenedUserID)) return;
                String device = snapshot.getKey();
                Log.e("DEBUG", "dashboard device removed: " + device);
                // A removed device is dropped from every per-device map and list, and its marker
                // leaves the map, so a later re-add counts as new and fetches its photo again.
                deviceIDList.remove(device);
                checkedForPhotoDeviceList.remove(device);
                users.remove(device);
                snapshots.remove(device);
                locations.remove(device);
                times.remove(device);
                Marker marker = map_fragment.markers.remove(device);
                if (marker != null) marker.remove();
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("DEBUG", "dashboard devices listener cancelled: " + error.getMessage());
            }
        });
    }

    static void deviceChanged(DataSnapshot snapshot) {
        String device = snapshot.getKey();
        // Leaf values directly under <userID> are not devices and are skipped.
        if (!(snapshot.getValue() instanceof HashMap)) return;
        HashMap node = (HashMap) snapshot.getValue();
        users.put(device, node);
        snapshots.put(device, snapshot);
        if (!deviceIDList.contains(device)) {
            deviceIDList.add(device);
        }
        HashMap fix = (HashMap) node.get("locations");
        // A device with no "locations" child is still listed but gets no position, time, photo
        // fetch or marker.
        if (fix == null) return;
        // Calling toString and then parsing accepts numbers and numeric strings alike;
        // saveLocation stores "time" as a string of milliseconds.
        LatLng latLng = new LatLng(Double.parseDouble(fix.get("latitude").toString()), Double.parseDouble(fix.get("longitude").toString()));
        locations.put(device, latLng);
        times.put(device, new PrettyTime().format(new Date(Long.parseLong(fix.get("time").toString()))));
        Log.e("DEBUG", "dashboard device: " + device + " at " + latLng + " " + times.get(device));

        // Shows this device's fetched photo in the drawer header once photos holds it.
        if (device.equals(deviceID) && photos.get(device) != null) {
            profileView.setImageBitmap(photos.get(device));
        }
        // getMarkerPhoto retries until time and location are known, so they are filled first
        if (!checkedForPhotoDeviceList.contains(device)) {
            checkedForPhotoDeviceList.add(device);
            new map_fragment.getPhoto(device, null, times.get(device), latLng, false, null).execute();
        } else {
            // Already fetched: only the existing marker moves.
            map_fragment.setPosition(device, latLng);
        }
    }

    // deviceIDList with this device in it and no duplicates.
    static List<String> devicesCheck() {
        // Example: deviceID "c" with the list [a, b, a] becomes [a, b, c]; "c" is appended, then
        // the LinkedHashSet keeps first occurrences in order. The list is refilled, not replaced,
        // because other classes hold the same object.
        if (deviceID != null && !deviceIDList.contains(deviceID)) {
            deviceIDList.add(deviceID);
        }
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(deviceIDList));
        if (unique.size() != deviceIDList.size()) {
            deviceIDList.clear();
            deviceIDList.addAll(unique);
        }
        return deviceIDList;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawer.closeDrawers();
        int id = item.getItemId();
        // The history item opens the "users" screen.
        if (id == R.id.nav_map) show("map");
        else if (id == R.id.nav_messages) show("messages");
        else if (id == R.id.nav_alerts) show("alerts");
        else if (id == R.id.nav_history) show("users");
        else if (id == R.id.nav_delete) show("delete");
        else if (id == R.id.nav_settings) show("settings");
        else if (id == R.id.nav_logout) logout();
        // Returning true marks the item as selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button that opens and closes the drawer; anything else goes
        // to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    // Shows the screen under tag as the adapters' replace() methods do: add it, or show it if it was
    // added before, hide the others and keep its tag last in fragTag.
    private void show(String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            String otherTag = fragment.getTag();
            if (tag.equals(otherTag)) continue;
            // Top-level screens are hidden so their state survives. Any other fragment is removed
            // and its tag leaves fragTag, so opening "map" from "delete" destroys the delete
            // screen.
            if (screens.contains(otherTag)) {
                transaction.hide(fragment);
            } else {
                transaction.remove(fragment);
                fragTag.remove(otherTag);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            transaction.add(R.id.fragment_container, newScreen(tag), tag);
        } else {
            transaction.show(fragment);
        }
        // Removing and then re-adding moves the tag to the end: with ["map", "alerts"],
        // show("map") gives ["alerts", "map"].
        fragTag.remove(tag);
        fragTag.add(tag);
        // Doesn't throw when called after the state was saved; in that case the change is not kept
        // if the activity is recreated.
        transaction.commitAllowingStateLoss();
        Log.e("DEBUG", "dashboard show: " + fragTag.toString());
    }

    private Fragment newScreen(String tag) {
        if (tag.equals("messages")) return new fragment_messages();
        if (tag.equals("alerts")) return new fragment_alerts();
        if (tag.equals("users")) return new fragment_users();
        if (tag.equals("delete")) return new fragment_delete();
        if (tag.equals("settings")) return new fragment_settings();
        return new map_fragment();
    }

    private void logout() {
        Log.e("DEBUG", "dashboard logout");
        FirebaseAuth.getInstance().signOut();
        SharedPreferences.Editor editor = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE).edit();
        // commit writes synchronously, so the flag is stored before login starts.
        editor.putBoolean("logout", true);
        editor.commit();
        startActivity(new Intent(this, login.class));
        // Finishing removes the dashboard from the back stack.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // delete_item_fragment starts the photo picker from this activity
        if (requestCode == delete_item_fragment.RESULT_SELECT_IMAGE && resultCode == RESULT_OK) {
            Fragment item = fragmentManager.findFragmentByTag("item");
            if (item != null) {
                item.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.e("DEBUG", "dashboard onFragmentInteraction: " + uri);
    }

    // TRACKING

    // Updates every "locationUpdates" seconds, faster while the app is open when "sameSpeed" is on.
    // Uses only its argument: it is also called on a new dashboard().
    public void startLocationUpdates(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        // The default of 30 s gives 30000 ms; with "sameSpeed" on, that becomes 15000 ms.
        long interval = prefs.getInt("locationUpdates", 30) * 1000L;
        if (prefs.getBoolean("sameSpeed", false)) {
            interval = interval / 2;
        }
        // Drops any earlier listener first, so restarting updates never leaves two of them
        // registered.
        stopLocationUpdates();
        // The application context keeps the manager and its fixes independent of this activity.
        locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = requestLocationUpdates(ctx.getApplicationContext(), locationManager, interval);
    }

    static void stopLocationUpdates() {
        // After a stop the listener is null, so a second call does nothing. This removes only the
        // static listener, not the one TrackingService registers.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    // Asks the enabled providers for a fix every interval ms; each fix is saved. Also used by TrackingService.
    static LocationListener requestLocationUpdates(final Context ctx, LocationManager manager, long interval) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                saveLocation(ctx, new LatLng(fix.getLatitude(), fix.getLongitude()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only enabled providers are asked; the passive one only relays fixes that others request.
        // A provider that lacks permission is logged and skipped, and the listener is returned
        // even if no provider registered it.
        for (String provider : manager.getProviders(true)) {
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
            try {
                // A minimum distance of 0 makes the interval the only limit. The main looper
                // delivers fixes on the main thread, whichever thread registers.
                manager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
                Log.e("DEBUG", "location updates from " + provider + " every " + interval + " ms");
            } catch (SecurityException e) {
                Log.e("DEBUG", "no location permission: " + e);
            }
        }
        return listener;
    }

    // Writes a fix of this device to <userID>/<deviceID>/locations and, when "recordLayout" is on and
    // "last" is at least "locationRecUpdates" ms old, shifts the history (last3 -> last4 .. last -> last1)
    // and writes the fix as "last". Used by the open app, TrackingService and TrackingWorker.
    static synchronized void saveLocation(Context ctx, LatLng fix) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        String user = prefs.getString("userID", null);
        String device = prefs.getString("deviceID", null);
        Log.e("DEBUG", "saveLocation " + user + "/" + device + ": " + fix);
        // Without a stored login nothing is written, and location keeps its old value.
        if (user == null || device == null) return;
        location = fix;

        final HashMap<String, Object> value = new HashMap<>();
        value.put("latitude", fix.latitude);
        value.put("longitude", fix.longitude);
        // The time is a string of milliseconds, which deviceChanged and the shift below parse back
        // with Long.parseLong.
        value.put("time", String.valueOf(System.currentTimeMillis()));
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference(user + "/" + device);
        ref.child("locations").setValue(value);

        if (!prefs.getBoolean("recordLayout", true)) return;
        // With the default of 0, every fix whose time isn't earlier than that of "last" is
        // recorded.
        final long recInterval = prefs.getInt("locationRecUpdates", 0);
        String path = user + "/" + device;
        // One child listener per device node per process keeps the cached children current. Until
        // the database delivers them the map is empty, and the shift sees no earlier entries.
        if (!nodes.containsKey(path)) {
            final HashMap<String, Object> children = new HashMap<>();
            nodes.put(path, children);
            ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    children.put(snapshot.getKey(), snapshot.getValue());
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                    children.put(snapshot.getKey(), snapshot.getValue());
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    children.remove(snapshot.getKey());
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
        final HashMap<String, Object> node = nodes.get(path);
        // the node's children arrive on the main thread: shift there, after them
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap last = (HashMap) node.get("last");
                // Example: with recInterval 60000, "last" at time 1000000 and this fix at 1030000,
                // the gap is 30000, which is below 60000, so nothing is recorded; at 1060000 the
                // gap equals 60000 and the shift runs.
                if (last != null && Long.parseLong(value.get("time").toString()) - Long.parseLong(last.get("time").toString()) < recInterval) {
                    return;
                }
                // The loop gives last4 the value of last3, last3 that of last2 and last2 that of
                // last1, all from the cached values, so at most five fixes are kept and the old
                // last4 is dropped.
                for (int i = 4; i > 1; i--) {
                    ref.child("last" + i).setValue(node.get("last" + (i - 1)));
                }
                // When there was no "last", last1 is set to null, which deletes that child in the
                // Realtime Database.
                ref.child("last1").setValue(last);
                ref.child("last").setValue(value);
                Log.e("DEBUG", "saveLocation recorded " + value);
            }
        });
    }
}
