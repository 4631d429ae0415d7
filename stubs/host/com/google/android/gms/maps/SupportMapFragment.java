// Stand-in for Google Maps' SupportMapFragment: a plain light grey view in place of the map; hands
// its GoogleMap stand-in to callbacks on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = new FrameLayout(inflater.getContext());
        v.setBackgroundColor(0xFFE0E0E0);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback cb : waiting) deliver(cb);
        waiting.clear();
    }

    /**
     * Unlike the real method, which must be called on the main thread, this one has no thread
     * check.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) waiting.add(callback);
        else deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                waiting.add(callback);
                return;
            }
            if (map == null) map = new GoogleMap(requireContext().getApplicationContext());
            map.view = getView();
            callback.onMapReady(map);
        });
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.stopLocation();
        super.onDestroyView();
    }
}
