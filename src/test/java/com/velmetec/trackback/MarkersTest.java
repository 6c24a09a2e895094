/*
 * Robolectric tests, with native graphics, of the map markers. A device with a saved photo file
 * gets a marker showing that photo, and one without gets a drawn name marker. Each marker is
 * uploaded to the photo server under "marker" plus user ID plus device name. count measures a
 * colour in a marker's head, and uploaded fetches a stored picture, giving null until it exists.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import photoserver.PhotoServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkersTest {
    String user;

    // pixels of the marker's head close to this colour
    static int count(Bitmap marker, int color) {
        // Scans columns 12 to width minus 13 and rows 12 to 31. It counts only pixels with alpha
        // over 200 whose red, green and blue each lie within 59 of the target.
        int n = 0;
        for (int x = 12; x < marker.getWidth() - 12; x++)
            for (int y = 12; y < 32; y++) {
                int p = marker.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 60
                        && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
            }
        return n;
    }

    // the picture the photo server keeps under this name, or null
    static Bitmap uploaded(String name) {
        // Any failure, including a picture not uploaded yet, gives null, which lets idleUntil poll
        // until both uploads exist.
        try (InputStream in = new URL("https://imagehost.example/tracker/pic/" + name + ".png").openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void photoMarkerOrNameMarker() throws Exception {
        int blue = Color.rgb(0, 160, 255);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(blue);
        PhotoServer.start();
        AppRun.device(51.5072, -0.1276);
        dashboard main = AppRun.toDashboard("marker family", "secret1", "my phone");
        user = main.getSharedPreferences("com.velmetec.trackback", Context.MODE_PRIVATE).getString("userID", null);
        // The photo is saved as cat.png before the cat's place arrives, so the cat's marker uses
        // it; the tablet has no such file.
        try (FileOutputStream out = main.openFileOutput("cat.png", Context.MODE_PRIVATE)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppRun.place(user + "/cat/locations", 51.51, -0.12, 0);
        AppRun.place(user + "/tablet/locations", 51.52, -0.10, 0);

        Bitmap cat = dashboard.markerPhotos.get("cat"), tablet = dashboard.markerPhotos.get("tablet");
        // Row 28 at the centre column lies inside the photo area of the cat's marker.
        assertEquals(blue, cat.getPixel(cat.getWidth() / 2, 28));
        assertEquals(0, count(cat, Color.BLACK));
        assertEquals(0, count(tablet, blue));
        // The tablet's marker is drawn with black instead of the photo colour.
        assertTrue(count(tablet, Color.BLACK) > 10);
        RecyclerView bar = map_fragment.recyclerView;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) names.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        // The buttons are this phone, the cat with empty text, the tablet, and the add button,
        // also empty.
        assertEquals("[my phone, , tablet, ]", names.toString());
        assertTrue(AppRun.onMap().contains("tablet") && AppRun.onMap().contains("cat"));
        // each device's marker is uploaded under its own name
        AppRun.idleUntil(() -> uploaded("marker" + user + "cat") != null && uploaded("marker" + user + "tablet") != null);
        AppRun.idle();
        assertTrue(count(uploaded("marker" + user + "cat"), blue) > 10);
        assertEquals(0, count(uploaded("marker" + user + "tablet"), blue));

        // another phone deletes the tablet: it leaves the device list and the map
        FirebaseDatabase.getInstance().getReference(user + "/tablet").removeValue();
        AppRun.idle();
        assertFalse(dashboard.deviceIDList.contains("tablet"));
        assertFalse(AppRun.onMap().toString(), AppRun.onMap().contains("tablet"));
    }
}
