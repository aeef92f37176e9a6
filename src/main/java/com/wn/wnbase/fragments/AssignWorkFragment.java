/*
 * Shows nearby help requests as a swipeable pager with one map page per help, plus a button that
 * opens the help editor and asks for login first when needed. On a fresh start it requests helper
 * categories and nearby helps, and both replies come back through the HttpCallback methods, which
 * branch on the request id. A successful nearby reply keeps only helps with status 2 or less,
 * stores them in the fragment state list and replaces the pager adapter. The list is then reloaded
 * when the fragment restarts before any adapter was built, and when a "grabbed" status change
 * arrives on the event bus.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;

import customer.account.AppSession;
import com.squareup.otto.Subscribe;
import customer.listener.OnCompleteListener;
import customer.entity.AccountInfo;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelpInfo;
import customer.help.HelpsAndAnswersResponse;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

/**
 * Gets request progress through onStart2, onComplete and onError; each one checks the request id
 * to tell the category request from the nearby-helper request.
 */
public class AssignWorkFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    private ViewPager viewPager;
    private CircleIndicator indicator;
    private MyWorksAdapter adapter;
    private HelperManager helperManager;
    private StateView stateView;

    private Button createHelpButton;

    /**
     * Set in onStop when no adapter has been built yet, so a nearby load cut off by cancelAll is
     * repeated in the next onStart.
     */
    private boolean reloadOnStart;

    /**
     * Holds the filtered help list that both the callbacks and the adapter read. It lives in the
     * object returned by getFragmentState, not in a plain field.
     */
    private static class WorkState extends FragmentState {
        private ArrayList<HelpInfo> mHelpers;
    }

    /**
     * The cast holds because createFragmentState always returns a WorkState.
     */
    public WorkState getWorkState() {
        return (WorkState) getFragmentState();
    }

    @Override
    protected FragmentState createFragmentState() {
        return new WorkState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created only on a fresh start, so after recreation the existing state list
        // is kept and not replaced with an empty one.
        if (savedInstanceState == null) {
            getWorkState().mHelpers = new ArrayList<>();
        }
        helperManager = new HelperManager(getManagerContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assign_work, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.assign_work_view_pager);
        indicator = (CircleIndicator) view.findViewById(R.id.circle_indicator);

        stateView = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));
        createHelpButton = (Button) view.findViewById(R.id.create_help_button);

        // Both branches open the same activity with request code 4004. A guest first goes through
        // requireLogin, and the activity starts only when its listener completes.
        createHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppSession.getInstance().hasLogined()) {
                    // Open the help editor once the user has logged in
                    ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
                            getActivity().startActivityForResult(intent, 4004);
                        }
                    });
                } else {
                    Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
                    getActivity().startActivityForResult(intent, 4004);
                }
            }
        });

        // Paired with the unregister in onDestroyView, so dataChange events are handled only while
        // the view exists.
        WNBaseApplication.getBus().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WNBaseApplication.getBus().unregister(this);
    }

    /**
     * The position comes from the session's chosen address when one is set, otherwise from the
     * location tracker. The entity id falls back to 0 when the session has no entity. The callback
     * is passed as a WeakReference, so a pending request does not stop the fragment from being
     * garbage collected.
     */
    public void loadNearbyHelpers() {
        String filterKey = AppSession.getInstance().getDistanceFilter();
        double lat, lng;
        if (AppSession.getInstance().currentAddressInfo == null) {
            lat = LocationTracker.getInstance().getLatitude();
            lng = LocationTracker.getInstance().getLongitude();
        } else {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
        }
        Log.d("AssignWorkFragment", "refresh " + lat + " " + lng);
        if (AppSession.getInstance().currentAddressInfo != null)
            Log.d("AssignWorkFragment", "address1 " + AppSession.getInstance().currentAddressInfo.getAddressName());
        int entity_id = 0;
        if (AppSession.getInstance().getEntity() != null) {
            entity_id = AppSession.getInstance().getEntity().getEntity_id();
        }

        helperManager.findNearbyHelper(
                entity_id, 0, lat, lng,
                filterKey,
                true,
                new WeakReference<HttpDataManager.HttpCallback>(AssignWorkFragment.this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on a fresh start. After recreation the restored list is used, and any reload
        // is left to onStart or the event bus.
        if (savedInstanceState == null) {
            helperManager.fetchHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(AssignWorkFragment.this));
            loadNearbyHelpers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (reloadOnStart) {
            reloadOnStart = false;
            loadNearbyHelpers();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An adapter exists only after a successful nearby reply. For example, if the fragment
        // stops before find_nearby_helper returns, adapter is still null, reloadOnStart becomes
        // true and onStart loads again.
        reloadOnStart = adapter == null;
        helperManager.cancelAll();
        // Clears any loading display, since the requests it stood for were just cancelled.
        stateView.setState(StateView.State.STATE_NULL);
    }

    @Override
    public void onStart2(String httpRequestId) {
        if (isUiAvailable()) {
            // The category request runs in the background, so only other requests show the loading
            // state.
            if (!httpRequestId.equals("get_helper_category")) {
                stateView.setState(StateView.State.STATE_LOADING);
            }
        }
    }

    @Override
    public void onComplete(String httpRequestId, Boolean success, String msg, Object httpData) {
        if (isUiAvailable()) {
            if (httpRequestId.equals("get_helper_category")) {
                if (success) {
                    // A successful category reply replaces the session list. When the reply has no
                    // categories the list stays empty, and helper category state is loaded
                    // afterwards either way.
                    AppSession.getInstance().helperCategories = new ArrayList<Category>();
                    CategoriesResponse result = (CategoriesResponse) httpData;
                    if (result.categories != null) {
                        AppSession.getInstance().helperCategories.addAll(Arrays.asList(result.categories));
                    }

                    HelperManager.loadHelperCategoryState();
                }
            } else {
                // Every non-category reply ends the loading state, whether it succeeded or failed.
                stateView.setState(StateView.State.STATE_NULL);
                if (httpRequestId.equalsIgnoreCase("find_nearby_helper") && success) {
                    HelpsAndAnswersResponse helps = (HelpsAndAnswersResponse) httpData;

                    // Only helps with a status up to 2 are shown
                    getWorkState().mHelpers.clear();
                    HelpInfo helpInfo = null;
                    // Example: helps with statuses 0, 3 and 2 leave two entries, 0 and 2, so the
                    // pager shows two pages.
                    for (int i = 0; i < helps.helps.length; i++) {
                        helpInfo = helps.helps[i];
                        if (helpInfo.helpStatus <= 2)
                            getWorkState().mHelpers.add(helpInfo);
                    }
                    // The old adapter's page reference is cleared and a new adapter is set, so the
                    // pager asks for fresh pages for the new list and does not reuse cached ones.
                    if (adapter != null) {
                        adapter.clearCurrentFragment();
                    }
                    adapter = new MyWorksAdapter(getChildFragmentManager());
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    if (indicator != null) {
                        indicator.setViewPager(viewPager);
                    }

                    Log.d("AssignWorkFragment", "HelperManager.HTTP_REQUEST_FIND_NEARBY_HELPER)");

                    // The listener is attached but handles no page events.
                    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });
                }

            }
        }
    }

    @Override
    public void onError(String httpRequestId, int errorCode) {
        // Unlike onComplete, this does not check isUiAvailable before touching stateView.
        Log.e("AssignWorkFragment", this.getString(R.string.server_error) + ", " + httpRequestId + "  code:" + errorCode);

        if (!httpRequestId.equals("get_helper_category")) {
            stateView.setState(StateView.State.STATE_NULL);
            if (httpRequestId.equalsIgnoreCase(HelperManager.searchMyHelper)) {

            }
        }
    }

    /**
     * Builds one map page per stored help, reading the outer fragment's state list at the moment
     * the pager asks for a page.
     */
    public class MyWorksAdapter extends FragmentStatePagerAdapter {

        private AssignWorkMapFragment currentFragment;

        public MyWorksAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // For a position past the list's end, such as position 0 when the list is empty, the
            // page gets no "helper" entry and shows only the map.
            AssignWorkMapFragment assignWorkMapFragment = new AssignWorkMapFragment();

            HelpInfo helpInfo = null;
            if (getWorkState().mHelpers.size() > i) {
                helpInfo = getWorkState().mHelpers.get(i);
            }

            Bundle bundle = new Bundle();
            if (helpInfo != null) {
                bundle.putSerializable("helper", helpInfo);
            }
            // The position and distance filter read here are not put into the bundle.
            AccountInfo account = AppSession.getInstance().getAccountInfo();
            String distanceFilter = AppSession.getInstance().getDistanceFilter();
            double lat, lng;
            if (AppSession.getInstance().currentAddressInfo == null) {
                lat = LocationTracker.getInstance().getLatitude();
                lng = LocationTracker.getInstance().getLongitude();
            } else {
                lat = AppSession.getInstance().currentAddressInfo.getLat();
                lng = AppSession.getInstance().currentAddressInfo.getLng();
            }

            bundle.putString("city", "");
            bundle.putBoolean("picking_location", false);
            bundle.putBoolean("header", false);
            bundle.putBoolean("show_current_position", true);

            // Uses the account's country when there is an account, otherwise "CN".
            if (account != null) {
                bundle.putString("country", account.getCountry());
            } else {
                bundle.putString("country", "CN");
            }
            bundle.putBoolean("focus_on_current_location", true);

            assignWorkMapFragment.setArguments(bundle);
            return assignWorkMapFragment;
        }

        @Override
        public int getCount() {
            // Always returns at least one, so an empty or null list still shows a single map page.
            // Three stored helps give three pages.
            if (getWorkState().mHelpers == null || getWorkState().mHelpers.size() == 0)
                return 1;
            else
                return getWorkState().mHelpers.size();
        }

        public AssignWorkMapFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = ((AssignWorkMapFragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public void clearCurrentFragment() {
            currentFragment = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the adapter and its page reference before the fragment is destroyed.
        if (adapter != null) {
            adapter.clearCurrentFragment();
        }
        adapter = null;
        super.onDestroy();
        Log.d("AssignWorkFragment", "on Destroy");
    }

    @Subscribe
    public void dataChange(DataChange value) {
        if (value.getType() == 11) {
            String helpStatus = (String) value.getExtra();
            if (helpStatus.equalsIgnoreCase("grabbed")) {
                loadNearbyHelpers();
            }
        }
    }
}
