/*
 * Gate screen that checks the device's location settings through Google Play services before
 * handing off to the login activity. onCreate runs settingsRequest, which builds and connects a
 * GoogleApiClient and asks the settings client whether a high-accuracy location request can be
 * served. A passing check, or a SUCCESS status code, goes to startApp, which launches login and
 * finishes this activity. A resolvable failure shows the system dialog to turn location on, and
 * the user's answer returns through onActivityResult. If the user declines, a dialog offers OK to
 * clear the client and run the whole check again.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class splash extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks{

    /**
     * Built and connected in settingsRequest. Only the OK handler sets it back to null, after a
     * declined settings change and just before settingsRequest rebuilds it. onDestroy disconnects
     * it.
     */
    GoogleApiClient googleApiClient;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult, so only
     * results tagged with it count as the answer to the location-settings dialog.
     */
    private final static int REQUEST_CHECK_SETTINGS = 759;
    Dialog dialog;

    /**
     * Both are read in startApp: extras are attached only when location is non-null, and their
     * values come from loc.
     */
    Location location = null;
    LatLng loc = null;
    /**
     * The activity itself, captured at construction; used as the context for the login Intent and
     * passed to utils.getActivity.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settingsRequest();
        super.onCreate(savedInstanceState);
    }

    public void settingsRequest(){
        // The null check means one client and one settings check per activity instance. A
        // recreated activity is a new instance, so the check runs again; so does OK after the user
        // declined the settings change, which clears the client first.
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {

                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    })
                    .build();
            googleApiClient.connect();

            // This request is only handed to the settings check, to describe what the app needs:
            // high accuracy, two updates, a 1000 ms interval and no faster than every 500 ms. No
            // location updates are requested with it here.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setNumUpdates(2);
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Marks location as required for the app to continue, which the settings dialog
            // reflects.
            builder.setAlwaysShow(true);

            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
            // The listener runs once, when the check finishes. getResult(ApiException.class)
            // rethrows a failed check as ApiException, so its status code picks the branch in the
            // catch block.
            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);

                        Log.e("DEBUG LOGIN", "SPLASH settingsRequest task.getResult(): " + task.getResult().getLocationSettingsStates().isLocationPresent());
                        Log.e("DEBUG LOGIN", "SPLASH settingsRequest result: " + response);
                        // Any one of the three flags is enough. For example, GPS off but network
                        // location usable still starts the app. Only when all three are false does
                        // it show the toast and finish.
                        if(task.getResult().getLocationSettingsStates().isLocationPresent() ||
                                task.getResult().getLocationSettingsStates().isNetworkLocationUsable() ||
                                task.getResult().getLocationSettingsStates().isLocationUsable()){
                            startApp();
                        }else {
                            Toast.makeText(splash.this,
                                    "Location services not available on this device", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (ApiException exception) {

                            switch (exception.getStatusCode()) {
                                // A SUCCESS status is treated like a passing check.
                                case LocationSettingsStatusCodes.SUCCESS:
                                    startApp();
                                    break;
                                // The user can fix the settings here: the exception carries a
                                // dialog, and the answer comes back as an activity result with
                                // REQUEST_CHECK_SETTINGS. Both caught exceptions are only logged,
                                // which leaves the activity open with no further prompt.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        resolvable.startResolutionForResult(utils.getActivity(context), REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.e("DEBUG LOGIN", "LOGIN settingsRequest SendIntentException");
                                        // Ignore the error.
                                    } catch (ClassCastException e) {
                                        // Ignore, should be an impossible error.
                                        Log.e("DEBUG LOGIN", "LOGIN settingsRequest ClassCastException - impossible!");
                                    }
                                    break;
                                // No dialog can fix the settings, so a toast is shown and the
                                // activity stays open. Other status codes match no case and do
                                // nothing.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    Toast.makeText(splash.this,
                                            "Error: Requests for Google Locations services are unavailable.", Toast.LENGTH_LONG).show();
                                    Log.e("DEBUG LOGIN", "LOGIN settingsRequest SETTINGS_CHANGE_UNAVAILABLE");
                                    break;
                            }

                    }
                }


            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if(requestCode==REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                // The user turned location on, so the app proceeds without checking again.
                case Activity.RESULT_OK:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS RESULT_OK");
                    startApp();
                    break;
                // The user declined the settings change. OK checks the settings again, which asks
                // once more to switch location on.
                case Activity.RESULT_CANCELED:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS RESULT_CANCELED");
                    Toast.makeText(this, "permission denied. Go to Settings and Grant the permission to use this application.",
                            Toast.LENGTH_LONG).show();
                    showMessageOKCancel("This application cannot run without permission. You only have to grant permission one time.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disconnecting and nulling the client is what lets
                                    // settingsRequest pass its null check and build a new client
                                    // and a fresh settings check.
                                    googleApiClient.disconnect();
                                    googleApiClient = null;
                                    settingsRequest();
                                }
                            });
                    break;
                // Any other result code is only logged, and the activity stays as it is.
                default:
                    Log.e("DEBUG", "REQUEST_CHECK_SETTINGS: " + String.valueOf(resultCode));
                    break;
            }
        }
    }

    /**
     * Shows a message with two buttons. OK runs the given listener; Exit only dismisses the dialog
     * and does not finish the activity.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create()
                .show();
    }

    /**
     * Each path that reaches here (passing check, SUCCESS status or RESULT_OK) opens login and
     * ends this activity. finish() removes it from the back stack, so Back does not return to it.
     */
    public void startApp(){

        Intent intent = new Intent(context, login.class);
        if(location != null) {
            intent.putExtra("lng", loc.longitude);
            intent.putExtra("lat", loc.latitude);
        }
        Log.e("DEBUG","splash loc: " + loc);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the Play services connection made in settingsRequest before the activity goes
        // away.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * These activity-level callbacks are not registered with the client, which was given its own
     * anonymous listeners in settingsRequest.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
