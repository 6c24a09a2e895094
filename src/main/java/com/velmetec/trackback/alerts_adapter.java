/*
 * Lists stored location alerts in a RecyclerView and opens a nested dialog that edits, creates or
 * deletes them. Each row is named by a string in the static alerts list. The row named "default"
 * shows this device's own current address and ID. Other rows are read from shared preferences
 * under keys made of the alert name plus a field suffix such as "device" or "address". Tapping a
 * row puts its name and position in static fields and opens the dialog, which builds a weekday
 * string, geocodes the typed address, saves the alert, refreshes fragment_alerts' list and
 * adapter, and passes the alert as JSON to createNotification. Because the dialog reads
 * currentAlert and defaultAddress, rows must be bound and clicked before it is shown.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row adapter for the alert list and spinner selection listener; both listener methods have empty
 * bodies, so selection is only read when the dialog's Set button is pressed.
 */
public class alerts_adapter extends RecyclerView.Adapter<alerts_adapter.ViewHolder> implements AdapterView.OnItemSelectedListener {


    int clicks = 0;
    private LayoutInflater mInflater;
    Context context;
    /**
     * Keeps the list passed in as data; the row count comes from alerts, not from this list.
     */
    List<String> devices = new ArrayList<>();
    /**
     * Alert names, one per row, shared by every instance and by the dialog; the constructor
     * replaces it, so the most recently built adapter's list is the one all of them read.
     */
    static List<String> alerts = new ArrayList<>();
    private ItemClickListener mClickListener;
    private Spinner spinner;
    private static final String[] paths = {"item 1", "item 2", "item 3"};
    Switch alertOn;
    TextView timeframe;
    TextView address;
    TextView device;
    ConstraintLayout adapterLayout;
    /**
     * Name of the last clicked row; the dialog falls back to it when its arguments carry no name,
     * and setAlert uses it to choose the stored alert to overwrite. It stays null until a row is
     * clicked.
     */
    static String currentAlert = null;
    /**
     * Index of the last clicked row; the dialog's Delete button removes this index from
     * fragment_alerts.alerts.
     */
    static int currentPosition = 0;
    /**
     * Set true by messageVerified; nothing here sets it back to false.
     */
    static boolean verified = false;
    /**
     * The default row's address with any ", USA" tail removed; the dialog shows it as the address
     * hint for alerts other than "default".
     */
    static String defaultAddress = null;

    /**
     * Stores references, not copies: the caller's list becomes the static alerts list, so later
     * changes the caller makes to it change the row count.
     */
    alerts_adapter(Context context, List<String> data, List<String> alerts) {
        this.mInflater = LayoutInflater.from(context);
        this.devices = data;
        this.context = context;
        alerts_adapter.alerts = alerts;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = mInflater.inflate(R.layout.alerts_adapter_item, parent, false);
        // Re-reads the stored device ID on each new holder so dashboard.deviceID matches
        // preferences before the default row looks up its location and address by that ID.
        dashboard.deviceID = context.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("deviceID", null);


        // These fields hold the views of the row inflated or bound most recently; onBindViewHolder
        // points them at the bound holder's row before it writes to them.
        device = view.findViewById(R.id.device);
        address = view.findViewById(R.id.address);
        timeframe = view.findViewById(R.id.timeframe);
        alertOn = view.findViewById(R.id.alarmOn);
        adapterLayout = view.findViewById(R.id.adapter_item);


        return new ViewHolder(view);
    }




