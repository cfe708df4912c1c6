// Stand-in for the Google Maps Marker: a marker the stand-in GoogleMap shows as a view.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final View view;
    private final MarkerOptions options;
    private float anchorU, anchorV;

    public Marker(GoogleMap map, View view, MarkerOptions options) {
        this.map = map;
        this.view = view;
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setInfoWindowAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void hideInfoWindow() {
        // Hides any marker's open window, while the Maps API hides it only when it belongs to this
        // marker.
        map.hideInfoWindow();
    }

    public void remove() {
        map.hideInfoWindow();
        if (view.getParent() != null) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
    }
}
