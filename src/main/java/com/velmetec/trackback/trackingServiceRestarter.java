/*
 * Restarts location tracking whenever this receiver gets a broadcast. On Android M and later, if
 * the device is in Doze, it stops TrackingService and starts it again, as a foreground service
 * from Android O upward. In every other case it enqueues a one-time TrackingWorker after a
 * configurable delay.
 */
package com.velmetec.trackback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class trackingServiceRestarter extends BroadcastReceiver {
    /**
     * Static timestamp, in milliseconds since the epoch, of the latest broadcast received.
     */
    static long time;
    @Override
    public void onReceive(Context context, Intent intent) {
        time = System.currentTimeMillis();
        String action = intent.getAction();

        String msg = "BootDeviceReceiver onReceive, action is " + action;

        Log.e("DEBUG RESTART", "trackingServiceRestarter RESTART "
                + "BroadcastReceiver FIRED " + msg);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        Intent startServiceIntent = new Intent(context, TrackingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // isDeviceIdleMode exists only from API 23, hence the version check around it.
            if(powerManager.isDeviceIdleMode()) {
                // Device is in Doze mode: restart the tracking service directly
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                    // Android O and above need a foreground service
                    context.stopService(startServiceIntent);
                    context.startForegroundService(startServiceIntent);
                }else{
                    // preAndroid O use Stop/Start
                    context.stopService(startServiceIntent);
                    context.startService(startServiceIntent);
                }
            }
            else{
                scheduleWorkUpdates(context);
            }
        }else{
            scheduleWorkUpdates(context);
        }
    }
    /**
     * Counts scheduleWorkUpdates calls on this receiver instance, and is used only in the log
     * line.
     */
    int count = 0;

    /**
     * Reads the delay from the "locationUpdates" preference, 30 seconds if unset, so by default
     * the worker runs no sooner than 30 seconds later. The tag "locationWork" lets the work be
     * looked up or cancelled by tag.
     */
    public void scheduleWorkUpdates(Context con) {
        count++;
        SharedPreferences prefs = con.getSharedPreferences(
                "com.velmetec.trackback", Context.MODE_PRIVATE);
        // initial delay (in seconds) before the worker runs

        int seconds = prefs.getInt("locationUpdates", 30);
        Log.e("DEBUG WORKER", "trackingServiceRestarter scheduleWorkUpdates " + count);
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(TrackingWorker.class)
                        .setInitialDelay(seconds, TimeUnit.SECONDS)
                        .addTag("locationWork")
                        .build();


        //Enqueue the job
        WorkManager.getInstance().enqueue(workRequest);
    }
}
