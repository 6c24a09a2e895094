/*
 * Robolectric tests of the map screen: the device button bar, SMS invites, markers with address
 * and age, following a tracked device, zooming, showing every device and the free-mode device
 * limit. The helpers read map_fragment's static recycler view, markers and map. A dashboard must
 * therefore be reached through AppRun.toDashboard before they are used.
 */
package com.velmetec.trackback;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    String user;

    // the bar's button showing this name; any other name gives the last (add device) button
    View button(String device) {
        // Only laid-out buttons are searched, and the last child is taken as the add button, so a
        // missing name such as "+" clicks add.
        RecyclerView bar = map_fragment.recyclerView;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (device.equals(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString()))
                return bar.getChildAt(i).findViewById(R.id.fab);
        }
        return bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.fab);
    }

    AlertDialog tapAdd() {
        button("+").performClick();
        AppRun.idle();
        // Gives null when the latest dialog is not a support AlertDialog, as with the free-mode
        // refusal below, whose message is read through ShadowAlertDialog instead.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    CameraPosition camera() {
        return map_fragment.map.getCameraPosition();
    }

    @Test
    public void map() {
        AppRun.device(51.5072, -0.1276);
        // Telephony is switched on so the invite can send an SMS.
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        dashboard main = AppRun.toDashboard("map family", "secret1", "my phone");
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        AppRun.moveTo(51.5074, -0.1278);
        AppRun.idle();

        // one device in free mode: the last button invites a phone by SMS
        AlertDialog invite = tapAdd();
        ((EditText) invite.findViewById(R.id.edittext)).setText("5550100");
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        // The SMS text ends by naming the group to log in with, here the account name.
        assertTrue(sms.getText(), sms.getText().endsWith("Please login using group userID - map family"));

        AppRun.place(user + "/tablet/locations", 51.52, -0.10, 2);
        Marker tablet = map_fragment.markers.get("tablet");
        assertEquals(new LatLng(51.52, -0.10), tablet.getPosition());
        // The snippet is the address with ", USA", then the place's age on a second line.
        assertEquals("520 Grid Road, Square 100, USA\n2 minutes ago", tablet.getSnippet());
        assertEquals(new LatLng(51.5074, -0.1278), map_fragment.markers.get("my phone").getPosition());

        button("tablet").performClick();
        // Tapping a device's button centres the camera on it, and the camera then follows the
        // device's later moves.
        assertEquals(new LatLng(51.52, -0.10), camera().target);
        AppRun.place(user + "/tablet/locations", 51.53, -0.11, 2);
        assertEquals(new LatLng(51.53, -0.11), tablet.getPosition());
        assertEquals(new LatLng(51.53, -0.11), camera().target);

        main.findViewById(R.id.zoomIntext).performClick();
        // Zoom steps by 0.5 from 17: one zoom in gives 17.5, and two zoom outs give 16.5, with the
        // target unchanged.
        assertEquals(17.5f, camera().zoom, 0);
        main.findViewById(R.id.zoomOuttext).performClick();
        main.findViewById(R.id.zoomOuttext).performClick();
        assertEquals(16.5f, camera().zoom, 0);
        assertEquals(new LatLng(51.53, -0.11), camera().target);

        main.findViewById(R.id.clickit).performClick();
        // Show all centres on the midpoint of the tablet and this phone: latitude (51.53 +
        // 51.5074) / 2 = 51.5187.
        assertEquals((51.53 + 51.5074) / 2, camera().target.latitude, 1e-9);
        assertEquals((-0.11 - 0.1278) / 2, camera().target.longitude, 1e-9);

        // two devices: free mode refuses a third, paid mode asks for the number
        assertNull(tapAdd());
        // With two devices in free mode, the add button shows a refusal instead of the number
        // dialog.
        assertEquals("You may only use up to 2 devices in free mode. Upgrade right now to recieve half off!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The static flag is reset in finally, so later tests run in free mode even if an
        // assertion fails.
        dashboard.subscribed = true;
        try {
            invite = tapAdd();
            assertTrue(invite.isShowing());
            assertNotNull(invite.findViewById(R.id.edittext));
        } finally {
            dashboard.subscribed = false;
        }
    }

    @Test
    public void showAllBeforeAnyLocation() {
        // location is on, but no fix has come yet (as in a new process: login keeps none from the test before)
        login.loc = null;
        // Permissions and both providers are enabled so that location is on, yet no fix is
        // delivered.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        dashboard main = AppRun.toDashboard("waiting family", "secret1", "my phone");
        assertTrue(dashboard.locations.toString(), dashboard.locations.isEmpty());
        CameraPosition before = camera();
        main.findViewById(R.id.clickit).performClick();
        AppRun.idle();
        // Show all with no known location leaves the camera exactly where it was.
        assertEquals(before, camera());
    }
}
