/*
 * Fragment that lists two groups of style choices in an expandable list and saves the one picked
 * to shared preferences. onCreateView opens the preferences and an editor, and fills the group
 * titles and child labels in prepareListData. It then installs a child-click listener that maps
 * the clicked label to a drawable or color resource id. Lookup goes by title text and list
 * position, so the strings in the click switches must match those built in prepareListData
 * exactly. A host activity must implement OnFragmentInteractionListener, which onAttach checks and
 * onDetach releases.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings page for marker and background styles. Each choice is written to the
 * "com.velmetec.trackback" shared preferences and applies on the next app start.
 */
public class style_fragment extends Fragment{

    /**
     * Adapter over settingsListCategory and settingsListCategoryItem, built in onCreateView.
     */
    ExpandableListAdapter listAdapter;
    ExpandableListAdapter settingsAdapter;
    ExpandableListView expListView;
    /**
     * Group titles in display order; a group position is an index into this list.
     */
    List<String> settingsListCategory;
    /**
     * Maps each group title to its child labels in display order, so the title at a group position
     * plus a child position gives the clicked label.
     */
    HashMap<String, List<String>> settingsListCategoryItem;

    private OnFragmentInteractionListener mListener;
    /**
     * Both are set in onCreateView and reused by the click listener and showAddItemDialog, so
     * those must run after the view is created. One editor is shared across clicks; apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Assigned once, when the class is initialized, so it holds whatever map dashboard.locations
     * referred to at that moment. A later reassignment of dashboard.locations would not reach this
     * field.
     */
    static HashMap<String, LatLng> locations = dashboard.locations;

