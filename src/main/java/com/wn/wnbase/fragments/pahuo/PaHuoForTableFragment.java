/*
 * Shows how many merchants and users are around a location, with the screen set up by an
 * invoke_source argument of 1 (button that opens label management for the current address) or 3
 * (sharing style with a share entry). Location strings come from LocationTracker, loaded in
 * onAttach and onResume while any of address, latitude or longitude is empty, or from
 * ChooseAddressActivity through request code 1000. Both onResume and an accepted address result
 * ask HelpApi for nearby users, with this fragment as a weakly held callback. onStart2 shows the
 * loading state, onError and onComplete clear it, and onComplete for "around_users" writes the
 * counts as an HTML-styled line.
 */
package com.wn.wnbase.fragments.pahuo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.chooseAddress.ChooseAddressActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoActivity;
import com.wn.wnbase.activities.paihuo.LabelManagerActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.StringUtils;

import customer.api.HelpApi;
import com.wn.customer.R;
import customer.model.NearbyUsersResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class PaHuoForTableFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    /**
     * Wraps the container layout and is switched to loading and back to the null state by the HTTP
     * callbacks.
     */
    private StateView stateLayout;
    private HelpApi nearbyUsersLoader;

    /**
     * Only 1 and 3 are handled; any other value leaves the default layout and menu titles and sets
     * no click handler on the pahuo button.
     */
    private int invokeSource;//入口来源
    /**
     * Address and coordinates are kept as strings, filled from LocationTracker or from a chosen
     * address, and tested for emptiness before reloading.
     */
    private String address;
    private TextView amountCountView;
    private String latitude;
    private String longitude;
    private RelativeLayout bgLayout;
    private TextView descView;
    private LinearLayout fenxiangLayout;
    private TextView pahuoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // invoke_source is read from the arguments on every creation, including re-creation from
        // saved state.
        if (getArguments() != null) {
            invokeSource = getArguments().getInt("invoke_source");
        }
    }

    /**
     * 加载位置信息
     */
    private void loadLocation() {
        // When the tracker is not ready the fields keep their previous values, possibly null, and
        // onResume still sends them to loadAroundUsers.
        if (LocationTracker.getInstance().isReady()) {
            latitude = String.valueOf(LocationTracker.getInstance().getLatitude());
            longitude = String.valueOf(LocationTracker.getInstance().getLongitude());
            address = LocationTracker.getInstance().getPlaceName();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pahuo_table, container, false);
        stateLayout = new StateView(getActivity(), (LinearLayout) rootView.findViewById(R.id.container));
        // Created here, so onActivityResult null-checks it in case a result arrives before the
        // view exists.
        nearbyUsersLoader = new HelpApi(getTaskState());
        amountCountView = (TextView) rootView.findViewById(R.id.amount_count);
        pahuoButton = (TextView) rootView.findViewById(R.id.pahuo);
        bgLayout = (RelativeLayout) rootView.findViewById(R.id.bg_layout);
        descView = (TextView) rootView.findViewById(R.id.desc);
        fenxiangLayout = (LinearLayout) rootView.findViewById(R.id.enter_fenxiang);

        switch (invokeSource) {
            case 1:
                pahuoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three of address, latitude and longitude must be non-empty before
                        // label management is opened.
                        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                            Intent intent = new Intent(getActivity(), LabelManagerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("address", address);
                            bundle.putString("lat", latitude);
                            bundle.putString("lng", longitude);
                            bundle.putInt("tag", 1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Clearing the address makes onResume's emptiness check true when the
                            // user returns, so the location is reloaded from the tracker.
                            address = null;
                        } else {
                            showMessage("获取地理位置失败，请重新指定地址！");
                        }
                    }
                });
                break;
            case 3:
                // Sharing style: swaps background and description, shows the share entry and hides
                // the pahuo button with INVISIBLE, which keeps its space in the layout.
                bgLayout.setBackgroundResource(R.drawable.fenxiang_bg_xml);
                descView.setText(getString(R.string.fenxiangdesc));
                fenxiangLayout.setVisibility(View.VISIBLE);
                pahuoButton.setVisibility(View.INVISIBLE);
                fenxiangLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                break;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location is reloaded only when a field is empty, so an address picked through
        // ChooseAddressActivity survives later resumes.
        if (StringUtils.isEmpty(address) || StringUtils.isEmpty(latitude) || StringUtils.isEmpty(longitude)) {
            loadLocation();
        }
        // Every resume sends a fresh count request; the WeakReference does not keep the fragment
        // alive while the request is pending.
        nearbyUsersLoader.loadAroundUsers(longitude, latitude, new WeakReference<>((HttpDataManager.HttpCallback) this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loading here as well fills the fields before onCreateView runs.
        if (StringUtils.isEmpty(address) || StringUtils.isEmpty(latitude) || StringUtils.isEmpty(longitude)) {
            loadLocation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pahuo_table, menu);

        switch (invokeSource) {
            case 1:
                // The item is picked by position, so the second entry of menu_pahuo_table is the
                // one retitled.
                MenuItem actionPaHuoList = menu.getItem(1);
                actionPaHuoList.setTitle("我派的活");
                break;
            case 3:
                MenuItem actionFenxiang = menu.getItem(1);
                actionFenxiang.setTitle("我的分享");
                break;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_pahuo_list) {
            Intent intent = new Intent(getActivity(), CommonHuoActivity.class);
            // The list is opened with invoke_source 1 whatever this fragment's own source is.
            intent.putExtra("invoke_source", 1);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_location) {
            Intent intent = new Intent(getActivity(), ChooseAddressActivity.class);
            // Request code 1000 is the one onActivityResult matches.
            startActivityForResult(intent, 1000);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result whose data has an "address" extra is applied; "lat" and "lng" are read
        // without a presence check and become null if missing.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("address")) {
                address = data.getStringExtra("address");
                latitude = data.getStringExtra("lat");
                longitude = data.getStringExtra("lng");
                if (nearbyUsersLoader != null) {
                    nearbyUsersLoader.loadAroundUsers(longitude, latitude, new WeakReference<>((HttpDataManager.HttpCallback) this));
                }
            }
        }
    }

    @Override
    public void onStart2(String tag) {
        stateLayout.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String errorMessage, Object data) {
        // Loading is cleared for every tag before the tag is checked.
        stateLayout.setState(StateView.State.STATE_NULL);
        if (tag.equals("around_users")) {
            if (!success) {
                showMessage(TextUtils.isEmpty(errorMessage) ? "获取周边用户信息失败" : errorMessage);
                amountCountView.setVisibility(View.INVISIBLE);
            } else {
                NearbyUsersResult result = (NearbyUsersResult) data;
                amountCountView.setVisibility(View.VISIBLE);
                // Falls back to the tracker's place name when no address is set, then passes the
                // name to StringUtils.truncate with a limit of 11.
                String subAddress = TextUtils.isEmpty(address) ? LocationTracker.getInstance().getPlaceName() : address;
                subAddress = StringUtils.truncate(subAddress, 11);
                switch (invokeSource) {
                    case 1:
                        // With address "X", merchant_count 5 and customer_count 12 this shows
                        // "X有5个商家和12个用户" with both numbers bold in #e08f1c.
                        amountCountView.setText(Html.fromHtml(subAddress + "有<font color=\"#e08f1c\"><b>" + result.merchant_count + "</b></font>个商家和" + "<font color=\"#e08f1c\"><b>" + result.customer_count + "</b></font>个用户"));
                        break;
                    case 3:
                        // Same sentence as case 1, but the surrounding text is also colored
                        // #7ed321.
                        amountCountView.setText(Html.fromHtml("<font color=\"#7ed321\">" + subAddress + "有</font><font color=\"#e08f1c\"><b>" + result.merchant_count + "</b></font><font color=\"#7ed321\">个商家和</font><font color=\"#e08f1c\"><b>" + result.customer_count + "</b></font><font color=\"#7ed321\">个用户</font>"));
                        break;
                }
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        // An error only clears the loading state; no message is shown and the count view is left
        // as it was.
        stateLayout.setState(StateView.State.STATE_NULL);
    }
}
