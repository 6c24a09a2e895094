/*
 * Shows the settings screen and saves each choice to the private SharedPreferences file
 * "com.velmetec.trackback". onCreateView wires four rows. The record switch and the behaviour row
 * flip booleans. The style row adds another fragment through replace, but only when
 * dashboard.subscribed is set. The location row opens the update-interval dialog, whose picker and
 * unit boxes fill the plain frequency fields until Update stores the result. The record-interval
 * dialog follows the same flow with the Rec fields. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.velmetec.trackback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings screen. Each row either flips a boolean or opens a dialog, and every result goes into
 * the SharedPreferences file "com.velmetec.trackback", which every read and write in this class
 * uses.
 */
public class fragment_settings extends Fragment {
    /**
     * Set to the host in onAttach and cleared in onDetach; onButtonPressed only forwards while it
     * is non-null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * A static copy of the reference dashboard.locations held when this class was initialized;
     * changes made inside that same map are seen here, but a later reassignment of
     * dashboard.locations is not.
     */
    static HashMap<String, LatLng> locations = dashboard.locations;
    ExpandableListView expListView;
    List<String> settingsListCategory;
    HashMap<String, List<String>> settingsListCategoryItem;
    /**
     * Both are set in onCreateView; the row listeners below each open their own editor rather than
     * reuse this field.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    /**
     * The "Rec" fields serve the record-interval dialog and the plain ones serve the
     * update-interval dialog. In both, frequency = number * multiplier in seconds, so 5 minutes
     * gives 5 * 60 = 300. Each dialog sets them back to 1 second when it opens, as its picker and
     * its ticked Seconds box show.
     */
    int frequencyRec = 1;
    int multiplierRec = 1;
    int numberRec = 1;
    String timeFrameRec = "seconds";
    /**
     * Unlike the Rec set, the update-interval dialog also offers days, where multiplier is 86400,
     * and its result is stored in seconds rather than milliseconds.
     */
    int frequency = 1;
    int multiplier = 1;
    int number = 1;
    String timeFrame = "seconds";

