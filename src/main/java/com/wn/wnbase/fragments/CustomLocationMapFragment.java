/*
 * Hosts one location map fragment, picked from the "country" argument, and forwards calls to it. A
 * country of "cn" or "+86", in any case, gets the Gaode fragment; any other value gets the Google
 * one. Both receive the same arguments and use this fragment as their info view factory. Most
 * forwarding methods skip the call while locationFragment is null, which holds before
 * onActivityCreated and after onDestroy.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wn.wnbase.application.AppLog;

import com.wn.customer.R;
import customer.map.MapMarker;

public class CustomLocationMapFragment extends BaseFragment implements CustomLocationFragment.InfoViewFactory{
    CustomLocationFragment locationFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "country" argument must be present; a missing value throws on the equalsIgnoreCase
        // call.
        String country = getArguments().getString("country");
        FragmentManager fm = getChildFragmentManager();
        if (!country.equalsIgnoreCase("cn") && !country.equalsIgnoreCase("+86")) {
            locationFragment = CustomLocationGoogleMapFragment.newInstance(getArguments());
            locationFragment.infoViewFactory = this;
            fm.beginTransaction().add(R.id.map_container, locationFragment,
                    "fragmentGoogleMap").commit();
        } else {
            locationFragment = CustomLocationGaodeMapFragment.newInstance(getArguments());
            locationFragment.infoViewFactory = this;
            fm.beginTransaction()
                    .add(R.id.map_container,
                    locationFragment, "fragmentGaodeMap").commit();
        }
    }

    /**
     * No null check, so this must only be called after onActivityCreated has created the child.
     */
    public void loadArguments(Bundle arguments) {
        locationFragment.loadState(arguments);
    }

    public void addMarker(MapMarker marker) {
        if(locationFragment != null) {
            locationFragment.onMarkerSelected(marker);
        }
    }

    public void removeLocationsByTag(String tag) {
        if(locationFragment != null) {
            locationFragment.onHintChanged(tag);
        }
    }

    public void refreshCurrentPosition() {
        if(locationFragment != null) {
            locationFragment.onMapLoaded();
        }
    }

    public void moveCameraTo(double latitude ,double longitude) {
        if(locationFragment != null) {
            locationFragment.onLocationChanged(latitude, longitude);
        }
    }

    public void moveCameraToZoom(double latitude ,double longitude, int target) {
        if(locationFragment != null) {
            locationFragment.onLocationMarked(latitude, longitude, target);
        }
    }

    @Override
    public View createInfoView(MapMarker marker) {
        return null;
    }

    public void removeMarkersByTag(String tag) {
        if(locationFragment != null) {
            locationFragment.onCityChanged(tag);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the forwarding methods become no-ops after destruction.
        locationFragment = null;
        AppLog.log("CustomLocationMapFragment", "On Destroy");
    }
}
