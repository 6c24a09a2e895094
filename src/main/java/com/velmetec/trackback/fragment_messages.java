/*
 * Shows one row per other device, with a preview of the latest message and the key it was stored
 * under as its time. Device IDs come from dashboard and from shared preferences. onCreateView
 * calls getData for each device, which subscribes to that device's messages node in Firebase under
 * the user ID. Each added or changed child goes through getMessages, which files the message under
 * the other party's device ID in lastMessage and time. Those maps and deviceIDList back a
 * messagesAdapter that is built once enough devices are subscribed and is then notified on later
 * updates; onDestroyView removes the subscriptions.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class fragment_messages extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so it is shared by every instance and read from dashboard when the class is first
     * loaded. A null value is filled from preferences in onCreate or getData.
     */
    static String deviceID = dashboard.deviceID;
    static String userID;
    /**
     * Starts as dashboard's map and is replaced by an empty map in onCreateView if it is null, so
     * the adapter never receives null.
     */
    static HashMap<String, Bitmap> photos = dashboard.photos;
    /**
     * Taken from dashboard when the fragment is constructed, not from onAttach; getData uses it to
     * reach the preferences.
     */
    Context context = dashboard.context;
    private OnFragmentInteractionListener mListener;
    SharedPreferences settings;
    messagesAdapter adapter;
    RecyclerView rv;
    RecyclerView.LayoutManager lm;
    String mParam1;
    String mParam2;
    List<String> deviceIDList = new ArrayList<>();
    /**
     * Keyed by the other party's device ID, holding a preview of at most 18 characters plus "...".
     * A later message for the same device overwrites the earlier one.
     */
    HashMap<String, String> lastMessage = new HashMap<>();
    /**
     * Same keys as lastMessage, holding the message's child key, which is read as its time.
     */
    HashMap<String, String> time = new HashMap<>();
    List<String> allDevices = new ArrayList<>();
    /**
     * Every device passed to getData, even if it is a repeat. Its size is compared with the device
     * lists to decide when the adapter can be built.
     */
    List<String> gotMessages = new ArrayList<>();
    /**
     * Becomes false as soon as any listener delivers a child. Until then, getData builds the
     * adapter itself so an empty list still shows.
     */
    boolean emptyDatabase = true;
    // The listeners getData adds for the current view, removed when that view is destroyed.
    HashMap<DatabaseReference, ChildEventListener> listeners = new HashMap<>();
    public fragment_messages() {
    }

    /**
     * Stores the two values in the argument bundle under "arg1" and "arg2".
     */
    public static fragment_messages newInstance(String param1, String param2) {
        fragment_messages fragment = new fragment_messages();
        Bundle args = new Bundle();
        args.putString("arg1", param1);
        args.putString("arg2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // allDevices now refers to dashboard's list object, so the adds below also change
        // dashboard.deviceIDList.
        allDevices = dashboard.deviceIDList;
        settings = this.getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);

        // Falls back to the stored ID when dashboard had none.
        if(deviceID == null)
            deviceID = settings.getString("deviceID", null);

        userID = settings.getString("userID", null);
        if(deviceIDList == null)
            deviceIDList = new ArrayList<>();

        if(deviceID != null){
            // Both branches reload deviceID from preferences, so a stored value replaces whatever
            // dashboard supplied.
            deviceID = settings.getString("deviceID", null);
            Set<String> deviceIDSet = settings.getStringSet("deviceIDList",  null);
            if (deviceIDSet != null) {
                for (String storedDeviceID : deviceIDSet) {
                    // deviceIDList holds only other devices, never this one, because it becomes
                    // the adapter's rows.
                    if (!deviceIDList.contains(storedDeviceID) && !storedDeviceID.equals(deviceID)) {
                        deviceIDList.add(storedDeviceID);
                        Log.e("DEBUG MESSAGES", "ADAPTER deviceIDSet add: " + storedDeviceID);
                    }
                    // allDevices can include this device itself, so the messages that this device
                    // sent are also subscribed to.
                    if (!allDevices.contains(storedDeviceID)) {
                        allDevices.add(storedDeviceID);
                    }
                    if (!deviceIDList.contains(storedDeviceID) && !storedDeviceID.equals(deviceID)) {
                        deviceIDList.add(storedDeviceID);
                    }
                }
            }
        }
        else{
            // Unlike the branch above, nothing here is added to allDevices.
            deviceID = settings.getString("deviceID", null);
            Set<String> deviceIDSet = settings.getStringSet("deviceIDList",  null);
            if (deviceIDSet != null) {
                for (String storedDeviceID : deviceIDSet) {
                    if (!deviceIDList.contains(storedDeviceID) && !storedDeviceID.equals(deviceID)){
                        deviceIDList.add(storedDeviceID);
                    }
                    Log.e("DEBUG MESSAGES", "ADAPTER deviceIDSet add: " + storedDeviceID);
                }
            }
        }
        // The parent onCreate runs only after the preferences are read, which needs getContext()
        // to be non-null at this point.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("DEBUG MESSAGES", "ADAPTER value allDevices: " + allDevices + " deviceID: " + deviceID);
        Log.e("DEBUG MESSAGES", "ADAPTER value deviceIDList: " + deviceIDList + " deviceID: " + deviceID);
        View view = inflater.inflate(R.layout.layout_fragment_messages, container, false);
        rv = (RecyclerView)view.findViewById(R.id.RecyclerViewMessages);
        lm = new LinearLayoutManager(this.getContext());
        rv.setLayoutManager(lm);
        if(photos==null)
             photos = new HashMap<>();
        // Subscribes once per device. gotMessages reaches allDevices' size only on the last call,
        // and that call may build the adapter.
        for(final String device: allDevices) {
            getData(device);
        }
        return view;
    }
    public void getData(final String device){
        gotMessages.add(device);
        // Reloads both IDs from preferences if either is missing. A null userID would make the
        // path below begin with "null".
        if(deviceID == null || userID == null){
            SharedPreferences settings = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
            deviceID = settings.getString("deviceID", null);
            userID = settings.getString("userID", null);
        }
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        Log.e("DEBUG MESSAGES", "ADAPTER value device: " + device + " deviceID: " + deviceID);
        // Path is userID/device/messages/. Each child key is one message's time.
        DatabaseReference myRef = database.getReference(userID + "/" + device + "/messages/");
        // Keeps the returned listener so onDestroyView can detach exactly this one.
        listeners.put(myRef, myRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                getMessages(dataSnapshot, device);
                emptyDatabase = false;
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                getMessages(dataSnapshot, device);
                emptyDatabase = false;
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        }));
        // Callbacks from the listener arrive later, so this check usually sees true unless an
        // earlier listener has already fired. For example, with three devices, the first two calls
        // log "not loading" and the third builds the adapter from the maps as they stand.
        if(emptyDatabase){
            if(gotMessages.size() >= allDevices.size()) {
                adapter = new messagesAdapter(getContext(), deviceIDList, lastMessage, time, photos);
                rv.setAdapter(adapter);
                Log.e("DEBUG MESSAGES", "ADAPTER loading: ");
            }
            else{
                Log.e("DEBUG MESSAGES", "ADAPTER not loading  for: "+ device);
            }
        }
    }

    public void getMessages(DataSnapshot dataSnapshot, String device){
        String messageTime = dataSnapshot.getKey();
        HashMap value = (HashMap) dataSnapshot.getValue();
        // Children missing "to" or "message" are skipped and only logged.
        if(value.get("to")!=null&&value.get("message")!=null) {
            String to = value.get("to").toString();
            String message = value.get("message").toString();
            Log.e("DEBUG MESSAGES", "ADAPTER device: " + device + " value: " + value.toString());
            Log.e("DEBUG MESSAGES", "ADAPTER value message: " + message);
            Log.e("DEBUG MESSAGES", " value to: " + to);
            // The message was sent to this device by the owner of the node, so it is filed under
            // that device's ID.
            if (to.equals(deviceID)) {
                Log.e("DEBUG MESSAGES", "ADAPTER to.equals(deviceID) " + to);
                String preview = value.get("message").toString();
                // With a 25-character message, the preview is the first 18 characters plus "...",
                // which makes 21 characters.
                if(preview.length() > 18){
                    preview = preview.substring(0, 18) + "...";
                }
                lastMessage.put(device, preview);
                time.put(device, messageTime);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                else{
                    // Compares with deviceIDList rather than allDevices. Because deviceIDList
                    // leaves out this device, the condition can be met sooner than the one in
                    // getData.
                    if(gotMessages.size() >= deviceIDList.size()) {
                        adapter = new messagesAdapter(getContext(), deviceIDList, lastMessage, time, photos);
                        rv.setAdapter(adapter);
                    }
                }
            }
            else if(device.equals(deviceID)){
                Log.e("DEBUG MESSAGES", "ADAPTER add from me (to.equals(device)) " + to);
                String preview = value.get("message").toString();
                if(preview.length() > 18){
                    preview = preview.substring(0, 18) + "...";
                }
                lastMessage.put(to, preview);
                time.put(to, messageTime);
                Log.e("DEBUG MESSAGES", "ADAPTER lastMessage: "+lastMessage.toString());
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                else{
                    if(gotMessages.size() >= deviceIDList.size()) {
                        adapter = new messagesAdapter(getContext(), deviceIDList, lastMessage, time, photos);
                        rv.setAdapter(adapter);
                    }
                }
            }
        }
        else{
            Log.e("DEBUG MESSAGES", "(value.get(\"to\").toString().= null line 201");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches every listener added for this view. Without this, a recreated view would
        // subscribe again and each update would arrive twice.
        for (DatabaseReference ref : listeners.keySet()) ref.removeEventListener(listeners.get(ref));
        listeners.clear();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface. Otherwise attaching throws, before
        // onCreate runs.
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
}
