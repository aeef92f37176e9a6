// Stand-in for the AMap 2D map SDK map fragment: shows an empty MapView around its AMap.
package com.amap.api.maps2d;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private AMap map = new AMap(null);

    public static MapFragment newInstance(AMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.map = new AMap(options == null ? null : options.camera);
        return fragment;
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(getActivity(), map);
    }
}