    /**
     * Takes no arguments and sets no Bundle; all state comes from the preferences file and
     * dashboard's static fields.
     */
    public static fragment_settings newInstance() {
        return new fragment_settings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keys written here must stay in this same file name, or
        // the other readers of the file won't find them.
        settings = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        editor = settings.edit();

        View view = inflater.inflate(R.layout.layout_settings, container, false);
        ConstraintLayout locLayout = (ConstraintLayout) view.findViewById(R.id.locLayout);
        ConstraintLayout styleLayout = (ConstraintLayout) view.findViewById(R.id.styleLayout);
        ConstraintLayout behaviorLayout = (ConstraintLayout) view.findViewById(R.id.behaviorLayout);
        ConstraintLayout recordLayout = (ConstraintLayout) view.findViewById(R.id.recordLayout);
        final Switch recordSwitch = (Switch) view.findViewById(R.id.RecordLocations);

        // stores the switch's state
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The switch's new state is stored and the toast says which way it went.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(getContext(), "Location recording on.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), "Location recording off.", Toast.LENGTH_LONG).show();
                }
                SharedPreferences.Editor editor = settings.edit();
                // Other readers must use this exact key "recordLayout", named after the row rather
                // than the switch; a missing key is restored as true below.
                editor.putBoolean("recordLayout", isChecked);
                editor.apply();
            }
        });
        // The listener is attached before this restore, so if the stored value differs from the
        // layout's initial state the listener fires, showing a toast and writing the same value
        // back.
        recordSwitch.setChecked(settings.getBoolean("recordLayout", true));

        // Tapping the row flips the switch, which stores the "recordLayout" key.
        recordLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordSwitch.toggle();
            }
        });

        behaviorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing key reads as false, so the first tap stores true and shows the
                // "faster" message; each toast describes the value about to be stored, not the old
                // one.
                boolean sameSpeed = settings.getBoolean("sameSpeed", false);
                if (sameSpeed) {
                    sameSpeed = false;
                    Toast.makeText(getContext(), "When this app is open it will update locations at the same speed indicated in Location update frequency", Toast.LENGTH_LONG).show();
                } else {
                    sameSpeed = true;
                    Toast.makeText(getContext(), "When this app is open it will update locations faster than indicated in Location update frequency", Toast.LENGTH_LONG).show();
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("sameSpeed", sameSpeed);
                editor.apply();
            }
        });

        styleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new fragment is built on every tap, even when free mode blocks it; replace
                // tags it "style".
                style_fragment newFragment = new style_fragment();
                // dashboard.subscribed is a static flag read at tap time, so a change to it takes
                // effect on the next tap without rebuilding this view.
                if (!dashboard.subscribed) {
                    complain("This feature is not available in free mode.");
                } else {
                    replace(newFragment, "style");
                }

            }
        });

        locLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showlocDialog(getContext());
            }
        });

        return view;
    }


    /**
     * Modal message box: with setCancelable(false), the back button and taps outside don't dismiss
     * it, and only OK closes it; its handler does nothing more.
     */
    void complain(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(message);
        dialog.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Record-interval dialog: resets the Rec fields, lets the picker and three unit boxes update
     * them, and on Update stores frequencyRec converted to milliseconds.
     */
    private void showlocRecDialog(Context context) {
        // get this user's login name
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        String loginName = utils.emailFormToLoginName(email);

        View view = View.inflate(this.getContext(), R.layout.dialog_rec_settings, null);
        // the dialog opens on 1 second, whatever was picked the last time
        numberRec = 1;
        multiplierRec = 1;
        frequencyRec = 1;
        timeFrameRec = "seconds";

        final MyNumberPicker picker = (MyNumberPicker) view.findViewById(R.id.picker);
        final CheckBox chkSecond = (CheckBox) view.findViewById(R.id.chkSecond);
        final CheckBox chkMinute = (CheckBox) view.findViewById(R.id.chkMinute);
        final CheckBox chkHour = (CheckBox) view.findViewById(R.id.chkHour);

        // A picker change and a box tick each recompute the product from the current value of the
        // other half, so the order doesn't matter: picking 5 then ticking Minute gives 5 * 60 =
        // 300, and ticking Minute then picking 5 gives the same.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                numberRec = newVal;
                frequencyRec = numberRec * multiplierRec;
            }
        });

        // The boxes act as a radio group: ticking one unticks the others, whose listeners then see
        // isChecked false and do nothing; unticking the ticked box itself also does nothing, so
        // the last ticked unit stays in force.
        chkSecond.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkMinute.setChecked(false);
                    chkHour.setChecked(false);
                    timeFrameRec = "seconds";
                    multiplierRec = 1;
                    frequencyRec = numberRec * multiplierRec;
                }
            }
        });

        chkMinute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkSecond.setChecked(false);
                    chkHour.setChecked(false);
                    multiplierRec = 60;
                    frequencyRec = numberRec * multiplierRec;
                    timeFrameRec = "minutes";
                }
            }
        });

        // Example: picker at 2 with Hours ticked gives 2 * 3600 = 7200 seconds.
        chkHour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkSecond.setChecked(false);
                    chkMinute.setChecked(false);
                    multiplierRec = 60 * 60;
                    frequencyRec = numberRec * multiplierRec;
                    timeFrameRec = "hours";
                }
            }
        });


        // Cancel has a null listener, so it just closes and leaves the stored key unchanged; the
        // fields keep the picked values until the next open resets them.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialog.setView(view).setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // stored in milliseconds
                        // Example: 3 hours is 3 * 3600 = 10800 s, stored as 10800000. The int
                        // product passes 2,147,483,647 above about 596 hours.
                        setLocationRecFrequency(frequencyRec * 1000);
                        // The toast shows the picked count and unit, such as "5 minutes", not the
                        // stored millisecond value.
                        Toast.makeText(getContext(), "Location record Interval changed: " + numberRec + " " + timeFrameRec, Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("Cancel", null).create();

        alertDialog.show();

    }

    /**
     * Writes "locationRecUpdates" in milliseconds; commit writes synchronously before returning,
     * unlike the apply calls used elsewhere in this class.
     */
    public void setLocationRecFrequency(int frequencyRec) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).edit();
        editor.putInt("locationRecUpdates", frequencyRec);
        editor.commit();

    }
    /**
     * Update-interval dialog: same flow as the record dialog, with a fourth unit box for days and
     * the result stored in seconds.
     */
    private void showlocDialog(Context context) {
        // get this user's login name
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        String loginName = utils.emailFormToLoginName(email);

        View view = View.inflate(this.getContext(), R.layout.dialog_loc_settings, null);
        // the dialog opens on 1 second, whatever was picked the last time
        number = 1;
        multiplier = 1;
        frequency = 1;
        timeFrame = "seconds";

        final MyNumberPicker picker = (MyNumberPicker) view.findViewById(R.id.picker);
        final CheckBox chkSecond = (CheckBox) view.findViewById(R.id.chkSecond);
        final CheckBox chkMinute = (CheckBox) view.findViewById(R.id.chkMinute);
        final CheckBox chkHour = (CheckBox) view.findViewById(R.id.chkHour);
        final CheckBox chkDay = (CheckBox) view.findViewById(R.id.chkDay);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                number = newVal;
                frequency = number * multiplier;
            }
        });

        // Same radio behaviour as the record dialog, here across four boxes, so ticking any one
        // clears the other three.
        chkSecond.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkMinute.setChecked(false);
                    chkHour.setChecked(false);
                    chkDay.setChecked(false);
                    timeFrame = "seconds";
                    multiplier = 1;
                    frequency = number * multiplier;
                }
            }
        });

        chkMinute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkSecond.setChecked(false);
                    chkHour.setChecked(false);
                    chkDay.setChecked(false);
                    multiplier = 60;
                    frequency = number * multiplier;
                    timeFrame = "minutes";
                }
            }
        });

        chkHour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkSecond.setChecked(false);
                    chkDay.setChecked(false);
                    chkMinute.setChecked(false);
                    multiplier = 60 * 60;
                    frequency = number * multiplier;
                    timeFrame = "hours";
                }
            }
        });

        // Example: picker at 2 with Days ticked gives 2 * 86400 = 172800 seconds; the int product
        // passes 2,147,483,647 above 24,855 days.
        chkDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    chkSecond.setChecked(false);
                    chkMinute.setChecked(false);
                    chkHour.setChecked(false);
                    multiplier = 60 * 60 * 24;
                    frequency = number * multiplier;
                    timeFrame = "days";
                }
            }
        });


        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialog.setView(view).setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // frequency goes in as seconds, without the * 1000 used for the record
                        // interval, so "locationUpdates" and "locationRecUpdates" hold different
                        // units.
                        setLocationFrequency(frequency);
                        Toast.makeText(getContext(), "Location update Interval changed: " + number + " " + timeFrame, Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("Cancel", null).create();

        alertDialog.show();

    }

    /**
     * Puts newFragment on top of fragment_container: it records the tag in dashboard.fragTag,
     * hides whichever fragment is visible and adds the new one in one transaction.
     */
    public void replace(Fragment newFragment, String fragTag) {
        // Does nothing when the fragment is null or already visible, so a fragment already on
        // screen is not added a second time.
        if (newFragment != null && !newFragment.isVisible()) {
            FragmentManager fragmentManager = dashboard.fragmentManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The tag is pushed before the commit, on every call that passes the guard.
            dashboard.fragTag.add(fragTag);

            // hide whichever fragment is currently visible
            Fragment currentFragment = null;
            // The loop keeps the last visible fragment in getFragments order, so if more than one
            // is visible, only that last one is hidden.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment.isVisible()) {
                    currentFragment = fragment;
                }
            }
            // commitAllowingStateLoss commits even after the host has saved its state, where
            // commit would throw; such a change can be lost if the activity is later restored.
            fragmentTransaction.add(R.id.fragment_container, newFragment, fragTag)
                    .hide(currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Writes "locationUpdates" in seconds, with a synchronous commit.
     */
    public void setLocationFrequency(int frequency) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).edit();
        editor.putInt("locationUpdates", frequency);
        editor.commit();

    }


    /**
     * Dialog for the default SMS message: shows the stored message, or a built default, as the
     * hint and stores the typed text on Update.
     */
    private void showAddItemDialog(Context context) {
        // get this user's login name
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

        final String loginName = utils.emailFormToLoginName(email);

        View view = View.inflate(this.getContext(), R.layout.dialog_new_device, null);
        final EditText editText = (EditText) view.findViewById(R.id.edittext);
        String oldMessage = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("message", null);
        // When no message is stored, the hint is a default text ending with the login name that
        // utils.emailFormToLoginName makes from the account email.
        oldMessage = (oldMessage == null) ? "http://play.google.com/store/apps/details?id=com.google.android.apps.maps - Please login using account " + loginName : oldMessage;
        editText.setHint(oldMessage);

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialog.setTitle("Enter a message to send to the new device:");
        alertDialog.setMessage("We suggest including a link to Track Back to make it easy to download - http://play.google.com/store/apps/details?id=com.velmetec.trackback  ");
        alertDialog.setView(view).setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).edit();

                        // getText returns only the typed text, never the hint, so tapping Update
                        // without typing stores an empty string; after that the stored value is
                        // non-null, so the default hint is no longer built.
                        editor.putString("message", editText.getText().toString());
                        editor.apply();
                        Toast.makeText(getContext(), "Default SMS message updated.", Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("Cancel", null).create();

        alertDialog.show();

    }

    /**
     * Builds header and child lists for an expandable list, keeping them in the two fields;
     * expListView is not touched here.
     */
    private void prepareListData() {
        settingsListCategory = new ArrayList<String>();
        settingsListCategoryItem = new HashMap<String, List<String>>();

        settingsListCategory.add("Marker Styles");
        settingsListCategory.add("location");
        settingsListCategory.add("Background layout colors");
        settingsListCategory.add("Behavior");


        List<String> colorsList = new ArrayList<String>();
        colorsList.add("Blue");
        colorsList.add("Red");
        colorsList.add("Green");
        colorsList.add("Purple");
        colorsList.add("Yellow");
        colorsList.add("White");
        colorsList.add("White / light Blue");
        colorsList.add("White / dark Blue");


        List<String> backgroundColorsList = new ArrayList<String>();
        backgroundColorsList.add("White");
        backgroundColorsList.add("Black");
        backgroundColorsList.add("Blue");
        backgroundColorsList.add("Dark Blue");
        backgroundColorsList.add("Purple");
        backgroundColorsList.add("Clear");
        backgroundColorsList.add("Dark Clear");


        List<String> behaviorList = new ArrayList<String>();
        behaviorList.add("Default SMS message");
        behaviorList.add("Show notification on this device");
        behaviorList.add("Allow map to follow a selected device when the device moves");


        // Children are matched to headers by position 0 to 2: "Marker Styles" gets colorsList,
        // "location" gets backgroundColorsList and "Background layout colors" gets behaviorList,
        // while "Behavior" at position 3 has no entry, so get returns null for it.
        settingsListCategoryItem.put(settingsListCategory.get(0), colorsList); // Header, Child data
        settingsListCategoryItem.put(settingsListCategory.get(1), backgroundColorsList);
        settingsListCategoryItem.put(settingsListCategory.get(2), behaviorList);
    }

    /**
     * Forwards the uri to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, so a host of the wrong type fails before any view is created.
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
        // Cleared so the fragment holds no reference to a detached host; onButtonPressed checks
        // for null.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
