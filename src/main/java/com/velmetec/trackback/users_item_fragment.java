/*
 * Shows one device's details: its id, its photo if one is stored, a list of timestamped addresses,
 * and a static map image with a marker per stored coordinate. The device id arrives in the
 * arguments under "device" and is read in onCreate before onCreateView uses it. Addresses, times
 * and coordinates come from static maps shared with fragment_users and dashboard. onCreateView
 * builds one time line and one address line per address, then calls setMap. setMap turns the first
 * address and the coordinates into a Google Static Maps request URL and hands it to
 * utils.bitmapUrlToImageView. The host activity must implement OnFragmentInteractionListener, or
 * attaching fails.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;
import de.hdodenhof.circleimageview.CircleImageView;

public class users_item_fragment extends Fragment {
    private String device;

    private OnFragmentInteractionListener mListener;
    public users_item_fragment() {
        // Required empty public constructor
    }
    /**
     * Returns a fragment with no arguments, so device stays unset; the adapter instead supplies a
     * "device" bundle itself.
     */
    public static users_item_fragment newInstance(String param1, String param2) {
        return new users_item_fragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            device = getArguments().getString("device");
        }
    }

    /**
     * These fields take the map objects that fragment_users and dashboard refer to when this class
     * is first initialized. Later entries put into those same maps are seen here, but a map
     * assigned there afterwards is not.
     */
    static HashMap<String, List<String>> addressesHash = fragment_users.addressesHash;
    static HashMap<String, Bitmap> photos = dashboard.photos;;
    static HashMap<String, List<LatLng>> LatLngHash = fragment_users.LatLngHash;
    static HashMap<String, List<String>> timesHash = fragment_users.timesHash;
    CircleImageView imageView;
    ConstraintLayout adapterLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.users_item_fragment_layout, container, false);
         for (String deviceID : addressesHash.keySet()) {
            Log.e("DEBUG", "all addresses: device: " + deviceID + "address: " + addressesHash.get(deviceID));
        }

        TextView myTextView = myView.findViewById(R.id.dialog_device);
        CircleImageView imageView = myView.findViewById(R.id.profile);
        if (photos.get(device) != null) {
            imageView.setImageBitmap(photos.get(device));
        }
        myTextView.setText(device);
        // i is the 1-based entry number. It appears in the address text and becomes the address
        // view's id, and i-1 indexes the times list.
        int i = 1;

        // Display density, for example 2.0, scales the text and map sizes below.
        final double scale = getResources().getDisplayMetrics().density;

        LinearLayout adapterLayout = myView.findViewById(R.id.dialogContent);
        // A listed device with no entry in addressesHash has no places to show. The times list
        // must be at least as long as the address list, since address i uses time i-1.
        List<String> addressList = addressesHash.containsKey(device) ? addressesHash.get(device) : new ArrayList<String>();
        for (String item : addressList) {
            Log.e("DEBUG", "address: " + item);
            TextView addressTextView = new TextView(getContext());
            LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            addressParams.setMargins(40, 0, 0, 2);
            timeParams.setMargins(40, 0, 0, 0);
            addressTextView.setLayoutParams(addressParams);
            TextView timeTextView = new TextView(getContext());
            timeTextView.setLayoutParams(timeParams);
            timeTextView.setTextColor(Color.WHITE);
            PrettyTime p = new PrettyTime();
            // setTextSize takes sp, so at density 2.0 this is Math.round(12.0) = 12 sp.
            timeTextView.setTextSize(Math.round(6 * scale));
            // The stored time is parsed as epoch milliseconds, and PrettyTime renders it relative
            // to now, for example "3 hours ago: ".
            timeTextView.setText(p.format(new Date(Long.parseLong(timesHash.get(device).get(i-1)))) + ": ");
            // The time view is added before the address view, so each entry reads as a time line
            // over its address line.
            adapterLayout.addView(timeTextView);
            adapterLayout.addView(addressTextView);
            addressTextView.setTextColor(Color.WHITE);
            // cut the address off at the country part, if there is one
            int countryIndex = item.indexOf(", USA");
            addressTextView.setText(i + ": " + (countryIndex >= 0 ? item.substring(0, countryIndex) : item));
            addressTextView.setTextSize(Math.round(7 * scale));
            addressTextView.setId(i);
            i++;
        }

        final ImageView drawingView = myView.findViewById(R.id.mappymap);
        // At density 2.0 the map view is at least 800 by 300*2 = 600 pixels.
        drawingView.setMinimumWidth(Math.round(Math.round(400 * scale)));
        drawingView.setMinimumHeight(Math.round(Math.round(300 * scale)));
        // LatLngHash may hold no list for this device, but setMap reads the list only when there
        // are addresses, so a device with addresses must also have coordinates.
        setMap(addressList, LatLngHash.get(device), drawingView, scale);
        return myView;
    }

    /**
     * Builds a static map request centered on the first address, with one marker per location, and
     * loads it into drawingView. An empty address list sends no request.
     */
    private void setMap (List<String> addressList, List<LatLng> LatLngList, ImageView drawingView, double scale) {
        if (addressList.size() != 0) {
            String url = "https://maps.googleapis.com/maps/api/staticmap?center=";
            String address = addressList.get(0);
            char[] chars = address.toCharArray();
            String[] words = {address};
            // Splitting again on every space gives the same result as splitting once; an address
            // with no space stays one word.
            for (char c: chars) {
                if (c == ' ') {
                    words = address.split(" ");
                }
            }
            // Every word is followed by "%20", so "5 Elm St" becomes "5%20Elm%20St%20". Then any
            // word that is exactly "2" is dropped: "Oak%202%20Ave" becomes "Oak%20Ave".
            StringBuilder writer = new StringBuilder();
            for (String s: words) {
                writer.append(s);
                writer.append("%20");
            }
            address = writer.toString();
            address = address.replace("%202%20", "%20");

            if (address != null) {
                url = url + address;
            }
            url = url + "&zoom=15&size=600x400&maptype=roadmap%20&";

            int count = 0;
            List<String> colors = new ArrayList<>();
            colors.add("blue");
            colors.add("orange");
            colors.add("yellow");
            colors.add("purple");
            colors.add("red");
            colors.add("green");
            int index = LatLngList.size();
            Log.e("DEBUG", "myURL size: " + index);
            Log.e("DEBUG", "myURL counter: " + count);
            Log.e("DEBUG", "myURL locations: " + LatLngList);
            // With zero or one location, the single marker is green and labeled with the list
            // size, 1; with zero, no marker is added.
            if (index - 1 <= 0) {
                for (LatLng loc :LatLngList) {
                    String color = "green";
                    url = url + "markers=color:" + color + "%7Clabel:" + index + "%7C";
                    url = url + loc.latitude + ",";
                    url = url + loc.longitude;
                }
            } else {
                // Markers take blue, orange, yellow, purple, red and green in order, labeled 1, 2
                // and so on, each ending in "&". There are six colors, so this branch handles at
                // most six locations.
                for (LatLng loc :LatLngList) {
                    String color = colors.get(count);
                    count++;
                    url = url + "markers=color:" + color + "%7Clabel:" + count + "%7C";
                    url = url + loc.latitude + ",";
                    url = url + loc.longitude + "&";
                }
            }
            url = url + "&key=YOUR_MAPS_API_KEY";
            // The finished URL, the target view and the density go to utils.bitmapUrlToImageView
            // to fetch the image and set it on drawingView.
            new utils.bitmapUrlToImageView(url, drawingView, scale).execute();
        }
    }

    /**
     * Does nothing while no listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context itself becomes the listener; any other context throws a
        // RuntimeException.
        if (context instanceof users_item_fragment.OnFragmentInteractionListener) {
            mListener = (users_item_fragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here and in onDestroy means onButtonPressed sends nothing once the
        // fragment is detached.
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
