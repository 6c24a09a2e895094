// Stand-in for Play services' LocationSettingsStates: which of GPS and network location exist on
// the device (present) and are switched on (usable), as Android's LocationManager reports them.
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isLocationPresent() {
        return gpsPresent || networkPresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }
}
