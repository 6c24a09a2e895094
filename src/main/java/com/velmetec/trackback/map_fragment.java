/*
 * Shows tracked devices on a Google map inside a fragment, each as a marker built from the
 * device's profile photo, with a horizontal device list under the map. For each device, getPhoto
 * loads the profile photo from local storage or the image server and then chains into
 * getMarkerPhoto, which builds or loads the marker bitmap and places it on the map. Later,
 * resetMarkers and setPosition redraw or move markers using the location, address, time and marker
 * caches held by dashboard. Nearly all state is static, so the nested tasks, the static helpers
 * and later fragment instances share the same lists, maps and GoogleMap. Markers can only be
 * placed after onMapReady has stored the map; until then getMarkerPhoto requeues itself. When
 * every device has a marker, photos and markers are uploaded and checkInternalData reconciles the
 * saved device list.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreateView hands the GoogleMap back
 * through onMapReady.
 */
public class map_fragment extends Fragment implements OnMapReadyCallback {
    RelativeLayout mapLayout;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Boolean photoBool = false;
    private String mParam1;
    private String mParam2;
    FirebaseDatabase database;
    long newPhotoTime;
    View rootView, hr;
    /**
     * The signed-in user and this phone's device name, read from preferences in setInitialData;
     * they are static so the nested tasks and checkInternalData can reach them.
     */
    static String deviceID, userID;
    /**
     * Holds the first non-null context seen and keeps it across fragment instances; the tasks use
     * it for preferences, local storage and resources.
     */
    static Context context;
    /**
     * Devices shown on the map and in the list. It is seeded from dashboard.deviceIDList in
     * onCreateView when empty, and replaced by dashboard.devicesCheck() each time a getPhoto task
     * finishes.
     */
    static List<String> deviceIDList = new ArrayList<>();
    static Activity activity;
    /**
     * Zoom level for single-device camera moves; the zoom buttons change it in steps of 0.5.
     */
    static float mapZoom = 17;
    private OnFragmentInteractionListener mListener;
    /**
     * The list is refreshed by building a new adapter and setting it, never by notifying the old
     * one.
     */
    static RecyclerView recyclerView;
    static trackedDevicesAdapter adapter;
    RelativeLayout Rdevices;
    /**
     * Marker frame decoded afresh by each getMarkerPhoto run as a mutable ARGB_8888 copy.
     */
    static Bitmap markerhuge;
    /**
     * Set once every device in deviceIDList has reached the marker stage; onMapReady then redraws
     * the markers onto a map that became ready later.
     */
    static boolean layoutSet = false;
    /**
     * Read from the "followDevice" preference in onCreateView, set true by the zoom buttons and
     * false by the show-all area.
     */
    static boolean followDevice = true;
    /**
     * The device the camera follows, or "all" after the show-all area is tapped. It is compared
     * with equals, so it must be set before the zoom buttons are used.
     */
    static String currentlyTrackedDevice;
    CircleImageView zoomIn, zoomOut;
    TextView zoomInText, zoomOutText;
    /**
     * While this is false, animateCamera leaves the camera alone.
     */
    static boolean isMapOpen = true;
    /**
     * Null until onMapReady stores it; every marker and camera call goes through this field.
     */
    static GoogleMap map;
    FrameLayout frameLayout;
    ProgressBar progressView;
    TextView progressText;
    ConstraintLayout progressLayout;
    int currentPosition = 1, newMarkersNumDevices = 1, progress = 0;
    /**
     * checkInternalData treats this list as authoritative whenever dashboard's list is missing any
     * of its entries.
     */
    static List<String> checkedForPhotoDeviceList = new ArrayList<>();
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Screen diagonal in inches, computed in onCreate and passed to the marker builders.
     */
    static double diagonalInches;
    /**
     * The marker currently on the map for each device, kept so that a redraw can remove the old
     * one.
     */
    static HashMap<String, Marker> markers = new HashMap<>();
    static Marker marker;
    RelativeLayout rl;
    /**
     * Profile photos by device, handed to the device list adapter.
     */
    static HashMap<String, Bitmap> photos = new HashMap<>();
    /**
     * Devices whose getPhoto task has finished, whether or not it got a photo; the list adapter is
     * rebuilt only once this list covers every device.
     */
    static List<String> gotPhotosList = new ArrayList<>();
    /**
     * Devices that have reached the marker stage; once it covers deviceIDList, layoutSet is set
     * and uploads start.
     */
    static List<String> markerSetList = new ArrayList<>();
    /**
     * Child map fragment found in onCreateView; onCreate forwards its own creation state to it
     * when a fragment tagged "map" is registered.
     */
    static SupportMapFragment mapView;
    boolean idCheck = false, mapReady = false;
    static NavigationView navigationView;
    SharedPreferences settings;
    float scale;
    boolean orientationChange = false;

