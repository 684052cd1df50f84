// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.SupportMapFragment, written from the app's call sites (found with
// findFragmentById(R.id.map) from a <fragment android:name=...> tag, its view shown/hidden,
// getMapAsync with an object or a SAM lambda). An androidx Fragment showing a plain view
// (MapCanvasView); getMapAsync hands its one GoogleMap to the callback, posted on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    private GoogleMap obtainMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext());
        GoogleMap googleMap = obtainMap();
        googleMap.attachView(view);
        view.setMap(googleMap);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.attachView(null);
        super.onDestroyView();
    }

    /** Must be called on the main thread; the callback runs on a later turn of the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) throw new NullPointerException("callback must not be null.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(obtainMap());
            }
        });
    }
}
