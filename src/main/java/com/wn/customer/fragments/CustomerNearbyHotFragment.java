/*
 * Shows a swipeable grid of category shortcut tiles above a pull-to-refresh list of entities near
 * either the picked address or the device location, filtered by a distance radius chosen from the
 * action bar dropdown. The radius index lives in HotState, is persisted under
 * PREFERRED_DISTANCE_INDEX and is mirrored into AppSession.distanceFilter. Every radius or address
 * change clears the list and calls onAddressChanged, which asks locationManager for both the
 * entity page and the tile categories, with this fragment as callback. onCategoriesLoaded then
 * fills the tiles. Bus events, activity results and a static flag each reach the same
 * clear-and-reload path.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerNearbyActivity;
import com.wn.wnbase.activities.PublicWelfareListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.entity.DistanceOption;
import customer.homepage.HomepageCategory;
import customer.state.StateView;
import customer.tagged.EmptyTagOne;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 周边热点界面
 * 
 */
public class CustomerNearbyHotFragment extends CustomerEntityListFragment implements ActionBar.OnNavigationListener, View.OnClickListener {

    /**
     * Log tag for the debug messages in reloadDistanceFilter and locationInitialized.
     */
    private final static String TAG = "CustomerNearbyHotFragment";

    /**
     * Page container for the shortcut tiles; onFling moves it one page at a time, and onDetach
     * stops any automatic flipping.
     */
    private ViewFlipper shortcutFlipper;
    /**
     * Parallel to shortcutImages and shortcutNames: index i in all three arrays is the slot filled
     * from category i in onCategoriesLoaded, and each array holds 25 slots.
     */
    private LinearLayout[] shortcutLayouts;
    private ImageView[] shortcutImages;
    private TextView[] shortcutNames;

    /**
     * Built in a fixed order on each onCreate; the dropdown position and the stored preference
     * index both address this list, so index 1 means the 1km entry.
     */
    private ArrayList<DistanceOption> distanceOptions; // e.g. 500m, 1km

    /**
     * True when the display is narrower than 1080 pixels; it picks image 0 rather than image 1
     * from each category's image array.
     */
    private boolean smallScreen;
    /**
     * One of four page dots under the flipper; updateIndicators darkens the one matching
     * currentPage.
     */
    private ImageView firstIndicator;
    private ImageView secondIndicator;
    private ImageView thirdIndicator;
    private ImageView fourthIndicator;
    /**
     * Flipper page shown, kept in 0..3 by wrap-around in onFling; it is not stored in HotState, so
     * each new fragment instance starts at 0.
     */
    private int currentPage = 0;
    /**
     * Static, so any code can set it; the next onResume of any instance consumes it by clearing
     * the list and reloading, then resets it to false.
     */
    public static boolean refreshOnResume = false;

    /**
     * Shared by the flipper and every tile through their touch listeners, so a horizontal swipe
     * anywhere over the shortcut area pages the flipper.
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

        // This override and the ones below defer to the default listener; only onFling changes
        // behaviour.
        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return super.onSingleTapUp(ev);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            return super.onSingleTapConfirmed(ev);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY)
        {
            // Only horizontal travel counts: more than 50 pixels either way flips a page, and less
            // returns false so the touch is not consumed; vertical distance and velocities are
            // ignored.
            try {
                // right to left swipe
                if (e1.getX() - e2.getX() > 50) {
                    shortcutFlipper.setInAnimation(getActivity(), R.anim.view_transition_in_left);
                    shortcutFlipper.setOutAnimation(getActivity(), R.anim.view_transition_out_left);
                    shortcutFlipper.showNext();
                    // Wraps forward: on page 3 a left swipe calls showNext and currentPage goes to
                    // 4, then back to 0, matching the four indicators.
                    currentPage++;
                    if (currentPage == 4) {
                        currentPage = 0;
                    }
                    updateIndicators();
                    return true;
                } else if (e2.getX() - e1.getX() > 50) {

                    shortcutFlipper.setInAnimation(getActivity(), R.anim.view_transition_in_right);
                    shortcutFlipper.setOutAnimation(getActivity(), R.anim.view_transition_out_right);
                    shortcutFlipper.showPrevious();
                    // Wraps backward: on page 0 a right swipe gives -1, which is reset to 3.
                    currentPage--;
                    if (currentPage == -1) {
                        currentPage = 3;
                    }
                    updateIndicators();
                    return true;
                }
            } catch (Exception e) {}
            return false;
        }
    });

    /**
     * Per-fragment state for this screen. mFirstLoad is true only between a fresh onCreate and the
     * first onResume, and mCurrentDistanceFilterIndex indexes distanceOptions.
     */
    protected static class HotState extends ListState {
        protected boolean mFirstLoad;
        protected int mCurrentDistanceFilterIndex; // e.g. 0 - 500m, 1 - 1km
    }

