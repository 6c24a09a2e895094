/*
 * Runs dashboard.requestLocationUpdates inside a started service so fixes keep reaching
 * dashboard.saveLocation with no screen open. onCreate registers the listener with the interval
 * from the "locationUpdates" preference and keeps it in the two fields. onDestroy removes that
 * same listener before broadcasting to trackingServiceRestarter. onStartCommand returns
 * START_STICKY, so the system may recreate the service after killing it.
 */
package com.velmetec.trackback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// KEEPS THIS DEVICE'S LOCATION UPDATES RUNNING WHILE IT LIVES (IN THE FOREGROUND ON ANDROID 8+);
// trackingServiceRestarter BRINGS IT BACK WHEN IT IS DESTROYED

public class TrackingService extends Service {
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("DEBUG", "TrackingService onCreate");
        // From Android 8 a started service must enter the foreground soon after starting, and its
        // notification must name an existing channel, so the channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("tracking", "Tracking", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "tracking")
                    .setSmallIcon(R.drawable.circle2)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Sharing this device's location")
                    .build();
            startForeground(1, notification);
        }
        // The preference is in seconds, default 30: a value of 45 gives an interval of 45000 ms,
        // and the long literal keeps the product in long.
        int seconds = getSharedPreferences("com.velmetec.trackback", MODE_PRIVATE).getInt("locationUpdates", 30);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = dashboard.requestLocationUpdates(getApplicationContext(), locationManager, seconds * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("DEBUG", "TrackingService onDestroy");
        // removeUpdates needs the exact listener object that was registered, which is why onCreate
        // keeps it in a field.
        locationManager.removeUpdates(locationListener);
        sendBroadcast(new Intent(this, trackingServiceRestarter.class));
        super.onDestroy();
    }
}