    /**
     * Fills one row. The "default" row gets this device's address and ID; any other row gets the
     * stored alert's fields. Then the typeface is set from the switch state.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Log.e("DEBUG","position - " + alerts.get(position));
        // Points the shared view fields at this holder's row, since the fields may still hold
        // another row's views from an earlier inflate or bind.
        device = holder.itemView.findViewById(R.id.device);
        address = holder.itemView.findViewById(R.id.address);
        timeframe = holder.itemView.findViewById(R.id.timeframe);
        alertOn = holder.itemView.findViewById(R.id.alarmOn);
        adapterLayout = holder.itemView.findViewById(R.id.adapter_item);
        // A new listener is set on every bind, and it captures the position given to this bind.
        adapterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Must run before the dialog is shown, because the dialog and its Delete and Set
                // buttons read these static values.
                currentPosition = position;
                currentAlert = alerts.get(position);

                Bundle args = new Bundle();
                args.putString("alert", currentAlert);
                args.putInt("position", position);

                dialog setAlertDialog = new dialog();
                setAlertDialog.setArguments(args);

                // Shown through dashboard.fragmentManager under the tag "dialog", with the alert
                // name and position as arguments.
                setAlertDialog.show(dashboard.fragmentManager,"dialog");

            }
        });


        HashMap<String, String> thisAlert;

        // The default row is built from live location data, not from preferences.
        if (alerts.get(position).equals("default")) {
            try {
                List<android.location.Address> addresses;
                // Reverse-geocodes the stored location for dashboard.deviceID with at most one
                // result; that result is only null-checked and logged. The text shown comes from
                // dashboard.addresses. An IOException is logged and leaves the row's text
                // unchanged.
                addresses = new android.location.Geocoder(context).getFromLocation(dashboard.locations.get(dashboard.deviceID).latitude, dashboard.locations.get(dashboard.deviceID).longitude, 1);
                if(addresses != null) {
                    String add;
                    Log.e("DEBUG", "address of pos 0: " + addresses.toString());
                    add = dashboard.addresses.get(dashboard.deviceID);
                    // Addresses over 13 characters are cut to 13 plus "...", e.g. "1600 Main
                    // Street" becomes "1600 Main Str...".
                    if (add.length() > 13 ) {
                        String shortAdd = add.substring(0,13) + "...";

                        address.setText(shortAdd);
                        device.setText(dashboard.deviceID);
                    } else {
                        address.setText(add);
                        device.setText(dashboard.deviceID);
                    }
                    // Drops everything from the first ", USA", e.g. "12 Oak St, Austin, TX, USA"
                    // gives defaultAddress "12 Oak St, Austin, TX".
                    if (add.contains(", USA")) {
                        defaultAddress = add.substring(0, add.indexOf(", USA"));
                    }else {
                        defaultAddress = add;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            // Null when no "<name>device" key is stored, and then the row's views are left as they
            // were.
            thisAlert= getAlert(alerts.get(position));
            if (thisAlert != null) {
                Log.e("DEBUG","thisAlert != null: " + thisAlert.toString());
                if (thisAlert.get("address") != null) {

                    String add = thisAlert.get("address");


                    Log.e("DEBUG","thisAlert.get(\"address\") " + thisAlert.get("address"));


                    // Device, switch and time frame are written only when the stored address is
                    // non-empty; the same 13-character cut applies as for the default row.
                    if (add != null && !add.equals("")) {
                        if (add.length() > 13) {

                            add = add.substring(0, 13) + "...";
                            address.setText(add);
                        } else {

                            address.setText(add);
                        }
                        device.setText(thisAlert.get("device"));
                        if (thisAlert.get("alertOn") != null) {
                            // The switch is checked only when the stored string is exactly "true";
                            // a missing value or any other text leaves it off.
                            alertOn.setChecked(thisAlert.get("alertOn").equals("true"));
                        } else {
                            alertOn.setChecked(false);
                        }
                        if (alertOn.isChecked()) {
                            address.setTypeface(null, Typeface.BOLD);
                            timeframe.setTypeface(null, Typeface.BOLD);
                        }
                        timeframe.setText(thisAlert.get("timeFrame"));

                    }
                }
            }

        }


        // Runs for every row and sets the typeface both ways, so a reused row that was bold goes
        // back to normal when its switch is off.
        if (alertOn.isChecked()) {
            address.setTypeface(null, Typeface.BOLD);
            timeframe.setTypeface(null, Typeface.BOLD);
        } else {
            address.setTypeface(null, Typeface.NORMAL);
            timeframe.setTypeface(null, Typeface.NORMAL);
        }

    }

    /**
     * Does anything only while the static alerts list is null. It then geocodes the device
     * location and, only when the first address line is over 13 characters, writes the shortened
     * line and the device ID into the view fields set by the last inflate or bind.
     */
    public void addFirst() {

        if (alerts == null) {
            try {
                List<android.location.Address> addresses;
                addresses = new android.location.Geocoder(context).getFromLocation(dashboard.locations.get(dashboard.deviceID).latitude, dashboard.locations.get(dashboard.deviceID).longitude, 1); // 1 is the maximum number of results
                if(addresses != null) {
                    Log.e("DEBUG", "address of pos 0: " + addresses.toString());
                    String add = addresses.get(0).getAddressLine(0);
                    if (add.length() > 13 ) {
                        add = add.substring(0,13) + "...";
                        address.setText(add);
                        device.setText(dashboard.deviceID);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }





    // total number of cells
    @Override
    public int getItemCount() {
        Log.e("DEBUG", "count fired: " + alerts.size());
        // One row per alert name.
        return alerts.size();
    }

    /**
     * Called with a JSON message. A missing "from" key is logged and ignored. Only a message whose
     * "from" equals this device's ID shows the toast through dashboard.context and sets verified.
     */
    public static void messageVerified(JSONObject message) {

        if (message != null) {
            String from = null;
            try {
                from = message.getString("from");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (from != null) {
                if (from.equals(dashboard.deviceID)) {
                    Toast.makeText(dashboard.context, "Alert verified and set!", Toast.LENGTH_SHORT).show();
                    verified = true;
                }
            }
        }

    }

    /**
     * The ViewHolder calls this listener on a click; while it is null, clicks on the item view do
     * nothing beyond the row listener set in onBindViewHolder.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView myTextView;
        View myView;


        /**
         * Registers the holder itself as click listener on the whole item view; onBindViewHolder
         * separately sets a listener on the view with id adapter_item.
         */
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the current position, which can be RecyclerView.NO_POSITION
            // (-1) while a layout update is pending.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }


    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * Receives the clicked view and its adapter position.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Reads five keys formed from the name, e.g. "alert1device" and "alert1address" for "alert1".
     * The map exists only when the device key is stored; its other values may be null. Unlike the
     * dialog's version, it does not read "from".
     */
    private HashMap<String, String> getAlert(String alertName) {
        HashMap<String,String> alert = null;
        SharedPreferences prefs = context.getSharedPreferences("com.velmetec.trackback",Context.MODE_PRIVATE);

        if (prefs.getString(alertName + "device",null) != null) {
            alert = new HashMap<>();
            String device = prefs.getString(alertName + "device",null);
            String alertOn = prefs.getString(alertName + "alertOn",null);
            String address = prefs.getString(alertName + "address",null);
            String timeFrame = prefs.getString(alertName + "timeFrame",null);
            String repeat = prefs.getString(alertName + "repeat",null);

            alert.put("device", device);
            alert.put("alertOn", alertOn);
            alert.put("address", address);
            alert.put("timeFrame", timeFrame);
            alert.put("repeat", repeat);
            Log.e("DEBUG", "getAlert fired: " + alert.toString());
        }
        return alert;
    }


    /**
     * Edit dialog for one alert. Its fields hold the values being edited: the day buttons and
     * repeat switch change timeFrame and repeat, and Set fills the rest and passes all of them to
     * setAlert.
     */
    public static class dialog extends DialogFragment {
        /**
         * Stays -1 unless the arguments carry a position; while it is -1, no stored alert is read
         * to fill the form.
         */
        int position = -1;
        String alertName;
        String device;
        String alertOn;
        String timeFrame;
        String address;
        String repeat;

        @Override
        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_set_alert, container, false);
            final Spinner spinner = v.findViewById(R.id.spinner);
            Button set = v.findViewById(R.id.btnSet);
            Button cancel = v.findViewById(R.id.btnCancel);
            // The second button is relabelled and acts as Delete.
            cancel.setText("Delete");
            final TextView addressText = v.findViewById(R.id.addressTextView);
            Switch repeatSwitch = v.findViewById(R.id.repeatOn);
            final Button m = v.findViewById(R.id.m);
            // All seven day buttons start in colorPrimary, the colour that marks a selected day; a
            // click switches between colorPrimary and white.
            m.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button t = v.findViewById(R.id.t);
            t.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button w = v.findViewById(R.id.w);
            w.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button tr = v.findViewById(R.id.tr);
            tr.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button f = v.findViewById(R.id.f);
            f.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button s = v.findViewById(R.id.s);
            s.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            final Button su = v.findViewById(R.id.su);
            su.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));


            // The device the user picks here becomes the alert's device when Set is pressed.
            ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, dashboard.deviceIDList);
            spinner.setAdapter(spinAdapter);

            Bundle args = getArguments();
            // When the bundle is empty, alertName stays null and falls back to currentAlert below.
            if(!args.isEmpty()) {
                alertName = args.getString("alert");
                position = args.getInt("position");
            }
            if (alertName == null || alertName.isEmpty()) {
                alertName = currentAlert;
            }
            HashMap<String, String> thisAlert= null;
            // The stored values are looked up by the row at this position in alerts, not by
            // alertName.
            if (position != -1) {
                thisAlert = getAlert(alerts.get(position));
            }

            if (thisAlert != null) {
                Log.e("DEBUG","thisAlert != null: " + thisAlert.toString());
                if (thisAlert.get("address") != null) {
                    addressText.setText(thisAlert.get("address"));

                    // Sets the spinner's prompt text to the stored device; the selected item comes
                    // from the spinner itself.
                    spinner.setPrompt(thisAlert.get("device"));
                    repeatSwitch.setChecked(Boolean.parseBoolean(thisAlert.get("repeat")));
                    timeFrame = thisAlert.get("timeFrame");
                }
            }
            // These assignments replace any timeFrame and repeat read from the stored alert above;
            // repeat is "true" to match the switch, which is checked further down.
            timeFrame = "";
            repeat = "true";
            // A non-default alert shows the default row's address as a hint; the default alert
            // shows its stored address, if one exists under the name "default".
            if (!alertName.equals("default")) {
                    addressText.setHint(defaultAddress);
            }
            else{
                    thisAlert = getAlert(alertName);
                if (thisAlert != null) {
                    addressText.setText(thisAlert.get("address"));
                }
            }
            // The form always opens with repeat on and all seven days selected, matching the
            // buttons' colorPrimary start and the seven space-separated day codes.
            repeatSwitch.setChecked(true);
            timeFrame = "M T W Tr F S Su";

            // Deselecting removes "M" through fragment_alerts.withoutDay; reselecting appends " M"
            // at the end, so the string follows click order rather than weekday order.
            m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's text colour is the only record of whether its day is selected.
                    if (m.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        m.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "M");
                        Log.e("debug","monday pushed: " + timeFrame);
                    } else {
                        m.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " M";
                        Log.e("debug","monday pushed: " + timeFrame);
                    }

                }
            });

            // Tuesday uses the code "T" with the same toggle as Monday.
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (t.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        t.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "T");
                    } else {
                        t.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " T";
                    }
                }
            });
            w.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (w.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        w.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "W");
                    } else {
                        w.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " W";
                    }
                }
            });
            // Thursday uses "Tr", a different code from Tuesday's "T".
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tr.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        tr.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "Tr");
                    } else {
                        tr.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " Tr";
                    }
                }
            });
            f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (f.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        f.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "F");
                    } else {
                        f.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " F";
                    }
                }
            });
            // Saturday uses "S" and Sunday below uses "Su".
            s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (s.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        s.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "S");
                    } else {
                        s.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " S";
                    }
                }
            });
            su.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (su.getCurrentTextColor() == getContext().getResources().getColor(R.color.colorPrimary)) {
                        su.setTextColor(getContext().getResources().getColor(R.color.white));
                        timeFrame = fragment_alerts.withoutDay(timeFrame, "Su");
                    } else {
                        su.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        timeFrame +=  " Su";
                    }
                }
            });

            // Keeps repeat as the text "true" or "false" to match the switch.
            repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    repeat = String.valueOf(b);
                }
            });
            // Reads the chosen device and typed address, geocodes the address, and saves only when
            // one location is found.
            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    device = spinner.getSelectedItem().toString();
                    alertOn = "true";
                    address = addressText.getText().toString();
                    // Addresses under 5 characters are rejected and the dialog stays open, e.g.
                    // "Rome" (4 characters).
                    if (address.length() < 5) {
                        Toast.makeText(dialog.this.getContext(),"Address too short! include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                    }else{
                        List<Address> loc = null;
                        try {
                            // Forward geocoding with at most one result; an IOException leaves loc
                            // null, which is reported as a lookup error.
                            loc = new Geocoder(dialog.this.getContext()).getFromLocationName(address, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (loc == null) {
                            Toast.makeText(dialog.this.getContext(),"Error retrieving coordinates from this address. include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                        dismiss();
                        } else {
                            Log.e("DEBUG","loc: " + loc.toString());
                            Log.e("DEBUG","loc size: " + loc.size());
                            if (loc.size() == 0 ) {
                                Toast.makeText(dialog.this.getContext(),"Error retrieving coordinates from this address. include as much as possible in the address including the country, city, state/province - separated with commas", Toast.LENGTH_LONG).show();
                                dismiss();
                            }else {
                                // Any value other than "true" is stored as "false".
                                if (!repeat.equals(String.valueOf(true))) repeat = "false";
                                // Stores the geocoder's first address line, not the text the user
                                // typed.
                                address = loc.get(0).getAddressLine(0);
                                Log.e("DEBUG", "timeFrame: " + timeFrame);
                                Log.e("DEBUG", "loc: " + loc.toString());
                                alertOn = "true";

                                // When no day codes are left, the time frame is stored as "M -
                                // Su".
                                if (timeFrame.isEmpty() || timeFrame.equals(" ")) timeFrame = "M - Su";
                                setAlert(device, alertOn, address, timeFrame, repeat);

                                Toast.makeText(dialog.this.getContext(), "Alert set for " + address, Toast.LENGTH_LONG).show();
                            }
                        }
                        dismiss();
                    }
                }
            });

            // Removes the alert's keys and its name from the stored set, then removes the row at
            // currentPosition whether or not a stored alert matched, e.g. for the default row.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (alertName != null) {
                        SharedPreferences prefs = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // find the stored alert with this name and remove its entries
                        Set<String> alerts = new HashSet<>(prefs.getStringSet("alerts", new HashSet<String>()));

                        if (alerts != null) {
                            // The loop looks for an exact name match among the stored names.
                            for (int i = 0; i < alerts.size(); i++) {

                                Object[] arrayObj = alerts.toArray();
                                String alert = arrayObj[i].toString();
                                if (alertName.equals(alert)) {
                                    String deviceKey = alert + "device";
                                    String alertOnKey = alert + "alertOn";
                                    String addressKey = alert + "address";
                                    String timeFrameKey = alert + "timeFrame";
                                    String repeatKey = alert + "repeat";

                                    editor.remove(deviceKey);
                                    editor.remove(alertOnKey);
                                    editor.remove(addressKey);
                                    editor.remove(timeFrameKey);
                                    editor.remove(timeFrameKey);
                                    editor.remove(repeatKey);
                                    alerts.remove(alert);
                                    editor.putStringSet("alerts", alerts);

                                    // commit writes the edits at once and returns whether it
                                    // succeeded; the result is not checked.
                                    editor.commit();

                                }
                            }
                        }
                    }


                    // The row comes from the static position of the last click, not from
                    // alertName.
                    fragment_alerts.alerts.remove(currentPosition);
                    fragment_alerts.alertItemAdapter.notifyDataSetChanged();

                    dismiss();
                }
            });

            return v;

        }

        /**
         * Same lookup as the adapter's getAlert, plus the "from" key; the result is null when no
         * "<name>device" key exists.
         */
        public HashMap<String, String> getAlert(String alertName) {
            HashMap<String, String> alert = null;
            SharedPreferences prefs = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
            Log.e("DEBUG","alerts getAlert firing");

            if (prefs.getString(alertName + "device", null) != null) {
                alert = new HashMap<>();
                String device = prefs.getString(alertName + "device", null);
                String from = prefs.getString(alertName + "from", null);
                String alertOn = prefs.getString(alertName + "alertOn", null);
                String address = prefs.getString(alertName + "address", null);
                String timeFrame = prefs.getString(alertName + "timeFrame", null);
                String repeat = prefs.getString(alertName + "repeat", null);

                alert.put("device", device);
                alert.put("from", from);
                alert.put("alertOn", alertOn);
                alert.put("address", address);
                alert.put("timeFrame", timeFrame);
                alert.put("repeat", repeat);
                Log.e("DEBUG", "getAlert fired: " + alert.toString());
            }
            return alert;
        }

        /**
         * Saves the alert under currentAlert or under a new name, refreshes the alert list, and
         * passes the values as JSON to createNotification.
         */
        public void setAlert(String device, String alertOn, String address, String timeFrame, String repeat) {
            SharedPreferences prefs = getContext().getSharedPreferences("com.velmetec.trackback",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String alert = currentAlert;



            // stored alert names, as a copy: the set getStringSet returns must not be changed
            Set<String> alerts = new HashSet<>(prefs.getStringSet("alerts", new HashSet<String>()));
            // Saving the default row turns it into a regular alert: its first list entry is
            // replaced by "alert0", which is added to the stored set, so the loop below finds
            // "alert0" and writes its fields.
            if(alert.equals("default")){
                if (alerts == null) alerts = new HashSet<>();
                fragment_alerts.alerts.remove(0);
                alert = "alert0";
                fragment_alerts.alerts.add(alert);
                alerts.add(alert);
                editor.putStringSet("alerts", alerts);
            }

            // Becomes true when the name is already stored; its fields are then overwritten in
            // place and no row is added.
            boolean alertSame = false;
            if (alerts != null) {

                // Iterates over an array copy of the names.
                for (Object storedAlert : alerts.toArray()) {
                    String thisAlert = storedAlert.toString();
                    if (alert.equals(thisAlert)){
                        String deviceKey = thisAlert + "device";
                        String fromKey = thisAlert + "from";
                        String alertOnKey = thisAlert + "alertOn";
                        String addressKey = thisAlert + "address";
                        String timeFrameKey = thisAlert + "timeFrame";
                        String repeatKey = thisAlert + "repeat";

                        editor.putString(deviceKey,device);
                        // The "from" key records this device's ID as the sender.
                        editor.putString(fromKey,dashboard.deviceID);
                        editor.putString(alertOnKey,alertOn);
                        editor.putString(addressKey,address);
                        editor.putString(timeFrameKey,timeFrame);
                        editor.putString(repeatKey,repeat);
                        alertSame = true;
                    }
                }
                // No stored name matched, so a new name is made and all its fields are written.
                if (!alertSame) {
                    if (alerts == null) alerts = new HashSet<>();
                    // New names use the set size plus one after the set was read, or further while
                    // that name is taken, e.g. a set of {"alert0", "alert1"} gives "alert3".
                    int number = alerts.size() + 1;
                    while (alerts.contains("alert" + number)) number++;
                    alert = "alert" + number;
                    alerts.add(alert);
                    editor.putStringSet("alerts",alerts);

                    String deviceKey = alert + "device";
                    String alertOnKey = alert + "alertOn";
                    String addressKey = alert + "address";
                    String timeFrameKey = alert + "timeFrame";
                    String fromKey = alert + "from";
                    String repeatKey = alert + "repeat";

                    editor.putString(deviceKey,device);
                    editor.putString(fromKey,dashboard.deviceID);
                    editor.putString(alertOnKey,alertOn);
                    editor.putString(addressKey,address);
                    editor.putString(timeFrameKey,timeFrame);
                    editor.putString(repeatKey,repeat);
                }
            }


            // A single commit writes the name set and all field changes together.
            editor.commit();

            // an edited alert keeps its row; only a new name gets one
            if (!alertSame) fragment_alerts.alerts.add(alert);
            // Refreshes the list after the possible row change.
            fragment_alerts.alertItemAdapter.notifyDataSetChanged();

            // The JSON carries the same six values that were stored; a JSONException is only
            // logged.
            JSONObject messageJSON = new JSONObject();

            try {
                messageJSON.put("device",device);
                messageJSON.put("from",dashboard.deviceID);
                messageJSON.put("alertOn",alertOn);
                messageJSON.put("address",address);
                messageJSON.put("timeFrame",timeFrame);
                messageJSON.put("repeat",repeat);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("DEBUG","Message alert saved set: " + alerts.toString());
            Log.d("DEBUG","Message alert saved JSONObject: " + messageJSON.toString());
            // A missing userID is joined as the text "null", e.g. "null" + device + "alerts".
            String userID = getContext().getSharedPreferences("com.velmetec.trackback",Context.MODE_PRIVATE).getString("userID",null);
            // The new object is not kept, so any work it does happens in its constructor.
            new createNotification(getContext(),messageJSON.toString(),"new alert",userID + device + "alerts",device);
        }

    }


    /**
     * Empty; the dialog reads the spinner's selection directly when Set is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
