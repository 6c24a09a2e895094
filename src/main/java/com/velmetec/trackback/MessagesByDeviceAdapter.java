package com.velmetec.trackback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.ocpsoft.prettytime.PrettyTime;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Adapter for a message list. Each row is one entry of a map keyed by timestamp, whose value maps
 * the sender's device key to the message text.
 */
public class MessagesByDeviceAdapter extends RecyclerView.Adapter {
    private Context mContext;
    String device, deviceID, deviceKey;
    Map<Long, HashMap> allMessagesTimesDevice = new TreeMap<Long, HashMap>();
    HashMap<String, Bitmap> photos = new HashMap<>();
    HashMap<String, HashMap> myMessages = new HashMap<String, HashMap>();
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    boolean emptyDatabase = true;


    public MessagesByDeviceAdapter(Context context, String device, HashMap<String, HashMap> msgs, HashMap<String, Bitmap> devicePhotos, Map<Long, HashMap> msgsByTimeDevice) {
        mContext = context;
        myMessages = msgs;
        // Row order is the iteration order of this map, so rows appear in time order only if the
        // caller passes a sorted map such as a TreeMap.
        allMessagesTimesDevice = msgsByTimeDevice;
        photos = devicePhotos;
        this.device = device;

        // Pull deviceID so correct database location can be referenced
        SharedPreferences prefs = dashboard.context.getSharedPreferences(
                "com.velmetec.trackback", Context.MODE_PRIVATE);
        // Stays null if no deviceID has been saved yet. getData reads it again in that case.
        deviceID = prefs.getString("deviceID", null);


    }

    @Override
    public int getItemCount() {
        return allMessagesTimesDevice.keySet().size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        Object[] times = allMessagesTimesDevice.keySet().toArray();
        String time = String.valueOf(times[position]);
        // The first key of the inner map is taken as the sender. An empty inner map throws here.
        deviceKey = allMessagesTimesDevice.get(times[position]).keySet().toArray()[0].toString();
        String message = allMessagesTimesDevice.get(times[position]).get(deviceKey).toString();
        // When deviceID is null, no row matches, so every row is shown as received.
        if (deviceKey.equals(deviceID)) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_message_item_sent, parent, false);
            return new SentMessageHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_message_item_recieved, parent, false);
            return new ReceivedMessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object[] times = allMessagesTimesDevice.keySet().toArray();
        String time = String.valueOf(times[position]);
        deviceKey = allMessagesTimesDevice.get(times[position]).keySet().toArray()[0].toString();
        String message = allMessagesTimesDevice.get(times[position]).get(deviceKey).toString();

        // The switch uses the holder's own view type, which always matches the holder class
        // created in onCreateViewHolder, so the casts hold.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message, deviceID, time);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message, deviceKey, time);
        }
    }

    /**
     * Each call attaches a new listener and none is removed here, so repeated calls deliver each
     * event once per listener.
     */
    public void getData(int position, TextView textView) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "com.velmetec.trackback", Context.MODE_PRIVATE);
        // Just in case deviceID was not loaded yet
        if (deviceID == null) {
            // Pull deviceID so correct database location can be referenced
            deviceID = prefs.getString("deviceID", null);
        }
        String userID = prefs.getString("userID", null);

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase;

        // A specific device reads under its own deviceID path. Otherwise the path segment is the
        // literal "all".
        if (!device.equals("all")) { // If the device is not "all" (all devices can be set to a null device)

            // Set reference to database location
            mDatabase = firebaseDatabase.getReference(userID + "/" + deviceID + "/messages/");

        } else {

            // Set reference to database location
            mDatabase = firebaseDatabase.getReference(userID + "/" + device + "/messages/");

        }

        // Set up listener in database for messages so that this page
        // can update immediately if messages change without reloading
        mDatabase.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Called every time a new child message is added
                getMessages(dataSnapshot, textView, device);
                // Set after the first delivered child, so it stays true only while nothing has
                // arrived.
                emptyDatabase = false;


            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // Called when a child message changes
                getMessages(dataSnapshot, textView, device);
                emptyDatabase = false;

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Called when a child message is removed

                    if (dashboard.deviceIDList.contains(dataSnapshot.getKey())) {
                        // The removed child's key is dropped from the shared device list so the
                        // delete screen no longer offers it.
                        dashboard.deviceIDList.remove(dataSnapshot.getKey());

                    }

                // The delete adapter is null until that fragment has been created.
                if (fragment_delete.adapter != null)
                    fragment_delete.adapter.notifyDataSetChanged();

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Called when a child message is moved

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Called when there is an error

            }

        });
    }

    public void getMessages(DataSnapshot dataSnapshot, TextView textView, String device) {
        String key = dataSnapshot.getKey(); // Key of the child in the database
        // Each child must be a map with "to" and "message" entries. A missing entry throws on
        // toString.
        HashMap snapshot = (HashMap) dataSnapshot.getValue(); // Get child data from database
        if (device.equals("all")) { // If message to be shown is for all devices
            if (snapshot.get("to").toString().equals("all")) {
                String message = snapshot.get("message").toString();
                // Show a shortened preview of the message
                if (message.length() > 18) message = message.substring(0, 18) + "...";
                textView.setText(message);
            }
        } else {
            if (snapshot.get("to").toString().equals(deviceID)) {
                String message = snapshot.get("message").toString();
                // Show a shortened preview of the message
                if (message.length() > 18) message = message.substring(0, 18) + "...";
                textView.setText(message);
            } else if (snapshot.get("to").toString().equals(device)) {

            }
        }
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.text_message_body);
            timeText = (TextView) itemView.findViewById(R.id.text_message_time);
        }

        void bind(String message, String name, String time) {
            messageText.setText(message);
            // Format the stored timestamp into a readable String
            Date date = new Date(Long.parseLong(time));
            PrettyTime prettyTime = new PrettyTime();
            String formattedTime = prettyTime.format(date);
            timeText.setText(formattedTime);
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, nameText;
        CircleImageView profileImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.text_message_body);
            timeText = (TextView) itemView.findViewById(R.id.text_message_time);
            nameText = (TextView) itemView.findViewById(R.id.text_message_name);
            profileImage = (CircleImageView) itemView.findViewById(R.id.image_message_profile);
        }

        void bind(String message, String name, String time) {
            messageText.setText(message);
            Date date = new Date(Long.parseLong(time));
            PrettyTime prettyTime = new PrettyTime();
            String formattedTime = prettyTime.format(date);
            timeText.setText(formattedTime);

            // Insert the contact's name
            nameText.setText(name);


            // Insert the stored profile image into the ImageView.
            if (photos.get(name) != null) {
                profileImage.setImageBitmap(photos.get(name));
            }
            else profileImage.setImageResource(R.drawable.avatar);
        }
    }
}
