package com.velmetec.trackback;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

// Helpers shared by the screens: context unwrapping, login name <-> e-mail form, locations,
// addresses, push topics and background downloads.
public class utils {

    // The Activity behind a context, unwrapping ContextWrappers; null when there is none.
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // A login name becomes an e-mail as login.attemptLogin does it: when there is no "@",
    // spaces become "=" and "@notgmail.com" is added.
    public static String loginNameToEmailForm(String email) {
        if (!email.contains("@")) {
            // split(" ") in login drops trailing spaces, so they are dropped here too
            email = email.replaceAll(" +$", "").replace(" ", "=") + "@notgmail.com";
            Log.e("DEBUG", "fixed email: " + email);
        }
        return email;
    }

    // Undoes loginNameToEmailForm: "my=phone@notgmail.com" gives "my phone". Any other e-mail is
    // returned as it is, null gives null.
    public static String emailFormToLoginName(String email) {
        if (email == null) {
            return null;
        }
        if (email.endsWith("@notgmail.com")) {
            return email.substring(0, email.length() - "@notgmail.com".length()).replace("=", " ");
        }
        return email;
    }

    // The newest last known location of the enabled providers, or null.
    public static LatLng quickLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e("DEBUG", "quickLocation: " + e);
        }
        if (best == null) {
            return null;
        }
        return new LatLng(best.getLatitude(), best.getLongitude());
    }

    // The first address line Geocoder gives for the position, or null.
    public static String addressUpdater(double lat, double lng, String device, Context context) {
        Geocoder gc = new Geocoder(context);
        try {
            List<Address> addresses = gc.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.e("DEBUG", "addressUpdater for " + device + ": " + e);
        }
        return null;
    }

    // Degrees for the EXIF rotate values, else 0.
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    // Subscribes this install to the push topic.
    public static void subscribeToChannels(Context context, String topic) {
        Log.e("DEBUG", "subscribing to " + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    // GETs a Geocoding API answer and puts results[0].formatted_address into
    // dashboard.addresses for the device.
    public static class JsonFromHttpUrl extends AsyncTask<Void, Void, String> {
        String url;
        String device;

        public JsonFromHttpUrl(String url, String device) {
            this.url = url;
            this.device = device;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                JSONObject json = new JSONObject(serverHandler.read(connection.getInputStream()));
                return json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
            } catch (Exception e) {
                Log.e("DEBUG", "JsonFromHttpUrl " + url + ": " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String address) {
            if (address != null) {
                dashboard.addresses.put(device, address);
            }
        }
    }

    // Downloads the image, scales it by the screen density passed as scale and shows it in the view.
    public static class bitmapUrlToImageView extends AsyncTask<Void, Void, Bitmap> {
        String url;
        ImageView imageView;
        double scale;

        public bitmapUrlToImageView(String url, ImageView imageView, double scale) {
            this.url = url;
            this.imageView = imageView;
            this.scale = scale;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap == null) {
                    Log.e("DEBUG", "bitmapUrlToImageView: no image at " + url);
                    return null;
                }
                int width = (int) Math.round(bitmap.getWidth() * scale);
                int height = (int) Math.round(bitmap.getHeight() * scale);
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Exception e) {
                Log.e("DEBUG", "bitmapUrlToImageView " + url + ": " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
