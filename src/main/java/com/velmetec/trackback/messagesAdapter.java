/*
 * Lists devices in a RecyclerView, one row for each entry in deviceIDList. Each row shows the id,
 * a cached photo, the last message and a relative time, all taken from maps keyed by device id.
 * Tapping a row builds a message_item_fragment with the device id in its arguments and passes it
 * to replace. replace switches fragments in the dashboard container and keeps dashboard.fragTag
 * ordered so the most recently shown tag is last. It adds a fragment the first time its tag is
 * seen and otherwise shows the hidden one. With an empty list, getItemCount reports one row and
 * onBindViewHolder fills it with a placeholder.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;
import de.hdodenhof.circleimageview.CircleImageView;

public class messagesAdapter extends RecyclerView.Adapter<messagesAdapter.ViewHolder> {
    Context context;
    static String deviceID = dashboard.deviceID;
    /**
     * Static and reassigned by the constructor, so every instance reads the list passed in most
     * recently.
     */
    static List<String> deviceIDList = new ArrayList<>();
    HashMap<String, String> lastMessage = new HashMap<>(), time = new HashMap<>();
    private LayoutInflater mInflater;
    private messagesAdapter.ItemClickListener mClickListener;
    /**
     * Also static and overwritten by each constructor call.
     */
    static HashMap<String,Bitmap> photos = new HashMap<>();
    boolean empty = false;

    TextView currentDeviceTextView;
    TextView messageHintTextView;
    TextView timeView;
    CircleImageView imageView;
    ConstraintLayout adapterLayout;

    // data is passed into the constructor
    messagesAdapter(Context context, List<String> deviceIDList, HashMap<String, String> lastMessage, HashMap<String, String> time, HashMap<String,Bitmap> photos) {
        this.mInflater = LayoutInflater.from(context); this.deviceIDList = deviceIDList; this.lastMessage = lastMessage;
        this.photos = photos; this.time = time;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public messagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.message_adapter_item, parent, false);

        currentDeviceTextView = view.findViewById(R.id.userTextView); messageHintTextView = view.findViewById(R.id.userMessageView);
        imageView = view.findViewById(R.id.userImageView); adapterLayout = view.findViewById(R.id.users_item_layout);
        timeView = view.findViewById(R.id.userTimeView);
        return new messagesAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(messagesAdapter.ViewHolder holder, final int position) {
        if(!empty) {

            // All four maps are keyed by device id. A device with no entry gets the layout's
            // avatar and empty text, not what the reused row showed before.
            holder.currentDeviceTextView.setText(deviceIDList.get(position));

            if(photos.get(deviceIDList.get(position)) != null){
                holder.imageView.setImageBitmap(photos.get(deviceIDList.get(position)));
            }
            else holder.imageView.setImageResource(R.drawable.avatar);

            if(lastMessage.get(deviceIDList.get(position)) != null){
                holder.messageHintTextView.setText(lastMessage.get(deviceIDList.get(position)));
            }
            else holder.messageHintTextView.setText("");

            if(time.get(deviceIDList.get(position)) != null){
                // time holds epoch milliseconds as a string. PrettyTime turns it into a phrase
                // relative to now, so a value 300000 ms old shows as something like 5 minutes ago.
                if(new PrettyTime().format(new Date(Long.parseLong(time.get(deviceIDList.get(position))))) != null) {
                    holder.timeView.setText(new PrettyTime().format(new Date(Long.parseLong(time.get(deviceIDList.get(position))))));
                }
            }
            else holder.timeView.setText("");
            String device;

            if(time.get(deviceIDList.get(position)) != null) {
                Log.e("DEBUG ADAPTER", "VALUES: " + "position: " + position + " DEVICE: " + deviceIDList.get(position)
                        + " time: " + new PrettyTime().format(new Date(Long.parseLong(time.get(deviceIDList.get(position)))))
                        + " photo: " + (photos.get(deviceIDList.get(position)) != null) + " hint: " + lastMessage.get(deviceIDList.get(position)));
            }
            else Log.e("DEBUG ADAPTER", "VALUES: " + "position: " + position + " DEVICE: " + deviceIDList.get(position)
                    + " photo: " + (photos.get(deviceIDList.get(position)) != null) + " hint: " + lastMessage.get(deviceIDList.get(position)));

            device = deviceIDList.get(position);
            holder.itemView.findViewById(R.id.users_item_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    // The bundle carries the id under "device", which
                    // message_item_fragment.onCreate reads back. "message" is the tag that replace
                    // files the fragment under.
                    bundle.putString("device",device); message_item_fragment messageFragment = new message_item_fragment().newInstance(device);
                    messageFragment.setArguments(bundle);
                    messagesAdapter.this.replace(messageFragment,"message");

                }
            });

        }else{
            holder.currentDeviceTextView.setText("No devices");
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // With no devices, one row is reported and empty is set, so onBindViewHolder shows the "No
        // devices" placeholder instead of indexing an empty list. Devices added later clear it.
        if(deviceIDList.size() > 0 ) {empty = false; return deviceIDList.size();} else {empty = true; return 1;}
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView currentDeviceTextView; TextView messageHintTextView; TextView timeView;
        CircleImageView imageView; View myView;

        ViewHolder(View itemView) {

            super(itemView);
            currentDeviceTextView = itemView.findViewById(R.id.userTextView); messageHintTextView = itemView.findViewById(R.id.userMessageView);
            imageView = itemView.findViewById(R.id.userImageView); timeView = itemView.findViewById(R.id.userTimeView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index. The callback runs only after
            // setClickListener has supplied a listener.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(messagesAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener { void onItemClick(View view, int position); }

    //dashboard fragment stuff
    public void replace(Fragment fragment, String tag) {

        // A null fragment, or one already on screen, is not added again.
        if (fragment == null || fragment.equals(null) || fragment.isVisible()) {
            Log.e("debug", "You must initialize a fragment before adding it with this method.");
            return;
        }

        FragmentManager fragmentManager = dashboard.fragmentManager;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String visFrag = null;

        // When no tags have been recorded yet, the else branch just adds the fragment. Otherwise
        // the visible fragment has to be found so that it can be hidden.
        if (dashboard.fragTag.size() != 0){

            Log.e("DEBUG", "before replace: " + dashboard.fragTag.toString());

            Fragment myFragment = null;
            // If several fragments are visible, the last one in getFragments order is the one
            // hidden and moved in fragTag.
            for (Fragment ff:
                    fragmentManager.getFragments()) {
                if(ff.isVisible()){
                    visFrag = ff.getTag();
                    myFragment = ff;
                }
            }

            // This flag decides between adding a new fragment and showing an existing fragment
            // that has the same tag.
            boolean isAddedToList = false;
            for (String n : dashboard.fragTag) {
                if(n == tag) isAddedToList = true;
                Log.e("DEBUG", "isAddedToList: " + n);
            }
            Log.e("DEBUG", "tag: " + tag);
            Log.e("DEBUG", "isAddedToList value: " + String.valueOf(isAddedToList));
            if(!isAddedToList) {
                // if that fragment isn't in back stack, create it
                dashboard.fragTag.remove(visFrag);
                dashboard.fragTag.add(visFrag);
                if(dashboard.fragTag.contains(tag)) dashboard.fragTag.remove(tag);
                dashboard.fragTag.add(tag);
                transaction.add(R.id.fragment_container, fragment, tag).hide(myFragment).commitAllowingStateLoss();
            }
            Log.e("DEBUG", "fragment.isHidden() value: " + String.valueOf(fragment.isHidden()));
            // An existing fragment with this tag is reused only while it is hidden. It is shown,
            // the current fragment is hidden, and fragTag is reordered the same way as above.
            if(fragmentManager.findFragmentByTag(tag) != null && isAddedToList && fragmentManager.findFragmentByTag(tag).isHidden()) {
                dashboard.fragTag.remove(visFrag);
                dashboard.fragTag.add(visFrag);
                if(dashboard.fragTag.contains(tag)) dashboard.fragTag.remove(tag);
                dashboard.fragTag.add(tag);
                transaction.show(fragmentManager.findFragmentByTag(tag)).hide(myFragment).commitAllowingStateLoss();
                Log.e("DEBUG", "Shown: " + visFrag + " hidden: " + tag);
            }
            // A visible fragment tagged "delete" is removed outright after being hidden, and its
            // tag is dropped from fragTag, so it is never kept for reuse.
            if(visFrag.equals("delete")) {fragmentManager.beginTransaction().remove(myFragment).commitAllowingStateLoss(); dashboard.fragTag.remove(visFrag);}

        }else {
            // Adds the fragment and records its tag only once, so fragTag holds no duplicates.
            if(!fragment.isAdded() && !fragment.isVisible()) {
                if(!dashboard.fragTag.contains(tag))  dashboard.fragTag.add(tag);
                transaction.add(R.id.fragment_container, fragment, tag).commitAllowingStateLoss();
            }
        }
        Log.e("DEBUG", "after replace: " + dashboard.fragTag.toString());

    }

}
