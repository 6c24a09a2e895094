// Stand-in for Google Maps' UiSettings: the map's on-screen controls and gestures switches.
package com.google.android.gms.maps;

/**
 * The switches are only stored; nothing reads them, so no control or gesture changes, unlike
 * Google Maps.
 */
public class UiSettings {
    private boolean zoomControls = true, mapToolbar = true, compass = true;
    private boolean scrollGestures = true, tiltGestures = true, rotateGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
