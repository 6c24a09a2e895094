/*
 * Checks how location readings reach the database: from the open dashboard, from TrackingService
 * started directly, and from a boot broadcast that starts the service or enqueues a WorkManager
 * job depending on idle mode. signedIn seeds the preferences with an account and a device, so the
 * service and worker run without going through login. Written nodes are read back with AppRun.node
 * and compared by same, which checks latitude, longitude and a positive time. later moves the main
 * looper clock forward to space readings apart. resetWorkManager clears the static WorkManager and
 * App Startup instances after each test so none carries into the next.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Advances main-looper time by the given seconds, then runs whatever became due.
     */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppRun.idle();
    }

    // a phone signed in before: the app's preferences hold the account and device
    static SharedPreferences signedIn(String device) {
        AppRun.device(51.5072, -0.1276);
        SharedPreferences prefs = AppRun.app().getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
        // commit writes at once, so the account and device are stored before any service reads
        // them.
        prefs.edit().putString("userID", "trackUser").putString("deviceID", device).commit();
        return prefs;
    }

    @After
    public void resetWorkManager() throws Exception {
        // The static default instance is reached by reflection; its work database is closed before
        // the reference is cleared.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((WorkManagerImpl) instance.get(null)).getWorkDatabase().close();
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // The App Startup singleton is cleared too, so the next test starts without the previous
        // AppInitializer.
        Field init = AppInitializer.class.getDeclaredField("sInstance");
        init.setAccessible(true);
        init.set(null, null);
    }

    static void same(double lat, double lng, Object fix) {
        // The node comes back as a raw HashMap; time is stored as a string, so it is parsed and
        // checked only for being positive.
        HashMap written = (HashMap) fix;
        assertEquals(lat, (Double) written.get("latitude"), 1e-9);
        assertEquals(lng, (Double) written.get("longitude"), 1e-9);
        assertTrue(Long.parseLong((String) written.get("time")) > 0);
    }

    static List<WorkInfo> work() throws Exception {
        // get blocks until WorkManager returns the work tagged locationWork.
        return WorkManager.getInstance(AppRun.app()).getWorkInfosByTag("locationWork").get();
    }

    @Test
    public void theOpenAppWritesEachFix() {
        AppRun.device(51.5072, -0.1276);
        dashboard main = AppRun.toDashboard("track family", "secret1", "track phone");
        String path = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null) + "/track phone";
        // Two positions 31 seconds apart: the newest must be both locations and last, and the
        // earlier one must move to last1.
        AppRun.moveTo(40.7128, -74.006);
        AppRun.idle();
        later(31);
        AppRun.moveTo(41.5, -73.25);
        AppRun.idle();
        Map<String, Object> n = AppRun.node(path);
        same(41.5, -73.25, n.get("locations"));
        assertEquals(n.get("locations"), n.get("last"));
        same(40.7128, -74.006, n.get("last1"));
    }

    @Test
    public void serviceWritesFixesAndAsksForRestart() {
        signedIn("service phone");
        // Runs the androidx.startup provider before the service is created, so components it
        // initializes, such as WorkManager, are ready.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        AppRun.moveTo(10.5, 20.25);
        AppRun.idle();
        same(10.5, 20.25, AppRun.node("trackUser/service phone").get("locations"));
        // Destroying the service must send a broadcast to trackingServiceRestarter as the latest
        // broadcast.
        service.destroy();
        List<Intent> sent = shadowOf(AppRun.app()).getBroadcastIntents();
        assertEquals(trackingServiceRestarter.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceWhenIdleElseTheWorker() throws Exception {
        signedIn("boot phone").edit().putInt("locationUpdates", 1).commit();
        Robolectric.setupContentProvider(InitializationProvider.class);
        PowerManager power = (PowerManager) AppRun.app().getSystemService(Context.POWER_SERVICE);
        // In idle mode, boot must start TrackingService and enqueue no work.
        shadowOf(power).setIsDeviceIdleMode(true);
        AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        assertEquals(TrackingService.class.getName(), shadowOf(AppRun.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(work().isEmpty());

        // Out of idle mode, the same broadcast enqueues locationWork instead of starting the
        // service.
        shadowOf(power).setIsDeviceIdleMode(false);
        AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        // the worker's one-second delay passes
        Thread.sleep(1100);
        later(1);
        // After the delay, the test waits for a second locationWork entry, then expects exactly
        // two and the device's starting position written.
        AppRun.idleUntil(() -> work().size() >= 2);
        same(51.5072, -0.1276, AppRun.node("trackUser/boot phone").get("locations"));
        assertEquals(2, work().size());
    }

    @Test
    public void historyHonoursRecordLayoutAndInterval() {
        SharedPreferences prefs = signedIn("history phone");
        // With recordLayout off, only locations is written and no last history key.
        prefs.edit().putBoolean("recordLayout", false).commit();
        Robolectric.buildService(TrackingService.class).create();
        AppRun.moveTo(1.5, 2.5);
        AppRun.idle();
        Map<String, Object> n = AppRun.node("trackUser/history phone");
        same(1.5, 2.5, n.get("locations"));
        assertNull(n.get("last"));

        // Recording on with locationRecUpdates 600000: after two readings 31 seconds apart, last
        // holds the earlier one and no last1 appears, unlike the open-app test.
        prefs.edit().putBoolean("recordLayout", true).putInt("locationRecUpdates", 600000).commit();
        later(31);
        AppRun.moveTo(3.5, 4.5);
        AppRun.idle();
        later(31);
        AppRun.moveTo(5.5, 6.5);
        AppRun.idle();
        n = AppRun.node("trackUser/history phone");
        same(5.5, 6.5, n.get("locations"));
        same(3.5, 4.5, n.get("last"));
        assertNull(n.get("last1"));
    }
}
