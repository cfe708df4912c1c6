// Stand-in for the Google Maps Polyline: a kept line that can be removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void remove() {
        removed = true;
    }
}
