package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.StringUtils;

import java.util.TreeMap;

import customer.account.AppSession;
import customer.map.MapMarker;

/**
 * Map-independent base of the location map fragments (AMap for China, Google elsewhere). It
 * keeps the location being shown or picked in its state, reads it from the arguments ("lat",
 * "lng", "city", "address", "mark", "mark_drawable", "picking_location", "header",
 * "focus_on_current_location", "show_current_position", "map_target", "map_use"), and hands a
 * picked location to the host activity when it is a LocationResultListener.
 */
public abstract class CustomLocationFragment extends BaseFragment {

    /** Builds the info window of a marker; null leaves the map's default window. */
    public interface InfoViewFactory {
        View createInfoView(MapMarker marker);
    }

    /** A host that takes the picked location: "lat", "lng", "address", "city". */
    public interface LocationResultListener {
        void populateResult(Bundle data);
    }

    public static class LocationState extends FragmentState {
        public double mLat;
        public double mLng;
        public String mCity;
        public String mAddress;
        public boolean mMarkMode;
        public int mMarkDrawableID;
        public boolean mPickingLocation;
        public boolean mFocusOnCurrentLocation;
        public boolean mShowCurrentPosition;
        public boolean mShowHeader = true;
        /** 1 zooms in as far as the map goes on the location. */
        public int map_target;
        /** Markers besides the location, by marker id. */
        public TreeMap<String, MapMarker> mOtherLocations = new TreeMap<String, MapMarker>();
    }

    public InfoViewFactory infoViewFactory;
    /** Shows the address of the location. */
    protected TextView addressView;
    /** What the location is picked for, e.g. "common_address". */
    protected String mapUse;
    /** The zoom level the map shows a location at. */
    protected float scale = 16f;

    @Override
    protected FragmentState createState() {
        return new LocationState();
    }

    @Override
    public LocationState getState() {
        return (LocationState) getFragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mapUse = getArguments().getString("map_use");
            if (savedInstanceState == null) {
                readState(getArguments());
            }
        }
    }

    private void readState(Bundle data) {
        LocationState state = getState();
        state.mLat = data.getDouble("lat", 0.0);
        state.mLng = data.getDouble("lng", 0.0);
        state.mCity = data.getString("city");
        state.mAddress = data.getString("address");
        state.mMarkMode = data.getBoolean("mark", false);
        state.mMarkDrawableID = data.getInt("mark_drawable", 0);
        state.mPickingLocation = data.getBoolean("picking_location", false);
        state.mFocusOnCurrentLocation = data.getBoolean("focus_on_current_location", false);
        state.mShowCurrentPosition = data.getBoolean("show_current_position", false);
        state.mShowHeader = data.getBoolean("header", true);
        if (data.containsKey("map_target")) {
            state.map_target = data.getInt("map_target");
        }
    }

    /**
     * Shows a new location given like the arguments: a coordinate when both parts are set,
     * else the address in its city.
     */
    public void loadState(Bundle data) {
        readState(data);
        LocationState state = getState();
        if (addressView != null) {
            addressView.setText(state.mAddress);
        }
        if (state.mLat != 0.0 && state.mLng != 0.0) {
            onCoordinateSet(state.mLat, state.mLng);
        } else if (!StringUtils.isEmpty(state.mAddress) || !StringUtils.isEmpty(state.mCity)) {
            onAddressResolved(state.mCity, state.mAddress);
        }
    }

    /** The picked location as a bundle, also handed to a LocationResultListener host. */
    protected Bundle buildResultBundle() {
        LocationState state = getState();
        Bundle data = new Bundle();
        data.putDouble("lat", state.mLat);
        data.putDouble("lng", state.mLng);
        data.putString("address", state.mAddress);
        data.putString("city", state.mCity);
        if (getActivity() instanceof LocationResultListener) {
            ((LocationResultListener) getActivity()).populateResult(data);
        }
        return data;
    }

    public boolean isAttached() {
        return isAttachedToActivity();
    }

    /** Whether the user's own position is known: a chosen address or a location fix. */
    protected boolean hasValidLocation() {
        return AppSession.getInstance().currentAddressInfo != null || LocationTracker.getInstance().isReady();
    }

    protected View getInfoView(MapMarker marker) {
        return infoViewFactory == null || marker == null ? null : infoViewFactory.createInfoView(marker);
    }

    /** Places the location marker at the coordinate. */
    protected abstract void onCoordinateSet(double lat, double lng);

    /** Looks up the coordinate of an address in a city, then places the marker. */
    protected abstract void onAddressResolved(String city, String address);

    /** Puts the other markers of the state on the map. */
    protected abstract void onLocationReady();

    /** Moves the map to the coordinate. */
    public abstract void onLocationChanged(double lat, double lng);

    /** Shows the user's own position. */
    public abstract void onMapLoaded();

    /** Adds a marker. */
    public abstract void onMarkerSelected(MapMarker marker);

    /** Removes the marker with the id. */
    public abstract void onTitleChanged(String id);

    /** Removes the markers with the tag. */
    public abstract void onHintChanged(String tag);

    /** Centres the map on the marker with the id and opens its info window. */
    public void onCityChanged(String id) {
    }

    /** Marks a new location with the given icon. */
    protected void onLocationMarked(double lat, double lng, int iconID) {
    }
}