    public style_fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment style_fragment.
     */
    public static style_fragment newInstance() {
        // No arguments are stored; everything is read from preferences when the view is created.
        return new style_fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        settings = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        editor = settings.edit();

        View rootView = inflater.inflate(R.layout.layout_style_fragment, container, false);

        expListView = (ExpandableListView) rootView.findViewById(R.id.style);
        // Must run before the adapter is built, since both the adapter and the click listener read
        // the lists it fills.
        prepareListData();

        listAdapter = new setting_list_adapter(getContext(), settingsListCategory, settingsListCategoryItem);
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Zero marks "no match": resource ids are never 0, so a label that matches no case
                // leaves the value at 0 and nothing is saved. Example: child 1 of group 0 is "Red"
                // (list order Blue, Red, ...), so R.drawable.redmarker is stored.
                int marker = 0;
                int bgrndStyle = 0;

                if(settingsListCategory.get(groupPosition).equals("Marker Styles")){
                    // A Java string switch compares with equals, so labels are case-sensitive and
                    // must match prepareListData character for character.
                    switch (settingsListCategoryItem.get(settingsListCategory.get(groupPosition)).get(childPosition)) {
                        case "Red":
                            marker = R.drawable.redmarker;
                            break;
                        case "Blue":
                            marker = R.drawable.bluemarker;
                            break;
                        case "Green":
                            marker = R.drawable.greenmarker;
                            break;
                        case "Purple":
                            marker = R.drawable.purplemarker;
                            break;
                        case "Yellow":
                            marker = R.drawable.yellowmarker;
                            break;
                        case "White":
                            marker = R.drawable.whitemarker;
                            break;
                    }
                    if(marker != 0) {
                        editor.putInt("marker", marker);
                        // Stored with the marker id on every valid marker pick.
                        editor.putBoolean("newMarkers", true);
                        editor.apply();
                    }
                    // The toast is shown even when no resource matched.
                    Toast.makeText(getContext(), "This will take effect the next time you start the app ", Toast.LENGTH_LONG).show();
                }
                if(settingsListCategory.get(groupPosition).equals("Background layout colors")){
                    switch (settingsListCategoryItem.get(settingsListCategory.get(groupPosition)).get(childPosition)) {
                        case "White":
                            bgrndStyle = R.color.white;
                            break;
                        case "Black":
                            bgrndStyle = R.color.black;
                            break;
                        // Labels and resource names differ here: Blue stores colorPrimary and
                        // Purple stores colorPrimaryDark.
                        case "Blue":
                            bgrndStyle = R.color.colorPrimary;
                            break;
                        case "Dark Blue":
                            bgrndStyle = R.color.dark_blue;
                            break;
                        case "Purple":
                            bgrndStyle = R.color.colorPrimaryDark;
                            break;
                        case "Clear":
                            bgrndStyle = R.color.clear;
                            break;
                        case "Dark Clear":
                            bgrndStyle = R.color.dark_clear;
                            break;
                    }
                    if(bgrndStyle != 0) {
                        editor.putInt("bgrndStyle", bgrndStyle);
                        editor.apply();
                    }
                    Toast.makeText(getContext(), "This will take effect the next time you start the app ", Toast.LENGTH_LONG).show();
                }

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });

        return rootView;
    }

    /**
     * Requires a signed-in Firebase user, since the current user's email is read without a check.
     * The hint shows the saved "message" if there is one; otherwise it shows a default text ending
     * with the login name from utils.emailFormToLoginName.
     */
    private void showAddItemDialog(Context c) {
        String loginName = utils.emailFormToLoginName(FirebaseAuth.getInstance().getCurrentUser().getEmail());


        final View dialogView = View.inflate(getContext(), R.layout.dialog_new_device, null);
        EditText editText = (EditText)dialogView.findViewById(R.id.edittext);
        String message = getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE)
                .getString("message", null);

        editText.setHint(message == null ?
                "http://play.google.com/store/apps/details?id=com.google.android.apps.maps - Please login using account " +
                        loginName : message);

        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle("Enter a message to send to the new device:");
        dialog.setMessage("We suggest including a link to Track Back to make it easy to download - " +
                "http://play.google.com/store/apps/details?id=com.velmetec.trackback  ").setView(dialogView).setPositiveButton("Update", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                getContext().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
                // Saves whatever the field holds, including an empty string, under "message",
                // which the hint reads the next time the dialog opens. It writes through the
                // settings field set in onCreateView.
                settings.edit().putString("message",
                        ((EditText) dialogView.findViewById(R.id.edittext)).getText().toString()).apply();
                Toast.makeText(getContext(), "Default SMS message updated.", Toast.LENGTH_LONG).show();

            }

        }).setNegativeButton("Cancel", null);

        dialog.create();
        dialog.show();

    }

    /**
     * Builds fresh collections on each call. The map keys are taken from settingsListCategory by
     * index, so the keys always match the titles.
     */
    private void prepareListData() {
        settingsListCategory = new ArrayList<String>();
        settingsListCategoryItem = new HashMap<String, List<String>>();

        settingsListCategory.add("Marker Styles");
        settingsListCategory.add("Background layout colors");

        List<String> marker_styles = new ArrayList<String>();
        marker_styles.add("Blue");
        marker_styles.add("Red");
        marker_styles.add("Green");
        marker_styles.add("Purple");
        marker_styles.add("Yellow");
        marker_styles.add("White");

        List<String> bgrndStyleColors = new ArrayList<String>();
        bgrndStyleColors.add("White");
        bgrndStyleColors.add("Black");
        bgrndStyleColors.add("Blue");
        bgrndStyleColors.add("Dark Blue");
        bgrndStyleColors.add("Purple");
        bgrndStyleColors.add("Clear");
        bgrndStyleColors.add("Dark Clear");




        // Indexes 0 and 1 pair each title with its child list. A new group needs both a new title
        // and a matching put here.
        settingsListCategoryItem.put(settingsListCategory.get(0), marker_styles);
        settingsListCategoryItem.put(settingsListCategory.get(1), bgrndStyleColors);

    }

    /**
     * Forwards to the host only while attached. Between onDetach and the next onAttach, mListener
     * is null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the interface; any other host fails at attach time with
        // a RuntimeException naming it.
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
        // Drops the host reference so the fragment does not keep the detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
