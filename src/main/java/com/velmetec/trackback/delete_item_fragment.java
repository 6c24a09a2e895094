/*
 * Shows the settings screen for one tracked device and carries out its three actions: replacing
 * the device's profile photo, clearing its stored location history, and deleting the device. When
 * the device is this phone's own device, the delete action renames it instead. The device name
 * arrives as a fragment argument. It lives in a static field, as do the user and device ids, the
 * context and the profile image view, and the click listeners, the rename dialog and the static
 * Upload task all read these fields. A photo pick is started from the host activity;
 * onActivityResult then decodes the image, applies its EXIF rotation, caches and saves it, and
 * hands it to Upload, which shrinks, crops and posts it, then flags the new photo in Firebase.
 * Delete and rename remove the device's Firebase node and keep dashboard's and map_fragment's
 * static lists and the saved deviceIDList preference in step.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ocpsoft.prettytime.PrettyTime;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Most state is static, so a second instance of this fragment overwrites the device, ids, context
 * and profile view that an earlier instance's listeners, dialog and Upload task will read.
 */
public class delete_item_fragment extends Fragment {

    TextView deviceNameView;

    /**
     * Set from the "device" argument in onCreate and used as the Firebase child key, the photo
     * cache key and the saved file name; it must be non-null by onCreateView, which calls
     * device.equals on it.
     */
    static String device;
    static int pos;
    /**
     * Captured in onCreateView; the rename dialog and onActivityResult use it for inflating,
     * preferences and toasts after the listener that needed it has returned.
     */
    static Context context;
    /**
     * Static so that onActivityResult can show the newly chosen photo in the view this fragment
     * inflated.
     */
    static CircleImageView profilePic;
    static String userID;
    static String deviceID;
    ConstraintLayout adapterLayout;
    View container;
    TextView preName;
    CircleImageView imageView;
    static final int RESULT_SELECT_IMAGE = 902;

    static HashMap<String, List<String>> addressesHash = fragment_users.addressesHash;
    /**
     * Refers to the map object dashboard.photos held when this class was initialised, so puts here
     * are seen through dashboard.photos only while that field still holds the same map.
     */
    static HashMap<String, Bitmap> photos = dashboard.photos;
    static HashMap<String, List<LatLng>> LatLngHash = fragment_users.LatLngHash;
    static HashMap<String, List<String>> timesHash = fragment_users.timesHash;

    /**
     * Set in onAttach and cleared in both onDetach and onDestroy; onButtonPressed checks it for
     * null.
     */
    public OnFragmentInteractionListener mListener;

    public delete_item_fragment() {
        // Required empty public constructor
    }

    /**
     * The returned fragment has no arguments, so a caller must supply "device" and "position"
     * through setArguments before onCreate runs.
     */
    public static delete_item_fragment newInstance(String param1, String param2) {
        return new delete_item_fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the static device and pos keep whatever an earlier instance stored.
        if (getArguments() != null) {
            device = getArguments().getString("device");
            pos = getArguments().getInt("position");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the layout, resolves the device and user ids, fills in the name and cached photo,
     * and wires the photo, history and delete buttons; every listener reads the static fields when
     * clicked, not when wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.delete_item_fragment_layout, container, false);
        this.container = container;

       // The same preference file is reopened by the delete listener and the rename dialog, and it
       // holds the "deviceID", "userID" and "deviceIDList" entries.
       final SharedPreferences prefs = getActivity().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);

