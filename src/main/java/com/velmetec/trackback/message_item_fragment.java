/*
 * Shows a chat between this device and one selected device by merging two Firebase message streams
 * into one timeline. getData listens to this device's messages node and keeps messages addressed
 * to the selected device. getData2 listens to the selected device's node and keeps messages
 * addressed here, or, when the selected device is "all", every message that has a recipient. Both
 * streams feed timeKeys, keyed by the millisecond timestamp that names each message node, so
 * entries stay in time order whichever stream delivers them. Each insert calls
 * notifyDataSetChanged on the adapter and scrolls to the last row. Listeners are registered for
 * each view and removed in onDestroyView.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class message_item_fragment extends Fragment {

    LinearLayoutManager lm;
    /**
     * Taken from dashboard when the class loads; if it is still null, onCreateView fills it from
     * shared preferences. It is static, so every instance shares the value.
     */
    static String deviceID = dashboard.deviceID;
    static String userID = null;
    /**
     * Id of the device on the other side of the chat, read from the "device" argument in onCreate.
     * The value "all" makes getOtherMessages accept every recipient.
     */
    public String device;

    Context context = dashboard.context;

    /**
     * Timeline of the chat: a timestamp in milliseconds maps to a one-entry map from sender id to
     * message text. TreeMap keeps ascending key order, so the newest message is always the last
     * row at index size-1.
     */
    Map<Long, HashMap> timeKeys = new TreeMap<>();
    HashMap<String, HashMap> myMessages = new HashMap<>();
    boolean emptyDatabase = true;
    boolean emptyDatabase2 = true;
    // The listeners getData and getData2 add for the current view, removed when that view is destroyed.
    HashMap<DatabaseReference, ChildEventListener> listeners = new HashMap<>();

    static HashMap<String,Bitmap> photos = dashboard.photos;
    static RecyclerView reyclerview_message_list;
    static MessagesByDeviceAdapter adapter;

    private static final String ARG_PARAM1 = "device";
    private OnFragmentInteractionListener mListener;

    // Required empty public constructor
    public message_item_fragment() {}

    public message_item_fragment newInstance(String deviceIDparam) {
        message_item_fragment fragment = new message_item_fragment();
        device = deviceIDparam;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The adapter's row click stores the device id under this key in the arguments before
            // the fragment is shown.
            device = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SharedPreferences prefs = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        if(deviceID == null){deviceID = prefs.getString("deviceID",null);}
        // userID is the root of every database path built below, so it must be read before getData
        // and getData2 create their references.
        userID = prefs.getString("userID",null);
        if (photos == null) photos = new HashMap<>();

        // Both listeners are registered before the adapter exists, yet their handlers call adapter
        // and lm, which are only assigned further down in this method.
        getData(); getData2();
        View view = inflater.inflate(R.layout.layout_message_item_fragment, container, false);

        final EditText edittext_chatbox = view.findViewById(R.id.edittext_chatbox);
        edittext_chatbox.requestFocus();

        // Get a handle to the RecyclerView.
        reyclerview_message_list = view.findViewById(R.id.reyclerview_message_list);
        lm = new LinearLayoutManager(context);
        reyclerview_message_list.setLayoutManager(lm);
        lm.setStackFromEnd(true);

        edittext_chatbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lm.scrollToPosition(timeKeys.keySet().size()-1);
                }
            }
        });

        //triggers if keyboard is shown
        final View rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                // Root view height minus the visible window height. With a 1920 px root and a
                // visible frame from 0 to 1100, heightDiff is 820, so the list jumps to the newest
                // message.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    lm.scrollToPosition(timeKeys.keySet().size()-1);
                }
            }
        });

        // Create an adapter and connect it with the RecyclerView.
        adapter = new MessagesByDeviceAdapter(context, device, myMessages, photos, timeKeys);
        reyclerview_message_list.setAdapter(adapter);
        lm.scrollToPosition(timeKeys.keySet().size()-1);

        Button button_chatbox_send = view.findViewById(R.id.button_chatbox_send);

        button_chatbox_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = edittext_chatbox.getText().toString(); //get message
                Log.e("DEBUG MAP", "createNotification " + userID + device);
                new createNotification(context, message, "Message from " + deviceID, userID + device, device); //send message
                // The send time becomes the message key, so the new message sorts after all
                // earlier ones in timeKeys once a listener delivers it.
                long time = System.currentTimeMillis();
                DatabaseReference myRootRef = FirebaseDatabase.getInstance().getReference(userID + "/" + deviceID + "/messages/" + time + "/message");
                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference(userID + "/" + deviceID + "/messages/" + time + "/to");
                // The two setValue calls are separate writes. The listener may first see the node
                // with only message set, which getMyMessages skips because to is null, and then
                // onChildChanged delivers the node with to filled in.
                myRootRef.setValue(message); myRef.setValue(device); edittext_chatbox.setText("");
            }
        });

        return view;
    }

    /**
     * Each child of this device's messages node is one sent message, keyed by its timestamp. Added
     * and changed events both go to getMyMessages, whose containsKey check stops a node already in
     * timeKeys from being added twice.
     */
    public void getData(){
        DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference(userID + "/" + deviceID + "/messages/");
        listeners.put(messagesRef, messagesRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot ds, @Nullable String s) {
                getMyMessages(ds); Bitmap photo = null;
                // Looks for a cached bitmap named after the message key. A bitmap is stored only
                // when loading returns one, so a missing file is tried again on the next event for
                // that key.
                if(!photos.containsKey(ds.getKey())) {
                    photo = bitmaps.loadBitmap(context, ds.getKey() + ".png");
                }
                if(photo != null){
                    photos.put(ds.getKey(), photo);
                }emptyDatabase = false;
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot ds, @Nullable String s) {
                getMyMessages(ds); Bitmap photo = null;
                if(!photos.containsKey(ds.getKey())) {
                    photo = bitmaps.loadBitmap(context, ds.getKey() + ".png");
                }
                if(photo != null){
                    photos.put(ds.getKey(), photo);
                }emptyDatabase = false;
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.e("DEBUG", "onChildRemoved: " + dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.e("DEBUG", "onChildMoved: " + dataSnapshot.getKey());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("DEBUG", "onCancelled: " + databaseError.getMessage());
            }
        }));
    }

    // adds a message this device sent to the selected device, keyed by its time
    public void getMyMessages(@NonNull DataSnapshot ds){
        // The child key must parse as a long; a non-numeric key throws NumberFormatException. The
        // entry is keyed by deviceID, which marks it as a message this device sent.
        if(!timeKeys.containsKey(Long.parseLong(ds.getKey()))) {
            HashMap map = (HashMap) ds.getValue();
            if (map.get("to") != null)
                if (map.get("to").equals(device)) {
                    HashMap map2 = new HashMap();
                    map2.put(deviceID, map.get("message").toString());
                    timeKeys.put(Long.parseLong(ds.getKey()), map2);
                    adapter.notifyDataSetChanged();
                    lm.scrollToPosition(timeKeys.keySet().size()-1);
                }
        }
    }

    public void getData2(){
        // Same listener pattern as getData, but on the selected device's node, and every event
        // goes to getOtherMessages.
        DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference(userID + "/" + device + "/messages/");
        listeners.put(messagesRef, messagesRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot ds, @Nullable String s) {
                getOtherMessages(ds); Bitmap photo = null;
                if(!photos.containsKey(ds.getKey())) {
                    photo = bitmaps.loadBitmap(context, ds.getKey() + ".png");
                }
                if(photo != null){
                    photos.put(ds.getKey(), photo);
                }emptyDatabase2 = false;
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot ds, @Nullable String s) {
                getOtherMessages(ds); Bitmap photo = null;
                if(!photos.containsKey(ds.getKey())) {
                    photo = bitmaps.loadBitmap(context, ds.getKey() + ".png");
                }
                if(photo != null){
                    photos.put(ds.getKey(), photo);
                }emptyDatabase2 = false;
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.e("DEBUG", "onChildRemoved: " + dataSnapshot.getKey());
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.e("DEBUG", "onChildMoved: " + dataSnapshot.getKey());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("DEBUG", "onCancelled: " + databaseError.getMessage());
            }
        }));
    }

    // adds a message the selected device sent to this device, or any of its messages when it is "all"
    public void getOtherMessages(@NonNull DataSnapshot ds){
        if(!timeKeys.containsKey(Long.parseLong(ds.getKey()))) {
            HashMap map = (HashMap) ds.getValue();
            if (map.get("to") != null)
                if (map.get("to").equals(deviceID)) {
                    HashMap map2 = new HashMap();
                    map2.put(device, map.get("message").toString());
                    timeKeys.put(Long.parseLong(ds.getKey()), map2);
                    adapter.notifyDataSetChanged();
                    lm.scrollToPosition(timeKeys.keySet().size()-1);
                }if(device.equals("all")){
                    if (map.get("to") != null) {
                        HashMap map2 = new HashMap();
                        map2.put(map.get("to").toString(), map.get("message").toString());
                        timeKeys.put(Long.parseLong(ds.getKey()), map2);
                        adapter.notifyDataSetChanged();
                        lm.scrollToPosition(timeKeys.keySet().size() - 1);
                    }
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing every listener stops callbacks from writing into timeKeys and calling the
        // adapter after the view is gone. Clearing the map lets the next onCreateView register
        // fresh listeners.
        for (DatabaseReference ref : listeners.keySet()) ref.removeEventListener(listeners.get(ref));
        listeners.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The hosting activity must implement OnFragmentInteractionListener, or attaching
            // fails with this exception.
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
