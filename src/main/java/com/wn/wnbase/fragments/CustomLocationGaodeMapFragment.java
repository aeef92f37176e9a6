/*
 * A map fragment built on the AMap 2D SDK that shows one picked point, optionally the user's own
 * position, and a set of extra keyed markers with custom info windows. Data moves both ways
 * through one GeocodeSearch: an address and city are geocoded into a coordinate, and a tapped or
 * marked coordinate is reverse-geocoded into an address. Both results are written into the shared
 * state from getState() and end in buildResultBundle(). initMap runs once, when the view is first
 * inflated, and must come before onActivityCreated, which clears the map and replays the stored
 * state. Extra markers live in otherMarkers, keyed by MapMarker id, with their data kept in the
 * state's mOtherLocations so they can be redrawn.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.activities.CommonMapActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.map.MapMarker;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The fragment is its own info window adapter, marker click listener and geocode listener, so
 * every map and geocoder callback lands on this instance and reads the same state.
 */
public class CustomLocationGaodeMapFragment extends CustomLocationFragment implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private MapView mapView = null;
    private AMap map = null;
    private LinearLayout mapPanel;
    private View rootView;

    /**
     * Marker for the user's position; showCurrentPosition removes it and adds a new one on each
     * call.
     */
    private Marker currentMarker;
    /**
     * The single picked or resolved point; placeMarker removes it before drawing the next one, so
     * at most one is on the map.
     */
    private Marker pointMarker;
    /**
     * Last tapped or marked coordinate in map space; onRegeocodeSearched redraws pointMarker from
     * it once the address arrives.
     */
    private LatLng pickedLatLng;

    /**
     * Markers keyed by MapMarker id, which is also set as the marker title; as a TreeMap with
     * natural ordering it rejects null keys on get and put.
     */
    private TreeMap<String, Marker> otherMarkers;

    private TextView headerLabel;
    private float minZoom;
    /**
     * Read from the map in initMap; used whenever map_target is 1 to zoom the camera all the way
     * in.
     */
    private float maxZoom;

    /**
     * One instance serves both directions; its replies arrive in onGeocodeSearched and
     * onRegeocodeSearched.
     */
    private GeocodeSearch geocodeSearch = null;

    /**
     * Loading overlay over mapPanel, set to loading when a query is sent and cleared in the
     * matching callback.
     */
    private StateView statePanel;

    /**
     * Static, so it is shared by every instance; it is read only in initMap on the non-picking
     * path, so it must be set before the view is first created.
     */
    public static boolean disableMapClick = false;

    public static CustomLocationGaodeMapFragment newInstance(Bundle args) {
        CustomLocationGaodeMapFragment fragment = new CustomLocationGaodeMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in initMap so it exists before onActivityCreated and
        // onLocationReady fill it.
        otherMarkers = new TreeMap<String, Marker>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is recreated, the existing rootView, map and markers are reused
        // and initMap does not run again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.page_map_gaode_location, container, false);
            initMap(rootView, savedInstanceState);
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Bus registration depends on mShowCurrentPosition, and onDestroyView unregisters on the
        // same flag, so the flag must stay unchanged between the two calls to keep them paired.
        if (getState().mShowCurrentPosition) {
            WNBaseApplication.getBus().register(this);
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        if (getState().mShowCurrentPosition) {
            WNBaseApplication.getBus().unregister(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mapView is null after onDestroy, so saving state then is skipped.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    private void initMap(View rootView, Bundle savedInstanceState) {

        mapPanel = (LinearLayout) rootView.findViewById(R.id.map_panel);

        mapView = (MapView) rootView.findViewById(R.id.gaode_map_view);
        // The MapView gets the saved bundle before getMap, so the map state written by
        // onSaveInstanceState is restored.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();

        maxZoom = map.getMaxZoomLevel();
        minZoom = map.getMinZoomLevel();

        map.setInfoWindowAdapter(this);
        map.setOnMarkerClickListener(this);

        headerLabel = (TextView) rootView.findViewById(R.id.map_header_label);

        addressView = (TextView) rootView.findViewById(R.id.address_label);
        addressView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        // With the header hidden, the address label is hidden too, although its text is still
        // updated later.
        if (getState().mShowHeader) {
            headerLabel.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
            // The header text changes only for the "common_address" use; otherwise the layout's
            // own text stays.
            if (!StringUtils.isEmpty(mapUse) && "common_address".equals(mapUse)) {
                headerLabel.setText(getString(R.string.map_choose_common_address));
            }
        } else {
            headerLabel.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        }

        statePanel = new StateView(getActivity(), mapPanel);

        geocodeSearch = new GeocodeSearch(getActivity());
        geocodeSearch.setOnGeocodeSearchListener(this);

        // Picking mode: a tap stores the coordinate, draws the marker at once and starts a reverse
        // geocode for its address.
        if (getState().mPickingLocation) {

            map.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    getState().mLat = latLng.latitude;
                    getState().mLng = latLng.longitude;

                    Log.d("CustomLocationBaiduMapFragment", "lang " + getState().mLat + "lng" + getState().mLng);

                    pickedLatLng = latLng;
                    // The marker is drawn before the address is known; onRegeocodeSearched draws
                    // it again from pickedLatLng when the reply arrives.
                    placeMarker(com.wn.wnbase.util.CoordinateConverter.convert(latLng));

                    reverseGeocode(latLng);
                }
            });

        } else {
            AMapOptions aMapOptions = new AMapOptions();
            aMapOptions.compassEnabled(false);
            aMapOptions.scrollGesturesEnabled(false);
            aMapOptions.zoomGesturesEnabled(false);
            aMapOptions.zoomControlsEnabled(false);
            aMapOptions.scaleControlsEnabled(false);
            // Outside picking mode all gestures and controls are switched off through UiSettings,
            // leaving a fixed preview.
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setScaleControlsEnabled(false);

            // Tapping the preview opens CommonMapActivity with the stored coordinate as the "lat"
            // and "lng" extras, not the tapped point.
            if (!disableMapClick) {
                map.setOnMapClickListener(new AMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        Intent intent = new Intent(getActivity(), CommonMapActivity.class);
                        intent.putExtra("lat", getState().mLat);
                        intent.putExtra("lng", getState().mLng);
                        startActivity(intent);
                    }
                });
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All markers are cleared before the stored state is drawn again.
        map.clear();

        addressView.setText(getState().mAddress);

        // An address with a city takes priority and is geocoded; otherwise a coordinate is used
        // only when both parts are non-zero, so mLat 31.2 with mLng 0 draws no point at all.
        if (!StringUtils.isEmpty(getState().mAddress) && !StringUtils.isEmpty(getState().mCity)) {
            onAddressResolved(getState().mCity, getState().mAddress);
        } else if (getState().mLat != 0 && getState().mLng != 0) {

            pickedLatLng = new LatLng(getState().mLat, getState().mLng);

            onCoordinateSet(getState().mLat, getState().mLng);
            markLatLng(getState().mLat, getState().mLng);
        }

        // Runs on every path, so the stored extra markers are redrawn even when no point was set.
        onLocationReady();
    }

    @Override
    protected void onAddressResolved(String city, String address) {
        // Null inputs become empty strings so the empty check below and the query builders get
        // text.
        if (city == null) {
            city = "";
        }

        if (address == null) {
            address = "";
        }

        // city is required but address is not required.
        Log.d("CustomLocationBaiduMapFragment", "getLocationFromCityAndAddress " + city + " " + address);

        // With no address the city is passed as both the place name and the city, so the geocoder
        // locates the city itself.
        if (TextUtils.isEmpty(address)) {
            GeocodeQuery query = new GeocodeQuery(city, city);
            geocodeSearch.getFromLocationNameAsyn(query);
            statePanel.setState(StateView.State.STATE_LOADING);
        } else {
            GeocodeQuery query = new GeocodeQuery(address, city);
            geocodeSearch.getFromLocationNameAsyn(query);

            statePanel.setState(StateView.State.STATE_LOADING);
        }
    }

    private void markLatLng(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        reverseGeocode(latLng);
    }

    private void reverseGeocode(LatLng latLng) {
        // The query uses a search radius of 200 and the "autonavi" coordinate type as given; the
        // reply comes back asynchronously through onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);

        statePanel.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs the fragment's lifecycle calls forwarded to it.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // The own-position marker is rebuilt on each resume so it follows the latest location.
        if (getState().mShowCurrentPosition) {
            showCurrentPosition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling mapView makes onSaveInstanceState skip it after destruction.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        Log.d("CustomLocationBaiduMapFragment", "On Destroy");
    }

    @Override
    protected void onCoordinateSet(double lat, double lng) {
        LatLonPoint point = new LatLonPoint(lat, lng);
        placeMarker(point);
    }

    /**
     * Replaces the point marker. If the view is not focused on the current location, the camera
     * centres on the point at zoom scale; if map_target is 1 it then moves again to maxZoom. For
     * example, with focus off and map_target 1 the camera moves twice and ends at maxZoom.
     */
    private void placeMarker(LatLonPoint latLonPoint) {
        if (pointMarker != null) {
            pointMarker.remove();
        }

        pointMarker = null;

        if (!getState().mFocusOnCurrentLocation) {
            map.moveCamera(com.amap.api.maps2d.CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(latLonPoint), scale));
        }
        if (getState().map_target == 1) {
            map.moveCamera(com.amap.api.maps2d.CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(latLonPoint), maxZoom));
        }
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(com.wn.wnbase.util.CoordinateConverter.convert(latLonPoint));
        // The marker can only be dragged in mark mode.
        markerOption.draggable(getState().mMarkMode);
        // A mark icon ID of 0 or below falls back to the default place icon.
        if (getState().mMarkDrawableID > 0) {
            markerOption.icon(BitmapDescriptorFactory.fromResource(getState().mMarkDrawableID));
        }else {
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_place));
        }
        markerOption.visible(true);
        // Anchoring at 0.5, 0.5 centres the icon on the coordinate instead of placing its bottom
        // there.
        markerOption.anchor(0.5f, 0.5f);

        pointMarker = map.addMarker(markerOption);

    }

    @Override
    public void onLocationChanged(double dLatitude, double dLongitude) {
        // Unlike placeMarker, this move does not depend on mFocusOnCurrentLocation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(new LatLonPoint(dLatitude, dLongitude)), scale));
        if (getState().map_target == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(new LatLonPoint(dLatitude, dLongitude)), maxZoom));
        }
    }

    @Override
    public void onMapLoaded() {
        showCurrentPosition();
    }

    /**
     * Draws the own-position marker only when the base class reports a valid location and the map
     * exists. A stored current address in AppSession wins over the tracker's coordinate. The
     * camera follows only when mFocusOnCurrentLocation is set, the opposite of placeMarker's
     * check, so only one of the two centres the camera unless map_target is 1.
     */
    private void showCurrentPosition() {
        if(hasValidLocation()) {
            if (map != null) {
                if (currentMarker != null) {
                    currentMarker.remove();
                }

                currentMarker = null;

                LatLonPoint point;

                if (AppSession.getInstance().currentAddressInfo == null) {
                    point = new LatLonPoint(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude());
                } else {
                    CommonAddress address = AppSession.getInstance().currentAddressInfo;
                    point = new LatLonPoint(address.getLat(), address.getLng());
                }

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(com.wn.wnbase.util.CoordinateConverter.convert(point));
                markerOption.draggable(false);
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bubble_me));
                markerOption.visible(true);
                markerOption.anchor(0.5f, 0.5f);

                currentMarker = map.addMarker(markerOption);

                if (getState().mFocusOnCurrentLocation) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(point), scale));
                }
                if (getState().map_target == 1) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(com.wn.wnbase.util.CoordinateConverter.convert(point), maxZoom));
                }

                // Asks the view to redraw from any thread after the marker and camera changes.
                mapView.postInvalidate();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
        // Replies can arrive after the fragment is detached; returning early avoids getString and
        // getActivity on a detached fragment.
        if (!isAttached()) {
            return;
        }

        // The loading state is cleared before the result is checked, so it also ends when the
        // lookup fails.
        statePanel.setState(StateView.State.STATE_NULL);

        // A code of 0 counts as success, and only the first address in the list is used.
        if (geocodeResult != null
                && resultCode == 0
                && geocodeResult.getGeocodeAddressList() != null
                && geocodeResult.getGeocodeAddressList().size() > 0) {
            GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
            if (address.getLatLonPoint() == null) {
                Toast.makeText(getActivity(), getString(R.string.cannot_get_geo_from_address), Toast.LENGTH_LONG).show();
            } else {
                getState().mLat = address.getLatLonPoint().getLatitude();
                getState().mLng = address.getLatLonPoint().getLongitude();

                // The marker goes to the geocoded point, not to pickedLatLng, before the result
                // bundle is rebuilt from the new coordinate.
                placeMarker(address.getLatLonPoint());

                buildResultBundle();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.cannot_get_geo_from_address), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
        if (!isAttached()) {
            return;
        }

        statePanel.setState(StateView.State.STATE_NULL);

        if (regeocodeResult != null
                && resultCode == 0
                && regeocodeResult.getRegeocodeAddress() != null
                && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {

            // pickedLatLng is set by a tap, by onActivityCreated and by onLocationMarked, so the
            // marker is redrawn on those paths; a geocoded point leaves it unchanged.
            if (pickedLatLng != null) {
                placeMarker(com.wn.wnbase.util.CoordinateConverter.convert(pickedLatLng));
            }

            // Address and city are both stored, so the next onActivityCreated takes the geocoding
            // branch instead of the coordinate branch.
            getState().mAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            getState().mCity = regeocodeResult.getRegeocodeAddress().getCity();

            addressView.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());

            buildResultBundle();
        } else {
            Toast.makeText(getActivity(), getString(R.string.cannot_get_address_from_geo), Toast.LENGTH_LONG).show();
        }
    }

    @com.squareup.otto.Subscribe
    public void dataChange(DataChange item) {
        if(!isAttached()) {
            Log.d("CustomLocationBaiduMapFragment", "!isAttachedToActivity");
            return;
        }
        if (item.getType() == 4) {
            showCurrentPosition();
        }
    }

    @Override
    public void onMarkerSelected(MapMarker location) {
        // A marker whose id is already present is left as it is, so selecting the same id again
        // does not move it or change its icon.
        Marker marker = otherMarkers.get(location.id);
        if (marker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(com.wn.wnbase.util.CoordinateConverter.convert(new LatLonPoint(location.lat, location.lng)));
            markerOption.draggable(getState().mMarkMode);
            markerOption.icon(BitmapDescriptorFactory.fromResource(location.bubbleDrawableID));
            // The id is used as the title so getInfoWindow and fillInfoWindow can find the
            // MapMarker again.
            markerOption.title(location.id);
            markerOption.visible(true);
            markerOption.anchor(0.5f, 0.5f);

            marker = map.addMarker(markerOption);

            otherMarkers.put(location.id, marker);
            getState().mOtherLocations.put(location.id, location);

            if (location.showInfo) {
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onTitleChanged(String tag) {
        // Removes the marker from the map and drops both map entries for the given key; an unknown
        // key does nothing.
        if (otherMarkers.get(tag) != null) {
            otherMarkers.get(tag).remove();
            otherMarkers.remove(tag);
            getState().mOtherLocations.remove(tag);
        }
    }

    @Override
    protected void onLocationReady() {
        // A put here replaces any earlier entry for the same id. Any exception ends the loop, so
        // locations after a failing one are not drawn.
        try {
            // Every stored other location is re-added, whatever its key.
            for (MapMarker location : getState().mOtherLocations.values()) {

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(com.wn.wnbase.util.CoordinateConverter.convert(new LatLonPoint(location.lat, location.lng)));
                markerOption.draggable(getState().mMarkMode);
                markerOption.icon(BitmapDescriptorFactory.fromResource(location.bubbleDrawableID));
                markerOption.visible(true);
                markerOption.title(location.id);
                markerOption.anchor(0.5f, 0.5f);

                Marker marker = map.addMarker(markerOption);

                otherMarkers.put(location.id, marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHintChanged(String tag) {
        // Removes every stored location whose tag equals the given tag. For example, with a and c
        // tagged "x" and b tagged "y", tag "x" removes a and c.
        if (tag == null || getState().mOtherLocations == null) {
            return;
        }

        // The keys are copied first because onTitleChanged removes entries from mOtherLocations
        // during the loop, which iterating its key set directly would not allow for a standard
        // map.
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(getState().mOtherLocations.keySet());
        for (String key : keys) {
            MapMarker m = getState().mOtherLocations.get(key);
            if (m.tag != null && m.tag.equals(tag)) {
                onTitleChanged(key);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The title holds the location id. A view from getInfoView is used as it is; otherwise the
        // default customer_info layout is built and filled.
        String id = marker.getTitle();

        MapMarker item = getState().mOtherLocations.get(id);
        View v = getInfoView(item);

        if (v == null) {
            v = getActivity().getLayoutInflater().inflate(R.layout.customer_info, null);
            fillInfoWindow(marker, v);
        }

        return v;
    }

    /**
     * Fills three text rows; each is shown only when its text is non-empty and is coloured over
     * its whole length with its own color resource. The location for the title id must exist in
     * mOtherLocations.
     */
    public void fillInfoWindow(Marker marker, View v) {
        String id = marker.getTitle();

        MapMarker item = getState().mOtherLocations.get(id);

        TextView title = (TextView) v.findViewById(R.id.title);
        if (!TextUtils.isEmpty(item.title)) {
            SpannableString content = new SpannableString(item.title);
            content.setSpan(new ForegroundColorSpan(getResources().getColor(item.titleColorID)), 0, content.length(), 0);
            title.setText(content);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView content = (TextView) v.findViewById(R.id.content);
        if (!TextUtils.isEmpty(item.content)) {
            SpannableString c = new SpannableString(item.content);
            c.setSpan(new ForegroundColorSpan(getResources().getColor(item.contentColorID)), 0, c.length(), 0);
            content.setText(c);
            content.setVisibility(View.VISIBLE);
        } else {
            content.setText("");
            content.setVisibility(View.GONE);
        }

        TextView content1 = (TextView) v.findViewById(R.id.content1);
        if (!TextUtils.isEmpty(item.content1)) {
            SpannableString c1 = new SpannableString(item.content1);
            c1.setSpan(new ForegroundColorSpan(getResources().getColor(item.content1ColorID)), 0, c1.length(), 0);
            content1.setText(c1);
            content1.setVisibility(View.VISIBLE);
        } else {
            content1.setText("");
            content1.setVisibility(View.GONE);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds the same default layout as the fallback in getInfoWindow.
        View v = getActivity().getLayoutInflater().inflate(R.layout.customer_info, null);
        fillInfoWindow(marker, v);
        return v;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without a title, such as the point and own-position markers, swallow the click
        // and never show an info window.
        if (marker.getTitle() == null) {
            return true;
        }
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        // Returning true keeps the map's default handling from undoing the toggle.
        return true;
    }

    @Override
    public void onCityChanged(String city) {
        // The given string is looked up as a marker key. changeLatLng pans to the marker without
        // changing the zoom, and a failed move is ignored so the info window still opens.
        Marker marker = otherMarkers.get(city);
        if (marker != null) {
            CameraUpdate position = com.amap.api.maps2d.CameraUpdateFactory.changeLatLng(marker.getPosition());
            try {
                map.moveCamera(position);
            } catch (Exception e) {
            }
            marker.showInfoWindow();
        }
    }

    @Override
    protected void onLocationMarked(double lat, double lng, int iconID) {
        // Follows the same path as a tap in picking mode, but with the caller's icon: store, draw
        // at once, then reverse geocode.
        getState().mMarkDrawableID = iconID;
        getState().mLat = lat;
        getState().mLng = lng;

        pickedLatLng = new LatLng(getState().mLat, getState().mLng);

        onCoordinateSet(getState().mLat, getState().mLng);
        markLatLng(getState().mLat, getState().mLng);
    }

}
