package com.velmetec.trackback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SMS invite of the map's last button, and the device rows of the map's bar and Manage devices once scrolled. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    // taps the bar's last (add device) button, types the number and taps Send
    void invite(String number) {
        RecyclerView bar = map_fragment.recyclerView;
        bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.fab).performClick();
        AppRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    // the phone's SMS service reports the last message as sent; returns the toasts that said so
    int reportSent() throws Exception {
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        AppRun.idle();
        return ShadowToast.shownToastCount();
    }

    @Test
    public void inviteAndScrollTheBar() throws Exception {
        AppRun.device(51.5072, -0.1276);
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        dashboard main = AppRun.toDashboard("invite family", "secret1", "my phone");
        String user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        AppRun.idle();

        // Send with the number left empty sends nothing
        invite("");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // each invite reports "sent" once
        invite("5550100");
        ShadowToast.reset();
        assertEquals(1, reportSent());
        invite("5550101");
        ShadowToast.reset();
        assertEquals(1, reportSent());
        assertEquals("A link to back Track has been sent to this number", ShadowToast.getTextOfLatestToast());

        // more devices than the bar shows: scrolled into view, each row names and follows its own device
        for (int i = 1; i <= 10; i++) AppRun.place(user + "/phone " + i + "/locations", 51.5 + i / 100.0, -0.1, 0);
        RecyclerView bar = map_fragment.recyclerView;
        bar.scrollBy(5000, 0);
        AppRun.idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            shown.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        List<String> expected = new ArrayList<>(dashboard.deviceIDList.subList(dashboard.deviceIDList.size() - shown.size() + 1, dashboard.deviceIDList.size()));
        expected.add("");
        assertEquals(expected, shown);
        bar.getChildAt(0).findViewById(R.id.fab).performClick();
        assertEquals(shown.get(0), map_fragment.currentlyTrackedDevice);

        List<String> rows = AppRun.scrolledToEnd(main, R.id.nav_delete, R.id.deleteRecycler);
        assertEquals(dashboard.deviceIDList.subList(dashboard.deviceIDList.size() - rows.size(), dashboard.deviceIDList.size()), rows);
        assertEquals("phone 10", rows.get(rows.size() - 1));
        ((RecyclerView) main.findViewById(R.id.deleteRecycler)).getChildAt(0).findViewById(R.id.users_item_layout).performClick();
        AppRun.idle();
        assertEquals(rows.get(0), ((TextView) main.findViewById(R.id.dialog_device)).getText().toString());
    }
}
