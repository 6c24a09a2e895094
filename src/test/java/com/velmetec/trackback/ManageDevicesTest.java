/*
 * Robolectric tests of Manage devices, run with native graphics and a media store shadow. They
 * change a device's photo through the picker, check the upload and a fresh download, delete a
 * device's history and then the device, rename this phone, and repeat a history deletion under a
 * second account. main and user must be set after each sign-in before the helpers run. open drives
 * the drawer and taps a row, pick answers the picker, and download clears local copies so the
 * picture comes from the photo server.
 */
package com.velmetec.trackback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import photoserver.PhotoServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManageDevicesTest.MediaStoreHost.class)
public class ManageDevicesTest {
    /** The phone's media store: reads the picked image from its Uri as Android does (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreHost {
        /**
         * Replaces the media store's getBitmap for this class so that the picked file is decoded
         * from its real bytes; try-with-resources closes the stream, and decodeStream gives null
         * for data it cannot read.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The dashboard in use and its account's user ID, both reassigned after the second sign-in.
     */
    dashboard main;
    String user;

    // opens Manage devices from the drawer and returns its rows, tapping the one named device
    List<String> open(String device) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_delete, 0);
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.deleteRecycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(R.id.userTextView)).getText().toString());
        // indexOf gives -1 when the device has no visible row; getChildAt(-1) then returns null
        // and the click throws NullPointerException.
        list.getChildAt(rows.indexOf(device)).findViewById(R.id.users_item_layout).performClick();
        AppRun.idle();
        assertEquals(device, ((TextView) main.findViewById(R.id.dialog_device)).getText().toString());
        return rows;
    }

    /**
     * The button reads Delete device for another device and Re-name Device for this phone.
     */
    String button() {
        return ((TextView) main.findViewById(R.id.deleteDevice)).getText().toString();
    }

    SharedPreferences prefs() {
        return main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE);
    }

    // changes the open device's photo: the picker answers request 902 with a width x height image
    void pick(int width, int height, int color) throws Exception {
        // A solid-colour bitmap is saved as PNG in the files dir, so that its file Uri can be
        // handed back as the picker's result.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File picked = new File(main.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.changePhoto).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(902, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // Delivers RESULT_OK with the file's Uri as data to the pending request, as a picker
        // would.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.idle();
        assertEquals("Profile photo changed", ShadowToast.getTextOfLatestToast());
    }

    // another phone, without the file, downloads the tablet's uploaded picture
    Bitmap download() {
        // Removing both the file and the in-memory entry leaves the server as the only source of
        // the picture.
        new File(main.getFilesDir(), "tablet.png").delete();
        dashboard.photos.remove("tablet");
        // Runs the map's photo task for the tablet; its result is read from dashboard.photos once
        // the looper is idle, and is null if nothing was stored.
        new map_fragment.getPhoto("tablet", null, null, null, true, null).execute();
        AppRun.idle();
        return dashboard.photos.get("tablet");
    }

    @Test
    public void manageDevices() throws Exception {
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        main = AppRun.toDashboard("manage family", "secret1", "my phone");
        user = prefs().getString("userID", null);
        // Moves this phone to a point different from where the test started.
        AppRun.moveTo(51.5074, -0.1278);
        AppRun.place(user + "/tablet/locations", 51.52, -0.10, 0);
        AppRun.place(user + "/tablet/last", 51.52, -0.10, 0);
        AppRun.place(user + "/tablet/last1", 51.51, -0.11, 0);
        AppRun.idle();
        // Rows follow the device list: this phone first, then the tablet.
        assertEquals("[my phone, tablet]", open("tablet").toString());
        assertEquals("Delete device", button());

        // change photo: the picker answers request 902 with an image, which is uploaded
        int red = Color.rgb(200, 40, 40);
        pick(300, 400, red);
        TreeMap<String, Object> preferences = AppRun.node(user + "/tablet/preferences");
        // The upload marks the device's preferences: newPhoto as the string "true" and
        // newPhotoTime as milliseconds within a minute of now.
        assertEquals("true", preferences.get("newPhoto"));
        assertTrue(Math.abs(Long.parseLong((String) preferences.get("newPhotoTime")) - System.currentTimeMillis()) < 60000);
        Bitmap got = download();
        // A 300 by 400 photo comes back about 75 pixels tall and at most 57 wide, keeping its 3:4
        // shape, since 75 times 0.75 is about 56.
        assertTrue(got.getHeight() >= 73 && got.getHeight() <= 78 && got.getWidth() <= 57);
        assertEquals(red, got.getPixel(got.getWidth() / 2, got.getHeight() / 2));
        // a portrait photo taller than 3890 pixels is scaled to the same height
        pick(1500, 4000, Color.BLUE);
        got = download();
        // A 1500 by 4000 photo ends up with the same 73 to 78 pixel height as the small one.
        assertTrue(got.getHeight() >= 73 && got.getHeight() <= 78);
        assertEquals(Color.BLUE, got.getPixel(got.getWidth() / 2, got.getHeight() / 2));

        main.findViewById(R.id.deleteHistory).performClick();
        AppRun.idle();
        assertEquals("Location history deleted.", ShadowToast.getTextOfLatestToast());
        // Only the last entries are removed; locations and preferences stay.
        assertEquals("[locations, preferences]", AppRun.node(user + "/tablet").keySet().toString());

        main.findViewById(R.id.deleteDevice).performClick();
        AppRun.idle();
        // Deletion reaches the database, the in-memory list, the saved preference set and the map
        // markers.
        assertEquals("[my phone]", AppRun.node(user + "/").keySet().toString());
        assertEquals("[my phone]", dashboard.deviceIDList.toString());
        assertEquals("[my phone]", prefs().getStringSet("deviceIDList", null).toString());
        assertEquals("[my phone]", AppRun.onMap().toString());

        // this device is renamed, not deleted
        assertEquals("[my phone]", open("my phone").toString());
        assertEquals("Re-name Device", button());
        main.findViewById(R.id.deleteDevice).performClick();
        AppRun.idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edittext)).setText("old phone");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("Device re-named old phone", ShadowToast.getTextOfLatestToast());
        // The new name replaces both the stored deviceID and the database key, so the old node is
        // gone.
        assertEquals("old phone", prefs().getString("deviceID", null));
        assertEquals("[old phone]", AppRun.node(user + "/").keySet().toString());
        AppRun.moveTo(51.50, -0.13);
        AppRun.idle();
        // A later move is written under the new name.
        assertEquals(51.50, (Double) ((HashMap) AppRun.node(user + "/old phone").get("locations")).get("latitude"), 0);
        // the old name is gone from the device list, and the renamed device is still this one
        assertEquals("[old phone]", dashboard.deviceIDList.toString());
        assertEquals("[old phone]", open("old phone").toString());
        assertEquals("Re-name Device", button());

        // log out and sign in to another account: Manage devices works on that account's devices
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out returns to login, where the second account signs in; the next activity is a
        // new dashboard.
        AppRun.signIn(AppRun.next(), "second family", "secret2", "new phone");
        main = (dashboard) AppRun.next();
        user = prefs().getString("userID", null);
        // the map's photos and push topics follow the new account and device name too
        assertEquals(user + "new phone", map_fragment.userID + map_fragment.deviceID);
        AppRun.place(user + "/laptop/locations", 51.52, -0.10, 0);
        AppRun.place(user + "/laptop/last", 51.52, -0.10, 0);
        open("laptop");
        main.findViewById(R.id.deleteHistory).performClick();
        AppRun.idle();
        // The laptop had no preferences node, so only locations is left after its history is
        // deleted.
        assertEquals("[locations]", AppRun.node(user + "/laptop").keySet().toString());
    }
}
