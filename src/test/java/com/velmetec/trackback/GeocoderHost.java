package com.velmetec.trackback;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's geocoding service, which Robolectric lacks (its Geocoder finds no address): every
 * position has a street address made from its coordinates, "n Grid Road, Square m, USA", and such an
 * address is found again at n/1000, m/1000; other names are found nowhere. Positions south of 60 S
 * (open sea) have no address, and while a test sets offline every lookup fails with an IOException.
 * Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class GeocoderHost {
    static boolean offline;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (offline) throw new IOException("no network");
        if (latitude < -60) return new ArrayList<>();
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, String.format(Locale.US, "%d Grid Road, Square %d, USA",
                Math.round(Math.abs(latitude) * 1000) % 1000, Math.round(Math.abs(longitude) * 1000) % 1000));
        List<Address> addresses = new ArrayList<>();
        addresses.add(address);
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        Matcher m = Pattern.compile("(?i)(\\d+) grid road, square (\\d+)").matcher(name);
        return m.find() ? getFromLocation(Integer.parseInt(m.group(1)) / 1000.0, Integer.parseInt(m.group(2)) / 1000.0,
                maxResults) : new ArrayList<Address>();
    }
}
