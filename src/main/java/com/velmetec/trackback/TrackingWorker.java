/*
 * A WorkManager job that takes the newest last-known fix from utils.quickLocation, saves it
 * through dashboard.saveLocation when there is one, then has trackingServiceRestarter schedule the
 * next run. It returns success even without a fix, so the chain of runs continues.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;

// WRITES ONE FIX OF THIS DEVICE, THEN SCHEDULES ITS NEXT RUN

public class TrackingWorker extends Worker {

    public TrackingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        LatLng fix = utils.quickLocation(getApplicationContext());
        Log.e("DEBUG WORKER", "TrackingWorker fix: " + fix);
        if (fix != null) {
            dashboard.saveLocation(getApplicationContext(), fix);
        }
        new trackingServiceRestarter().scheduleWorkUpdates(getApplicationContext());
        return Result.success();
    }
}