        // deviceID falls back from dashboard.deviceID to the stored preference. userID falls back
        // from the preference to the signed-in Firebase user. Both are read again each time, so
        // another account signed in since does not keep the last one's. If every source is empty,
        // it is null.
        deviceID = dashboard.deviceID;
        if( deviceID == null || deviceID.isEmpty()){
            deviceID = prefs.getString("deviceID", null);
        }
        log("device:" + device);
        userID = prefs.getString("userID", null);
        if(userID == null || userID.isEmpty()) {

            FirebaseAuth auth = FirebaseAuth.getInstance();

            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                userID = user.getUid();
            }
        }
        deviceNameView = ((TextView) layout.findViewById(R.id.dialog_device));

        // Must be set before any listener runs, since the rename dialog inflates its layout with
        // this static context.
        context = getContext();

        profilePic = (CircleImageView) layout.findViewById(R.id.profile);

        // Looked up by device name; with no cached bitmap the view keeps the image given in the
        // layout.
        if(photos.get(device) != null) profilePic.setImageBitmap(photos.get(device));


        deviceNameView.setText(device);

        final Button delete = ((Button) layout.findViewById(R.id.deleteDevice));

        // For this phone's own device the same button opens the rename dialog; its click listener
        // repeats this check.
        if(device.equals(deviceID)) {
            delete.setText("Re-name Device");
        }

        final Button changeProfilePhoto = ((Button) layout.findViewById(R.id.changePhoto));

        changeProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.putExtra("device", device);
                log("clicked device" + device);

                // The chooser is started from the host activity with request code
                // RESULT_SELECT_IMAGE. The result goes to that activity. This fragment's
                // onActivityResult runs only if the activity passes it on.
                getActivity().startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), RESULT_SELECT_IMAGE);
                Log.e("DEBUG", "CLICKED PHOTO UPLOAD ID:902");

            }
        });

        // Clears only the location entries; the device node and its other children stay.
        final Button deleteHistory = ((Button) layout.findViewById(R.id.deleteHistory));

        deleteHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast is shown before any removal has been requested, and it does not wait
                // for the removals to finish.
                Toast.makeText(getContext(), "Location history deleted.", Toast.LENGTH_SHORT).show();

                final FirebaseDatabase db = FirebaseDatabase.getInstance();
                DatabaseReference userRef = db.getReference(userID + "/" + device);

                //remove historical and previous locations
                if( userRef.child("last") != null) userRef.child("last").getRef().removeValue();
                // Runs for i = 1 to 4, so the children removed are "last" plus "last1", "last2",
                // "last3" and "last4".
                for(int i=1; i < 5; i++) {
                    if( userRef.child("last" + i) != null) userRef.child("last" + i).getRef().removeValue();

                }

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built on dashboard.context rather than on this fragment's context.
                if(device.equals(deviceID)) {

                    showAddItemDialog(dashboard.context);

                } else {

                    // Removes the whole userID/device node, including location history and
                    // preferences, in one request.
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference(userID + "/" + device);

                    if(ref != null) ref.removeValue();
                        Toast.makeText(getContext(), "Device deleted. Note that running Track Back from the deleted device wil re-add the device back into the database.", Toast.LENGTH_LONG).show();


                    // The in-memory dashboard lists are updated whether or not the map is showing.
                    FragmentManager fm = dashboard.fragmentManager;
                    dashboard.deviceIDList.remove(device);
                    dashboard.checkedForPhotoDeviceList.remove(device);

                    // The map lists, the adapter and the saved deviceIDList preference are updated
                    // only when the map fragment exists and still holds a marker for this device.
                    if(fm.findFragmentByTag("map") != null) {
                        if (map_fragment.markers.get(device) != null) {
                            map_fragment.markers.get(device).remove();
                            map_fragment.deviceIDList.remove(device);
                            trackedDevicesAdapter.devices.remove(device);
                            map_fragment.adapter.notifyDataSetChanged();

                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
                            // The saved set is rebuilt to hold exactly the entries of
                            // dashboard.deviceIDList, so the deleted name drops out of it.
                            Set<String> idSet = sharedPreferences.getStringSet("deviceIDList", null);
                            if (idSet == null) {
                                idSet = new HashSet<>();
                            } else {
                                idSet.clear();
                            }

                            idSet.addAll(dashboard.deviceIDList);

                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putStringSet("deviceIDList", idSet);
                            editor.apply();

                            // Markers are redrawn only once the map's list view exists.
                            if(fm.findFragmentByTag("map") != null && map_fragment.recyclerView != null) {
                                map_fragment.resetMarkers();
                            }

                        }
                    }
                }

            }
        });

        return layout;
    }

    /**
     * Logs at error level under the tag DEBUG, with the prefix "manage users: ".
     */
    public void log(String msg) {
        Log.e("DEBUG", "manage users: " + msg);
    }

    /**
     * Builds the rename prompt. Change validates the typed name; an invalid name shows a toast and
     * opens a fresh dialog, and the user can retry any number of times. Cancel closes the dialog
     * with no changes.
     */
    public void showAddItemDialog(Context c) {

        final View layout = View.inflate(context, R.layout.dialog_new_device, null);
        final EditText taskEditText = (EditText) layout.findViewById(R.id.edittext);
        taskEditText.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setTitle("Current device deleted");

        builder.setMessage("Please re-name the current device")
                .setView(layout)
                .setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delete_item_fragment.device is still the old name: the old node, marker and
                        // cache entries are found under it.
                        String newName = taskEditText.getText().toString().trim();
                        dashboard dbInstance = new dashboard();
                        SharedPreferences sharedPreferences = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // For example "My Phone" passes, while "my.phone" or "home/1" fail and
                        // reopen the dialog.
                        if (validDevice(newName)) {

                            deviceNameView.setText(newName);

                            if(delete_item_fragment.device.equals(deviceID)) {
                                dashboard.deviceID = newName;
                                deviceID = newName;
                                map_fragment.deviceID = newName;
                            }

                            // The old node is removed before its children are rewritten under the
                            // new name, so both names never exist on the server together.
                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference(userID + "/" + delete_item_fragment.device);

                            if(ref != null)
                                ref.removeValue();
                            else {
                                ref = dashboard.snapshots.get(delete_item_fragment.device).getRef();
                                  if(ref != null)
                                        ref.removeValue();
                            }


                            // The children written under the new name come from the in-memory
                            // dashboard.users entry for the old name, not from the server; that
                            // entry must exist, since its keySet is read without a null check.
                            HashMap map = dashboard.users.get(delete_item_fragment.device);

                            FirebaseDatabase db = FirebaseDatabase.getInstance();
                            if(db == null) db.goOnline();

                            // If the cached entry holds "last" and "preferences" for "Phone",
                            // renaming to "Tablet" writes userID/Tablet/last and
                            // userID/Tablet/preferences.
                            for(String key : (Set<String>) map.keySet()) {

                                DatabaseReference userRef = db.getReference(userID + "/" + newName + "/" + key);

                                userRef.setValue(map.get(key));
                                Log.e("DEBUG", "add to database: " + key);

                            }

                            LatLng deviceLatLng = dashboard.locations.get(delete_item_fragment.device);
                            dashboard.locations.put(newName, deviceLatLng);
                            // The old name leaves the list, and the next line adds the new name
                            // exactly once.
                            dashboard.deviceIDList.remove(delete_item_fragment.device);
                            if(!dashboard.deviceIDList.contains(newName)) dashboard.deviceIDList.add(newName);

                            // The restart happens after dashboard.deviceID already holds the new
                            // name.
                            dashboard.stopLocationUpdates();
                            dbInstance.startLocationUpdates(getContext());

                            // This put replaces the location copied above in either branch; with
                            // no current fix, a fixed coordinate is stored for the new name.
                            if (dashboard.location != null && dashboard.location != null)
                                dashboard.locations.put(newName, dashboard.location);
                            else {
                                dashboard.locations.put(newName, new LatLng(33.762909, -84.422675));
                            }
                            // Stores a relative phrase for the current moment, as formatted by
                            // PrettyTime, not a timestamp.
                            PrettyTime time = new PrettyTime();
                            dashboard.times.put(newName, time.format(new Date(System.currentTimeMillis())));

                            // commit writes synchronously, so "deviceID" is stored before the same
                            // editor is reused below for the list with apply.
                            editor.putString("deviceID", newName);
                            editor.commit();

                            // The map cleanup is again limited to the case where the map fragment
                            // holds a marker under the old name. This branch rebuilds the adapter
                            // rather than the markers.
                            if(getActivity().getSupportFragmentManager().findFragmentByTag("map") != null) {
                                if (map_fragment.markers.get(delete_item_fragment.device) != null) {
                                    map_fragment.markers.get(delete_item_fragment.device).remove();
                                    map_fragment.deviceIDList.remove(delete_item_fragment.device);
                                    trackedDevicesAdapter.devices.remove(delete_item_fragment.device);
                                    dashboard.checkedForPhotoDeviceList.remove(delete_item_fragment.device);

                                    Set<String> idSet = sharedPreferences.getStringSet("deviceIDList", null);
                                    if (idSet == null) {
                                        idSet = new HashSet<>();
                                    } else {
                                        idSet.clear();
                                    }

                                    idSet.addAll(dashboard.deviceIDList);

                                    editor.putStringSet("deviceIDList", idSet);
                                    editor.apply();

                                    if(map_fragment.recyclerView != null)
                                    map_fragment.resetAdapter();

                                }
                            }

                              Toast.makeText(context, "Device re-named " + newName, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Invalid characters in device name - please do not use @,/,[,], or .", Toast.LENGTH_SHORT).show();
                            showAddItemDialog(context);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        builder.show();
    }


    /**
     * Scans the string once per forbidden character, so "a@b" fails on '@'. A name with none of
     * them, including an empty string, returns true.
     */
    public boolean validDevice(String device) {
        // each of these characters is rejected on its own
        for (char ch : "@/[].".toCharArray()) {
            if (device.indexOf(ch) >= 0) return false;
        }
        return true;
    }


    /**
     * Reads the picked image, turns it upright from its EXIF orientation, stores it in the cache
     * and on disk, shows it, and starts the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

                Log.e("DEBUG", "CLICKED PHOTO UPLOAD STARTED DEL code: " + requestCode);
                Uri imageUri = data.getData();
                Log.e("DEBUG", " CLICKED PHOTO UPLOAD DASH RESULT: " + RESULT_SELECT_IMAGE);
                Log.e("DEBUG", " CLICKED PHOTO UPLOAD delete_item_fragment DASH RESULT 65857: " + RESULT_SELECT_IMAGE);
                ExifInterface exif = null;


                // The InputStream constructor of ExifInterface exists from API 24 on, so older
                // versions build a file path from the URI instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    InputStream inputStream = null;
                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The stream is closed in finally whether or not the EXIF data could be
                    // parsed.
                    if (inputStream != null) try {
                        exif = new ExifInterface(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    try {
                        exif = new ExifInterface(imageUri.getPath().replaceAll("/content:", ""));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Both values stay 0 when no EXIF data could be read, and the bitmap is then used
                // as decoded.
                int rotation = 0;
                int rotationInDegrees = 0;

                if (exif != null) {
                    rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotationInDegrees = utils.exifToDegrees(rotation);
                }

                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                Matrix matrix = new Matrix();
                // An image whose orientation is missing or maps to 0 degrees is not redrawn.
                if (bitmap != null && rotation != 0 && rotationInDegrees != 0) {
                    matrix.preRotate(rotationInDegrees);
                    // With a 90 or 270 degree turn the new bitmap's width and height are swapped
                    // relative to the decoded one.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                if (bitmap != null) {
                    photos.remove(device);
                    photos.put(device, bitmap);
                    // Saved under the device name, for example "Phone.png", so a later photo for
                    // the same device replaces it.
                    bitmaps.saveBitmap(context, bitmap, device + ".png");
                }

                if(bitmap != null) {

                    Toast.makeText(context, "Profile photo changed", Toast.LENGTH_SHORT).show();
                    dashboard.profileView.setImageURI(imageUri);
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("map") != null) {
                        map_fragment.resetMarkers();
                    }

                    // The parts are joined without separators, for example userID "u1" and device
                    // "Phone" give "profilephotou1Phone".
                    String name = "profilephoto" + userID + device;

                    profilePic.setImageBitmap(bitmap);

                    // The full-size rotated bitmap is handed over; all shrinking and cropping
                    // happens on the background thread.
                    new Upload(bitmap, name).execute();


                }

    }

    /**
     * A static task created only inside this class. It reads the outer static userID and device
     * when it runs, not when it is constructed.
     */
    public static class Upload extends AsyncTask<Void,Void,String> {

        private Bitmap image;
        private String name;

        private Upload(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }

        @Override
        protected String doInBackground(Void... params) {

            List<Double> divisorList = new ArrayList<>();


            // The list holds about 0.1, 0.2 … 49.9. Repeated addition of .1 drifts, so entries are
            // near those values, not exact. A height can reach about 75 only if it lies roughly
            // between 7.4 and 3890 pixels; any other height gets the divisor height / 75.
            double i = .1;
            while( i < 50) {
                divisorList.add(i);
               i += .1;
            }

            double divisorMax = 0;
            double divisor = 0;
            // pick a divisor that scales the image height to about 75
            for(double div : divisorList) {
                double val = image.getHeight() / div;
                // The second and third tests lie inside the first, so a divisor qualifies when 73
                // < val < 78; divisorMax ends at the largest qualifying divisor, giving the
                // smallest scaled height above 73.
                if( val < 78 && val > 73 || ( val < 76 && val > 74 ) || val == 75) {
                    divisorMax = div;
                }

                if(val == 75) divisor = div;
            }

            // Worked example: height 1500 gives qualifying divisors from about 19.3 to 20.5, no
            // exact 75 in practice, so divisor is about 20.5 and the scaled height rounds from
            // about 73.2 to 73.
            if(divisor == 0) divisor = divisorMax;
            if(divisor == 0) divisor = image.getHeight() / 75.0;

            int width = (int) Math.round(image.getWidth() / divisor);
            int height = (int) Math.round(image.getHeight() / divisor);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, width, height, false);

            Bitmap croppedBitmap = null;

            // Wider images keep a centred strip 57 pixels wide. For example, a width of 2000 with
            // the divisor above scales to 98, and the crop starts at x = (98 - 57) / 2 = 20.
            if(scaledBitmap.getWidth() > 57) {
                croppedBitmap = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() - 57) / 2, 0, 57, height);

            } else {
                croppedBitmap = scaledBitmap;
            }
        

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless, and Bitmap.compress ignores the quality value for it.
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 25 , bao);
            byte [] imageBytes = bao.toByteArray();
            // Base64.DEFAULT inserts line breaks. hashMapToUrl then
            // percent-encodes them along with the rest.
            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            String url = "https://photos.example/upload/saveImage.php";

            // The body carries two form fields: the name built in onActivityResult and the Base64
            // text of the cropped PNG.
            HashMap<String, String> postParams = new HashMap<String, String>();

            postParams.put("name", name);
            postParams.put("image", encodedImage);

            String response;

            try {
                // Any exception ends the task with null before the Firebase flags are written;
                // onPostExecute still runs and receives that null.
                response = serverHandler.post(url, hashMapToUrl(postParams));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("upload error: ", "ERROR  " + e);
                return null;
            }
            // Both values are stored as strings: "true" and the current time in milliseconds since
            // the epoch as a decimal number.
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            String uniquePhotoID =
                    userID + "/"
                            + device + "/"
                            + "preferences/" +
                            "newPhoto";

            String uniquePhotoTimeID =
                    userID + "/"
                            + device + "/"
                            + "preferences/" +
                            "newPhotoTime";

            DatabaseReference userRef = db.getReference(uniquePhotoID);
            DatabaseReference userTimeRef = db.getReference(uniquePhotoTimeID);

            userRef.setValue("true");
            userTimeRef.setValue(System.currentTimeMillis() + "");

            return response;
        }



        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread after doInBackground, and sets the flag even when the upload
            // returned null.
            dashboard.newPhoto = true;

            if(dashboard.checkedForPhotoDeviceList != null)
                dashboard.checkedForPhotoDeviceList.remove(device);

        }


    }

    /**
     * Joins the entries as key=value pairs separated by '&', in HashMap iteration order rather
     * than insertion order. URLEncoder turns a space into '+' and '+', '/', '=' and a newline into
     * %2B, %2F, %3D and %0A, so Base64 text survives the form body. An empty map gives an empty
     * string.
     */
    public static String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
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
     * Forwards the URI to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails with a RuntimeException
        // naming that host.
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
    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