    public map_fragment() {
    }

    /**
     * Stores the list and the device under "deviceIDList" and "deviceID". The cast needs
     * devicesList to be an ArrayList; any other List type throws ClassCastException.
     */
    public static map_fragment newInstance(List<String> devicesList, String device) {
        map_fragment fragment = new map_fragment();
        Bundle args = new Bundle();
        args.putStringArrayList("deviceIDList", (ArrayList<String>) devicesList);
        args.putString("deviceID", device);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first fragment's context is kept, because the field is static and shared.
        if (context == null){
            context = getContext();
        }
        // The camera follows this phone's own device until something else is chosen.
        if (currentlyTrackedDevice == null && deviceID != null) {
            currentlyTrackedDevice = deviceID;
        }

        // Physical size comes from pixel counts divided by dpi. For example, 1080 by 1920 pixels
        // at 440 dpi gives about 2.45 by 4.36 inches, so the diagonal is near 5.0 inches.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float heightInches = dm.heightPixels / dm.ydpi;
        float widthInches = dm.widthPixels / dm.xdpi;
        diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        // Forwards creation state to a map fragment kept from an earlier instance, but only while
        // a fragment tagged "map" is still registered with dashboard's fragment manager.
        if (mapView != null && dashboard.fragmentManager.findFragmentByTag("map") != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.e("DEBUG", "map lifecycle onConfigurationChanged called!");
        // Both orientations redraw every marker and rebuild the device list from the caches.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resetMarkers();
            Log.e("DEBUG", "map ORIENTATION_LANDSCAPE called!");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            resetMarkers();
            Log.e("DEBUG", "map ORIENTATION_PORTRAIT called!");
        }
    }
    /**
     * Redraws every marker from dashboard's caches and then rebuilds the device list. A device is
     * drawn only when its time, address, location and marker bitmap are all cached; other devices
     * are skipped. It uses map and recyclerView without checks, so both must already be set.
     */
    public static void resetMarkers () {
        Log.e("DEBUG", "map resetMarkers called!");
        Bitmap bitmap = null;
        String address = null, time = null;
        LatLng location = null;
        for (String device : deviceIDList) {
            if (dashboard.times.get(device) != null && dashboard.addresses.get(device) != null && dashboard.locations.get(device) != null && dashboard.markerPhotos.get(device) != null) {
                if (dashboard.addresses.get(device) != null) address = dashboard.addresses.get(device);
                if (dashboard.times.get(device) != null) time = dashboard.times.get(device);
                if (dashboard.locations.get(device) != null) location = dashboard.locations.get(device);
                if (dashboard.markerPhotos.get(device) != null) {
                    bitmap = dashboard.markerPhotos.get(device);
                    if (!markerSetList.contains(device)) markerSetList.add(device);
                    // The new marker is added before the old one is removed; the new one then
                    // takes its place in markers.
                    Marker marker = map.addMarker(new MarkerOptions()
                            .title(device)
                            .snippet(address + "\n" + time)
                            .position(location));
                    if (markers.get(device) != null) {
                        markers.get(device).remove();
                    }
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    markers.put(device, marker);
                    // Only the followed device moves the camera.
                    if (device.equals(currentlyTrackedDevice)) {
                        animateCamera(device);
                    }
                    continue;
                }
                resetMarkers();
                Log.e("DEBUG", "CLICKED RESETMARKER CALLED AGAIN,dashboard.markerPhotos null " + device);
                return;
            }
        }
        // Rebuilds the list from the current deviceIDList and photos after the markers are placed.
        recyclerView.removeAllViews();
        adapter = new trackedDevicesAdapter(dashboard.context, deviceIDList, navigationView, photos);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads the user and device from preferences and falls back to the Firebase user's uid for the
     * user. Only when both are set does it pass five channel names built from them, plus one fixed
     * name, to utils.subscribeToChannels, enable messaging auto-init and start the Firebase
     * service.
     */
    public void setInitialData () {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        // read each time: another account or device name signed in since replaces the last one's
        userID = prefs.getString("userID", null);
        deviceID = prefs.getString("deviceID", null);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // A saved user id takes precedence over the signed-in account; the uid is used only when
        // nothing is saved.
        if (userID == null && currentUser != null) {
            userID = currentUser.getUid();
        }
        if (userID != null && deviceID != null){
            utils.subscribeToChannels(context, userID + deviceID);
            utils.subscribeToChannels(context, userID + deviceID + "all");
            utils.subscribeToChannels(context, userID + "location");
            utils.subscribeToChannels(context, userID + deviceID + "alerts");
            utils.subscribeToChannels(context, "verifyalert");
            utils.subscribeToChannels(context, userID + deviceID + "firelocationalert");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            Log.e("DEBUG MAP", "starting services");
            context.startService(new Intent(context, MyFirebaseInstanceIDService.class));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("DEBUG", "map onMapReady");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Built-in zoom controls, toolbar and compass are turned off; zoom comes from the layout's
        // zoomIn and zoomOut text views instead. Scroll, tilt and rotate gestures stay on.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);

        // If markers were prepared before this map existed, they are redrawn onto it. resetMarkers
        // runs once per entry of deviceIDList, and each run redraws every device.
        if (layoutSet) {
            for (String device : deviceIDList) {
                resetMarkers();
            }
            Log.e("DEBUG", " CLICKED ERROR RESET MARKER CALLED FROM onMapReady()");
        }

        // Because getInfoWindow returns null, the default frame is kept. getInfoContents supplies
        // a bold, centred title over a grey snippet, so the "\n" in each snippet puts address and
        // time on separate lines.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker arg0) {

                LinearLayout v = new LinearLayout(dashboard.context);
                v.setOrientation(LinearLayout.VERTICAL);
                TextView titleView = new TextView(dashboard.context);
                titleView.setTextColor(Color.BLACK);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setText(arg0.getTitle());
                TextView snippetView = new TextView(dashboard.context);
                snippetView.setTextColor(Color.GRAY);
                snippetView.setText(arg0.getSnippet());

                v.addView(titleView);
                v.addView(snippetView);
                return v;
            }
        });
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.e("DEBUG", "map1 ready fired!");
                Log.e("DEBUG", "layoutSet " + String.valueOf(layoutSet));
                // Set once the map has finished rendering after loading.
                mapReady = true;

            }
        });
    }

    /**
     * Fetches one device's profile photo off the UI thread, then passes it, with the address, time
     * and location, to getMarkerPhoto. The constructor needs the static context to be set. Passing
     * bool as true skips the local file and goes straight to the server.
     */
    static class getPhoto extends AsyncTask <String, ProgressBar, Bitmap> {
        String strURL = "";
        boolean photoBool = false;
        String address = null, time = null;
        LatLng location = null;
        Bitmap bitmap = null;
        String device;

        getPhoto(String dev, String addy, String tim,  LatLng loc, boolean bool, Bitmap bitmap) {
            photoBool = bool;
            device = dev;
            location = loc;
            time = tim;
            address = addy;
            this.bitmap = bitmap;
            SharedPreferences prefs = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
            String savedUserID = prefs.getString("userID", null);
            // The URL is built from the saved user id, or dashboard.userID when none is saved,
            // followed by the device name.
            strURL = "https://imagehost.example/tracker/pic/profilephoto" + ((savedUserID == null) ? dashboard.userID : savedUserID) + device + ".png";
            // Replace spaces in the URL with %20
            char[] chars = strURL.toCharArray();
            String[] strs = null;
            // Each space triggers a split on spaces and a rejoin with "%20". For example, a device
            // named "my phone" ends the URL with "my%20phone.png". Later passes rejoin pieces that
            // no longer contain spaces, so the result stays unchanged.
            for( char x : chars) {
                if (x == ' ') {
                    strs = strURL.split(" ");
                }
                if (strs != null) {
                    String tmp = "";
                    for (int j = 0; j < strs.length; j++) {
                        tmp = tmp + strs[j];
                        if (j != strs.length - 1) {
                            tmp = tmp + "%20";
                        }
                    }
                    strURL = tmp;
                }
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download. A missing address comes from dashboard's
            // cache, or else from utils.addressUpdater when a location was passed in; the last
            // branch, reached only when device is null, starts a geocoding request instead. Time
            // and location are then filled from dashboard's caches.
            if (address == null && dashboard.addresses.get(device) != null) {
                address = dashboard.addresses.get(device);
            } else if (address == null && location != null && device != null) {
                address = utils.addressUpdater(location.latitude, location.longitude, device, context);
                if (address != null) {
                    dashboard.addresses.put(device, address);
                }
            } else if (address == null && location != null) {
                new utils.JsonFromHttpUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.latitude + "," + location.longitude, device).execute();
            }
            if (time == null && dashboard.times.get(device) != null) {
                time = dashboard.times.get(device);
            }
            if (location == null && dashboard.locations.get(device) != null) {
                location = dashboard.locations.get(device);
            }
            Log.e("DEBUG ASYNC", "getPhoto firing for:" + device);
        }

        /**
         * Sources are tried in order: the local file (unless photoBool is set), then the server. A
         * 404 falls back to the local file and re-uploads it. An IOException leaves the bitmap
         * unchanged, so null can be returned; onPostExecute handles that case.
         */
        protected Bitmap doInBackground(String... params) {
            if (!photoBool)  bitmap = bitmaps.loadBitmap(context, device + ".png");
            log("started download doInBackground " + device);
            if (bitmap == null) {
                InputStream in = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(strURL).openConnection();
                    int responseCode = connection.getResponseCode();
                    log("started download? doInBackground " + device + " code " + responseCode);
                    if (responseCode != 404) {
                        log("started download yes doInBackground " + device + " code " + responseCode);
                        in = connection.getInputStream();
                        bitmap = Bitmap.createBitmap(BitmapFactory.decodeStream(in));
                        // Saving the file under device + ".png" lets later runs with photoBool
                        // false load it without the network.
                        bitmaps.saveBitmap(context, bitmap, device + ".png");
                        Log.e("DEBUG ASYNC", "bitmap downloaded " + device);
                    } else {
                        Bitmap tmpBitmap = bitmaps.loadBitmap(context, device + ".png");
                        if (tmpBitmap != null) {
                            bitmap = tmpBitmap;
                            // The name follows the same profilephoto, user, device pattern as the
                            // download URL, using the static userID.
                            new Upload(bitmap, "profilephoto" + userID + device).execute();
                        }
                        Log.e("DEBUG ASYNC", "bitmap pulled from device storage for " + device);
                    }
                } catch (IOException e) {
                    Log.i("DEBUG ASYNC", "profile photo not on server " + e);
                }
                // Disconnecting and closing happen after both a successful download and a caught
                // failure.
                if (connection != null) {
                    connection.disconnect();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            return bitmap;
        }

        protected void onProgressUpdate(ProgressBar... params) {
        }

        /**
         * A device counts as finished even with a null photo, so one failed download cannot hold
         * back the list. The adapter is rebuilt only when the finished count reaches dashboard's
         * device count. Every task then chains to getMarkerPhoto, passing photoBool as the
         * new-marker flag.
         */
        protected void onPostExecute(final Bitmap profilePhoto) {
            if (!gotPhotosList.contains(device)) {
                gotPhotosList.add(device);
            }
            if (profilePhoto != null) {
                photos.put(device, profilePhoto);
                dashboard.photos.put(device, profilePhoto);
            }
            // The local list is replaced with dashboard's current list on every completion, but
            // the count is compared against dashboard.deviceIDList itself.
            deviceIDList = dashboard.devicesCheck();
            if (gotPhotosList.size() >= dashboard.deviceIDList.size()) {
                if (adapter == null) {
                    adapter = new trackedDevicesAdapter(dashboard.context, deviceIDList, navigationView, photos);
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.removeAllViews();
                    adapter = new trackedDevicesAdapter(dashboard.context, deviceIDList, navigationView, photos);
                    recyclerView.setAdapter(adapter);
                }
                if (profilePhoto != null) {
                    Log.e("DEBUG ASYNC", "setAdapter finished gotPhotosList:" + gotPhotosList + " dashboard.deviceIDList " + dashboard.deviceIDList + " gotPhoto for " + device);
                } else {
                    Log.e("DEBUG ASYNC", "setAdapter finished gotPhotosList:" + gotPhotosList + " dashboard.deviceIDList " + dashboard.deviceIDList + " gotPhoto null for " + device);
                }
            } else {
                Log.e("DEBUG ASYNC", "setAdapter not finished gotPhotosList:" + gotPhotosList + " deviceIDList " + deviceIDList);
            }
            Log.e("DEBUG ASYNC", "getPhoto finished for:" + device);
            new getMarkerPhoto(device, profilePhoto, address, time, location, photoBool).execute();
        }
    }

    /**
     * Builds one device's marker bitmap off the UI thread and places it on the map. It requeues
     * itself while the map, time, location or bitmap is missing. The last device to finish sets
     * layoutSet, triggers the uploads and starts checkInternalData.
     */
    static class getMarkerPhoto extends AsyncTask<String, ProgressBar, Bitmap> {
        String strURL = "";
        boolean idCheck = false;
        boolean newMarker;
        boolean photoBool = false;
        String device;
        LatLng location = null;
        String address, time;
        Bitmap profilePhoto = null;
        SharedPreferences settings;

        getMarkerPhoto(String dev, Bitmap prof, String addy, String tim, LatLng loc, boolean isNewMarker) {
            device = dev;
            newMarker = isNewMarker;
            location = loc;
            address = addy;
            time = tim;
            profilePhoto = prof;
            settings = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        }

        @Override
        protected void onPreExecute() {
            // The device is recorded before any work is done, so the completion check in
            // onPostExecute already includes it.
            if (!markerSetList.contains(device)) {
                markerSetList.add(device);
            }
            if (address == null && dashboard.addresses.get(device) != null) {
                address = dashboard.addresses.get(device);
            }
            if (time == null && dashboard.times.get(device) != null) {
                time = dashboard.times.get(device);
            }
            // Location is filled before the address lookup below, so a cached location can be used
            // for geocoding when no address is cached.
            if (location == null && dashboard.locations.get(device) != null) {
                location = dashboard.locations.get(device);
            }
            if (address == null && dashboard.addresses.get(device) != null) {
                address = dashboard.addresses.get(device);
            } else if (address == null && location != null && device != null) {
                address = utils.addressUpdater(location.latitude, location.longitude, device, context);
                if (address != null) {
                    dashboard.addresses.put(device, address);
                }
            } else if (address == null && location != null) {
                new utils.JsonFromHttpUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.latitude + "," + location.longitude, device).execute();
            }
            Log.e("DEBUG ASYNC", "CLICKED getMarkerPhoto firing for:" + device);
        }

        protected Bitmap doInBackground(String... params) {
            // The new-marker flag is also turned on when the "newMarkers" preference is true.
            if (!newMarker) {
                newMarker = settings.getBoolean("newMarkers", false);
            }
            // The frame resource comes from the "marker" preference; whitemarker is used when the
            // preference is unset (-1).
            int markerResId = settings.getInt("marker", -1);
            if (markerResId == -1) {
                markerResId = R.drawable.whitemarker;
            }
            Resources res = context.getResources();
            float scale = res.getDisplayMetrics().density;
            // Copying with true makes the decoded frame a mutable bitmap.
            markerhuge = BitmapFactory.decodeResource(res, markerResId).copy(Bitmap.Config.ARGB_8888, true);
            boolean save = false;
            Bitmap bitmap = null;
            // A saved marker is loaded only when no new marker is wanted. save records that
            // nothing was loaded, so the result is written back only in that case.
            if (!newMarker) {
                bitmap = bitmaps.loadMarker(context, device + "marker.png");
            }
            if (bitmap == null) {
                save = true;
            }
            // From here on newMarker is always true. The bitmap is rebuilt below from the photo,
            // or by getMarkerFromVoid when there is no photo, and onPostExecute takes its
            // new-marker branches.
            newMarker = true;
            if (bitmap == null || newMarker) {
                if (profilePhoto == null) {
                    bitmap = bitmaps.getMarkerFromVoid(device, context, markerhuge, scale, diagonalInches);
                } else {
                    bitmap = bitmaps.getBitmapMarker(context, profilePhoto, device, markerhuge, diagonalInches);
                }
            }

            if (save) {
                bitmaps.saveMarker(context, bitmap, device + "marker.png");
            }
            return bitmap;
        }

        protected void onProgressUpdate(ProgressBar... params) {

        }

        protected void onPostExecute(Bitmap marker) {

            Log.e("DEBUG ASYNC", "clicked getMarkerPhoto finished for:" + device);
            // The bitmap is cached first, because resetMarkers below draws only devices that have
            // a cached marker bitmap.
            dashboard.markerPhotos.put(device, marker);
            if (markers.get(device) != null) {
                markers.get(device).remove();
                markers.remove(device);
            }

            // With newMarker true and a map present, every device with complete cached data is
            // redrawn, including this one.
            if (newMarker && map != null) {
                resetMarkers();
            }

            if (map != null) {
                Log.e("DEBUG ASYNC", "getMarkerPhoto map not null for:" + device);
                // Time, location and bitmap are all required. Otherwise a fresh task is queued,
                // and its onPreExecute picks up any time or location that dashboard has cached
                // since.
                if (time != null && location != null && marker != null) {
                    if (markers.get(device) != null) {
                        markers.get(device).remove();
                    }
                    Marker tmpMarker;
                    // Without an address, the snippet uses fixed placeholder text above the time.
                    if (address != null) {
                        tmpMarker = map.addMarker(new MarkerOptions()
                                .title(device)
                                .snippet(address + "\n" + time)
                                .position(location));
                    } else {
                        tmpMarker = map.addMarker(new MarkerOptions()
                                .title(device)
                                .snippet("middle of no where " + "\n" + time)
                                .position(location));
                    }
                    tmpMarker.setIcon(BitmapDescriptorFactory.fromBitmap(marker));
                    markers.put(device, tmpMarker);
                } else {
                    Log.e("DEBUG", "CLICKED var NULL");
                    new getMarkerPhoto(device, profilePhoto, address, time, location, newMarker).execute();
                }
                if (device.equals(currentlyTrackedDevice)) {
                    animateCamera(device);
                }
            } else {
                // With no map yet, the task queues a copy of itself, and this repeats until
                // onMapReady has stored a map.
                Log.e("DEBUG ASYNC", "ERROR MAP NULL - CANNOT SET - retrying!!!!!!!!!!" );
                new getMarkerPhoto(device, profilePhoto, address, time, location, newMarker).execute();
            }
            Log.e("DEBUG ASYNC", "getMarkerPhoto finished for:" + device);
            // Once every listed device has reached the marker stage, layoutSet lets onMapReady
            // redraw. All cached markers and photos are uploaded if this has not been done before
            // or a new marker was made. The flags are then saved and checkInternalData starts.
            if (markerSetList.size() >= deviceIDList.size()) {
                layoutSet = true;
                SharedPreferences prefs = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
                boolean uploaded = prefs.getBoolean("uploaded", false);
                if (!uploaded || newMarker) {
                    for (String tmpDevice : dashboard.markerPhotos.keySet()) {
                        new Upload(dashboard.markerPhotos.get(tmpDevice), "marker" + userID + tmpDevice).execute();
                        Log.e("DEBUG ASYNC", "uploaded marker for: " + tmpDevice);
                    }
                    for (String tmpDevice : photos.keySet()) {
                        new Upload(photos.get(tmpDevice), "profilephoto" + userID + tmpDevice).execute();
                        Log.e("DEBUG ASYNC", "uploaded photo for:" + tmpDevice);
                    }
                    // Marks the uploads as done and clears any "newMarkers" request; apply writes
                    // the change in the background.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("uploaded", true);
                    if (newMarker) {
                        editor.putBoolean("newMarkers", false);
                    }
                    editor.apply();
                }
                checkInternalData();
            }
        }
    }

    public static void log (String message) {
       Log.e("DEBUG", message);
    }

    /**
     * Moves an existing marker to loc and refreshes its snippet when both address and time are
     * cached. Devices without a marker are ignored. When the device is followed, animateCamera
     * centres on the location cached in dashboard.locations, not on loc.
     */
    public static void setPosition(String device, LatLng loc) {
        log("addmap setPosition load device: " + device  + " loc: " + loc);
        String address = null, time = null;
        if (markers.containsKey(device)) {
            markers.get(device).setPosition(loc);
            if (dashboard.addresses.get(device) != null) {
                address = dashboard.addresses.get(device);
            }
            if (dashboard.times.get(device) != null) {
                time = dashboard.times.get(device);
            }
            if (dashboard.times.get(device) != null && dashboard.addresses.get(device) != null) {
                markers.get(device).setSnippet(address + "\n" + time);
            }
            if (device.equals(currentlyTrackedDevice)) {
                animateCamera(device);
            }
        }
    }

    /**
     * Logs the message and shows it in an alert, prefixed with "Error: ".
     */
    static void complain(String message) {
        Log.e("DEBUG MAP", "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog is built on dashboard.context; its OK button has no listener, so it only
     * dismisses the dialog.
     */
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(dashboard.context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("DEBUG MAP", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Order matters here. context and activity are stored before setInitialData, which needs
     * context. The map is requested last, after the list, buttons and device list are ready for
     * onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        if (context == null) {
            context = getContext();
        }
        activity = getActivity();
        setInitialData();
        rootView = inflater.inflate(R.layout.layout_map, container, false);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        progressText = (TextView) rootView.findViewById(R.id.progressText);
        // dashboard.restartMap changes only the progress label text.
        if (dashboard.restartMap) {
            progressText.setText("Updating Configuration Changes...");
        }
        mapLayout = (RelativeLayout) rootView.findViewById(R.id.mapLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.trackedDevicesHolder);
        Rdevices = (RelativeLayout) rootView.findViewById(R.id.Rrecycler);
        hr = rootView.findViewById(R.id.hr);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(dashboard.context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        settings = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);

        // for custom zoom feature
        zoomInText = (TextView) rootView.findViewById(R.id.zoomIntext);
        zoomOutText = (TextView) rootView.findViewById(R.id.zoomOuttext);
        zoomIn = (CircleImageView) rootView.findViewById(R.id.zoomIn);
        zoomOut = (CircleImageView) rootView.findViewById(R.id.zoomOut);

        zoomInText.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // Zooming while all devices are shown switches back to following this phone's
                // device.
                if (currentlyTrackedDevice.equals("all")) {
                    currentlyTrackedDevice = deviceID;
                }
                // Each tap changes the zoom by half a level around the followed device's cached
                // location; for example, 17 becomes 17.5.
                mapZoom += 0.5;
                followDevice = true;
                map.animateCamera( CameraUpdateFactory.newLatLngZoom( dashboard.locations.get(currentlyTrackedDevice) , mapZoom) );
            }
        });

        zoomOutText.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                if (currentlyTrackedDevice.equals("all")) {
                    currentlyTrackedDevice = deviceID;
                }
                mapZoom -= 0.5;
                followDevice = true;
                map.animateCamera( CameraUpdateFactory.newLatLngZoom(dashboard.locations.get(currentlyTrackedDevice) , mapZoom) );

            }
        });

        rl = (RelativeLayout) rootView.findViewById(R.id.clickit);
        // Tapping this area stops following, marks "all" as tracked and fits every cached location
        // with 150 pixels of padding. The empty check is needed because
        // LatLngBounds.Builder.build() throws when nothing was included.
        rl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                currentlyTrackedDevice = "all";
                followDevice = false;


                for (String device : dashboard.locations.keySet()) {
                    builder.include(dashboard.locations.get(device));
                }
                if (!dashboard.locations.isEmpty()) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                }

            }
        });

        // Seeded only once; later updates come from getPhoto through dashboard.devicesCheck().
        if (deviceIDList.isEmpty()) {
            deviceIDList.addAll(dashboard.deviceIDList);
        }

        followDevice = settings.getBoolean("followDevice", true);
        if (deviceID != null && currentlyTrackedDevice == null) currentlyTrackedDevice = deviceID;
        Log.e("DEBUG", "deviceID " + deviceID);
        // A stored 0 means no style was chosen, so colorPrimary is used; any other stored value is
        // treated as a colour resource id.
        int bgrnd = settings.getInt("bgrndStyle", 0);
        if (bgrnd ==0) bgrnd = R.color.colorPrimary;
        Rdevices.setBackgroundColor(getResources().getColor(bgrnd));

        // The map lives in a child fragment of this layout. Its lifecycle calls are forwarded by
        // hand, and getMapAsync calls onMapReady once the GoogleMap is ready.
        mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(map_fragment.this);

        Toast.makeText(context, "Requesting locations...", Toast.LENGTH_LONG).show();

        return rootView;

    }

    /**
     * Rebuilds the list unconditionally, unlike setAdapter, which waits until every device's photo
     * task has finished.
     */
    public static void resetAdapter() {
        recyclerView.removeAllViews();
        adapter = new trackedDevicesAdapter(dashboard.context, deviceIDList, navigationView, photos);
        recyclerView.setAdapter(adapter);
    }

    public void setAdapter() {
        if (gotPhotosList.size() >= deviceIDList.size()) {
            adapter = new trackedDevicesAdapter(dashboard.context, deviceIDList, navigationView, photos);
            recyclerView.setAdapter(adapter);
            Log.e("DEBUG ASYNC", "setAdapter finished gotPhotosList:" + gotPhotosList + " deviceIDList " + deviceIDList);
        } else {
            Log.e("DEBUG ASYNC", "setAdapter not finished gotPhotosList:" + gotPhotosList + " deviceIDList " + deviceIDList);
        }
    }

    /**
     * For "all", fits every placed marker with 100 pixels of padding; this needs at least one
     * marker, because an empty bounds builder throws. Otherwise it centres on the device's cached
     * location at mapZoom with a 45 degree tilt.
     */
    public static void animateCamera(String device) {
        if (isMapOpen) {
            if (device.equals("all")) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker deviceMarker : markers.values()) {
                    builder.include(deviceMarker.getPosition());
                }
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(dashboard.locations.get(device))
                        .zoom(mapZoom)
                        .tilt(45)
                        .build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        // Forwards to the host activity only while the fragment is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Starts a background thread that makes dashboard.deviceIDList and the "deviceIDList" string
     * set in preferences agree, repeating until they match in size and content. Example with
     * deviceID A: dashboard list [A], checkedForPhotoDeviceList [A, B] and stored set {A}. The
     * list becomes [A, B]; the stored set differs in size, so it is rewritten to {A, B}; the final
     * comparison then ends the loop after one pass.
     */
    public static void checkInternalData() {
        Log.e("DEBUG", "device listcheck running!!: ");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (run) {
                    SharedPreferences prefs = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    Set<String> tmpDeviceIDList = prefs.getStringSet("deviceIDList", null);
                    // If dashboard's list lacks any entry of checkedForPhotoDeviceList,
                    // dashboard's list is replaced by it.
                    boolean changed = !dashboard.deviceIDList.containsAll(checkedForPhotoDeviceList);
                    if (changed) {
                        dashboard.deviceIDList.clear();
                        dashboard.deviceIDList.addAll(checkedForPhotoDeviceList);
                        log("listcheck mismatch");
                    }
                    // This phone's own device is added to dashboard's list if it is missing.
                    if (!dashboard.deviceIDList.contains(deviceID)) {
                        dashboard.deviceIDList.add(deviceID);
                    }
                    // With nothing saved yet, the local deviceIDList seeds the set before the
                    // comparison.
                    if (tmpDeviceIDList == null) {
                        tmpDeviceIDList = new HashSet<>();
                        tmpDeviceIDList.addAll(deviceIDList);
                    }
                    if (tmpDeviceIDList.size() != dashboard.deviceIDList.size() || !tmpDeviceIDList.containsAll(dashboard.deviceIDList)) {
                        changed = true;
                    }
                    if (changed) {
                        tmpDeviceIDList.clear();
                        tmpDeviceIDList.addAll(dashboard.deviceIDList);
                        log("listcheck mismatch");
                    }
                    editor.putStringSet("deviceIDList", tmpDeviceIDList);
                    editor.apply();
                    if (changed) {
                        Log.e("DEBUG", "device listcheck mismatch: " + String.valueOf(changed) + " device list: " + tmpDeviceIDList.toString());
                    }
                    log("listcheck deviceIDSet" + tmpDeviceIDList.toString());
                    log("listcheck deviceIDList" + deviceIDList.toString());
                    log("listcheck checkedForPhotoDeviceList" + checkedForPhotoDeviceList.toString());
                    if (!tmpDeviceIDList.containsAll(dashboard.deviceIDList) || dashboard.deviceIDList.size() != tmpDeviceIDList.size()) {
                        run = true;
                        Log.e("DEBUG", "device listcheck rerunning!!: ");
                    } else run = false;
                }
            }

            // Loop flag of the Runnable, kept as a field so that run() can clear it.
            boolean run = true;
        });

        thread.start();

    }


    /**
     * Builds a form body of key=value pairs joined by "&", with each side URL-encoded as UTF-8;
     * for example, name "a b" gives "name=a+b". Pair order follows HashMap iteration, not
     * insertion.
     */
    public static String hashMapToUrl(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    /**
     * Shrinks a bitmap, encodes it as Base64 PNG and posts it with its name to the image server's
     * save script, then logs the reply.
     */
    public static class Upload extends AsyncTask<Void, Void, String> {
        public Bitmap image;
        public String name;

        public Upload(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }

        @Override
        protected String doInBackground(Void... params) {
            Bitmap newImage = null;

            // Find a divisor that scales the image height to about 75 pixels
            List<Double> xDivisors = new ArrayList<>();
            // Candidate divisors run from 0.1 to just under 50 in steps of 0.1. They are built by
            // repeated addition, so each value carries small floating-point error.
            for (double i = 0.1; i < 50; i = i + 0.1) {
                xDivisors.add(i);
            }
            double divisor = 0, nearDivisor = 0;
            for (double divisorCheck : xDivisors) {
                // A divisor whose quotient is exactly 75 is chosen; otherwise the last divisor
                // with a quotient between 73 and 78 is kept. Later, larger divisors overwrite
                // earlier ones, so a 300-pixel height keeps about 4.1 (quotient near 73.2) unless
                // some step divides to exactly 75.
                double dec = image.getHeight() / divisorCheck;
                if (dec < 78 && dec > 73) nearDivisor = divisorCheck;
                if (dec < 76 && dec > 74) nearDivisor = divisorCheck;
                if (dec == 75) nearDivisor = divisorCheck;
                if (dec == 75) {
                    divisor = divisorCheck;
                }
            }
            if (divisor == 0) {
                divisor = nearDivisor;
            }
            // no divisor up to 50 fits a height above about 3890 pixels
            if (divisor == 0) divisor = image.getHeight() / 75.0;
            // Width and height are divided by the same divisor, which keeps the aspect ratio. The
            // double rounding turns the long from the first round, via float, into the int that
            // createScaledBitmap takes.
            double width = image.getWidth() / divisor;
            double height = image.getHeight() / divisor;
            newImage = Bitmap.createScaledBitmap(image, Math.round(Math.round(width)), Math.round(Math.round(height)), false);
            // Crop the scaled image to a centered width of 57 pixels
            if (newImage.getWidth() > 57) {
                // x is the left edge of a centred 57-pixel strip; a 100-pixel width gives x = 21
                // and keeps columns 21 to 77.
                int x = (newImage.getWidth() - 57) / 2;
                newImage = Bitmap.createBitmap(newImage, x, 0, 57, Math.round(Math.round(height)));
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 25 has no effect on the output.
            newImage.compress(Bitmap.CompressFormat.PNG, 25, stream);
            byte[] byteArray = stream.toByteArray();

            // Base64.DEFAULT inserts line breaks; hashMapToUrl then URL-encodes the whole string
            // into the form body.
            String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            HashMap<String, String> data = new HashMap<>();
            data.put("name", name);
            data.put("image", encodedImage);

            String result = null;
            try {
                // Failures are only logged, and the task then passes null to onPostExecute.
                result = serverHandler.post("https://imagehost.example/tracker/saveImage.php", hashMapToUrl(data));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("upload error: ", "ERROR  " + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("DEBUG", "UPLOAD FINISHED: " + s);
        }
    }
}