    /**
     * Lets the base list fragment work on the same HotState object that createState made.
     */
    @Override
    public ListState getListState() {
        return getHotState();
    }

    @Override
    public void onResume() {
        // The static flag forces a full reload before the base resume runs; the list is cleared
        // first so onAddressChanged requests from offset 0.
        if (refreshOnResume) {
            refreshOnResume = false;
            if (getHotState().mHotEntityList != null) {
                getHotState().mHotEntityList.clear();
                adapter.notifyDataSetChanged();
                onAddressChanged();
            }
        }
        super.onResume();

        // On the first resume the index was just read in onCreate, so the preference is re-read
        // only on later resumes, after another screen may have changed it.
        if (!getHotState().mFirstLoad) {

            reloadDistanceFilter();

        }
        getHotState().mFirstLoad = false;
        // Registration happens on each resume and unregistration in onStop, so dataChange and
        // locationInitialized are delivered only between those two calls.
        WNBaseApplication.getBus().register(this);

    }

    /**
     * Casts the base fragment state, which holds because createState always returns a HotState.
     */
    public HotState getHotState() {
        return (HotState) getFragmentState();
    }

    @Override
    protected BaseFragment.FragmentState createState() {
        return new HotState();
    }

    /**
     * Stops the flipper when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (shortcutFlipper != null) {
            shortcutFlipper.stopFlipping();
        }
    }

    /**
     * Order matters: each entry's position is the index stored in preferences and selected in the
     * dropdown, and its second string is the value getDistanceFilter sends with the nearby
     * request.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initDistanceOptions();

        // The preference is read only on a fresh creation, not on a restore. The screen width is
        // measured every time.
        if (savedInstanceState == null) {
            String index = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
            // An empty setting defaults to index 1 (1km); a stored value past the end, such as "9"
            // with seven options, is also reset to 1.
            if (TextUtils.isEmpty(index)) {
                getHotState().mCurrentDistanceFilterIndex = 1;
            } else {
                getHotState().mCurrentDistanceFilterIndex = Integer.parseInt(index);
            }

            if (getHotState().mCurrentDistanceFilterIndex >= distanceOptions.size()) {
                getHotState().mCurrentDistanceFilterIndex = 1;
            }

            // Publishes the chosen radius value, such as "1km", to the session so code outside
            // this fragment reads the same filter.
            AppSession.getInstance().distanceFilter = this.getDistanceFilter();

            // Marks the index as freshly read, so the next onResume skips reloadDistanceFilter.
            getHotState().mFirstLoad = true;
        }

        // 获取屏幕参数，以判断加载大屏还是小屏的位图
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A display 1080 pixels wide or wider counts as large; one 720 pixels wide counts as
        // small.
        if (dm.widthPixels >= 1080) {
            smallScreen = false;
        } else {
            smallScreen = true;
        }

    }

    /**
     * Resets all four dots to the light image, then darkens the one for currentPage; a value
     * outside 0..3 leaves all four light.
     */
    private void updateIndicators() {
        firstIndicator.setImageResource(R.drawable.lgray_circle);
        secondIndicator.setImageResource(R.drawable.lgray_circle);
        thirdIndicator.setImageResource(R.drawable.lgray_circle);
        fourthIndicator.setImageResource(R.drawable.lgray_circle);
        if (currentPage == 0) {
            firstIndicator.setImageResource(R.drawable.gray_circle);
        } else if (currentPage == 1) {
            secondIndicator.setImageResource(R.drawable.gray_circle);
        } else if (currentPage == 2) {
            thirdIndicator.setImageResource(R.drawable.gray_circle);
        } else if (currentPage == 3) {
            fourthIndicator.setImageResource(R.drawable.gray_circle);
        }

    }

