/*
 * Hosts a map screen that swaps between two child map fragments, one for assigning work and one
 * for acquiring it, according to the shared AppSession flag isAssignWorkNow. A distance filter
 * chosen from a fixed list of seven options is stored as an index in the fragment state, persisted
 * under PREFERRED_DISTANCE_INDEX, and mirrored into AppSession.distanceFilter as a string such as
 * "1km". Nearby and distance popups, bus events and activity results update the session and then
 * either rebuild the child (reloadSubFragment) or ask the existing one to reload its helpers
 * (refreshSubFragment). Helper categories are fetched once into AppSession when missing, and the
 * StateView shows loading only for other requests. Bus registration runs from onCreateView to
 * onDestroyView.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.HelperListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.util.ViewUtils;

import com.squareup.otto.Subscribe;
import com.wn.customer.R;
import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.entity.AccountInfo;
import customer.entity.DistanceOption;
import customer.tagged.EmptyTagOne;
import customer.tagged.EmptyTagTwo;
import customer.tagged.DataChange;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.state.StateView;
import customer.listener.OnCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class NearbyHelperMapFragment extends BaseFragment implements ActionBar.OnNavigationListener, HttpDataManager.HttpCallback {

    /**
     * Built in onCreate before any other use; the list position is the index stored in settings
     * and state, and the item id of each distance popup entry.
     */
    private ArrayList<DistanceOption> distanceOptions;

    /**
     * Created on the thread that constructs the fragment; it posts the delayed child reload queued
     * by onResume.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Rebuilds the child map fragment; onResume schedules it and onStop cancels it, so a reload
     * never fires while the fragment is stopped.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadSubFragment();
        }
    };

    /**
     * Per-fragment values kept in the FragmentState that getState() casts back to this type;
     * createState supplies the instance.
     */
    protected static class MapState extends FragmentState {

        /**
         * Position in distanceOptions; loading from settings resets values of 7 or more to 1.
         */
        protected int mCurrentDistanceFilterIndex;

        /**
         * Set once a location is known, either by LocationTracker being ready in onActivityCreated
         * or by the first EmptyTagOne event; the nearby popup refuses the current-location entry
         * until then.
         */
        protected boolean mLocationGotten;

        /**
         * True only for a fresh creation, so the first onResume re-reads the stored distance index
         * once and then clears it.
         */
        protected boolean mFirstLoad;

        /**
         * Raised by a successful result for request code 4002 and consumed by the next onResume,
         * which rebuilds the child.
         */
        protected boolean mRefreshFlag;

        /**
         * Raised by a successful result for request code 4004.
         */
        protected boolean mRefreshForCreateHelper;

    }

    protected StateView stateView;

    public MapState getState() {
        return (MapState) getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        return new MapState();
    }

    private HelperManager categoryLoader;

    private TextView assignWorkText;

    private TextView acquireWorkText;

    /**
     * Index 1 ("1km") is the default used whenever a stored index is missing or too large, so the
     * order of these entries matters.
     */
    private void loadDistanceOptions() {
        distanceOptions = new ArrayList<>();
        distanceOptions.add(new DistanceOption(getString(R.string.within_500m), "500m"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_1km), "1km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_2km), "2km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_5km), "5km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_10km), "10km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_20km), "20km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_50km), "50km"));
    }

    /**
     * Highlights whichever half of the two-part switch matches AppSession.isAssignWorkNow: red
     * background and white text on the active side, white background and light gray text on the
     * other.
     */
    private void updateSegmentButtons() {
        if (AppSession.getInstance().isAssignWorkNow) {
            assignWorkText.setTextColor(getResources().getColor(R.color.White));
            acquireWorkText.setTextColor(getResources().getColor(R.color.light_gray));
            ViewUtils.setBackground(assignWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_red_left_background));
            ViewUtils.setBackground(acquireWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_white_right_background));
        } else {
            assignWorkText.setTextColor(getResources().getColor(R.color.light_gray));
            acquireWorkText.setTextColor(getResources().getColor(R.color.White));
            ViewUtils.setBackground(assignWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_white_left_background));
            ViewUtils.setBackground(acquireWorkText, getResources().getDrawable(R.drawable.work_segment_buttons_red_right_background));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);

        // Must run before the index check below, which compares against the list size.
        loadDistanceOptions();

        // On a restore the state already holds the index, so settings are read only on first
        // creation.
        if (savedInstanceState == null) {
            String distanceIndexString = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
            if (TextUtils.isEmpty(distanceIndexString)) {
                this.getState().mCurrentDistanceFilterIndex = 1;
            } else {
                // Integer.parseInt throws NumberFormatException for a non-numeric stored value.
                // Example: stored "9" parses to 9, which is not below the size 7, so the next
                // check sets it back to 1.
                this.getState().mCurrentDistanceFilterIndex = Integer.parseInt(distanceIndexString);
            }
            if (this.getState().mCurrentDistanceFilterIndex >= distanceOptions.size()) {
                this.getState().mCurrentDistanceFilterIndex = 1;
            }
            // Publishes the chosen value, e.g. "1km" for index 1, so child fragments can read it
            // from the session.
            AppSession.getInstance().distanceFilter = this.getDistanceFilterValue();
            this.getState().mFirstLoad = true;
        }
        // Also used for the category fetch in onActivityCreated and cancelled in onStop.
        categoryLoader = new HelperManager(this.getManagerContext());
    }

    private String getDistanceFilterValue() {
        int index = this.getState().mCurrentDistanceFilterIndex;
        // Falls back to the same value as the default index 1 instead of letting get() throw.
        if (index >= distanceOptions.size()) {
            return "1km";
        }

        DistanceOption distanceOption = distanceOptions.get(index);
        return distanceOption.value;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepares from adding the items again.
        menu.clear();
        this.getActivity().getMenuInflater().inflate(R.menu.menu_nearby_helper, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.work_fragment_layout, container,
                false);
        stateView = new StateView(hostActivity, (RelativeLayout) contentView.findViewById(R.id.container_view));
        // Paired with the unregister in onDestroyView; the @Subscribe methods receive events only
        // while the view exists.
        WNBaseApplication.getBus().register(this);

        assignWorkText = (TextView) contentView.findViewById(R.id.assign_work_text);
        acquireWorkText = (TextView) contentView.findViewById(R.id.acquire_work_text);
        // Sets the switch colours before any click, from whatever mode the session already holds.
        updateSegmentButtons();

        assignWorkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click writes the shared flag, recolours the switch, then replaces the child
                // so the mode and the shown fragment agree.
                AppSession.getInstance().isAssignWorkNow = true;
                updateSegmentButtons();
                reloadSubFragment();
            }
        });

        acquireWorkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSession.getInstance().isAssignWorkNow = false;
                updateSegmentButtons();
                reloadSubFragment();
            }
        });

        return contentView;
    }

    /**
     * Always creates a new child instance and replaces the current one under the tag
     * "sub_map_fragment", so the child starts from scratch; refreshSubFragment later finds it by
     * that tag.
     */
    private void reloadSubFragment() {
        FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment mapFragment;
        if (AppSession.getInstance().isAssignWorkNow) {
            mapFragment = new AssignWorkFragment();
        } else {
            mapFragment = new AcquireWorkMapFragment();
            // The acquire map receives fixed display options plus a country: the account's country
            // when account info exists, otherwise the country code from LocationTracker.
            AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
            Bundle bundle = new Bundle();
            bundle.putString("city", "");
            bundle.putBoolean("mark", true);
            bundle.putBoolean("picking_location", false);
            bundle.putBoolean("header", false);
            bundle.putBoolean("show_current_position", true);
            if (accountInfo == null) {
                bundle.putString("country", LocationTracker.getInstance().getCountryCode());
            } else {
                bundle.putString("country", accountInfo.getCountry());
            }

            bundle.putBoolean("focus_on_current_location", true);
            mapFragment.setArguments(bundle);
        }
        transaction.replace(R.id.map_fragment_container, mapFragment, "sub_map_fragment");
        // commit() is asynchronous, so the new child is not found by tag until the transaction
        // runs.
        transaction.commit();
    }

    /**
     * Asks the attached child to reload its nearby helpers without replacing it; does nothing when
     * no child is attached under the tag yet.
     */
    protected void refreshSubFragment() {
        Fragment subFragment = this.getChildFragmentManager().findFragmentByTag("sub_map_fragment");
        if (subFragment != null) {
            if (subFragment instanceof AssignWorkFragment) {
                ((AssignWorkFragment) subFragment).loadNearbyHelpers();
            } else if (subFragment instanceof AcquireWorkMapFragment) {
                ((AcquireWorkMapFragment) subFragment).refreshNearbyHelpers();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == R.id.action_nearby) {
            // The popup is anchored to the action view found in the host activity by the menu
            // item's id.
            showNearbyMenu((View) this.hostActivity.findViewById(R.id.action_nearby));
            handled = true;
        } else if (id == R.id.action_list) {
            // Anonymous users must log in first; the list opens from the completion callback only
            // after login completes.
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) this.getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent(getActivity(), HelperListActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(new Intent(this.getActivity(), HelperListActivity.class));
            }
            handled = true;
        } else if (id == R.id.action_distance) {
            showDistanceMenu((View) hostActivity.findViewById(R.id.action_distance));
            handled = true;
        } else {
            // Unknown items go to the superclass, whose result is returned unchanged.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a popup from the XML menu plus one entry per common address. Item ids for addresses
     * are list index plus 2, e.g. the third address (index 2) gets id 4, and the click handler
     * subtracts 2 to find it again. The popup is shown only when the session has a common-address
     * list.
     */
    protected void showNearbyMenu(View v) {
        if (hostActivity != null) {
            final PopupMenu popup = new PopupMenu(hostActivity, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.nearby_drop_down_menu, popup.getMenu());
            final Menu menu = popup.getMenu();
            final ArrayList<CommonAddress> commonUseAddress = AppSession.getInstance().getCommonUseAddress();
            if (commonUseAddress != null) {
                // Common addresses get menu ids starting at 2
                for (int i = 2; i < commonUseAddress.size() + 2; i++) {
                    menu.add(0, i, i, (commonUseAddress.get(i - 2)).getAddressName());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Address management opens another screen and leaves the selection
                        // unchanged.
                        if (item.getItemId() == R.id.action_addr_manager) {
                            startActivity(new Intent(getActivity(), CommonAddressActivity.class));
                        } else {
                            item.setChecked(true);
                            if (item.getItemId() == R.id.action_current_addr) {
                                // The session is switched to the current location before the
                                // location check, so when no location is known the session is
                                // already cleared but the child is not refreshed and the popup
                                // stays open.
                                AppSession.getInstance().currentAddressInfo = null;
                                //navigate to current location
                                if (!getState().mLocationGotten) {
                                    //Location is invalid
                                    showToast(getString(R.string.get_current_location_failure));
                                    return true;
                                }
                            } else {
                                //navigate to common address
                                AppSession.getInstance().currentAddressInfo = commonUseAddress
                                        .get(item.getItemId() - 2);
                            }
                            // The child reads AppSession.currentAddressInfo, so it is refreshed
                            // only after that value is set.
                            refreshSubFragment();
                            popup.dismiss();
                        }
                        return true;
                    }
                });

                // Position 0 is skipped; position 1 is treated as the current-location entry and
                // positions from 2 on as common addresses at index i-2.
                for (int i = 1; i < popup.getMenu().size(); i++) {
                    MenuItem menuItem = popup.getMenu().getItem(i);
                    menuItem.setCheckable(true);
                    if (i == 1) {
                        if (AppSession.getInstance().currentAddressInfo == null) {
                            menuItem.setChecked(true);
                        }
                    } else {
                        CommonAddress tmpCommonUseAddress = commonUseAddress.get(i - 2);
                        // An address whose latitude and longitude are both 0 is hidden and
                        // disabled, so it cannot be chosen.
                        if ((tmpCommonUseAddress.getLat() == 0) && (tmpCommonUseAddress.getLng() == 0)) {
                            menuItem.setEnabled(false);
                            menuItem.setVisible(false);
                        } else {
                            menuItem.setVisible(true);
                            // Addresses are matched by address ID, so the entry checked is the one
                            // whose ID equals the session's current address.
                            if (AppSession.getInstance().currentAddressInfo != null
                                    && (tmpCommonUseAddress.getAddressID() == AppSession.getInstance().currentAddressInfo
                                    .getAddressID())) {
                                menuItem.setChecked(true);
                            }

                        }
                    }
                }
                popup.show();
            }
        }

    }

    @Subscribe
    public void locationInitialized(EmptyTagOne event) {
        Log.d("NearbyHelperMapFragment", "onLocationInitializedEventEvent");

        // Only the first location event triggers a refresh; later ones are logged and ignored.
        if (this.getState().mLocationGotten) {
            Log.d("NearbyHelperMapFragment", "onLocationInitializedEventEvent");
        } else {
            this.getState().mLocationGotten = true;
            Log.d("NearbyHelperMapFragment", "refreshEntityInfo");
            refreshSubFragment();
        }
    }

    @Subscribe
    public void refreshAcquireJob(EmptyTagTwo event) {
        // Recolours the switch and rebuilds the child so both follow any change to isAssignWorkNow
        // made elsewhere.
        updateSegmentButtons();
        reloadSubFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the @Subscribe methods from touching views after they are destroyed.
        WNBaseApplication.getBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a restore the child fragment manager brings back the existing child, so the child is
        // built only on fresh creation.
        if (savedInstanceState == null) {
            if (LocationTracker.getInstance().isReady()) {
                this.getState().mLocationGotten = true;
                // Runs before reloadSubFragment, so it reaches only a child that is already
                // attached.
                refreshSubFragment();
            } else {
                this.getState().mLocationGotten = false;
            }
            reloadSubFragment();
        }
        if (AppSession.getInstance().getHelperCategories() == null) {
            // The fragment passes itself to the manager through a WeakReference; results arrive in
            // onStart2, onComplete and onError.
            categoryLoader.fetchHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A session request to refresh the map takes priority: any pending reload is cancelled,
        // one reload is scheduled 2 seconds later, and a pending mRefreshFlag is dropped because
        // that reload covers it.
        if (AppSession.getInstance().refreshHelpMap) {
            refreshHandler.removeCallbacks(refreshRunnable);
            AppSession.getInstance().refreshHelpMap = false;
            refreshHandler.postDelayed(refreshRunnable, 2000L);
            getState().mRefreshFlag = false;
        } else if (getState().mRefreshFlag) {
            reloadSubFragment();
            getState().mRefreshFlag = false;
        }

        // On the first resume the stored index is compared again, catching a change made between
        // onCreate and now.
        if (getState().mFirstLoad) {
            syncDistanceFilter();
        }

        this.getState().mFirstLoad = false;
    }

    @Override
    public void onStart2(String requestTag) {
        if (this.isUiAvailable()) {
            Log.d("NearbyHelperMapFragment", "didStartRequest " + requestTag);
            // The category fetch runs without the loading indicator; any other request shows
            // STATE_LOADING.
            if (!requestTag.equals("get_helper_category")) {
                stateView.setState(StateView.State.STATE_LOADING);
            }
        }
    }

    @Override
    public void onComplete(String requestTag, Boolean result, String errMsg, Object data) {
        if (this.isUiAvailable()) {
            if (requestTag.equals("get_helper_category")) {
                if (result) {
                    // A new list replaces the session's categories; a null array leaves it empty
                    // but non-null, so onActivityCreated will not fetch again. A failed result
                    // leaves the session unchanged.
                    AppSession.getInstance().helperCategories = new ArrayList<Category>();
                    CategoriesResponse categoriesResponse = (CategoriesResponse) data;
                    Category[] categories = categoriesResponse.categories;
                    if (categories != null) {
                        AppSession.getInstance().helperCategories.addAll(Arrays.asList(categories));
                    }
                    HelperManager.loadHelperCategoryState();
                }
            } else {
                // Any other request ends the loading state that onStart2 set.
                stateView.setState(StateView.State.STATE_NULL);
            }
        }
    }

    @Override
    public void onError(String requestTag, int errCode) {
        Log.e("NearbyHelperMapFragment", getString(R.string.server_error) + ", " + requestTag + "  code:" + errCode);
        // Unlike onComplete, this runs without the isUiAvailable check.
        if (!requestTag.equals("get_helper_category")) {
            stateView.setState(StateView.State.STATE_NULL);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        boolean handled;
        // While loading, the selection is rejected by returning false, and state and settings stay
        // unchanged.
        if (this.stateView.getState() == StateView.State.STATE_LOADING) {
            // Do not refresh map until previous operation finish loading.
            handled = false;
        } else {
            getState().mCurrentDistanceFilterIndex = position;
            AppSession.getInstance().distanceFilter = this.getDistanceFilterValue();
            SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "" + getState().mCurrentDistanceFilterIndex);
            refreshSubFragment();
            // When this event comes back to dataChange, the stored index already equals the
            // state's index, so syncDistanceFilter does not refresh a second time.
            WNBaseApplication.getBus().post(new DataChange(8, 2));
            handled = true;
        }
        return handled;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a delayed reload still queued from onResume and any category request in
        // progress, then clears the loading indicator.
        refreshHandler.removeCallbacks(refreshRunnable);
        categoryLoader.cancelRequests();
        this.stateView.setState(StateView.State.STATE_NULL);
    }

    protected void showDistanceMenu(View v) {
        if (hostActivity != null) {
            final PopupMenu popup = new PopupMenu(hostActivity, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.distance_drop_down_menu, popup.getMenu());
            final Menu menu = popup.getMenu();
            // Each option's item id equals its index in distanceOptions, so the click handler uses
            // getItemId() directly as the new index.
            for (int i = 0; i < distanceOptions.size(); i++) {
                menu.add(0, i, i, (distanceOptions.get(i).label));
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    // Same sequence as onNavigationItemSelected: state, session value, stored
                    // setting, child refresh, then the change event; there is no check for a
                    // loading state here.
                    getState().mCurrentDistanceFilterIndex = item.getItemId();
                    AppSession.getInstance().distanceFilter = getDistanceFilterValue();
                    SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX",
                            "" + getState().mCurrentDistanceFilterIndex);
                    refreshSubFragment();
                    WNBaseApplication.getBus().post(new DataChange(8, 2));
                    Log.d("NearbyHelperMapFragment", "reloadDistanceFilter DISTANCE_RANGE_CHANGE");
                    popup.dismiss();
                    return true;
                }
            });

            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem menuItem = popup.getMenu().getItem(i);
                menuItem.setCheckable(true);
                // Checks the item whose popup position equals the current index, unchecking all
                // others.
                if (i == getState().mCurrentDistanceFilterIndex) {
                    menuItem.setChecked(true);
                } else {
                    menuItem.setChecked(false);
                }
            }
            popup.show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results count; the flags set here are acted on later, e.g. mRefreshFlag
        // by the next onResume.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 4002) {
                getState().mRefreshFlag = true;
            } else {
                if (requestCode == 4004) {
                    getState().mRefreshForCreateHelper = true;
                }
            }
        }
    }

    @Subscribe
    public void dataChange(DataChange event) {
        // Only events reporting type 8 re-read the stored distance.
        if (event.getType() != 4 && event.getType() == 8) {
            syncDistanceFilter();
        }
    }

    /**
     * Reads the stored index with the same defaults as onCreate (empty gives 1, 7 or more gives 1)
     * and refreshes the child only when it differs from the state's index. Example: stored "3"
     * while the state holds 1 sets index 3 and distanceFilter "5km", then refreshes.
     */
    private void syncDistanceFilter() {
        int distanceIndex = 1;
        String distanceIndexString = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
        if (!TextUtils.isEmpty(distanceIndexString)) {
            distanceIndex = Integer.parseInt(distanceIndexString);
        }
        if (distanceIndex >= distanceOptions.size()) {
            distanceIndex = 1;
        }

        if (distanceIndex != this.getState().mCurrentDistanceFilterIndex) {
            this.getState().mCurrentDistanceFilterIndex = distanceIndex;
            AppSession.getInstance().distanceFilter = this.getDistanceFilterValue();
            this.refreshSubFragment();
        }
    }

}
