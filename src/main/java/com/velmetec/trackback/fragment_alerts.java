/*
 * Shows the saved location alerts in a list and lets the user add one through a dialog that
 * geocodes an address and stores it. onCreate loads this phone's device id and the known device
 * ids from the app's private preferences into static fields. onCreateView copies the stored alert
 * names into the static alerts list and binds them, with the device ids, to the adapter. The
 * floating button opens the nested dialog, which collects a device, an address, a repeat flag and
 * a set of weekdays; its setAlert writes them under keys prefixed by an alert name, refreshes the
 * shared adapter and passes a JSON copy to createNotification. Because the dialog reads the
 * fragment's static fields, the fragment's onCreate and onCreateView must have run before an alert
 * is saved.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the alerts kept in the "com.velmetec.trackback" preferences. The static fields below are
 * shared between every instance and the nested dialog.
 */
public class fragment_alerts extends Fragment {
    /**
     * Shared with the dialog and the adapter. onCreateView clears it and fills it again.
     */
    static List<String> alerts = new ArrayList<>();
    /**
     * This phone's id, read from the "deviceID" preference in onCreate; null when none is stored.
     * The dialog uses it for the address hint and saves it under each alert's "from" key.
     */
    static String deviceID;
    /**
     * Device ids from the "deviceIDList" preference set. Being static, it outlives fragment
     * instances and only grows; it backs both the list adapter and the dialog's device spinner.
     */
    static List<String> deviceIDList = new ArrayList<>();
    /**
     * Built in onCreateView; setAlert calls notifyDataSetChanged on it, so the fragment's view
     * must have been created before the dialog saves an alert.
     */
    static alerts_adapter alertItemAdapter;


    /**
     * The host activity, set in onAttach and cleared in onDetach, so onButtonPressed does nothing
     * while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    public fragment_alerts() {
    }


    public static fragment_alerts newInstance(String param1, String param2) {
        return new fragment_alerts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The same preferences file name is opened by the dialog and by setAlert, so all of them
        // read and write the same alerts and device ids.
        SharedPreferences prefs=getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        deviceID=prefs.getString("deviceID",null);

        // getStringSet returns null when the key has never been written, hence the null check
        // below.
        Set <String> deviceIDsSet= prefs.getStringSet("deviceIDList",null);
        if (deviceIDsSet!=null)
        {
            for (String storedDevice:deviceIDsSet)
            {
                // The contains check matters because the static list survives recreation:
                // re-reading a stored set of {"a", "b"} a second time would otherwise leave the
                // list as a, b, a, b.
                if (!deviceIDList.contains(storedDevice))
                {
                    deviceIDList.add(storedDevice);
                }
            }
        }

        // onAttach runs before onCreate, so getContext above already has the host activity.
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.layout_alerts, container, false);
        RecyclerView alertsRecyclerView=(RecyclerView) rootView.findViewById(R.id.Ralerts);
        RecyclerView.LayoutManager alertsLayoutManager= new LinearLayoutManager(getContext());


        SharedPreferences prefs=getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        Set <String> alertsSet= prefs.getStringSet("alerts",null);
        // The static list still holds the names from a previous view, so it is emptied before
        // being refilled.
        alerts.clear();
        if (alertsSet!=null) {
            // Rows follow the set's iteration order, which the Set interface does not define, so
            // alerts may not appear in the order they were created.
            for (Object tempObject : alertsSet.toArray()) {
                String tempAlert = tempObject.toString();
                alerts.add(tempAlert);
            }


       Log.e("DEBUUG", "alertsSet onCreate view: "+ alertsSet.toString());
        }
        else {
            // With nothing stored, the list holds the single placeholder "default" at index 0;
            // setAlert relies on that position when it removes index 0 to replace the placeholder
            // with the first real alert.
            alerts.add("default");
        }
        Log.e("DEBUUG", "alerts onCreate view: "+ alerts.toString());
        // The adapter receives the same static lists, so names that setAlert adds to alerts appear
        // once it calls notifyDataSetChanged.
        alertItemAdapter= new alerts_adapter(getContext(), deviceIDList,  alerts);



        alertsRecyclerView.setLayoutManager(alertsLayoutManager);
        alertsRecyclerView.setAdapter(alertItemAdapter);




        FloatingActionButton addAlertButton= (FloatingActionButton) rootView.findViewById(R.id.addAlert);

        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The dialog is shown with no arguments, so its alertName comes from the stored
                // set's size rather than from a passed name.
                dialog setAlertDialog= new fragment_alerts.dialog();
                setAlertDialog.show(getFragmentManager(),"dialog");
            }
        });


        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the uri to the host only while attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching throws and the fragment cannot
        // be used in that activity.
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

    // The time frame ("M T W Tr F Sa Su", single spaces) without the day's whole token.
    static String withoutDay(String timeFrame, String day) {
        // Padding both ends with a space lets the first and last tokens match " day " as well:
        // withoutDay("M T W", "T") turns " M T W " into " M W " and trims it to "M W", while "Tr"
        // is left untouched because only the whole token matches.
        return (" " + timeFrame + " ").replace(" " + day + " ", " ").trim();
    }

    /**
     * Dialog that collects one alert's settings and saves them through setAlert. It reads the
     * outer fragment's static deviceID, deviceIDList, alerts and alertItemAdapter, so it is only
     * usable after the fragment has created its view.
     */
    public static class dialog extends DialogFragment {
        /**
         * Settings of the alert being edited, filled from the widgets when Set is pressed.
         * timeFrame holds day tokens separated by single spaces, and repeat holds "true" or
         * "false" as text.
         */
        String device;
        String alertOn;
        String address;
        String repeat;
        String timeFrame;
        String alertName;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SharedPreferences prefs=getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
            Set<String> alertsSet=prefs.getStringSet("alerts",null);

