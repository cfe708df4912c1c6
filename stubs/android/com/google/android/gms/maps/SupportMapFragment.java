// Stand-in for the Google Maps SupportMapFragment: a support-v4 Fragment whose view is a plain
// FrameLayout holding the markers that the stand-in GoogleMap shows.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private LinearLayout surface;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(getSurface(inflater.getContext()));
        return frame;
    }

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getSurface(getActivity()));
        }
        return map;
    }

    private LinearLayout getSurface(android.content.Context context) {
        if (surface == null) {
            surface = new LinearLayout(context);
            surface.setOrientation(LinearLayout.VERTICAL);
        }
        return surface;
    }
}
