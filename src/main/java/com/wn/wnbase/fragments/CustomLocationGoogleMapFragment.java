/*
 * Shows a location on a Google map hosted in a child map fragment, with a selected-location
 * marker, an optional current-position marker and a set of extra markers keyed by id. Coordinates
 * and address text live in the shared state from getState(). loadState and setupMap either place a
 * marker at a nonzero lat/lng or forward-geocode the city and address. Forward lookups
 * (GeocodeNameTask) and reverse lookups (ReverseGeocodeTask) run in the background and apply their
 * result on the main thread; if the fragment is still attached, each clears the loading state and,
 * on a usable result, calls buildResultBundle. map stays null until the inner fragment's
 * onActivityCreated reaches onMapCreated, and marker placement before then is ignored.
 */
package com.wn.wnbase.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.FontUtil;

import customer.account.AppSession;
import customer.account.CommonAddress;
import com.wn.customer.R;
import customer.tagged.DataChange;
import customer.map.MapMarker;
import customer.state.StateView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CustomLocationGoogleMapFragment extends CustomLocationFragment
        implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    private final String logTag2 = "CustomLocationGoogleMapFragment";


    protected SupportMapFragment mapFragment;
    protected GoogleMap map;
    protected Geocoder geocoder;
    private TextView mapHeaderLabel;
    private StateView statusView;
    /**
     * Coordinate that a reverse-geocode result redraws the selected marker at; while null, no
     * redraw happens.
     */
    private LatLng latLng;
    /**
     * At most one current-position marker is on the map, because the old one is removed before a
     * new one is added.
     */
    private Marker currentPositionMarker;
    /**
     * At most one selected marker is on the map, because onCoordinateSet removes the previous one
     * first.
     */
    private Marker selectedMarker;

    /**
     * Map markers keyed by MapMarker id, kept in step with getState().mOtherLocations so they can
     * be removed by id or tag.
     */
    private TreeMap<String, Marker> otherMarkers;

    public CustomLocationGoogleMapFragment() {
    }

    /**
     * The arguments bundle is read later by loadState for the focus, current-position, header and
     * map_target options.
     */
    public static CustomLocationGoogleMapFragment newInstance(Bundle params) {
        CustomLocationGoogleMapFragment fragment = new CustomLocationGoogleMapFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Geocoder per fragment instance, shared by both background tasks.
        geocoder = new Geocoder(context);

        otherMarkers = new TreeMap<>();
    }

    @Override
    public void loadState(Bundle savedInstanceState) {
        // Missing lat or lng defaults to 0.0, which the checks below treat as no coordinate.
        getState().mLat = savedInstanceState.getDouble("lat", 0.0);
        getState().mLng = savedInstanceState.getDouble("lng", 0.0);
        getState().mCity = savedInstanceState.getString("city");
        getState().mAddress = savedInstanceState.getString("address");
        getState().mMarkMode = savedInstanceState.getBoolean("mark", false);
        getState().mMarkDrawableID = savedInstanceState.getInt("mark_drawable", 0);
        getState().mPickingLocation = savedInstanceState.getBoolean("picking_location", false);
        // These two flags come from the fragment arguments, not from the bundle passed in.
        getState().mFocusOnCurrentLocation = getArguments().getBoolean("focus_on_current_location", false);
        getState().mShowCurrentPosition = getArguments().getBoolean("show_current_position", false);
        // Only when the arguments contain "header" is the value read from the passed bundle,
        // defaulting to true; otherwise the header is always shown.
        if(getArguments().containsKey("header")) {
            getState().mShowHeader = savedInstanceState.getBoolean("header", true);
        }else {
            getState().mShowHeader = true;
        }

        if (getArguments().containsKey("map_target")) {
            getState().map_target = getArguments().getInt("map_target");
        }

        // addressView is dereferenced without a null check, so it must already be bound when
        // loadState runs.
        addressView.setText(getState().mAddress);

        // Both values must be nonzero: lat 0.0 with lng 30.5 falls through to the address branch.
        // With no usable coordinate and empty city and address, nothing is drawn or looked up.
        if (getState().mLat != 0.0 && getState().mLng != 0.0) {
            Log.d(logTag2, "init lang " + getState().mLat + " lng " + getState().mLng);
            onCoordinateSet(getState().mLat, getState().mLng);
        } else if (!StringUtils.isEmpty(getState().mAddress) || !StringUtils.isEmpty(getState().mCity)) {
            onAddressResolved(getState().mCity, getState().mAddress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_location_google_map, container,
                false);

        bindViews(rootView);

        // Paired with the unregister(this) call in onDestroyView under the same flag. The flag must not
        // change in between.
        if(getState().mShowCurrentPosition) {
            WNBaseApplication.getBus().register(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if(getState().mShowCurrentPosition) {
            WNBaseApplication.getBus().unregister(this);
        }

        super.onDestroyView();
    }

    private void bindViews(View rootView) {
        mapHeaderLabel = (TextView) rootView.findViewById(R.id.map_header_label);
        addressView = (TextView) rootView.findViewById(R.id.address_label);
        addressView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        if (getState().mShowHeader) {
            mapHeaderLabel.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(mapUse) &&
                    "common_address".equals(mapUse)) {
                mapHeaderLabel.setText(getString(R.string.map_choose_common_address));
            }
        } else {
            mapHeaderLabel.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        }
        // The status view wraps container_view and shows the loading state while a geocode is in
        // progress.
        statusView = new StateView(getActivity(), (RelativeLayout) rootView.findViewById(R.id.container_view));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Get the GoogleMap object from the fragment
        // After a rotation or process restore the child manager holds the map fragment it recreated.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_frame);
        // A new inner fragment is created only when the child manager has none; the commit is
        // asynchronous, so the map is not ready on return.
        if (mapFragment == null) {
            mapFragment = new InnerMapFragment();
            fm.beginTransaction().replace(R.id.map_frame, mapFragment).commit();
        }
    }

    /**
     * The inner map fragment. A named public static class with a public no-arg constructor, so
     * that the fragment manager can recreate it from saved state; setup runs in its parent once
     * its activity exists.
     */
    public static class InnerMapFragment extends SupportMapFragment {
        public InnerMapFragment() {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ((CustomLocationGoogleMapFragment) getParentFragment()).onMapCreated(savedInstanceState);
        }
    }

    /**
     * Runs once the inner fragment's activity exists. If getMap() yields null at that point,
     * nothing is set up.
     */
    private void onMapCreated(Bundle savedInstanceState) {
        map = mapFragment.getMap();
        if (map != null) {
            // Registered as the map click listener only while picking a location, and always as
            // the marker click listener.
            if (getState().mPickingLocation) {
                map.setOnMapClickListener(this);
            }
            map.setOnMarkerClickListener(this);
            // setupMap runs before the current-position marker is added because it calls
            // map.clear(), which would otherwise remove that marker again.
            setupMap(savedInstanceState);
            if(getState().mShowCurrentPosition) {
                addCurrentPositionMarker();
            }
        }
    }

    public void setupMap(Bundle savedInstanceState) {
        // Removes every marker on the map; the Marker references in the fields are not reset here.
        map.clear();
        if (addressView != null) {
            addressView.setText(getState().mAddress);
        }
        // With a coordinate, the marker is drawn and then drawn again by reverseGeocode, which
        // replaces the first one.
        if (getState().mLat != 0.0 && getState().mLng != 0.0) {
            Log.d(logTag2, "init lang " + getState().mLat + " lng " + getState().mLng);
            latLng = new LatLng(getState().mLat, getState().mLng);
            onCoordinateSet(getState().mLat, getState().mLng);
            reverseGeocode(getState().mLat, getState().mLng);
        } else if (!StringUtils.isEmpty(getState().mAddress) || !StringUtils.isEmpty(getState().mCity)) {
            onAddressResolved(getState().mCity, getState().mAddress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCoordinateSet(double latitude, double longitude) {
        // Before onMapCreated sets map, this does nothing; the coordinate only appears once
        // setupMap reads it from the state.
        if (map != null) {
            if (selectedMarker != null) {
                selectedMarker.remove();
            }
            selectedMarker = null;
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(latitude, longitude));
            // The marker is draggable only while the fragment is picking a location.
            options.draggable(getState().mPickingLocation);
            options.visible(true);
            options.anchor(0.5f, 0.5f);
            // mMarkDrawableID is a drawable resource id; the default 0 from loadState falls back
            // to ic_action_place.
            if(getState().mMarkDrawableID > 0) {
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(getState().mMarkDrawableID));
            }else {
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_action_place));
            }
            // animateCameraTo skips the move when either coordinate is zero, but the marker is
            // still added.
            animateCameraTo(latitude, longitude);
            selectedMarker = map.addMarker(options);
        }
    }

    @Override
    public void onLocationChanged(double latitude, double longitude) {
        // map is not null-checked, so this must only be called after the map exists; the camera
        // jumps without animation to zoom 15.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
    }

    private void addCurrentPositionMarker() {
        // Does nothing until both a valid location and the map exist; the session's current
        // address wins over the tracker's fix.
        if (hasValidLocation() && map != null) {
            if (currentPositionMarker != null) {
                currentPositionMarker.remove();
            }
            currentPositionMarker = null;
            MarkerOptions options = new MarkerOptions();
            LatLng latLng;
            if (AppSession.getInstance().currentAddressInfo == null) {
                latLng = new LatLng(LocationTracker.getInstance().getLatitude(),
                        LocationTracker.getInstance().getLongitude());
            } else {
                CommonAddress commonAddressInfo = AppSession.getInstance().currentAddressInfo;
                latLng = new LatLng(commonAddressInfo.getLat(), commonAddressInfo.getLng());
            }

            options.position(latLng);
            options.draggable(getState().mPickingLocation);
            options.visible(true);
            options.anchor(0.5f, 0.5f);
            options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_bubble_me));

            currentPositionMarker = map.addMarker(options);
        }
    }

    public void animateCameraTo(double latitude, double longitude) {
        // Zero in either coordinate means unset here, matching the checks in loadState and
        // setupMap.
        if (latitude != 0.0 && longitude != 0.0) {
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
        }
    }

    @Override
    public void onMapClick(LatLng position) {
        // The tap is stored in the state first, because reverseGeocode looks up the state values
        // rather than its arguments.
        getState().mLat = position.latitude;
        getState().mLng = position.longitude;
        Log.d(logTag2, "lang " + getState().mLat + "lng" + getState().mLng);
        latLng = position;
        onCoordinateSet(position.latitude, position.longitude);
        reverseGeocode(position.latitude, position.longitude);
    }

    @Override
    protected void onAddressResolved(String city, String address) {
        // The loading state is cleared only in GeocodeNameTask.applyAddress, and only if the
        // fragment is still attached then.
        statusView.setState(StateView.State.STATE_LOADING);
        // The query is "address, city". An empty or null part is left out of the query.
        String query = StringUtils.isEmpty(address) ? city
                : (StringUtils.isEmpty(city) ? address : address + ", " + city);
        // Each call starts a new task; overlapping lookups are applied in the order they finish.
        new GeocodeNameTask().execute(query);
    }

    private void reverseGeocode(double latitude, double longitude) {
        statusView.setState(StateView.State.STATE_LOADING);
        onCoordinateSet(latitude, longitude);
        // Looks up getState().mLat and mLng, so callers must store the coordinate in the state
        // before calling.
        new ReverseGeocodeTask().execute(getState().mLat, getState().mLng);
    }

    /**
     * Delivered only while this fragment is registered on the bus, that is, when
     * mShowCurrentPosition is set. Type 4 redraws the current-position marker; every other type is
     * ignored.
     */
    @com.squareup.otto.Subscribe
    public void dataChange(DataChange keyState) {
        if (!isAttachedToActivity()) {
            Log.d(logTag2, "!isAttachedToActivity");
            return;
        }

        switch (keyState.getType()) {
            case 4:
                addCurrentPositionMarker();
                break;
        }
    }


    @Override
    public void onMarkerSelected(MapMarker marker) {
        // A repeated id is ignored, so the first marker for an id stays; a null id throws from the
        // TreeMap lookup.
        if(otherMarkers.get(marker.id) == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(marker.lat, marker.lng));
            markerOptions.visible(true);
            markerOptions.title(marker.title).snippet(marker.content);
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(marker.bubbleDrawableID));
            markerOptions.anchor(0.5f, 0.5f);
            // map is not null-checked, so markers can only be added once the map exists.
            Marker googleMarker = map.addMarker(markerOptions);
            otherMarkers.put(marker.id, googleMarker);
            // Also saved in the state so onLocationReady can redraw it.
            getState().mOtherLocations.put(marker.id, marker);
        }
    }

    @Override
    public void onTitleChanged(String id) {
        // An unknown id is a no-op; otherwise the marker leaves the map, the local index and the
        // state together.
        if(otherMarkers.get(id) != null) {
            otherMarkers.get(id).remove();
            otherMarkers.remove(id);
            getState().mOtherLocations.remove(id);
        }
    }

    @Override
    protected void onLocationReady() {
        // Redraws every saved marker; put replaces any existing entry for the same id.
        for(MapMarker marker : getState().mOtherLocations.values()) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(marker.lat, marker.lng));
            markerOptions.visible(true);
            markerOptions.title(marker.title).snippet(marker.content);
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(marker.bubbleDrawableID));
            markerOptions.anchor(0.5f, 0.5f);
            Marker googleMarker = map.addMarker(markerOptions);
            otherMarkers.put(marker.id, googleMarker);
        }
    }

    @Override
    public void onHintChanged(String hint) {
        // A null hint removes nothing.
        if(hint != null) {
            // The ids are copied first because onTitleChanged removes entries from otherMarkers
            // during the loop.
            ArrayList<String> removeIDs = new ArrayList<>();
            removeIDs.addAll(otherMarkers.keySet());
            for(String ID : removeIDs) {
                // Each id in otherMarkers is expected to have a state entry; markers whose tag
                // equals the hint are removed.
                MapMarker marker = getState().mOtherLocations.get(ID);
                if(marker.tag != null && marker.tag.equals(hint)) {
                    onTitleChanged(marker.id);
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker googleMarker) {
        // Returning false keeps the map's default click handling, which also centers the camera on
        // the marker.
        googleMarker.showInfoWindow();
        return false;
    }

    @Override
    public void onMapLoaded() {
        addCurrentPositionMarker();
    }

    private class GeocodeNameTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... params) {
            return geocodeName(params);
        }

        @Override
        protected void onPostExecute(Address address) {
            applyAddress(address);
        }

        /*
        * @return The first address with location, or null
         */
        protected Address geocodeName(String... places) {
            // Only the first parameter is used as the query.
            String name = places[0];
            List<Address> addresses = null;
            Address address = null;
            try {
                Log.d(logTag2, "get address from " + name);
                addresses = geocoder.getFromLocationName(name, 1); // should
                // get
                // at
                // most a
                // single
                // result
            } catch (IOException e) {
                // On an I/O failure addresses stays null and the method returns null.
                Log.e(logTag2, e.getLocalizedMessage());
            }

            if ((addresses != null) && addresses.size() > 0) {
                address = addresses.get(0);
            }

            return address;
        }

        protected void applyAddress(Address ret) {
            // A result arriving after detachment is dropped without touching views or state.
            if (!isAttachedToActivity()) {
                return;
            }

            statusView.setState(StateView.State.STATE_NULL);

            // The forward-lookup coordinate is applied only in mark mode; a null result changes
            // nothing beyond clearing the loading state.
            if (getState().mMarkMode) {
                if (ret != null) {
                    getState().mLat = ret.getLatitude();
                    getState().mLng = ret.getLongitude();
                    onCoordinateSet(ret.getLatitude(), ret.getLongitude());
                    // pass the result
                    buildResultBundle();
                }
            }
        }
    }

    /*
    * This task is used to find the address from lat lng coordinate
     */
    private class ReverseGeocodeTask extends AsyncTask<Double, Void, Address> {
        @Override
        protected Address doInBackground(Double... params) {
            return reverseLookup(params);
        }

        @Override
        protected void onPostExecute(Address address) {
            applyAddress(address);
        }

        protected Address reverseLookup(Double... coordinates) {
            // The task expects exactly two parameters: latitude, then longitude.
            double lat = coordinates[0];
            double lng = coordinates[1];
            Address address = null;

            Log.d(logTag2, "FindAddressFromCoordinatesTask " + lat + " " + lng);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                } else {
                    Log.d(logTag2, "FindAddressFromCoordinatesTask failed");
                }
            } catch (IOException e) {
                Log.e(logTag2, e.getLocalizedMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(logTag2, e.getLocalizedMessage());
                e.printStackTrace();
            }
            return address;
        }

        protected void applyAddress(Address address) {
            if (!isAttachedToActivity()) {
                return;
            }

            statusView.setState(StateView.State.STATE_NULL);

            if (address != null) {
                // getMaxAddressLineIndex returns -1 when there are no lines, leaving unit empty.
                // Lines are joined with no separator: "1 Main St" and "Springfield" give "1 Main
                // StSpringfield".
                int lines = address.getMaxAddressLineIndex();
                String unit = "";
                for (int i = 0; i <= lines; i++) {
                    String line = address.getAddressLine(i);
                    unit += line;
                }
                // The state is updated before buildResultBundle so the result carries the new
                // address.
                getState().mAddress = unit;
                // latLng is set only by setupMap and onMapClick(LatLng), not by forward geocoding.
                if (latLng != null) {
                    onCoordinateSet(latLng.latitude, latLng.longitude);
                }
                if (addressView != null) {
                    addressView.setText(unit);
                }
                buildResultBundle();
            }
        }
    }
}
