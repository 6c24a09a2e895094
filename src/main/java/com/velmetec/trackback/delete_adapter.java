/*
 * Lists the device IDs in dashboard.deviceIDList as rows showing a photo from dashboard.photos, or
 * a default avatar, beside the ID text. Tapping a row's layout builds a delete_item_fragment
 * carrying that device and its position and passes it to replace. replace switches the fragment
 * shown in dashboard's fragment container, using dashboard.fragmentManager and the shared
 * dashboard.fragTag list, which keeps the current tag last. The previously visible fragment is
 * hidden rather than removed, except when its tag is "delete". An optional ItemClickListener also
 * receives whole-row clicks by adapter position.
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

// DISPLAYS THE LIST OF DEVICES
// OPENS A delete_item_fragment FOR THE SELECTED DEVICE

public class delete_adapter extends RecyclerView.Adapter<delete_adapter.ViewHolder> implements AdapterView.OnItemSelectedListener{
    TextView device;
    ConstraintLayout adapterLayout;
    static List<String> deviceIDList = dashboard.deviceIDList;
    static HashMap<String, List<String>> timesHash = new HashMap<String, List<String>>();
    static HashMap<String, List<LatLng>> LatLngHash = new HashMap<>();
    /**
     * Assigned once at class initialisation, so if dashboard later points photos at a different
     * map object this field still holds the old one; bitmaps are keyed by device ID.
     */
    static HashMap<String, Bitmap> photos = dashboard.photos;
    /**
     * Overwritten by every onCreateViewHolder call, so these hold the views of the most recently
     * inflated row only, not of any particular device.
     */
    static CircleImageView imageView;
    static TextView currentDeviceTextView;
    private LayoutInflater mInflater;
    private delete_adapter.ItemClickListener mClickListener;
    Context context;

    delete_adapter(Context context, List<String> data){
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent){
    }
    @Override
    public delete_adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.users_adapter_item, parent, false);
        device = view.findViewById(R.id.userTextView);
        currentDeviceTextView = device;
        imageView = view.findViewById(R.id.userImageView);
        adapterLayout = view.findViewById(R.id.users_item_layout);
        return new delete_adapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final delete_adapter.ViewHolder holder, final int mPosition) {
        // Views are looked up from this holder's own itemView because the adapter fields point at
        // whichever row was inflated last.
        CircleImageView imageView = holder.itemView.findViewById(R.id.userImageView);
        TextView device = holder.itemView.findViewById(R.id.userTextView);
        ConstraintLayout adapterLayout = holder.itemView.findViewById(R.id.users_item_layout);
        // A device without an entry in photos gives null here and falls back to the bundled avatar
        // drawable.
        Bitmap profilePic = photos.get(dashboard.deviceIDList.get(mPosition));

        //profile pic
        if(profilePic != null) imageView.setImageBitmap(profilePic);
        else imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar));

        Log.e("DEBUG", "delete_adapter onbind for device: " + dashboard.deviceIDList.get(mPosition) + " at position " + mPosition);

        // name
        device.setText(dashboard.deviceIDList.get(mPosition));

        // mPosition is captured at bind time, so the click sends the ID found at that index when
        // the row was bound, under the argument keys "device" and "position".
        adapterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("device",dashboard.deviceIDList.get(mPosition));
                bundle.putInt("position", mPosition);
                Fragment fragment2 = new delete_item_fragment();
                fragment2.setArguments(bundle);
                // Because "item" stays in fragTag, a later tap finds the tag already listed, and
                // only a hidden "item" fragment is shown again; the newly built fragment with its
                // new arguments is not added.
                replace(fragment2, "item");
            }
        });
    }

    public void replace(Fragment fragment, String tag){
        Fragment fragment1 = null;

        // Anything other than a non-null fragment that is not already visible only produces a log
        // line.
        if (fragment != null && !fragment.equals(null) && !fragment.isVisible()) {
            String tag1 = null; //currently visible tag
            FragmentManager fragmentManager = dashboard.fragmentManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // An empty fragTag means nothing has been recorded yet, so the else branch just adds
            // the fragment; otherwise the visible fragment must be found so it can be hidden.
            if (dashboard.fragTag.size() != 0) {
                Log.e("DEBUG", "before replace: " + dashboard.fragTag.toString());
                List<Fragment> myFragments = fragmentManager.getFragments();
                // If several fragments are visible, the last one in getFragments order becomes
                // tag1 and fragment1.
                for (Fragment fragment2 : myFragments) {
                    if (fragment2.isVisible()) {  //find the currently visible fragment
                        tag1 = fragment2.getTag();//get the tag of currently visible fragment
                        fragment1 = fragment2;
                    }
                }
                boolean isAddedToList = false;
                // check if this tag was already added before
                for (String fragmentTags : dashboard.fragTag) {
                    // Null-safe comparison: a null tag matches only a null entry in fragTag.
                    if (tag != null ? tag.equals(fragmentTags) : fragmentTags == null){
                        isAddedToList = true;
                    }
                    Log.e("DEBUG", "isAddedToList: " + fragmentTags);
                }
                Log.e("DEBUG", "tag: " + tag);
                Log.e("DEBUG", "isAddedToList value: " + String.valueOf(isAddedToList));
                // Moving tag1 and then tag to the end keeps fragTag ordered by use with the new
                // fragment last. The old fragment is only hidden, so it keeps its views and state.
                // commitAllowingStateLoss lets the transaction run even after the activity saved
                // its state, though that change may be lost on restore.
                if (!isAddedToList){
                    dashboard.fragTag.remove(tag1); //removing tag1 if it exists, so that tag1 will be added to the last position
                    dashboard.fragTag.add(tag1); // this is to maintain track of current fragment in order to hide it while replacing to new fragment

                    if (dashboard.fragTag.contains(tag)) {
                        dashboard.fragTag.remove(tag);
                    }
                    dashboard.fragTag.add(tag); // this is current fragment

                    // hiding the current fragment and adding the new fragment
                    fragmentTransaction.add(R.id.fragment_container, fragment, tag).hide(fragment1).commitAllowingStateLoss();
                }
                Log.e("DEBUG", "fragment.isHidden() value: " + String.valueOf(fragment.isHidden()));
                if (isAddedToList) {
                    // A listed tag whose fragment is already visible is left alone and no
                    // transaction is committed.
                    if (fragmentManager.findFragmentByTag(tag).isHidden()) {
                        dashboard.fragTag.remove(tag1); //removing tag1 if it exists, so that tag1 will be added to the last position
                        dashboard.fragTag.add(tag1);

                        if (dashboard.fragTag.contains(tag)) {
                            dashboard.fragTag.remove(tag);
                        }
                        dashboard.fragTag.add(tag); //this is current fragment

                        // if the fragment you are replacing is already added but hidden, show it and hide the current fragment
                        fragmentTransaction.show(fragmentManager.findFragmentByTag(tag)).hide(fragment1).commitAllowingStateLoss();
                        Log.e("DEBUG", "Shown: " + tag1 + " hidden: " + tag);
                    }
                }

                // Leaving a "delete" fragment discards it instead of keeping it hidden. Example:
                // fragTag [dashboard, delete], "delete" visible, tag "item" new: the list becomes
                // [dashboard, delete, item], "item" is added and "delete" hidden, then "delete" is
                // removed, leaving [dashboard, item].
                if (tag1.equals("delete")) {
                    fragmentManager.beginTransaction().remove(fragment1).commitAllowingStateLoss();
                    dashboard.fragTag.remove(tag1);
                }
            }
            else {
                // add / replace as usual, for the starting
                if (!fragment.isAdded() && !fragment.isVisible()) {
                    // Prevents a duplicate entry if this tag was already recorded.
                    if(!dashboard.fragTag.contains(tag)) {
                        dashboard.fragTag.add(tag); //primary fragment
                    }
                    fragmentTransaction.add(R.id.fragment_container, fragment, tag).commitAllowingStateLoss();
                }
            }
            Log.e("DEBUG", "after replace: " + dashboard.fragTag.toString());
        }
        else {
            Log.e("debug", "You must initialize a fragment before adding it with this method.");
        }
    }

    @Override
    public int getItemCount() {
        // The count, like every bound row, reads dashboard.deviceIDList directly rather than the
        // list passed to the constructor.
        return dashboard.deviceIDList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        View myView;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {
            // getAdapterPosition gives the row's current index, which can differ from the
            // mPosition bound earlier if the list changed. Clicks are dropped when no listener is
            // set.
            if (mClickListener != null) mClickListener.onItemClick(itemView, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(delete_adapter.ItemClickListener itemClickListener) {
        // Replaces any earlier listener; passing null stops click forwarding.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
