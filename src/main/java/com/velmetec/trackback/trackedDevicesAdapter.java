/*
 * Feeds a RecyclerView with one round button per tracked device ID plus a final add-device button,
 * and handles what those buttons do. On construction it starts an altget task for every device ID.
 * Each task looks for a stored profile image, downloads one if needed, puts it in the shared
 * photos map and asks the list to rebind, so rows switch from showing the ID text to showing the
 * photo. Tapping a device row points the map fragment at that device. Tapping the add row either
 * shows an upgrade message or opens a dialog that texts an invitation to a phone number, with the
 * sent and delivered results shown as toasts.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import de.hdodenhof.circleimageview.CircleImageView;

public class trackedDevicesAdapter extends RecyclerView.Adapter<trackedDevicesAdapter.ViewHolder> {
    TextView text;
    /**
     * Maps device ID to profile bitmap. The constructor replaces it with the caller's map, and
     * altget and getPhoto fill it, so whether a key is present decides if a row shows a photo or
     * its ID text.
     */
    HashMap<String,Bitmap> photos = new HashMap<>();
    /**
     * Static, so it holds the button of the most recently inflated row. It is what the constructor
     * hands to each altget task, and what handleLoadedBitmap and getPhoto draw on.
     */
    static CircleImageView button;
    /**
     * Static list shared by every instance. The constructor assigns the caller's list reference to
     * it, so later changes to that list show up on the next rebind.
     */
    static List<String> devices = new ArrayList<>();
    NavigationView navigationView;
    int REQUEST_CODE_ASK_PERMISSIONS = 555;
    Context context;
    private LayoutInflater mInflater;
    /**
     * Set through setClickListener. While it is null, ViewHolder ignores row clicks.
     */
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    trackedDevicesAdapter(Context context, List<String> data, NavigationView nav, HashMap<String, Bitmap> photos) {
        this.mInflater = LayoutInflater.from(context);
        this.devices = data;
        this.navigationView = nav;
        this.context = context;
        this.photos = photos;
        // Starts one altget per device ID right away, before any row exists. Each task that finds
        // a bitmap stores it in photos and calls notifyDataSetChanged.
        for(String device : devices){
            new altget(device,button).execute();
        }
    }

    /**
     * Wraps the bitmap with the system Resources rather than the app's. It sets the bitmap as the
     * background, not the image, of the static button, which is whichever row was inflated last.
     */
    public void handleLoadedBitmap(Bitmap result) {
        BitmapDrawable image = new BitmapDrawable(Resources.getSystem(), result);
        button.setBackground(image);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Falls back to the dashboard's static context when none was given. The add row later
        // needs a context for resources and dialogs.
        if(context == null)
            context = dashboard.context;
        View view = mInflater.inflate(R.layout.tracked_device_button_item, parent, false);
        // Also stored in the fields button and text, so these always point at the newest inflated
        // row. onBindViewHolder looks the views up again from the holder instead.
        button = (CircleImageView) view.findViewById(R.id.fab);
        text = (TextView) view.findViewById(R.id.text);
        return new ViewHolder(view);
    }

    // binds the data to the button in each row; the last row is the "add device" button
    @Override
    public void onBindViewHolder(ViewHolder holder, final int mPosition) {
        Log.e("DEBUG DEVICES", "POSITION: " + mPosition);
        // These locals shadow the fields, so each bind edits its own row's views and not the last
        // inflated ones.
        CircleImageView button = (CircleImageView) holder.itemView.findViewById(R.id.fab);
        TextView text = (TextView) holder.itemView.findViewById(R.id.text);

        // Positions 0 to size-1 are devices and position size is the add row. For example, with 2
        // devices getItemCount returns 3, positions 0 and 1 show devices, and position 2 gets the
        // add button.
        if(mPosition < devices.size()){
            CircleImageView profileImage = (CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.profileView);
            // A cached photo replaces the default circle image and the label goes blank. Without a
            // photo, the label shows the raw device ID.
            if(photos.containsKey(devices.get(mPosition)))
                button.setImageBitmap(photos.get(devices.get(mPosition)));
            else
                button.setImageResource(R.drawable.circle2);
            if(!photos.containsKey(devices.get(mPosition)))
                text.setText(devices.get(mPosition));
            else
                text.setText("");
            // Every device-row bind also refreshes the navigation header's profile image with the
            // current device's own photo, once that photo is in photos.
            if(photos.containsKey(dashboard.deviceID))
                profileImage.setImageBitmap(photos.get(dashboard.deviceID));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the chosen device in map_fragment's static follow state first, then
                    // asks map_fragment to animate to that device.
                    map_fragment.followDevice = true;
                    map_fragment.currentlyTrackedDevice = devices.get(mPosition);
                    map_fragment.animateCamera(devices.get(mPosition));
                }
            });

        }
        else if (mPosition == devices.size() ){
            // The add row decodes the add drawable from app resources, which is why
            // onCreateViewHolder makes sure context is set.
            Resources resources = context.getResources();
            float scale = resources.getDisplayMetrics().density;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.add);

            button.setImageBitmap(bitmap);
            // Cleared because a recycled view may still carry a device ID label from an earlier
            // bind.
            text.setText("");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // The count comes from dashboard.deviceIDList, not from this adapter's devices.
                // With 2 or more entries, an unsubscribed user gets the upgrade message.
                // Subscribed users, or anyone with 0 or 1 devices, get the add dialog; for
                // example, 2 devices and no subscription leads to complain.
                if(dashboard.deviceIDList.size()>=2){
                    if(!dashboard.subscribed) {
                        complain("You may only use up to 2 devices in free mode. Upgrade right now to recieve half off!");
                    }
                    else
                        showAddItemDialog(context);
                    }
                else
                    showAddItemDialog(context);
                }
            });

        }
    }
    /**
     * Shows a modal message with a single OK button. Because it is not cancelable, back presses
     * and outside taps don't close it, so OK is the only way to dismiss it.
     */
    void complain(String message){

        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // set message of alert dialog
        dialogBuilder.setMessage(message);
        // neutral button text and action
        dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id){
                if(!dashboard.subscribed) {

                }
                else{

                }

            }
        });
        // the dialog is not cancelable
        dialogBuilder.setCancelable(false);
        // create dialog box
        AlertDialog alert = dialogBuilder.create();
        // show alert dialog
        alert.show();
    }

    /**
     * Builds a dialog with a numeric text field; nothing is sent until Send is pressed, and Cancel
     * just closes it. The view is inflated with the adapter's context while the builder uses c;
     * the only caller passes that same context.
     */
    private void showAddItemDialog(Context c) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_new_device, null);
        final EditText taskEditText = (EditText) dialogView.findViewById(R.id.edittext);
        taskEditText.setHint("555-555-5555");
        taskEditText.setTextColor(Color.BLACK);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(c)
                .setTitle("Enter the phone number of the device to add:")
                .setMessage("To add a new device, simply log into your account with Track Back at least one time on the new device. The device will be tracked from then on.")
                .setView(dialogView)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The SMS text is the saved preference "message" when present and
                        // non-empty. Otherwise it is a default invitation naming the group login,
                        // derived from the signed-in user's email.
                        SharedPreferences prefs = context.getSharedPreferences(
                                "com.velmetec.trackback", Context.MODE_PRIVATE);
                        String loginName = utils.emailFormToLoginName(FirebaseAuth.getInstance().getCurrentUser().getEmail());
                        String smsMessageUser = prefs.getString("message", null);
                        String smsMessage = "";
                        if(smsMessageUser != null && !smsMessageUser.isEmpty())
                            smsMessage = smsMessageUser;
                        else
                            smsMessage ="https://play.google.com/store/apps/details?id=com.velmetec.trackback - Please login using group userID - " + loginName;
                        // Trimmed so input made only of spaces counts as empty and gets the toast
                        // below.
                        String phoneNo = taskEditText.getText().toString().trim();

                        if (phoneNo.isEmpty())
                        {
                            Toast.makeText(context, "Please enter a phone number", Toast.LENGTH_SHORT).show();
                        }
                        else if (canSendSMS(context))
                        {
                            // Sent only when the device reports a telephony feature. Otherwise a
                            // long toast with a download link is shown instead.
                            sendSMS(phoneNo, smsMessage);
                        }
                        else
                        {
                            Toast.makeText(context, "This device does not support sms messaging, but you can easily download TrackBack at https://play.google.com/store/apps/details?id=com.velmetec.trackback", Toast.LENGTH_LONG).show();
                        }

                }})
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }


    /**
     * True when the package manager reports either GSM-style or CDMA telephony. This checks
     * hardware features only, not whether a SIM or signal is present.
     */
    Boolean canSendSMS(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        return (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA));
    }

    /**
     * Sends one text and reports its outcome by toast. Both PendingIntents use request code 0 and
     * differ only by action, so each broadcast reaches only the receiver whose filter matches that
     * action.
     */
    private void sendSMS(String phoneNumber, String message)
    {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), 0);

        // Registered before sendTextMessage so the sent broadcast has a listener when it arrives.
        // Each receiver unregisters itself on its first broadcast, so one sendSMS call yields at
        // most one toast of each kind.
        context.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                context.unregisterReceiver(this);
                // getResultCode carries the SmsManager outcome. Codes not listed here fall through
                // and show nothing.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "A link to back Track has been sent to this number",
                                Toast.LENGTH_LONG).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "Generic failure",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "No service",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Radio off",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));

        context.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                context.unregisterReceiver(this);
                // Only RESULT_OK and RESULT_CANCELED are mapped; any other delivery code shows
                // nothing.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(context, "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        // A null service-center address makes SmsManager use the default one. The two intents
        // carry the sent and delivered reports back to the receivers above.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // One more than the device count, to make room for the trailing add row. With no devices
        // the list still shows the add button alone.
        return devices.size()+1;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View myView;
        TextView myTextView;


        /**
         * Row clicks are forwarded to mClickListener. Taps on the round button itself go to the
         * listener set in onBindViewHolder instead.
         */
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the adapter is mid-update, and the
            // listener receives it as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Loads one device's profile image and, on success, draws it on the static button and caches
     * it in photos. It differs from altget only in how the result is shown.
     */
    class getPhoto extends AsyncTask<String, ProgressBar, Bitmap> {
        String strURL = "";
        boolean idCheck = false;
        boolean photoBool = false;
        LatLng location = null;
        String time = null;
        String text = null;
        CircleImageView targetButton = null;

        getPhoto(String device, CircleImageView  button){
            this.photoBool = photoBool;
            this.text = device;
            this.location = location;
            this.time = time;
            this.targetButton = button;
            // Needs dashboard.context to be set, because prefs are read here in the constructor on
            // the calling thread.
            SharedPreferences prefs = dashboard.context.getSharedPreferences(
                    "com.velmetec.trackback", Context.MODE_PRIVATE);
            String savedUserID = prefs.getString("userID", null);

            // The URL is the fixed base, then the user ID (the saved preference first,
            // dashboard.userID if none is saved), then the device name and .png.
            this.strURL = "https://photohost.example/tracker/pic/profilephoto" + (savedUserID == null ? dashboard.userID : savedUserID) + this.text +".png";

            char[] chars = this.strURL.toCharArray();

            String[] url = null;

            // replace spaces in the URL with %20
            for(char c : chars){
                // On the first space, the whole URL is split on spaces and rejoined with %20;
                // later iterations rebuild the same string. For example, a device named "my phone"
                // ends the URL with my%20phone.png.
                if(c==' '){
                    url = strURL.split(" ");
                }

                if(url != null){
                    String base = "";

                    for(int i = 0; i < url.length; i++){
                        base += url[i];

                        if(i!= url.length-1)
                            base += "%20";
                    }

                    strURL = base;
                }
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(String... uri) {
            // A stored copy named after the device is tried first. The network is used only when
            // bitmaps.loadBitmap returns null.
            Bitmap bitmap = bitmaps.loadBitmap(context, text+".png");
            if (bitmap == null) {
                Log.e("DEBUG ASYNC", "bitmap downloading");
                InputStream inputStream = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(strURL).openConnection();

                    // Any status other than 404 is read as an image. A body that does not decode
                    // makes decodeStream return null, and then nothing is saved.
                    if (httpURLConnection.getResponseCode() != 404) {
                        inputStream = httpURLConnection.getInputStream();
                        Bitmap decoded = BitmapFactory.decodeStream(inputStream);

                        if (decoded != null) {
                            // Saved under the same name the lookup above uses, so the next load of
                            // this device skips the download.
                            bitmap = Bitmap.createBitmap(decoded);
                            bitmaps.saveBitmap(context, bitmap, text+".png");
                        }
                    }
                } catch (IOException e) {
                    // Connection and read failures end up here, and the task then returns null,
                    // the same as for a 404.
                    Log.i("DEBUG ASYNC", "profile photo not on server");
                } finally {
                    // Runs on every path, including a 404 and failures, so the connection is
                    // always released.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Null when neither storage nor the server produced an image.
            return bitmap;
        }
        @Override
        protected void onProgressUpdate(ProgressBar... values) {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result leaves the button and photos unchanged.
            if (result != null) {
                button.setImageBitmap(result);
                photos.put(text,result);
            }


        }
    }

    /**
     * Same loading steps as getPhoto. On success it only records the bitmap in photos and rebinds
     * the whole list, so each row picks its own photo by device ID instead of drawing on a single
     * button.
     */
    class altget extends AsyncTask<String, ProgressBar, Bitmap> {
        String strURL = "";
        boolean idCheck = false;
        boolean photoBool = false;
        LatLng location = null;
        String time = null;
        String text = null;
        CircleImageView targetButton = null;

        altget(String device, CircleImageView  button){
            this.photoBool = photoBool;
            this.text = device;
            this.location = location;
            this.time = time;
            this.targetButton = button;
            SharedPreferences prefs = dashboard.context.getSharedPreferences(
                    "com.velmetec.trackback", Context.MODE_PRIVATE);
            String savedUserID = prefs.getString("userID", null);

            this.strURL = "https://photohost.example/tracker/pic/profilephoto" + (savedUserID == null ? dashboard.userID : savedUserID) + this.text +".png";

            char[] chars = this.strURL.toCharArray();

            String[] url = null;

            // replace spaces in the URL with %20
            for(char c : chars){
                if(c==' '){
                    url = strURL.split(" ");
                }

                if(url != null){
                    String base = "";

                    for(int i = 0; i < url.length; i++){
                        base += url[i];

                        if(i!= url.length-1)
                            base += "%20";
                    }

                    strURL = base;
                }
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(String... uri) {
            Bitmap bitmap = bitmaps.loadBitmap(context, text+".png");
            if (bitmap == null) {
                Log.e("DEBUG ASYNC", "bitmap downloading");
                InputStream inputStream = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(strURL).openConnection();

                    if (httpURLConnection.getResponseCode() != 404) {
                        inputStream = httpURLConnection.getInputStream();
                        Bitmap decoded = BitmapFactory.decodeStream(inputStream);

                        if (decoded != null) {
                            bitmap = Bitmap.createBitmap(decoded);
                            bitmaps.saveBitmap(context, bitmap, text+".png");
                        }
                    }
                } catch (IOException e) {
                    Log.i("DEBUG ASYNC", "profile photo not on server");
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return bitmap;
        }
        @Override
        protected void onProgressUpdate(ProgressBar... values) {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {

                photos.put(text,result);
                // Rebinding every row is what moves a device from its ID label to its photo,
                // because onBindViewHolder reads photos on each bind.
                notifyDataSetChanged();
            }


        }
    }


    // convenience method for getting data at click position
    public String getItem(int id) {
        // Valid for device positions only. The add row's position equals devices.size() and has no
        // entry in devices.
        return devices.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the listener to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
