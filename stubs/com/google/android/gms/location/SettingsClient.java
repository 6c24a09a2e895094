// Stand-in for Play services' SettingsClient: checks the device's location settings through Android's
// LocationManager. The check succeeds when some location provider is enabled; otherwise it fails with
// a ResolvableApiException (RESOLUTION_REQUIRED) that opens the system location settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        final TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> all = lm.getAllProviders();
        List<String> enabled = lm.getProviders(true);
        final LocationSettingsStates states = new LocationSettingsStates(
                all.contains(LocationManager.GPS_PROVIDER), enabled.contains(LocationManager.GPS_PROVIDER),
                all.contains(LocationManager.NETWORK_PROVIDER), enabled.contains(LocationManager.NETWORK_PROVIDER));
        // The request is ignored and any enabled provider passes, whereas Play services weighs the
        // requested priority, so high accuracy can fail without GPS.
        final boolean satisfied = !enabled.isEmpty();
        // The resolution opens the system settings screen, not Play services' in-app dialog.
        final PendingIntent settings = satisfied ? null : PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (satisfied) {
                    source.setResult(new LocationSettingsResponse(states));
                } else {
                    source.setException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                            "Location settings are not satisfied", settings)));
                }
            }
        });
        return source.getTask();
    }
}