            // A name passed under "alert" is used when present; otherwise the name is one past the
            // number of stored alerts.
            Bundle settingParams= getArguments();
            if (settingParams!=null) {
                if (!settingParams.isEmpty()) {
                    alertName = settingParams.getString("alert");

                }
                if (alertName == null || alertName.isEmpty()) {
                    alertName = "alert" + String.valueOf(alertsSet.size() + 1);
                }
            }
            else
            {
                if (alertsSet!=null)
                {
                    // Example: a stored set of three names gives "alert4", and no stored set gives
                    // "alert1". This field only selects the address hint below; setAlert picks the
                    // saved name on its own.
                    alertName = "alert" + String.valueOf(alertsSet.size() + 1);
                }
                else
                {
                    alertName = "alert1";
                }

            }

            timeFrame="";
            // repeat starts as "true" to match the switch checked further down; the switch
            // listener is attached after setChecked, so that call does not fire it.
            repeat= "true";

            final View alertDialogView= inflater.inflate(R.layout.dialog_set_alert,container, false);
            final Spinner deviceSpinner=(Spinner) alertDialogView.findViewById(R.id.spinner);
            final Button btnSetAlert=(Button) alertDialogView.findViewById(R.id.btnSet);
            final Button btnCancelAlert=(Button) alertDialogView.findViewById(R.id.btnCancel);
            // The cancel button is relabelled "Delete", but its handler only dismisses the dialog.
            btnCancelAlert.setText("Delete");
            final TextView addressTextView =(TextView) alertDialogView.findViewById(R.id.addressTextView);
            final Switch repeatSwitch=(Switch)alertDialogView.findViewById(R.id.repeatOn);
            final Button Mon= (Button)alertDialogView.findViewById(R.id.m);
            // Each day button starts in the primary colour, meaning selected. The click handlers
            // read the current text colour to decide whether the day is selected, so the colour
            // itself is the selection state.
            Mon.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Tue= (Button)alertDialogView.findViewById(R.id.t);
            Tue.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Wed= (Button)alertDialogView.findViewById(R.id.w);
            Wed.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Thur= (Button)alertDialogView.findViewById(R.id.tr);
            Thur.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Fri= (Button)alertDialogView.findViewById(R.id.f);
            Fri.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Sa= (Button)alertDialogView.findViewById(R.id.s);
            Sa.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button Sun= (Button)alertDialogView.findViewById(R.id.su);
            Sun.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));


            // The spinner is backed directly by the static deviceIDList, so it offers exactly the
            // ids loaded in the fragment's onCreate.
            final ArrayAdapter<String> devices=new ArrayAdapter<String>(getContext(), R.layout.spinner_item, deviceIDList);
            deviceSpinner.setAdapter(devices);



            // For a non-placeholder name the hint shows the address kept in dashboard.addresses
            // for this phone's deviceID, when one exists; for "default" an example address is
            // shown instead.
            if (!alertName.equals("default")) {
                if (dashboard.addresses.get(deviceID) != null) {
                    addressTextView.setHint(dashboard.addresses.get(deviceID));
                }
            }
            else
            {
                addressTextView.setHint("123 my address, mycity, mystate, 90210");
            }

            repeatSwitch.setChecked(true);
            // All seven day buttons start selected, so the time frame starts with every day. The
            // tokens are separated by single spaces; a deselected day's whole token is removed.
            timeFrame="M T W Tr F Sa Su";
            // Each weekday button toggles between selected (primary colour) and deselected (white)
            final List<String>days=new ArrayList<>();
            Mon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected day is turned white and its token removed; a deselected one is
                    // recoloured and its token appended at the end. Deselecting then reselecting
                    // Monday therefore gives "T W Tr F Sa Su M", and reselecting after every day
                    // was cleared gives " M" with a leading space.
                    if (Mon.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Mon.setTextColor((getContext().getResources().getColor(R.color.white)));
                        timeFrame=withoutDay(timeFrame, "M");
                        Log.e("debug","monday pushed: " + timeFrame );
                        if(days.contains("M "))
                        {
                            days.remove("M ");
                        }


                    }
                    else
                    {
                        if(!days.contains("M "))
                        {
                            days.add("M ");
                        }

                        Mon.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " M";
                        Log.e("debug","monday pushed: " + timeFrame );
                    }
                }
            });

            Tue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Tue.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Tue.setTextColor((getContext().getResources().getColor(R.color.white)));
                        // Removes only the whole "T" token, so a selected Thursday ("Tr") stays in
                        // the time frame.
                        timeFrame=withoutDay(timeFrame, "T");
                        if(days.contains("T "))
                        {
                            days.remove("T ");
                        }

                    }
                    else
                    {
                        if(!days.contains("T "))
                        {
                            days.add("T ");
                        }
                        Tue.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " T";
                    }
                }
            });

            Wed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Wed.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Wed.setTextColor((getContext().getResources().getColor(R.color.white)));
                        timeFrame=withoutDay(timeFrame, "W");
                        if(days.contains("W "))
                        {
                            days.remove("W ");
                        }

                    }
                    else
                    {
                        if(!days.contains("W "))
                        {
                            days.add("W ");
                        }
                        Wed.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " W";
                    }
                }
            });


            Thur.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Thur.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Thur.setTextColor((getContext().getResources().getColor(R.color.white)));
                        // Thursday's token is "Tr", which keeps it distinct from Tuesday's "T" in
                        // withoutDay.
                        timeFrame=withoutDay(timeFrame, "Tr");
                        if(days.contains("Tr "))
                        {
                            days.remove("Tr ");
                        }

                    }
                    else
                    {
                        if(!days.contains("Tr "))
                        {
                            days.add("Tr ");
                        }
                        Thur.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " Tr";
                    }
                }
            });


            Fri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Fri.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Fri.setTextColor((getContext().getResources().getColor(R.color.white)));
                        timeFrame=withoutDay(timeFrame, "F");
                        if(days.contains("F "))
                        {
                            days.remove("F ");
                        }

                    }
                    else
                    {
                        if(!days.contains("F "))
                        {
                            days.add("F ");
                        }
                        Fri.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " F";
                    }
                }
            });

            Sa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Sa.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Sa.setTextColor((getContext().getResources().getColor(R.color.white)));
                        // Saturday's token is "Sa", distinct from Sunday's "Su".
                        timeFrame=withoutDay(timeFrame, "Sa");
                        if(days.contains("S "))
                        {
                            days.remove("S ");
                        }

                    }
                    else
                    {
                        if(!days.contains("S "))
                        {
                            days.add("S ");
                        }
                        Sa.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " Sa";
                    }
                }
            });


            Sun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Sun.getCurrentTextColor()==getContext().getResources().getColor(R.color.colorPrimary))
                    {

                        Sun.setTextColor((getContext().getResources().getColor(R.color.white)));
                        timeFrame=withoutDay(timeFrame, "Su");
                        if(days.contains("Su "))
                        {
                            days.remove("Su ");
                        }

                    }
                    else
                    {
                        if(!days.contains("Su "))
                        {
                            days.add("Su ");
                        }
                        Sun.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame = timeFrame + " Su";
                    }
                }
            });


            repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Kept as text because it is saved as a string preference and as a string JSON
                    // value.
                    repeat = String.valueOf(isChecked);


                }
            });
            if(days.size() > 0)
            {
                for (String day:days) {
                    timeFrame="";
                    timeFrame+=day;
                }
            }

            btnSetAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<Address> loc;
                    // The id currently chosen in the spinner becomes the alert's device.
                    device= deviceSpinner.getSelectedItem().toString();
                    alertOn="true";
                    address = addressTextView.getText().toString();
                    // Input shorter than five characters is rejected with a toast before any
                    // geocoding, and the dialog stays open so the user can edit it.
                    if (address.length()<5)
                    {
                        Toast.makeText(getContext(), "Address too short! include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                    }
                    else {
                        loc = null;
                        try {
                            // At most one match is requested. An IOException leaves loc null,
                            // which is reported below as a failed lookup.
                            loc = new Geocoder(getContext()).getFromLocationName(address, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (loc != null) {
                          Log.e("DEBUG","loc: " +loc.toString());
                           Log.e("DEBUG","loc size: " +loc.size() );
                            // No match was found, so the user is told and the dialog closes
                            // without saving.
                            if(loc.size()==0)
                            {
                                Toast.makeText(getContext(), "Error retrieving coordinates from this address. include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                            else {
                                if (!repeat.equals("true"))
                                repeat = "false";


                                // The saved address is the geocoder's first address line for the
                                // match, not the typed text.
                                address = loc.get(0).getAddressLine(0);


                                Log.e("DEBUG","timeFrame: " + timeFrame);
                                Log.e("DEBUG","loc: " +loc.toString());

                                alertOn="true";
                                // With no day selected the time frame is "" or a lone space, and
                                // it is saved as "M - Su" instead, so a stored alert never has an
                                // empty time frame.
                                if (timeFrame.isEmpty() || timeFrame.equals(" "))
                                {
                                    timeFrame="M - Su";

                                }

                                setAlert(device, alertOn, address, timeFrame, repeat);
                                Toast.makeText(getContext(), "Alert set for " + address, Toast.LENGTH_SHORT).show();



                            }
                        } else {
                            Toast.makeText(getContext(), "Error retrieving coordinates from this address. include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                            dismiss();
                        }
                        // Closes the dialog once the address has been geocoded and handled,
                        // whether or not it was saved.
                        dismiss();
                    }
                }
            });


            btnCancelAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });




            return  alertDialogView;
        }


        /**
         * Saves one alert under a name chosen here, keeping the "alerts" preference set in step
         * with the static alerts list. Each setting goes under the name plus a suffix (device,
         * from, alertOn, address, timeFrame, repeat); the edits are committed, the list is
         * refreshed, and the same values go to createNotification as JSON.
         */
        public void setAlert(String device, String alertOn, String address, String timeFrame, String repeat)
        {
            SharedPreferences prefs =getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
            SharedPreferences.Editor saveAlertsEditor=prefs.edit();
            Set <String> alertsList =prefs.getStringSet("alerts",null);
            // a copy: the set getStringSet returns must not be changed
            if (alertsList != null) alertsList = new HashSet<String>(alertsList);
            String alertName="";
            if(alertsList!=null) {

                // one past the set size, or further while that name is taken: after a deletion the
                // size no longer gives a free name
                int number = alertsList.size() + 1;
                while (alertsList.contains("alert" + number)) number++;
                // Example: a stored set {alert1, alert3} has size 2, so the search starts at
                // alert3, finds it taken and settles on "alert4".
                alertName = "alert" + number;

            }
            else
            {
                // No set has been stored yet, so numbering starts at alert0.
                alertName = "alert0";
            }


            // the list still shows the "default" placeholder: the first alert replaces it
            if (alerts.contains("default"))
            {
                if (alertsList==null)
                {
                    alertsList=new HashSet<String>();
                }

                // Index 0 holds the placeholder, as onCreateView adds it to an emptied list. The
                // first real alert is always named alert0 and is added to both the list and the
                // stored set.
                alerts.remove(0);
                alertName="alert0";
                alerts.add(alertName);
                alertsList.add(alertName);
                saveAlertsEditor.putStringSet("alerts",alertsList);

            }

            if(alertsList!=null) {
                boolean alertExists=false;
                // Looks for alertName in the set. It matches only when the placeholder branch has
                // just added alert0, and then that name's keys are written in place; a name found
                // by the search above is free, so alertExists stays false.
                for (Object tempObj : alertsList.toArray()) {
                    String temp = tempObj.toString();
                    if (alertName.equals(temp)) {
                        alertExists=true;
                        String deviceKey = temp + "device";
                        String fromKey = temp + "from";
                        String alertOnKey = temp + "alertOn";
                        String addressKey = temp + "address";
                        String timeFrameKey = temp + "timeFrame";
                        String repeatKey = temp + "repeat";


                        // The "from" key records this phone's deviceID, while "device" is the id
                        // picked in the spinner.
                        saveAlertsEditor.putString(deviceKey, device);
                        saveAlertsEditor.putString(fromKey, deviceID);
                        saveAlertsEditor.putString(alertOnKey, alertOn);
                        saveAlertsEditor.putString(addressKey, address);
                        saveAlertsEditor.putString(timeFrameKey, timeFrame);
                        saveAlertsEditor.putString(repeatKey, repeat);



                    }
                    Log.d("DEBUG", "Message alert saved set: " + alertsList.toString());

                }
                // The name is not in the set yet, so it is added and the stored set is replaced
                // along with the six keys.
                if(!alertExists) {
                    if (alertsList==null)
                    {
                        alertsList=new HashSet<String>();
                    }

                    // The new name is the free one computed above. A set holding alert1 and
                    // alert2 gives "alert3".
                    alertsList.add(alertName);
                    saveAlertsEditor.putStringSet("alerts",alertsList);
                    String deviceKey = alertName + "device";
                    String alertOnKey = alertName + "alertOn";
                    String addressKey = alertName + "address";
                    String timeFrameKey = alertName + "timeFrame";
                    String fromKey = alertName + "from";
                    String repeatKey = alertName + "repeat";

                    saveAlertsEditor.putString(deviceKey, device);
                    saveAlertsEditor.putString(fromKey, deviceID);
                    saveAlertsEditor.putString(alertOnKey, alertOn);
                    saveAlertsEditor.putString(addressKey, address);
                    saveAlertsEditor.putString(timeFrameKey, timeFrame);
                    saveAlertsEditor.putString(repeatKey, repeat);

                }
            }
            else
            {
                // Reached only when no set was stored and the list held no placeholder. The fresh
                // set is empty, so the name is always "alert1".
                if (alertsList==null)
                {
                    alertsList=new HashSet<String>();
                }

                alertName = "alert" + String.valueOf(alertsList.size() + 1);
                alertsList.add(alertName);
                saveAlertsEditor.putStringSet("alerts",alertsList);
                String deviceKey = alertName + "device";
                String alertOnKey = alertName + "alertOn";
                String addressKey = alertName + "address";
                String timeFrameKey = alertName + "timeFrame";
                String fromKey = alertName + "from";
                String repeatKey =alertName + "repeat";

                saveAlertsEditor.putString(deviceKey, device);
                saveAlertsEditor.putString(fromKey, deviceID);
                saveAlertsEditor.putString(alertOnKey, alertOn);
                saveAlertsEditor.putString(addressKey, address);
                saveAlertsEditor.putString(timeFrameKey, timeFrame);
                saveAlertsEditor.putString(repeatKey,repeat);

            }
            // commit writes every put above synchronously in one step; none of them is saved
            // before this call.
            saveAlertsEditor.commit();

            // the name the alert was saved under, unless the placeholder's place already holds it
            if (!alerts.contains(alertName)) alerts.add(alertName);
            alertItemAdapter.notifyDataSetChanged();



           // A JSON copy of the same six values saved under the alert's keys.
           JSONObject messageAlert= new JSONObject();

            try {

                messageAlert.put("device",device);
                messageAlert.put("from",deviceID);
                messageAlert.put("alertOn",alertOn);
                messageAlert.put("address",address);
                messageAlert.put("timeFrame",timeFrame);
                messageAlert.put("repeat",repeat);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("DEBUG", "Message alert saved set: " + alertsList.toString());
            Log.d("DEBUG", "Message alert saved JSONObject: " + messageAlert.toString());


            // userID comes from the same preferences. The key passed below is userID + device +
            // "alerts", e.g. "u7" and "d2" give "u7d2alerts"; a missing userID is concatenated as
            // "null".
            String userID=prefs.getString("userID",null);
            // createNotification receives the context, the JSON text, the label "new alert", that
            // key and the device id.
            new createNotification(getContext(),messageAlert.toString(), "new alert", userID+device+"alerts", device);

        }


    }
}
