// Stand-in for the Google Maps Polyline: a kept line that can be removed.
package com.google.android.gms.maps.model;

public final class Polyline {
    private final PolylineOptions options;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void remove() {
        removed = true;
    }
}
