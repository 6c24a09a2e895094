/*
 * Shows a list of device ids, each with a stored photo or a default avatar, and opens a detail
 * fragment when a row is tapped. The rows come from the static devicesList. Photos and per-device
 * address, time and coordinate maps are held in static fields that the constructor overwrites. Row
 * taps build a users_item_fragment with the device id under "device" and pass it to replace().
 * replace() stacks it over the visible fragment in dashboard's fragment manager and keeps
 * dashboard.fragTag ordered so its last tag names the fragment just shown.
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
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import de.hdodenhof.circleimageview.CircleImageView;

public class users_adapter extends RecyclerView.Adapter<users_adapter.ViewHolder> implements AdapterView.OnItemSelectedListener {

    static HashMap <String, List<String>> addressesHash = new HashMap<>();
    static HashMap <String, List<String>> timesHash = new HashMap<>();
    static HashMap <String, List<LatLng>> LatLngHash = new HashMap<>();
    /**
     * Holds the same list object as dashboard.deviceIDList, read when the class is initialized, so
     * later changes to that list's contents show up in the rows and the row count.
     */
    static List<String> devicesList = dashboard.deviceIDList;
    static HashMap<String, Bitmap> photos = new HashMap<>();

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Static, so this reference is shared by every adapter and is overwritten on each create and
     * bind.
     */
    static TextView device;
    CircleImageView imageView;
    ConstraintLayout adapterLayout;
    Context context;

    // data is passed into the constructor
    users_adapter (Context context, List<String> devicesList, HashMap<String, List<String>> addresses, HashMap<String, List<LatLng>> LatLngs, HashMap<String, List<String>> times, HashMap<String, Bitmap> photos) {
        // Assigning through this writes the static maps, so every adapter and any reader of these
        // fields sees the data from the most recent constructor call. The row list still comes
        // from the static devicesList, not from the devicesList parameter.
        this.mInflater = LayoutInflater.from(context);
        this.addressesHash = addresses;
        this.LatLngHash = LatLngs;
        this.timesHash = times;
        this.context = context;
        this.photos = photos;
        Log.e("DEBUG", "users: users_adapter " + users_adapter.devicesList.toString());
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.users_adapter_item, parent, false);

        Log.e("DEBUG", "users: users_adapter " + devicesList.toString());

        // These fields only hold the last inflated row; onBindViewHolder looks the views up again
        // before using them.
        device = view.findViewById(R.id.userTextView);
        imageView = view.findViewById(R.id.userImageView);
        adapterLayout = view.findViewById(R.id.users_item_layout);

        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int mPosition) {
        // the bound row's own views, not those of the row created last
        device = holder.itemView.findViewById(R.id.userTextView);
        imageView = holder.itemView.findViewById(R.id.userImageView);
        adapterLayout = holder.itemView.findViewById(R.id.users_item_layout);
        // A row shows the image from its layout unless a bitmap is stored for its device id.
        if (photos.get(devicesList.get(mPosition)) != null) {
            imageView.setImageBitmap(photos.get(devicesList.get(mPosition)));
        } else {
            imageView.setImageResource(R.drawable.avatar);
        }
        device.setText(devicesList.get(mPosition));

        // Each bind sets a new listener that captures this row's mPosition, so the tap opens the
        // detail fragment for the device shown at bind time.
        adapterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putString("device", devicesList.get(mPosition));
                users_item_fragment myFrag = new users_item_fragment();
                myFrag.setArguments(bundle);
                replace(myFrag, "item");
            }
        });

    }

    /**
     * Shows newFrag over the fragment currently visible in fragment_container, recording its tag
     * at the end of dashboard.fragTag.
     */
    public static void replace (Fragment newFrag, String tag){
        Fragment topFrag = null;
        FragmentManager fragmentManager = dashboard.fragmentManager;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> frags = fragmentManager.getFragments();
        // Nothing is done while fragTag is empty.
        if (dashboard.fragTag.size() != 0) {
            // If several fragments are visible, the last one in getFragments order becomes topFrag
            // and is hidden.
            for (Fragment frag : frags) {
                if (frag.isVisible()) {
                    topFrag = frag;

                }
            }
            // A fragment not yet added is added under tag, and the top fragment is hidden in the
            // same transaction.
            if (!newFrag.isAdded()) {
                // move the tag to the end instead of adding it twice
                if (dashboard.fragTag.contains(tag)) {
                    dashboard.fragTag.remove(tag);
                }
                dashboard.fragTag.add(tag);
                fragmentTransaction.add(R.id.fragment_container, newFrag, tag).hide(topFrag).commit();
            }
            // A fragment already added but hidden is found again by tag and shown, with the top
            // one hidden. Its tag then moves to the end of fragTag.
            if (newFrag.isAdded() && newFrag.isHidden()) {
                fragmentTransaction.show(fragmentManager.findFragmentByTag(tag));
                fragmentTransaction.hide(topFrag).commit();
                if (dashboard.fragTag.contains(tag)) {
                    dashboard.fragTag.remove(tag);
                }
                dashboard.fragTag.add(tag);
            }

        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        View myView;

        /**
         * A tap anywhere on the row view is forwarded through onClick.
         */
        ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped when no listener was set. getAdapterPosition returns
            // RecyclerView.NO_POSITION while the row has no adapter position.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on a row
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
