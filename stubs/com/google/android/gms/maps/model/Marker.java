// Stand-in for Google Maps' Marker: a marker on a GoogleMap with its title, snippet, position and
// icon; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private String title;
    private String snippet;
    private LatLng position;
    private BitmapDescriptor icon;

    // map: the marker list of the GoogleMap that added it.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
