/*
 * Drives two drop-down filters, search radius and location source, and turns the chosen location
 * into a change notification for subclasses. onResume reloads the saved distance index and the
 * address list into the fragment state, refreshes the labels, and calls updateLocation.
 * updateLocation takes coordinates from the session's chosen common address, or else from the
 * location tracker, and hands them to onLocationChanged. A popup choice writes back to AppSession
 * and the settings store, then runs the same refresh path. Bus events received between onResume
 * and onStop trigger further refreshes.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.widgets.listview.MeasureListView;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.entity.DistanceOption;
import com.squareup.otto.Subscribe;
import customer.tagged.DataChange;
import customer.tagged.EmptyTagOne;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerBaseLocationSelectFragment extends BaseFragment implements
        View.OnClickListener {

    private LinearLayout rangeLayout;
    private LinearLayout locationLayout;
    private TextView locationText;
    private TextView rangeText;

    /**
     * Built in onCreate. A position in this list is the index saved under
     * PREFERRED_DISTANCE_INDEX, so reordering the entries changes what a saved index means.
     */
    private ArrayList<DistanceOption> distanceOptions;
    private List<String> distanceLabels = new ArrayList<String>();
    /**
     * Labels for the location popup: the entries of the action_location_list resource array first,
     * then one label per common address in commonAddresses order.
     */
    private List<String> addressLabels = new ArrayList<String>();

    /**
     * Last location passed to onLocationChanged. It is set to -1/-1 with an empty city and key
     * while no location is available, so the next real fix always counts as a change.
     */
    protected double currentLat;
    protected double currentLng;
    protected String currentCity;

    protected String distanceKey;
    /**
     * Timestamp from DateUtil.now(), renewed only when the coordinates, city or distance key
     * change. Repeated calls with the same inputs reuse it, so subclasses can tell a new query
     * from a repeat.
     */
    protected long requestId;

    private ArrayList<CommonAddress> commonAddresses;

    /**
     * Seven options, from index 0 "500m" to index 6 "50km". distanceLabels is appended to and
     * never cleared, so this runs once per onCreate.
     */
    private void initDistanceOptions() {
        distanceOptions = new ArrayList<DistanceOption>();

        distanceOptions.add(new DistanceOption(getString(R.string.within_500m), "500m"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_1km), "1km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_2km), "2km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_5km), "5km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_10km), "10km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_20km), "20km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_50km), "50km"));

        for (int i = 0; i < distanceOptions.size(); i++) {
            DistanceOption distanceOption = distanceOptions.get(i);

            distanceLabels.add(distanceOption.label);
        }
    }

    /**
     * The selection indexes live in the fragment state returned by createState rather than in
     * fields, which is why getSelectionState can cast getState() to this type.
     */
    protected static class LocationSelectionState extends CustomerEntityListFragment.ListState {
        protected int mCurrentDistanceFilterIndex;
        protected int mCurrentAddressIndex;
    }

    public CustomerBaseLocationSelectFragment.LocationSelectionState getSelectionState() {
        return (CustomerBaseLocationSelectFragment.LocationSelectionState) getState();
    }

    @Override
    protected BaseFragment.FragmentState createState() {
        return new CustomerBaseLocationSelectFragment.LocationSelectionState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        initDistanceOptions();
    }

    /**
     * With no saved value the index is 1, giving key "1km". A saved "9" lies beyond the 7 options
     * and also falls back to 1. The resulting key is then published to AppSession.distanceFilter.
     */
    private void restoreDistanceFilter() {
        String currentDistanceFilter = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");

        if (TextUtils.isEmpty(currentDistanceFilter)) {
            getSelectionState().mCurrentDistanceFilterIndex = 1;
        } else {
            getSelectionState().mCurrentDistanceFilterIndex = Integer
                    .parseInt(currentDistanceFilter);
        }

        // Fallback to 1km if the current index is a non-existent index.
        if (getSelectionState().mCurrentDistanceFilterIndex >= distanceOptions.size()) {
            getSelectionState().mCurrentDistanceFilterIndex = 1;
        }

        AppSession.getInstance().distanceFilter = getDistanceKey();
    }

    /**
     * Rebuilt on every resume so newly saved common addresses appear. The selection defaults to
     * index 1. If the session holds a chosen address, the label equal to its name, ignoring case,
     * is selected. The loop does not break, so the last match wins: labels [A, B, Home, home] with
     * name "HOME" give index 3.
     */
    private void loadAddressOptions() {
        addressLabels.clear();
        Collections.addAll(addressLabels, getResources().getStringArray(R.array.action_location_list));

        commonAddresses = AppSession.getInstance().getCommonUseAddress();
        if (commonAddresses != null){
            for (CommonAddress _address : commonAddresses){
                addressLabels.add(_address.getAddressName());
            }
        }

        // Index 1 is the row that selectAddress treats as having no chosen address, meaning the
        // tracker position is used.
        getSelectionState().mCurrentAddressIndex = 1;

        if (AppSession.getInstance().currentAddressInfo != null){
            getSelectionState().mAddressInfo = AppSession.getInstance().currentAddressInfo;

            for (int i = 0; i < addressLabels.size(); i++) {

                if (getSelectionState().mAddressInfo.getAddressName().equalsIgnoreCase(addressLabels.get(i))) {
                    getSelectionState().mCurrentAddressIndex = i;
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreDistanceFilter();
        loadAddressOptions();
        refreshLabels();

        // Paired with the unregister call in onStop. Any exception is swallowed so that resume
        // carries on.
        try {
            WNBaseApplication.getBus().register(this);
        } catch (Exception e) {
        }

        // pendingRefresh is inherited. When it is set, updateLocation runs again and the flag is
        // cleared afterwards.
        if (pendingRefresh) {
            updateLocation();
            pendingRefresh = false;
        }
    }

    /**
     * Both indexes must be in range for their lists; restoreDistanceFilter and loadAddressOptions
     * set them before the first call. Ends in updateLocation, so every label refresh also
     * re-evaluates the location.
     */
    private void refreshLabels() {

        rangeText.setText(distanceLabels.get(getSelectionState().mCurrentDistanceFilterIndex));
        locationText.setText(addressLabels.get(getSelectionState().mCurrentAddressIndex));
        updateLocation();
    }

    /**
     * Subclasses return true to have updateActionBarTitle put the place name in the action bar.
     * Here it returns false, so the title is left alone.
     */
    protected boolean isLocationRequired() {
        return false;
    }

    /**
     * The title comes from the session's chosen address when one is set, otherwise from the
     * tracker's place name once the tracker is ready. Only the text after the first 省 and then
     * after the first 市 is kept, so "A省B市C区" becomes "C区". Results longer than 10 characters go
     * through StringUtils.truncate. The host activity is cast to ActionBarActivity.
     */
    protected void updateActionBarTitle() {
        if (AppSession.getInstance().currentAddressInfo == null){
            if (LocationTracker.getInstance().isReady()) {
                if (isLocationRequired()) {
                    String locationName = LocationTracker.getInstance().getPlaceName();

                    if (locationName.contains("省")) {
                        locationName = locationName.substring(
                                locationName.indexOf("省") + 1,
                                locationName.length());
                    }

                    if (locationName.contains("市")) {
                        locationName = locationName.substring(
                                locationName.indexOf("市") + 1,
                                locationName.length());
                    }

                    if (locationName.length() > 10) {
                        locationName = StringUtils.truncate(locationName, 10);

                    }

                    ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().setTitle(locationName);
                }
            }
        }else{
                if (isLocationRequired()) {
                    String locationName = AppSession.getInstance().currentAddressInfo.getAddress();

                    if (locationName.contains("省")) {
                        locationName = locationName.substring(
                                locationName.indexOf("省") + 1,
                                locationName.length());
                    }

                    if (locationName.contains("市")) {
                        locationName = locationName.substring(
                                locationName.indexOf("市") + 1,
                                locationName.length());
                    }

                    if (locationName.length() > 10) {
                        locationName = StringUtils.truncate(locationName, 10);

                    }

                    ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().setTitle(locationName);
                }
        }
    }

    /**
     * A chosen common address takes precedence over the tracker. With neither available, the
     * cached values are reset and the method returns without notifying. Otherwise
     * onLocationChanged is called on every run, with a fresh requestId only when something differs
     * from the cached values.
     */
    private void updateLocation() {

        String selectedDistanceKey = getDistanceKey();
        double latitude;
        double longitude;
        String city;

        if (AppSession.getInstance().currentAddressInfo == null){

            if (!LocationTracker.getInstance().isReady()) {
                currentLat = -1;
                currentLng = -1;
                currentCity = "";
                distanceKey = "";
                return;

            }else {
                latitude = LocationTracker.getInstance().getLatitude();
                longitude = LocationTracker.getInstance().getLongitude();
                city = LocationTracker.getInstance().getCity();
            }
        }else {
            latitude = AppSession.getInstance().currentAddressInfo.getLat();
            longitude = AppSession.getInstance().currentAddressInfo.getLng();
            city = AppSession.getInstance().currentAddressInfo.getCityName();
        }

        updateActionBarTitle();

        // The doubles are compared exactly, so any change in latitude, longitude, city or distance
        // key starts a new request.
        if (latitude != currentLat || longitude != currentLng
                || !TextUtils.equals(city, currentCity) || !TextUtils.equals(selectedDistanceKey, distanceKey)) {
            requestId = DateUtil.now();

            currentLat = latitude;
            currentLng = longitude;
            currentCity = city;
            distanceKey = selectedDistanceKey;
        }

        onLocationChanged(requestId, distanceKey, currentCity, currentLat,
                currentLng);
    }

    /**
     * rangeText and locationText must be bound here before onResume's refreshLabels writes to
     * them.
     */
    public void bindViews(View rootView) {
        rangeLayout = (LinearLayout) rootView.findViewById(R.id.layout_rang);
        rangeLayout.setOnClickListener(this);

        locationLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_location);
        locationLayout.setOnClickListener(this);

        rangeText = (TextView) rootView.findViewById(R.id.tv_rang);
        locationText = (TextView) rootView.findViewById(R.id.tv_location);
    }

    /**
     * One method serves both popups. rangeMode, taken from the anchor's id, decides the row
     * layout, which index is highlighted and what a click does.
     */
    private void showPopup(LinearLayout layout, final List<String> options) {

        final boolean rangeMode = layout.getId() == R.id.layout_rang;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.popup_homepage, null);

        final MeasureListView listView = (MeasureListView) contentView
                .findViewById(R.id.measureListView);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return position;
            }

            public String getLabel(int position) {
                return options.get(position);
            }

            @Override
            public Object getItem(int position) {
                return getLabel(position);
            }

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            rangeMode ? R.layout.item_popup_rang
                                    : R.layout.item_popup_location, null);
                }

                TextView textView = (TextView) convertView
                        .findViewById(R.id.text);

                textView.setText(getLabel(position));

                // The row matching this popup's current index is drawn in #55ACEE, and all other
                // rows in #333333.
                if ((rangeMode && getSelectionState().mCurrentDistanceFilterIndex == position)
                        || (!rangeMode && getSelectionState().mCurrentAddressIndex == position)) {
                    textView.setTextColor(Color.parseColor("#55ACEE"));
                } else {
                    textView.setTextColor(Color.parseColor("#333333"));
                }

                return convertView;
            }
        });

        // Focusable, full width and wrap height, shown 1 pixel below the tapped layout.
        final PopupWindow popup = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(layout, 0, 1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                popup.dismiss();

                if (rangeMode) {
                    selectDistance(position);
                } else {
                    // Location row 0 opens the common-address screen, or the login flow when no
                    // account is present. It never becomes the selection.
                    if (position == 0){

                        if (AppSession.getInstance().getAccountInfo() == null){
                            startLoginActivity(true, false);
                        }else {
                            startActivity(new Intent(getActivity(), CommonAddressActivity.class));
                        }

                    }else {
                        selectAddress(position);
                    }
                }
            }
        });

    }

    /**
     * Opens the application's home activity class, optionally clearing the task, passes the
     * another_device_login flag, then finishes the current activity.
     */
    protected void startLoginActivity(boolean clearStack, boolean isReloginAnotherDevice) {
        Intent intent = new Intent(getActivity(), WNBaseApplication.getAppInstance()
                .getHomeActivityClass());

        if (clearStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("another_device_login", isReloginAnotherDevice);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The index is saved as a string so restoreDistanceFilter can parse it on the next resume.
     * AppSession.distanceFilter is updated before the labels and location are refreshed.
     */
    private void selectDistance(int position) {
        getSelectionState().mCurrentDistanceFilterIndex = position;
        AppSession.getInstance().distanceFilter = getDistanceKey();
        SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", ""
                + getSelectionState().mCurrentDistanceFilterIndex);

        refreshLabels();
        updateLocation();
    }

    /**
     * Row 1 clears the session address so the tracker position is used. A row n of 2 or more maps
     * to commonAddresses[n-2], so row 3 is the second saved address. An address with zero latitude
     * or longitude, or an empty city, shows a message and leaves the session address unchanged.
     */
    private void selectAddress(int position) {
        getSelectionState().mCurrentAddressIndex = position;

        if (getSelectionState().mCurrentAddressIndex == 1){
            AppSession.getInstance().currentAddressInfo = null;
        }else {
            // Common addresses follow the two fixed entries of the list
            final CommonAddress common = this.commonAddresses.get(position - 2);

            if (common.getLat() == 0 || common.getLng() == 0 || TextUtils.isEmpty(common.getCityName())){
                showMessage("该地址信息不完善，请先完善信息.");
                return;
            }

            AppSession.getInstance().currentAddressInfo = commonAddresses.get(position - 2);
        }

        refreshLabels();
        updateLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_rang:
            showPopup(rangeLayout, distanceLabels);
            break;

        case R.id.layout_location:
            showPopup(locationLayout, addressLabels);
            break;

        }

    }

    /**
     * Uses the same fallback to index 1 as restoreDistanceFilter, so an index past the end yields
     * "1km" rather than an out-of-range lookup.
     */
    private String getDistanceKey() {
        int currentDistanceFilterIndex = getSelectionState().mCurrentDistanceFilterIndex;
        if (currentDistanceFilterIndex >= distanceOptions.size()) {
            currentDistanceFilterIndex = 1;
        }
        DistanceOption option = distanceOptions
                .get(currentDistanceFilterIndex);
        String selectedDistanceKey = option.key;
        return selectedDistanceKey;
    }

    /**
     * Hook for subclasses. It receives the cached location and key after each updateLocation run
     * that found a location.
     */
    protected void onLocationChanged(long requestId, String distanceKey,
            String currentCity2, double currentLat2, double currentLng2) {

    }

    /**
     * Bus event. The location is refreshed only while isActive() is true, which lets a location
     * that becomes ready after resume reach onLocationChanged.
     */
    @Subscribe
    public void locationInitialized(EmptyTagOne locationInitialized) {
        if (isActive()) {
            updateLocation();
        }
    }

    /**
     * Only events of type 13 rebuild the host's options menu; all other types are ignored.
     */
    @Subscribe
    public void dataChange(DataChange dataChange) {
        if (dataChange.getType() == 13) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Unregisters from the bus before super.onStop and ignores any exception.
     */
    @Override
    public void onStop() {
        try {
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {
        }

        super.onStop();
    }

}
