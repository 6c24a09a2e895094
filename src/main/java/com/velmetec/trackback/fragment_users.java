/*
 * Builds the device list screen from dashboard.users. For each device ID it reads up to five
 * recent location records, or a single "locations" record when none of them exist, and turns each
 * record into a LatLng, an address found by the geocoder and a time. The three per-device lists go
 * into static maps keyed by device ID. users_adapter receives these maps, together with
 * dashboard.deviceIDList and dashboard.photos, to fill the RecyclerView. The maps are refilled
 * entry by entry on each onCreateView, and the host must implement OnFragmentInteractionListener
 * or onAttach throws.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class fragment_users extends Fragment {
    private OnFragmentInteractionListener mListener;

    /**
     * These static fields copy the references dashboard held when this class was initialized;
     * changes inside those same objects are seen here.
     */
    static List<String> deviceIDList    = dashboard.deviceIDList;
    static HashMap<String,HashMap> users   = dashboard.users;
    /**
     * The three hashes are static, so every instance shares them; put overwrites a device's entry,
     * but IDs no longer in users keep their old lists.
     */
    static HashMap<String,List<String>> addressesHash   = new HashMap<>();
    static HashMap<String,List<String>> timesHash       = new HashMap<>();
    static HashMap<String,List<LatLng>> LatLngHash       = new  HashMap<>();
    static HashMap<String,Bitmap> photos                 = dashboard.photos ;
    List<String> addresses = new ArrayList<String>();
    List<String> times     = new ArrayList<String>();
    users_adapter usersAdapter;

    /**
     * Both parameters are ignored and no arguments are set.
     */
    public static fragment_users newInstance(String param1, String param2) {
        return new fragment_users();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("DEBUG", "users: " + users.toString());

        // Collects the IDs in users' key order but is only logged; the adapter gets
        // dashboard.deviceIDList, so row order follows that list.
        List<String> usersList = new ArrayList<>();
        for( String deviceID: users.keySet()) {
            List<LatLng> locations = new ArrayList<>();
            HashMap<Map.Entry<String,HashMap>,Map.Entry<String,HashMap>> last = new HashMap<>();
            // A raw HashMap whose record values are themselves maps holding "latitude",
            // "longitude" and "time".
            HashMap user = users.get(deviceID);

            List<String> addressList = new ArrayList<>();
            List<String> timesList = new ArrayList<>();

            double lat;
            double lng;
            String newTime;
            HashMap coordinates;
            // "locations" is only used when none of the last records exist
            boolean noRecords = (user.get("last4") == null) && (user.get("last3") == null)  && (user.get("last2") == null)  && (user.get("last1") == null) && (user.get("last") == null) ;

            // Records are read in key order "last", "last1" … "last4", and missing ones are
            // skipped with no gap left. Each record adds a LatLng, an address and a time, so the
            // three lists line up by index; where the geocoder finds no address or fails, the
            // address is the coordinates "lat,lng".
            if(user.get("last") != null) {
                coordinates  = (HashMap) user.get("last");
                // Latitude is read through toString and then parsed, so the stored value can be a
                // number or a numeric string; text that won't parse throws NumberFormatException
                // out of onCreateView.
                lat          = Double.parseDouble(coordinates.get("latitude").toString());
                lng          = Double.parseDouble(coordinates.get("longitude").toString());
                newTime      = (String) coordinates.get("time");
                locations.add(new LatLng(lat, lng));

                // A Geocoder is created per record, and getFromLocation, asked for at most one
                // result, runs synchronously, so view creation waits for each lookup.
                Geocoder gc = new Geocoder(this.getContext());
                try {
                    List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                    Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                    // Example: with no match for 40.0, -3.5, the address becomes "40.0,-3.5",
                    // built by string concatenation of the two doubles.
                    addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                    timesList.add(newTime);
                } catch (IOException e) {
                    // On IOException the same coordinate fallback is used and the time is still
                    // added, so the address and time lists stay the same length.
                    e.printStackTrace();
                    addressList.add(lat + "," + lng);
                    timesList.add(newTime);
                }
            }

            if(user.get("last1") != null) {
                coordinates  = (HashMap) user.get("last1");
                lat          = Double.parseDouble(coordinates.get("latitude").toString());
                lng          = Double.parseDouble(coordinates.get("longitude").toString());
                newTime      = (String) coordinates.get("time");
                locations.add(new LatLng(lat, lng));

                Geocoder gc = new Geocoder(this.getContext());
                try {
                    List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                    Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                    addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                    timesList.add(newTime);
                } catch (IOException e) {
                    e.printStackTrace();
                    addressList.add(lat + "," + lng);
                    timesList.add(newTime);
                }
            }

            if(user.get("last2") != null) {
                coordinates  = (HashMap) user.get("last2");
                lat          = Double.parseDouble(coordinates.get("latitude").toString());
                lng          = Double.parseDouble(coordinates.get("longitude").toString());
                newTime      = (String) coordinates.get("time");
                locations.add(new LatLng(lat, lng));

                Geocoder gc = new Geocoder(this.getContext());
                try {
                    List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                    Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                    addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                    timesList.add(newTime);
                } catch (IOException e) {
                    e.printStackTrace();
                    addressList.add(lat + "," + lng);
                    timesList.add(newTime);
                }
            }

            if(user.get("last3") != null) {
                coordinates  = (HashMap) user.get("last3");
                lat          = Double.parseDouble(coordinates.get("latitude").toString());
                lng          = Double.parseDouble(coordinates.get("longitude").toString());
                newTime      = (String) coordinates.get("time");
                locations.add(new LatLng(lat, lng));

                Geocoder gc = new Geocoder(this.getContext());
                try {
                    List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                    Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                    addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                    timesList.add(newTime);
                } catch (IOException e) {
                    e.printStackTrace();
                    addressList.add(lat + "," + lng);
                    timesList.add(newTime);
                }
            }

            if(user.get("last4") != null) {
                coordinates  = (HashMap) user.get("last4");
                lat          = Double.parseDouble(coordinates.get("latitude").toString());
                lng          = Double.parseDouble(coordinates.get("longitude").toString());
                newTime      = (String) coordinates.get("time");
                locations.add(new LatLng(lat, lng));

                Geocoder gc = new Geocoder(this.getContext());
                try {
                    List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                    Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                    addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                    timesList.add(newTime);
                } catch (IOException e) {
                    e.printStackTrace();
                    addressList.add(lat + "," + lng);
                    timesList.add(newTime);
                }
            }

            // Taken only when all five last records are absent: a user with just "locations" gets
            // one entry, and a user with neither gets three empty lists that are still stored
            // below.
            if(noRecords) {
                if(user.get("locations") != null) {
                    coordinates = (HashMap) user.get("locations");
                    lat = Double.parseDouble(coordinates.get("latitude").toString());
                    lng = Double.parseDouble(coordinates.get("longitude").toString());
                    newTime = (String) coordinates.get("time");
                    locations.add(new LatLng(lat, lng));

                    Geocoder gc = new Geocoder(this.getContext());
                    try {
                        List<Address> addresses = gc.getFromLocation(lat, lng, 1);
                        Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                        addressList.add(address == null ? lat + "," + lng : address.getAddressLine(0));
                        timesList.add(newTime);
                    } catch (IOException e) {
                        e.printStackTrace();
                        addressList.add(lat + "," + lng);
                        timesList.add(newTime);
                    }
                }
            }

            // Lists are stored even when empty, so every ID in users has an entry in all three
            // maps after this loop.
            addressesHash.put(deviceID, addressList);
            timesHash.put(deviceID, timesList);
            LatLngHash.put(deviceID, locations);
            usersList.add(deviceID);


        }
        Log.e("DEBUG", "users addressesHash: " + addressesHash.toString());
        Log.e("DEBUG", "users timesHash: " + timesHash.toString());
        Log.e("DEBUG", "users LatLngHash: " + LatLngHash.toString());

        Log.e("DEBUG", "users usersList: " + usersList.toString());

        View view= inflater.inflate(R.layout.layout_users, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.usersRecycler);

        // The adapter receives the static hashes themselves, so a later rebuild by another
        // instance changes the maps this adapter holds.
        usersAdapter = new users_adapter(getContext(), deviceIDList, addressesHash, LatLngHash,timesHash, photos);

        recyclerView.setAdapter(usersAdapter);
        // LinearLayoutManager with its default setting lays the rows out as a single vertical
        // list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));



        return view;
    }


    /**
     * The body is empty, so no uri reaches the host from here.
     */
    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host does not implement the listener, before any view is
        // created.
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
        // Cleared so the fragment holds no reference to a detached host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