    /**
     * Maps the state index to the request value: index 3 gives "5km", and an index at or past the
     * list size falls back to "1km".
     */
    private String getDistanceFilter() {
        // e.g. 0 - 500m, 1 - 1km
        int index = getHotState().mCurrentDistanceFilterIndex;
        if (index >= distanceOptions.size()) {
            return "1km"; // 默认值
        } else {
            DistanceOption distanceOption = distanceOptions.get(index);
            return distanceOption.value;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any exception from unregistering, such as when the fragment is not registered, is
        // swallowed so onStop completes.
        try {
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {}
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up appends: the list is kept, so onAddressChanged requests from an offset equal to
        // the current row count; it is ignored while a request is loading.
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            onAddressChanged();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down restarts: clearing the list makes the request offset 0, and notifying the
        // adapter first removes the old rows at once.
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            getHotState().mHotEntityList.clear();
            adapter.notifyDataSetChanged();
            onAddressChanged();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing before inflating keeps items from being added twice each time the menu is
        // prepared.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_entity_hot_nearby, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_nearby:
                // Anchors the address picker to the view of the action bar item.
                showAddressMenu(activity.findViewById(R.id.action_nearby));
                return true;
            // These items are consumed with no action, so they never reach the base class handler.
            case R.id.life_service:
            case R.id.interest_group:
            case R.id.activity:
                return true;
            case R.id.my_interest:
                // Opens CustomerNearbyActivity with category 0.
                openNearbyCategory(0);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openNearbyCategory(int category) {
        // Request code 1000 is the one onActivityResult looks for to check for an address change.
        Intent intent = new Intent(activity, CustomerNearbyActivity.class);
        intent.putExtra("category", category);
        getActivity().startActivityForResult(intent, 1000);
    }

    @Override
    protected void onAddressChanged() {
        // One load combines the current radius with the best location available.
        String distanceFilter = getDistanceFilter();

        updateAddressText();

        double lat = 0.0f;
        double lng = 0.0f;
        String cityName = null;

        // An address picked in the session wins; without one the tracker's fix is used, and if the
        // tracker has no fix yet nothing is requested, leaving locationInitialized to start the
        // load later.
        if (AppSession.getInstance().currentAddressInfo == null) {
            if (LocationTracker.getInstance().isReady()) {
                lat = LocationTracker.getInstance().getLatitude();
                lng = LocationTracker.getInstance().getLongitude();
                cityName = LocationTracker.getInstance().getCity();
            } else {
                return;
            }
        } else {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
            cityName = AppSession.getInstance().currentAddressInfo.getCityName();

        }

        // True only when rows are already shown, that is for an appended page; after a clear it is
        // false.
        shouldScrollTop = (getHotState().mHotEntityList.size() != 0);

        // The row count is the first argument: 0 after a clear, or 20 with twenty rows shown, so
        // callers clear the list when they want results from the start. The callback is held only
        // weakly, so a pending request does not keep the fragment reachable.
        locationManager.findNearbyHotEntity(getHotState().mHotEntityList.size(),
            lat,
            lng,
            distanceFilter,
            cityName,
            new WeakReference<HttpDataManager.HttpCallback>(this));

        // The tile categories are requested for the same city on every load, including page
        // appends.
        locationManager.findEntityCategory(cityName, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_customer_nearby_hot, container, false);

        // Each of the 25 tile views below must exist in the layout, because the arrays are indexed
        // directly by category position.
        shortcutFlipper = (ViewFlipper) view.findViewById(R.id.findout_shortcut_viewflipper_pane);

        shortcutLayouts = new LinearLayout[] {
            (LinearLayout) view.findViewById(R.id.findout_1_layout),
            (LinearLayout) view.findViewById(R.id.findout_2_layout),
            (LinearLayout) view.findViewById(R.id.findout_3_layout),
            (LinearLayout) view.findViewById(R.id.findout_4_layout),
            (LinearLayout) view.findViewById(R.id.findout_5_layout),
            (LinearLayout) view.findViewById(R.id.findout_6_layout),
            (LinearLayout) view.findViewById(R.id.findout_7_layout),
            (LinearLayout) view.findViewById(R.id.findout_8_layout),
            (LinearLayout) view.findViewById(R.id.findout_9_layout),
            (LinearLayout) view.findViewById(R.id.findout_10_layout),
            (LinearLayout) view.findViewById(R.id.findout_11_layout),
            (LinearLayout) view.findViewById(R.id.findout_12_layout),
            (LinearLayout) view.findViewById(R.id.findout_13_layout),
            (LinearLayout) view.findViewById(R.id.findout_14_layout),
            (LinearLayout) view.findViewById(R.id.findout_15_layout),
            (LinearLayout) view.findViewById(R.id.findout_16_layout),
            (LinearLayout) view.findViewById(R.id.findout_17_layout),
            (LinearLayout) view.findViewById(R.id.findout_18_layout),
            (LinearLayout) view.findViewById(R.id.findout_19_layout),
            (LinearLayout) view.findViewById(R.id.findout_20_layout),
            (LinearLayout) view.findViewById(R.id.findout_21_layout),
            (LinearLayout) view.findViewById(R.id.findout_22_layout),
            (LinearLayout) view.findViewById(R.id.findout_23_layout),
            (LinearLayout) view.findViewById(R.id.findout_24_layout),
            (LinearLayout) view.findViewById(R.id.findout_25_layout) };

        // ///////////////////////////////////////////////////
        // 启用手势监听
        // ///////////////////////////////////////////////////
        for (LinearLayout layout : shortcutLayouts) {
            // Each tile hands its touches to the shared detector, whose result decides whether the
            // touch is consumed, so a swipe that starts on a tile still pages the flipper.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        shortcutImages = new ImageView[] {
            (ImageView) view.findViewById(R.id.findout_1_img),
            (ImageView) view.findViewById(R.id.findout_2_img),
            (ImageView) view.findViewById(R.id.findout_3_img),
            (ImageView) view.findViewById(R.id.findout_4_img),
            (ImageView) view.findViewById(R.id.findout_5_img),
            (ImageView) view.findViewById(R.id.findout_6_img),
            (ImageView) view.findViewById(R.id.findout_7_img),
            (ImageView) view.findViewById(R.id.findout_8_img),
            (ImageView) view.findViewById(R.id.findout_9_img),
            (ImageView) view.findViewById(R.id.findout_10_img),
            (ImageView) view.findViewById(R.id.findout_11_img),
            (ImageView) view.findViewById(R.id.findout_12_img),
            (ImageView) view.findViewById(R.id.findout_13_img),
            (ImageView) view.findViewById(R.id.findout_14_img),
            (ImageView) view.findViewById(R.id.findout_15_img),
            (ImageView) view.findViewById(R.id.findout_16_img),
            (ImageView) view.findViewById(R.id.findout_17_img),
            (ImageView) view.findViewById(R.id.findout_18_img),
            (ImageView) view.findViewById(R.id.findout_19_img),
            (ImageView) view.findViewById(R.id.findout_20_img),
            (ImageView) view.findViewById(R.id.findout_21_img),
            (ImageView) view.findViewById(R.id.findout_22_img),
            (ImageView) view.findViewById(R.id.findout_23_img),
            (ImageView) view.findViewById(R.id.findout_24_img),
            (ImageView) view.findViewById(R.id.findout_25_img),

        };

        shortcutNames = new TextView[] {
            (TextView) view.findViewById(R.id.findout_1_name),
            (TextView) view.findViewById(R.id.findout_2_name),
            (TextView) view.findViewById(R.id.findout_3_name),
            (TextView) view.findViewById(R.id.findout_4_name),
            (TextView) view.findViewById(R.id.findout_5_name),
            (TextView) view.findViewById(R.id.findout_6_name),
            (TextView) view.findViewById(R.id.findout_7_name),
            (TextView) view.findViewById(R.id.findout_8_name),
            (TextView) view.findViewById(R.id.findout_9_name),
            (TextView) view.findViewById(R.id.findout_10_name),
            (TextView) view.findViewById(R.id.findout_11_name),
            (TextView) view.findViewById(R.id.findout_12_name),
            (TextView) view.findViewById(R.id.findout_13_name),
            (TextView) view.findViewById(R.id.findout_14_name),
            (TextView) view.findViewById(R.id.findout_15_name),
            (TextView) view.findViewById(R.id.findout_16_name),
            (TextView) view.findViewById(R.id.findout_17_name),
            (TextView) view.findViewById(R.id.findout_18_name),
            (TextView) view.findViewById(R.id.findout_19_name),
            (TextView) view.findViewById(R.id.findout_20_name),
            (TextView) view.findViewById(R.id.findout_21_name),
            (TextView) view.findViewById(R.id.findout_22_name),
            (TextView) view.findViewById(R.id.findout_23_name),
            (TextView) view.findViewById(R.id.findout_24_name),
            (TextView) view.findViewById(R.id.findout_25_name) };

        firstIndicator = (ImageView) view.findViewById(R.id.first_choose);
        // 默认显示第一page的indicator
        firstIndicator.setImageResource(R.drawable.gray_circle);
        secondIndicator = (ImageView) view.findViewById(R.id.second_choose);
        thirdIndicator = (ImageView) view.findViewById(R.id.third_choose);
        fourthIndicator = (ImageView) view.findViewById(R.id.four_choose);

        entityListView = (PullToRefreshListView) view.findViewById(R.id.hot_entity_list_view);
        // BOTH enables pull-down, which restarts the list, and pull-up, which loads the next page.
        entityListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = entityListView.getRefreshableView();

        // Keeps the list scrolled to its end whenever its data changes, so appended rows come into
        // view.
        actualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        entityListView.setOnRefreshListener(this);

        listPanel = (RelativeLayout) view.findViewById(R.id.container_view);
        // Its loading state is what the refresh and dropdown handlers check before starting
        // another request.
        stateView = new StateView(activity, listPanel);

        adapter = new CustomerEntityListFragment.EntityListAdapter(activity);
        entityListView.setAdapter(adapter);

        addressView = (TextView) view.findViewById(R.id.current_location);
        emptyView = (TextView) view.findViewById(R.id.tv_no_entities);

        entityListView.setOnItemClickListener(this);

        // Positions in this array are used directly as distanceOptions indexes in
        // onNavigationItemSelected, so both must keep the same order.
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(activity,
            R.array.action_findout_list,
            android.R.layout.simple_spinner_dropdown_item);

        activity.getSupportActionBar().setListNavigationCallbacks(list, this);

        // Shows the stored radius in the dropdown each time the view is created.
        activity.getSupportActionBar().setSelectedNavigationItem(getHotState().mCurrentDistanceFilterIndex);

        shortcutFlipper.setOnClickListener(this);

        // ///////////////////////////////////////////////////
        // 启用手势监听
        // ///////////////////////////////////////////////////
        shortcutFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only request code 1000 is handled, the code used by openNearbyCategory and the seckill
        // tile.
        if (requestCode == 1000) {
            // The address counts as changed when exactly one of the state's and the session's
            // addresses is null, or when both exist with different IDs; if both are null, nothing
            // reloads.
            boolean addressChanged = false;
            if (getHotState().mAddressInfo != null && AppSession.getInstance().currentAddressInfo == null) {
                addressChanged = true;
            }

            if (getHotState().mAddressInfo == null && AppSession.getInstance().currentAddressInfo != null) {
                addressChanged = true;
            }

            if (getHotState().mAddressInfo != null
                && AppSession.getInstance().currentAddressInfo != null
                && getHotState().mAddressInfo.getAddressID() != AppSession.getInstance().currentAddressInfo
                .getAddressID())
            {
                addressChanged = true;
            }

            if (addressChanged) {
                // A changed address clears the list so the reload starts from offset 0.
                getHotState().mHotEntityList.clear();
                adapter.notifyDataSetChanged();
                onAddressChanged();
            }
        }
    }

    /**
     * Bus handler for the location-ready event; it acts only on the first event for this state.
     */
    @com.squareup.otto.Subscribe
    public void locationInitialized(EmptyTagOne event) {
        Log.d(TAG, "onLocationInitializedEventEvent");
        // Later events only log. The first sets mLocationGotten and, when no address is picked,
        // loads with the tracker fix that an earlier onAddressChanged call may have lacked.
        if (getHotState().mLocationGotten) {
            Log.d(TAG, "onLocationInitializedEventEvent");
        } else {
            getHotState().mLocationGotten = true;
            if (AppSession.getInstance().currentAddressInfo == null) {
                Log.d(TAG, "refreshEntityInfo");
                onAddressChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @com.squareup.otto.Subscribe
    public void dataChange(DataChange data) {
        // Type 4 refreshes only the address label, and type 9 re-reads the stored radius and
        // reloads if it differs; other types are ignored, including type 8, which this fragment
        // posts.
        if (data.getType() == 4) {
            updateAddressText();
        } else if (data.getType() == 9) {
            reloadDistanceFilter();
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // While a request is loading the new choice is rejected: the dropdown is set back to the
        // current index and false is returned.
        if (stateView.getState() == StateView.State.STATE_LOADING) {
            activity.getSupportActionBar().setSelectedNavigationItem(getHotState().mCurrentDistanceFilterIndex);
            return false;
        }

        // e.g. 0 - 500m, 1 - 1km
        getHotState().mCurrentDistanceFilterIndex = itemPosition;
        // State, session value and preference are updated together, so reloadDistanceFilter on a
        // later resume finds no change and does not reload again.
        AppSession.getInstance().distanceFilter = this.getDistanceFilter();
        SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX",
            "" + getHotState().mCurrentDistanceFilterIndex);

        getHotState().mHotEntityList.clear();
        adapter.notifyDataSetChanged();

        // Posts the change to other bus subscribers before this fragment reloads.
        WNBaseApplication.getBus().post(new DataChange(8, 2));

        onAddressChanged();

        return true;
    }

    @Override
    public void onClick(View v) {

        v.getId();

    }

    /**
     * Parses the setting the same way onCreate does: an empty setting gives 1, and an index past
     * the end also gives 1.
     */
    private void reloadDistanceFilter() {
        Log.d(TAG, "reloadDistanceFilter");
        String index = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
        int newFilter = 0;
        if (TextUtils.isEmpty(index)) {
            newFilter = 1;
        } else {
            newFilter = Integer.parseInt(index);
        }

        if (newFilter >= distanceOptions.size()) {
            newFilter = 1;
        }

        // An unchanged index returns before the list is touched, so resuming without a preference
        // change keeps the loaded rows.
        if (newFilter == getHotState().mCurrentDistanceFilterIndex) {
            Log.d(TAG, "reloadDistanceFilter no change");
            return;
        }

        getHotState().mCurrentDistanceFilterIndex = newFilter;

        AppSession.getInstance().distanceFilter = this.getDistanceFilter();

        // The dropdown selection is set only in list navigation mode; in any other mode only the
        // state and the session change.
        if (activity.getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            activity.getSupportActionBar().setSelectedNavigationItem(getHotState().mCurrentDistanceFilterIndex);
        }

        getHotState().mHotEntityList.clear();
        adapter.notifyDataSetChanged();

        onAddressChanged();

    }

    @Override
    protected void onCategoriesLoaded() {

        // Category i fills slot i of the three tile arrays.
        for (int i = 0; i < getHotState().entityCategories.size(); i++) {

            final HomepageCategory entityCategory = getHotState().entityCategories.get(i);

            // Index 0 of the category's image array is used on small screens and index 1 on wide
            // ones.
            imageLoader.displayImage(entityCategory.getCategory_images()[smallScreen ? 0 : 1],
                shortcutImages[i]);

            shortcutNames[i].setText(entityCategory.getCategory_name());

            // The tag string is parsed once, here, and the listener captures the resulting int.
            final int tag = Integer.valueOf(entityCategory.getCategory_tag());

            shortcutLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tag 0 opens CustomerNearbyActivity with the seckill extra. Tags 999, 997 and
                    // 998 act only when the host is a CustomerMainTabActivity: 997 and 998 set
                    // isAssignWorkNow to true and to false before updating badges. Tag 301 opens
                    // PublicWelfareListActivity, and any other tag opens the nearby activity with
                    // that tag as its category.
                    if (tag == 0) {
                        // 本时段秒杀, tag为0
                        Intent intent = new Intent(activity, CustomerNearbyActivity.class);
                        intent.putExtra("seckill", true);
                        getActivity().startActivityForResult(intent, 1000);
                    } else if (tag == 999) {
                        if (getActivity() instanceof CustomerMainTabActivity)
                            ((CustomerMainTabActivity) getActivity()).startRetryTimer();
                    } else if (tag == 997) {
                        if (getActivity() instanceof CustomerMainTabActivity) {
                            AppSession.getInstance().isAssignWorkNow = true;
                            ((CustomerMainTabActivity) getActivity()).updateMomentsBadges();
                        }
                    } else if (tag == 998) {
                        if (getActivity() instanceof CustomerMainTabActivity) {
                            AppSession.getInstance().isAssignWorkNow = false;
                            ((CustomerMainTabActivity) getActivity()).updateMomentsBadges();
                        }
                    } else if (tag == 301) {
                        // 公益活动
                        startActivity(new Intent(getActivity(), PublicWelfareListActivity.class));
                    } else {
                        openNearbyCategory(tag);
                    }
                }
            });
        }
    }

}
