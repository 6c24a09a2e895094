/*
 * Keeps live copies of the signed-in group's device locations and messages from the Firebase
 * Realtime Database. The constructor attaches one child listener under locations/ and one under
 * messages/, both keyed by dashboard.userID as it is at that moment, and stores the maps they
 * return. Both setters return their map at once, still empty, and the listeners fill it as
 * children arrive, so callers see new data later through the same map objects. Removed or moved
 * children and cancellations are ignored, so entries are added or overwritten but never dropped.
 */
package com.velmetec.trackback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class user extends Service {
    HashMap<String,LatLng> locations = new HashMap<>();
    HashMap<String,HashMap> messages = new HashMap<>();
    /**
     * Device IDs in first-seen order, each listed at most once. Only the locations listener fills
     * it.
     */
    List<String> deviceIDList = new ArrayList<>();

    user(){
        locations = setLocations();
        messages = setMessages();
    }

    public HashMap<String,LatLng> getLocations(){
        return locations;
    }

    public HashMap<String,HashMap> getMessages(){
        return messages;
    }

    public HashMap<String,LatLng> setLocations(){

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("locations/" + dashboard.userID + "/");
        databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot s, String previousChildName) {

                String id = s.getKey();
                HashMap values = (HashMap) s.getValue();
                // Children lacking either coordinate are skipped entirely, so they never enter
                // locations or deviceIDList. Values are parsed from their string form, so both
                // numbers and numeric strings are accepted.
                if(values.get("latitude") == null || values.get("longitude")==null){

                }
                else {
                    double lat = Double.parseDouble(values.get("latitude").toString());
                    double lng = Double.parseDouble(values.get("longitude").toString());


                    LatLng latLng = new LatLng(lat, lng);
                    locations.put(id, latLng);
                    if(!deviceIDList.contains(s.getKey())) {
                        deviceIDList.add(s.getKey());
                    }
                    Log.v("device: ", s.getKey());
                }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }


            @Override
            public void onChildChanged(DataSnapshot s, String previousChildName) {
                // A changed child is handled like a new one: its location is overwritten, and the
                // contains check keeps the ID list free of duplicates.
                onChildAdded(s, previousChildName);
            }

            @Override
            public void onChildMoved(DataSnapshot s, String previousChildName) {

            }
        });

        return locations;
    }


    public HashMap<String,HashMap> setMessages(){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("messages/" + dashboard.userID + "/");
        databaseReference.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot s, String previousChildName) {

                // Stores the child's raw value map under its key. onChildChanged does the same, so
                // the latest value for a key wins.
                messages.put(s.getKey(),(HashMap) s.getValue());
                Log.v("device messages: ", s.getKey());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

            @Override
            public void onChildChanged(DataSnapshot s, String previousChildName) {
                messages.put(s.getKey(),(HashMap) s.getValue());
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot s, String previousChildName) {

            }
        });

        return messages;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }





}
