/*
 * Stand-in for the Huawei Map Kit's SupportMapFragment (see HuaweiMap): a Fragment, also inflated from a layout's
 * <fragment> tag, whose view is the stand-in map. getMapAsync hands that HuaweiMap to the callback, posted on the main
 * looper, once the view exists.
 */
package com.huawei.hms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private HuaweiMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new HuaweiMap(inflater.getContext());
        deliver();
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null || waiting.isEmpty()) return;
        HuaweiMap ready = map;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnMapReadyCallback callback : callbacks) callback.onMapReady(ready);
        });
    }
}
