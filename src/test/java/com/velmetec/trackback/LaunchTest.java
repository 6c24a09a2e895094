/*
 * Robolectric tests of launch: the splash activity checks that location is available and switched
 * on before handing over to login. AppRun.launch starts the splash, and AppRun.next returns the
 * activity started after it, or null when none was. The shadow location manager sets the switch
 * and providers each case needs.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Shadow of the app's location manager, used to switch location off or remove providers before
     * launch.
     */
    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void launcherOpensLoginAfterTheSettingsCheck() {
        AppRun.device(48.8566, 2.3522);
        Activity splash = AppRun.launch();
        // With location on, the splash goes straight to login and finishes itself.
        assertTrue(splash instanceof splash);
        Activity next = AppRun.next();
        assertTrue(next instanceof login);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void locationSwitchedOffAsksForTheLocationSettings() {
        AppRun.device(48.8566, 2.3522);
        locationManager().setLocationEnabled(false);
        Activity splash = AppRun.launch();
        ShadowActivity.IntentSenderRequest request = shadowOf(splash).getLastIntentSenderRequest();
        // With location off, the splash makes an intent sender request with code 759 and opens the
        // location settings, staying open to receive the result.
        assertEquals(759, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(AppRun.app()).getNextStartedActivity().getAction());
        assertTrue(!splash.isFinishing());

        // the user comes back without switching location on
        shadowOf(splash).callOnActivityResult(759, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        // A cancelled result shows a toast and an explanatory dialog, and starts no activity.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("permission denied"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This application cannot run without permission. You only have to grant permission one time.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());

        // OK asks again for the location settings, not for the app's details
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(AppRun.app()).getNextStartedActivity().getAction());
        // OK makes a new intent sender request instead of reusing the first one.
        assertTrue(request != shadowOf(splash).getLastIntentSenderRequest());

        // the user switches location on
        locationManager().setLocationEnabled(true);
        // RESULT_OK with location now enabled lets the splash go on to login.
        shadowOf(splash).callOnActivityResult(759, Activity.RESULT_OK, null);
        assertTrue(AppRun.next() instanceof login);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deviceWithoutGpsOrNetworkLocationCloses() {
        AppRun.device(48.8566, 2.3522);
        // With both GPS and network providers removed, the splash shows a toast, finishes and
        // starts nothing.
        locationManager().removeProvider(LocationManager.GPS_PROVIDER);
        locationManager().removeProvider(LocationManager.NETWORK_PROVIDER);
        Activity splash = AppRun.launch();
        assertEquals("Location services not available on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(AppRun.next());
    }
}
