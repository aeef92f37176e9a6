/*
 * Shows a paged, pull-to-refresh list of nearby help posts, narrowed by a distance option and by
 * the help categories the user has ticked, and routes row actions to close, delete, reply, chat or
 * profile screens. loadHelpers builds each search from the chosen common address or the tracked
 * location, the distance value and the ticked category codes, and uses the list size as the
 * offset. onComplete appends the returned page to the list in PublishHelperState and scrolls back
 * to where the previous page ended. The AppSession singleton is shared with other screens and
 * holds the chosen address, the category list, the distance filter and a refresh flag. The first
 * load runs from onActivityCreated if a location is ready, otherwise from the first location event
 * on the bus; onResume and onStop register and release the chat receiver, and onStop also cancels
 * requests.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.chat.ChatSession;
import customer.entity.AccountInfo;
import customer.entity.DistanceOption;
import customer.tagged.DataChange;
import customer.tagged.EmptyTagOne;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelpInfo;
import customer.help.HelpPagingResponse;
import customer.helper.HelperViewHolder;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own HTTP callback, pull-to-refresh listener and row action listener, and hands
 * itself to HelperManager wrapped in a WeakReference, so pending requests do not keep the fragment
 * reachable.
 */
public class NewPublishHelperFragment extends BaseFragment implements HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2, HelperViewHolder.ActionListener {

    private PullToRefreshListView helperListView;
    private HelperAdapter helperAdapter;

    private HelperManager helperManager;
    private StateView stateLayout;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;

    /**
     * Rebuilt in every onCreate; mCurrentDistanceFilterIndex and the item ids of the distance
     * popup are positions in this list.
     */
    private ArrayList<DistanceOption> distanceOptions;

    /**
     * Created in onCreate, so it posts to the thread that ran onCreate; the chat receiver uses it
     * to run badge updates there.
     */
    private Handler handler;
    /**
     * Non-null only between onResume and onStop; onStop sets it back to null so the next onResume
     * registers a new receiver.
     */
    private ChatEventReceiver chatEventReceiver;
    private IntentFilter chatEventFilter;

    /**
     * The cast holds because createFragmentState returns a PublishHelperState.
     */
    public PublishHelperState getState() {
        return (PublishHelperState)getFragmentState();
    }
    /**
     * mHelperDataList is created only in onCreate when there is no saved state, and the rest of
     * the class uses it without null checks. mCurrentHelperIndex is where the list scrolls after
     * each reload. mCurrentHelper and mToHelperStatus describe the one pending status change that
     * onComplete applies.
     */
    private static class PublishHelperState extends BaseFragment.FragmentState {
        private ArrayList<HelpInfo> mHelperDataList;
        protected boolean mLocationGotten;
        protected int mCurrentDistanceFilterIndex;
        private int mCurrentHelperIndex;
        public HelpInfo mCurrentHelper;
        public boolean mFirstLoad;
        public int mToHelperStatus;
    }

    /**
     * Handles local chat broadcasts; only "newMessageGot" does anything, and it redraws the unread
     * badges.
     */
    private class ChatEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wn.weneber.chat_event_action")) {
                String eventName = intent.getStringExtra("chat_event_name");
                if (eventName != null) {
                    if (eventName.equals("chatActive")) {
                        // nothing to do for an active chat
                    } else if (eventName.equals("newMessageGot")) {
                        // The badge refresh touches list views, so it is posted through the
                        // handler rather than run inside onReceive.
                        handler.post(new Runnable() {
                            public void run() {
                                refreshUnreadCounts();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Loops over every loaded post but changes only rows that are on screen. It converts the item
     * index to a child index by subtracting the first visible position, and getChildAt returns
     * null for an index outside the children, so other rows are skipped. Example: first visible
     * position 3, item 5 gives child 5 + 1 - 3 = 3; item 1 gives -1, which is skipped.
     */
    private void refreshUnreadCounts() {
        // update the unread message badges of the visible items
        ArrayList<HelpInfo> resultList = getState().mHelperDataList;
        if (resultList != null && helperListView != null) {
            ListView l = helperListView.getRefreshableView();
            HelpInfo item = null;
            for (int i = 0; i < resultList.size(); i++) {
                item = resultList.get(i);

                // the list has a header view, so item i sits at child i + 1
                View shortcut = l.getChildAt(i + 1 - l.getFirstVisiblePosition());

                if (shortcut != null) {
                    View shortcutBtn = shortcut.findViewById(R.id.chat_badge);
                    if (shortcutBtn != null) {
                        TextView newMsgHint = (TextView) shortcutBtn;
                        // Reads the account on every pass and parses its id; a chat session is
                        // looked up by local account, the post's account and the post's entity.
                        AccountInfo localAccount = AppSession.getInstance().getAccountInfo();
                        int localAccountID = NumberUtils.toInt(localAccount
                                .getAccountId());
                        ChatSession chatSession = XMPPChatManager.getInstance().getSession(
                                localAccountID, item.accountID,
                                item.entityID);
                        // A missing session or a zero count hides the badge; INVISIBLE rather than
                        // GONE keeps the row layout the same.
                        if (chatSession != null
                                && chatSession.mSessionNewMsgCount > 0) {
                            newMsgHint.setText("" + chatSession.mSessionNewMsgCount);
                            newMsgHint.setVisibility(View.VISIBLE);
                        } else {
                            newMsgHint.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless a user is logged in, so the receiver, the pending refresh and the
     * distance sync all wait until login.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppSession.getInstance().hasLogined()) {
            if (chatEventReceiver == null) {
                chatEventReceiver = new ChatEventReceiver();
                chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatEventReceiver, chatEventFilter);
            }

            // The flag is cleared before the reload so it takes effect once; the category dialog's
            // confirm button in this class sets it.
            if (AppSession.getInstance().mNeedRefreshHelpers) {
                AppSession.getInstance().mNeedRefreshHelpers = false;
                getState().mHelperDataList.clear();
                helperAdapter.notifyDataSetChanged();
                loadHelpers();
            }

            // onCreate has just read the stored distance index on a fresh start, so the first
            // resume skips the sync; later resumes pick up an index stored while this screen was
            // away and reload if it differs.
            if (!getState().mFirstLoad) {
                syncDistanceFilter();
            }
            getState().mFirstLoad = false;

            refreshUnreadCounts();
        }
    }

    @Override
    protected BaseFragment.FragmentState createFragmentState() {
        return new PublishHelperState();
    }

    /**
     * Seven options; index 1 is the default wherever a stored index is missing or too large. The
     * value strings, such as "1km", are what loadHelpers sends as the distance.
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

    /**
     * Options must exist before the stored index is range-checked against their count. A stored
     * index of 9 is at least 7, so it falls back to 1; a stored value that is not a number makes
     * Integer.parseInt throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initDistanceOptions();

        if (savedInstanceState == null) {
            String lastSelectedIndex = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
            if (TextUtils.isEmpty(lastSelectedIndex)) {
                getState().mCurrentDistanceFilterIndex = 1;
            } else {
                getState().mCurrentDistanceFilterIndex = Integer.parseInt(lastSelectedIndex);
            }

            if (getState().mCurrentDistanceFilterIndex >= distanceOptions.size()) {
                getState().mCurrentDistanceFilterIndex = 1;
            }
            // Publishes the chosen distance value to the session for other readers of AppSession.
            AppSession.getInstance().distanceFilter = getDistanceFilterValue();
            getState().mHelperDataList = new ArrayList<HelpInfo>();
            getState().mFirstLoad = true;
        }
        // Both image option sets show a placeholder while loading or when the URI is empty, and
        // cache in memory and on disk; each HelperViewHolder receives them.
        helperManager = new HelperManager(getBaseActivity());
        imageLoader = ImageLoader.getInstance();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10)).build();

        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true).build();

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_publish_helper, container, false);

        helperListView = (PullToRefreshListView) view.findViewById(R.id.helper_list);
        // BOTH turns on pull-down, which clears the list and reloads it, and pull-up, which
        // fetches the next page.
        helperListView.setMode(PullToRefreshBase.Mode.BOTH);

        // With ALWAYS_SCROLL the list moves to its bottom whenever the adapter reports new data.
        helperListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        helperListView.setOnRefreshListener(this);
        stateLayout = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));

        helperAdapter = new HelperAdapter(getActivity());
        helperListView.setAdapter(helperAdapter);

        // Opens the detail screen for the tapped post, passing the HelpInfo itself as an extra.
        helperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // position 0 is the list header
                HelpInfo helpInfo = getState().mHelperDataList.get(position - 1);
                Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                intent.putExtra("helper", helpInfo);
                startActivity(intent);
            }
        });

        // Registered here and unregistered in onDestroyView, so the locationInitialized and
        // dataChange subscribers fire only while the view exists.
        WNBaseApplication.getBus().register(this);
        return view;
    }

    /**
     * Clamps an out-of-range index to 1 without saving it back. Example: index 3 returns "5km",
     * and index 12 returns "1km".
     */
    private String getDistanceFilterValue() {
        int currentIndex = getState().mCurrentDistanceFilterIndex;
        if (currentIndex >= distanceOptions.size()) {
            currentIndex = 1;
        }
        String rv = distanceOptions.get(currentIndex).value;
        return rv;
    }

    /**
     * Can be called for the first page or the next page; the offset is the number of posts already
     * loaded, so callers clear the list first when they want a fresh search.
     */
    protected void loadHelpers() {

        double lat, lon;
        String distance = getDistanceFilterValue();

        // A common address picked in the nearby menu takes priority over the tracked location.
        if (AppSession.getInstance().currentAddressInfo == null) {
            LocationTracker locationTracker = LocationTracker.getInstance();
            lat = locationTracker.getLatitude();
            lon = locationTracker.getLongitude();
        } else {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lon = AppSession.getInstance().currentAddressInfo.getLng();
        }

        // Joins the codes of ticked categories with commas. Example: codes "2" and "5" ticked
        // gives "2,5"; no category list, or nothing ticked, gives an empty string.
        String categoryCodes = "";
        if (AppSession.getInstance().helperCategories != null) {
            ArrayList<String> codeList = new ArrayList<String>();
            for (int i = 0; i < AppSession.getInstance().helperCategories.size(); i++) {
                Category category = AppSession.getInstance().helperCategories.get(i);
                if (category.selected) {
                    codeList.add(category.code);
                }
            }
            categoryCodes = TextUtils.join(",", codeList);
        }

        // After the page arrives, onComplete scrolls to this index. With 20 posts loaded the
        // request offset is 20 and the scroll target is 19, the last post of the old page; an
        // empty list uses 0.
        if (getState().mHelperDataList.size() <= 0) {
            getState().mCurrentHelperIndex = 0;
        } else {
            getState().mCurrentHelperIndex = getState().mHelperDataList.size() - 1;
        }
        helperManager.searchNewestHelper(getState().mHelperDataList.size(),
                lat,
                lon,
                distance,
                categoryCodes,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Lists common addresses after the items inflated from the menu resource, each with an id and
     * order equal to its 1-based position, so an item id maps back to addresses.get(id - 1).
     */
    protected void showNearbyMenu(View anchor) {
        if (hostActivity == null) {
            return;
        }
        final PopupMenu popupMenu = new PopupMenu(hostActivity, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.nearby_drop_down_menu,
                popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();
        final ArrayList<CommonAddress> addresses = AppSession
                .getInstance().getCommonUseAddress();

        for (int i = 1; i <= addresses.size(); i++) {
            // add menu item
            CommonAddress addressInfo = addresses.get(i - 1);
            menu.add(0, i, i, addressInfo.getAddressName());
        }

        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setChecked(true);

                        // Choosing the current location clears the address. If no location fix has
                        // arrived yet it shows a message and returns before clearing the list,
                        // leaving the results untouched.
                        if (item.getItemId() == R.id.action_current_addr) {
                            AppSession
                                    .getInstance().currentAddressInfo = null;
                            if (!getState().mLocationGotten) {
                                showMessage(getString(R.string.get_current_location_failure));
                                return true;
                            }
                        } else if (item.getItemId() == addresses
                                .size() + 1) {
                            AppSession
                                    .getInstance().currentAddressInfo = null;

                        } else {
                            AppSession
                                    .getInstance().currentAddressInfo = addresses
                                    .get(item.getItemId() - 1);
                        }

                        // Every successful choice drops the loaded posts and searches again from
                        // offset 0 around the new point.
                        getState().mHelperDataList.clear();
                        helperAdapter.notifyDataSetChanged();
                        loadHelpers();
                        Log.d("NewPublishHelperFragment", "reloadDistanceFilter DISTANCE_RANGE_CHANGE");

                        popupMenu.dismiss();
                        return true;
                    }
                });
        // Treats menu index 0 as the current-location item, checked when no address is chosen, and
        // index i after it as addresses.get(i - 1); this requires the resource to put exactly one
        // item ahead of the addresses.
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            item.setCheckable(true);
            if (i == 0) {
                if (AppSession
                        .getInstance().currentAddressInfo == null) {
                    item.setChecked(true);
                }
            } else if (i <= popupMenu.getMenu().size() - 1) {
                CommonAddress addressInfo = addresses.get(i - 1);
                // addresses without coordinates are hidden
                if (addressInfo.getLat() == 0 && addressInfo.getLng() == 0) {
                    item.setEnabled(false);
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                    if (AppSession
                            .getInstance().currentAddressInfo != null
                            && addressInfo.getAddressID() == AppSession
                            .getInstance().currentAddressInfo
                            .getAddressID()) {
                        item.setChecked(true);
                    }
                }
            }
        }
        popupMenu.show();
    }

    /**
     * Bus event sent when a location becomes available. Only the first event acts, by setting
     * mLocationGotten, so a load already started in onActivityCreated is not repeated.
     */
    @com.squareup.otto.Subscribe
    public void locationInitialized(EmptyTagOne event) {
        Log.d("NewPublishHelperFragment", "onLocationInitializedEventEvent");

        // the first location fix triggers the initial load
        if (getState().mLocationGotten) {
            Log.d("NewPublishHelperFragment", "onLocationInitializedEventEvent");
        } else {
            getState().mLocationGotten = true;
            // With a common address chosen, the search does not depend on the tracked location, so
            // none is started here.
            if (AppSession
                    .getInstance().currentAddressInfo == null) {
                Log.d("NewPublishHelperFragment", "refreshEntityInfo");
                loadHelpers();
            }
        }

    }

    /**
     * The location check runs only on a fresh start. If the tracker is not ready, the first load
     * waits for locationInitialized.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            if (LocationTracker.getInstance().isReady()) { // location already available
                getState().mLocationGotten = true;
                loadHelpers();
            } else {
                getState().mLocationGotten = false;
            }
        }

        // Categories are fetched once per AppSession; onComplete stores them, and the category
        // filter stays unavailable until then.
        if (AppSession.getInstance().getHelperCategories() == null) {
            helperManager.requestHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Ignores anything but RESULT_OK and expects data to be non-null for request 4002, which the
     * "reply" action uses.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 4002: an answer was created in HelpAndAnswerActivity
        if (reqCode == 4002) {
            // Finds the answered post by helpID, marks it grabbed, adds one to its answer count,
            // and restores the scroll position that "reply" saved in mCurrentHelperIndex.
            String helpID = data.getStringExtra("helper_id");
            Log.d("NewPublishHelperFragment", "help answer created " + helpID);
            for (int i = 0; i < getState().mHelperDataList.size(); i++) {
                HelpInfo helpInfo = getState().mHelperDataList.get(i);
                if (helpInfo.helpID.equals(helpID)) {
                    Log.d("NewPublishHelperFragment", "help answer created ok " + helpID);
                    helpInfo.helpHasGrabbed = "1";
                    helpInfo.helpAnswerCount += 1;
                    helperAdapter.notifyDataSetChanged();
                    getState().mCurrentHelper = null;
                    helperListView.setAdapter(helperAdapter);
                    helperListView.scrollToPosition(getState().mCurrentHelperIndex);
                    break;
                }
            }

        }
    }

    /**
     * The category fetch runs in the background, so only the other APIs show the loading state.
     * That state is what onAction and the pull handlers check to avoid starting a second request.
     */
    @Override
    public void onStart2(String apiName) {
        if (isFragmentActive() && !apiName.equals("get_helper_category")) {
            stateLayout.setState(StateView.State.STATE_LOADING);
        }
    }

    /**
     * Resets the state view for every API, including the category fetch, before handling the
     * result; all of it is skipped if the fragment is no longer active.
     */
    @Override
    public void onComplete(String apiName, Boolean status, String errorMsg,
            Object data) {
        if (isFragmentActive()) {
            stateLayout.setState(StateView.State.STATE_NULL);
            if (apiName.equals("get_helper_category")) {
                if (status) {
                    // Replaces the shared category list on each successful fetch and then has the
                    // manager load its stored category state.
                    AppSession.getInstance().helperCategories = new ArrayList<Category>();

                    CategoriesResponse resp = (CategoriesResponse)data;
                    if (resp.categories != null) {
                        AppSession.getInstance().helperCategories.addAll(Arrays.asList(resp.categories));
                    }
                    helperManager.loadHelperCategoryState();
                }
            } else if (apiName.equalsIgnoreCase(HelperManager.searchNewHelper)) {
                if (status) {
                    HelpPagingResponse helpPagingResponse = (HelpPagingResponse)data;
                    if (helpPagingResponse.helps != null) {
                        getState().mHelperDataList.addAll(Arrays.asList(helpPagingResponse.helps));
                    }
                    helperAdapter.notifyDataSetChanged();
                }
                // The refresh indicator stops and the adapter is reattached on failure too, so a
                // failed page leaves the list as it was and the scroll position where loadHelpers
                // set it.
                helperListView.onRefreshComplete();
                helperListView.setAdapter(helperAdapter);
                helperListView.scrollToPosition(getState().mCurrentHelperIndex);
            } else if (apiName.equalsIgnoreCase("update_helper_status")) {
                // Looks up the post saved by onAction. A delete removes it and any other change
                // sets its status; the loop breaks straight after the removal, so the index is not
                // used again.
                if (status) {
                    // find the current helper item
                    for (int i = 0; i < getState().mHelperDataList.size(); i++) {
                        HelpInfo helpInfo = getState().mHelperDataList.get(i);
                        if (helpInfo.helpID == getState().mCurrentHelper.helpID) {
                            if (getState().mToHelperStatus == HelpInfo.HELP_STATUS_DELETED) {
                                getState().mHelperDataList.remove(helpInfo);
                            } else {
                                helpInfo.helpStatus = getState().mToHelperStatus;
                            }
                            helperAdapter.notifyDataSetChanged();
                            getState().mCurrentHelper = null;
                            helperListView.setAdapter(helperAdapter);
                            helperListView.scrollToPosition(getState().mCurrentHelperIndex);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Category fetch errors change nothing, since that request never set the loading state; a
     * search error also stops the pull-to-refresh indicator.
     */
    @Override
    public void onError(String apiName, int versionCode) {
        Log.e("NewPublishHelperFragment", getString(R.string.server_error) + ", " + apiName + "  code:" + versionCode);
        if (!apiName.equals("get_helper_category")) {
            stateLayout.setState(StateView.State.STATE_NULL);
            if (apiName.equalsIgnoreCase(HelperManager.searchNewHelper)) {
                helperListView.onRefreshComplete();
            }
        }
    }

    /**
     * Receives the row buttons through HelperViewHolder; pos is the adapter position that was
     * passed to bind.
     */
    @Override
    public void onAction(String action, HelpInfo helpInfo, int pos) {
        // Close and delete are refused while any request is loading, because the single
        // mCurrentHelper and mToHelperStatus pair must stay set until onComplete reads it.
        if (action.equals("close")) {
            if (stateLayout.getState() != StateView.State.STATE_LOADING) {
                getState().mCurrentHelper = helpInfo;
                getState().mCurrentHelperIndex = pos;
                getState().mToHelperStatus = HelpInfo.HELP_STATUS_CLOSED;
                helperManager.updateHelperStatus(helpInfo.helpID,
                        HelpInfo.HELP_STATUS_CLOSED,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (action.equals("delete")) {
            if (stateLayout.getState() != StateView.State.STATE_LOADING) {
                getState().mCurrentHelper = helpInfo;
                getState().mCurrentHelperIndex = pos;
                getState().mToHelperStatus = HelpInfo.HELP_STATUS_DELETED;
                helperManager.updateHelperStatus(helpInfo.helpID,
                        HelpInfo.HELP_STATUS_DELETED,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (action.equals("reply")) {
            // Saves the post and its position so that onActivityResult can update the answer count
            // and scroll back to the post.
            String helpID = helpInfo.helpID;
            getState().mCurrentHelper = helpInfo;
            getState().mCurrentHelperIndex = pos;
            Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
            intent.putExtra("HELP_ID_KEY", helpID);
            getActivity().startActivityForResult(intent, 4002);
        } else if (action.equals("chat")) {
            // A chat needs a logged-in account; without an entity the local entity ID stays 0 for
            // the comparison that follows.
            AccountInfo localAccount = AppSession.getInstance().getAccountInfo();
            if (localAccount == null) {
                return;
            }
            int entityID = 0;
            if (AppSession.getInstance().getEntity() != null) {
                entityID = AppSession.getInstance().getEntity().getEntity_id();
            }
            // no chat with oneself
            if (Integer.parseInt(localAccount.getAccountId()) == helpInfo.accountID
                    && entityID == helpInfo.entityID) {
                return;
            }

            // start chatting activity
            int localAccountID = Integer.parseInt(localAccount.getAccountId());
            // The session is created before the chat screen opens, so refreshUnreadCounts can find
            // it by the same account and entity IDs.
            XMPPChatManager.getInstance().createSession(localAccountID,
                    helpInfo.accountID,
                    helpInfo.entityID);

            Intent intent = new Intent(getActivity(), ChattingActivity.class);
            intent.putExtra("local_account_id", Integer.parseInt(localAccount.getAccountId()));
            intent.putExtra("remote_account_id", helpInfo.accountID);
            intent.putExtra("entity_id", helpInfo.entityID);
            // Entity ID 0 marks a post by a person, so the chat title uses the user name;
            // otherwise it uses the entity name.
            if (helpInfo.entityID == 0) {
                intent.putExtra("remote_name", helpInfo.userName);
            } else {
                intent.putExtra("remote_name", helpInfo.entityName);
            }
            getActivity().startActivityForResult(intent, 4003);
        } else if (action.equals("profile")) {
            // Tapping one's own avatar does nothing. Otherwise entity ID 0 opens the customer
            // profile and any other value opens the entity page.
            if (UserAccountManager.isCurrentUser(helpInfo.accountID, helpInfo.entityID)) {
                return;
            }
            if (helpInfo.entityID == 0) {
                Intent intent = new Intent(getActivity(), CustomerProfileActivity.class);
                intent.putExtra("account_id", helpInfo.accountID);
                intent.putExtra("member_query", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), EntityActivity.class);
                intent.putExtra("entity_id", helpInfo.entityID);
                startActivity(intent);
            }
        }
    }

    /**
     * A full reload from offset 0; ignored while another request is loading.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if (stateLayout.getState() != StateView.State.STATE_LOADING) {
            getState().mHelperDataList.clear();
            helperAdapter.notifyDataSetChanged();
            loadHelpers();
        }
    }

    /**
     * Fetches the next page; the offset is the current list size, so nothing is cleared.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateLayout.getState() != StateView.State.STATE_LOADING) {
            loadHelpers();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the register call in onCreateView.
        WNBaseApplication.getBus().unregister(this);
    }

    /**
     * Clears before inflating, so each prepare replaces the whole menu with this fragment's items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_helper_list, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        int id = item.getItemId();
        // The popups are anchored to the action bar views that share the menu item ids; the map
        // item closes the host activity.
        if (id == R.id.action_nearby) {
            showNearbyMenu(hostActivity.findViewById(R.id.action_nearby));
        } else if (id == R.id.action_map) {
            getActivity().finish();
        } else if (id == R.id.action_distance) {
            showDistanceMenu(hostActivity.findViewById(R.id.action_distance));
        } else if (id == R.id.action_filter) {
            showCategoryFilter(hostActivity.findViewById(R.id.action_filter));
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Cancels in-flight requests and resets the state view, so a loading state cut short here does
     * not go on blocking actions. The receiver is released and set to null so onResume can
     * register it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        helperManager.cancelRequests();
        stateLayout.setState(StateView.State.STATE_NULL);

        if (chatEventReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(chatEventReceiver);
            chatEventReceiver = null;
        }
    }


    /**
     * Item ids are positions in distanceOptions, so the chosen id becomes the new filter index
     * directly.
     */
    protected void showDistanceMenu(View anchor) {
        if (hostActivity == null) {
            return;
        }
        final PopupMenu popupMenu = new PopupMenu(hostActivity, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.distance_drop_down_menu,
                popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < distanceOptions.size(); i++) {
            menu.add(0, i, i, distanceOptions.get(i).name);
        }
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setChecked(true);
                        // The index is saved to settings before the reload, and the bus event is
                        // sent after it.
                        getState().mCurrentDistanceFilterIndex = item.getItemId();
                        getState().mHelperDataList.clear();

                        // save this setting
                        SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX",
                                "" + getState().mCurrentDistanceFilterIndex);
                        helperAdapter.notifyDataSetChanged();
                        loadHelpers();

                        // tell subscribers that the distance filter changed
                        WNBaseApplication.getBus().post(new DataChange(8, 2));

                        // This fragment also gets the event; syncDistanceFilter then finds the
                        // stored index equal to the current one and does not reload again.
                        popupMenu.dismiss();
                        return true;
                    }
                });

        // Checks only the item whose menu position equals the current filter index.
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            item.setCheckable(true);
            if (i == getState().mCurrentDistanceFilterIndex) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }

        popupMenu.show();
    }

    /**
     * Does nothing until categories are loaded and not empty.
     */
    protected void showCategoryFilter(View anchor) {
        if (hostActivity == null) {
            return;
        }
        if (AppSession.getInstance().helperCategories == null ||
                AppSession.getInstance().helperCategories.size() <= 0) {
            return;
        }

        // setup the dialog view
        GridView dialogView = new GridView(getActivity());
        // Four columns of category checkboxes; each toggle is written at once into the shared
        // category list in AppSession.
        dialogView.setAdapter(new CategoryAdapter());
        dialogView.setNumColumns(4);
        dialogView.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.public_message_create_date_panel_height));
        dialogView.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.page_title_left_margin));
        dialogView.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.customer_trade_history_title_left_margin));

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        mDialogBuilder.setView(dialogView);
        mDialogBuilder.setTitle("");
        mDialogBuilder.setPositiveButton(getString(R.string.cancel),
                null);
        mDialogBuilder.setNegativeButton(
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helperManager.saveHelperCategoryState();

                        // load helpers filtered by category
                        getState().mHelperDataList.clear();
                        // Confirm saves the ticked categories through the manager, reloads from
                        // offset 0, and sets the session flag that onResume reads to reload once
                        // more.
                        helperAdapter.notifyDataSetChanged();
                        loadHelpers();
                        AppSession.getInstance().mNeedRefreshHelpers = true;
                    }
                });
        mDialogBuilder.show();
    }

    /**
     * Type 8 is the type showDistanceMenu posts; any other type, 4 included, is ignored.
     */
    @com.squareup.otto.Subscribe
    public void dataChange(DataChange event) {
        if (event.getType() == 4) {
            // ignore
        } else if (event.getType() == 8) {
            syncDistanceFilter();
        }
    }

    /**
     * Follows the same default and range rules as onCreate, but reloads only when the stored index
     * differs from the current one. Example: stored "4" with current 1 sets index 4, publishes
     * "10km", clears the list and searches again.
     */
    private void syncDistanceFilter() {
        int lastSelectedIndex;
        int currentIndexInLastSelectedIndex;
        String lastSelectedIndexStr = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
        if (TextUtils.isEmpty(lastSelectedIndexStr)) {
            lastSelectedIndex = 1;
        } else {
            lastSelectedIndex = Integer.parseInt(lastSelectedIndexStr);
        }
        currentIndexInLastSelectedIndex = lastSelectedIndex;
        if (currentIndexInLastSelectedIndex >= distanceOptions.size()) {
            currentIndexInLastSelectedIndex = 1;
        }
        if (currentIndexInLastSelectedIndex != getState().mCurrentDistanceFilterIndex) {
            getState().mCurrentDistanceFilterIndex = currentIndexInLastSelectedIndex;
            AppSession.getInstance().distanceFilter = getDistanceFilterValue();
            getState().mHelperDataList.clear();
            helperAdapter.notifyDataSetChanged();
            loadHelpers();
        }
    }

    /**
     * Reads the list in PublishHelperState directly, so every change to it must be followed by
     * notifyDataSetChanged; the item id is the position.
     */
    public class HelperAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public HelperAdapter(Context context) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return getState().mHelperDataList.size();
        }

        @Override
        public Object getItem(int index) {
            return getState().mHelperDataList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // bind data
            HelpInfo helpInfo = getState().mHelperDataList.get(position);

            // The holder, with its chat flag, is made once for each newly inflated row; a recycled
            // row reuses the holder found in its tag.
            HelperViewHolder helperViewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.work_item_layout, null);

                // Chat is turned on unless the post belongs to the current account and entity.
                boolean isChatEnabled = !UserAccountManager.isAccountOwner(helpInfo.accountID, helpInfo.entityID);
                helperViewHolder = new HelperViewHolder(getActivity(), false, isChatEnabled, convertView, avatarOptions, imageOptions, NewPublishHelperFragment.this);
                convertView.setTag(helperViewHolder);
            } else {
                helperViewHolder = (HelperViewHolder)convertView.getTag();
            }
            // Passes the fragment's manager and the adapter position; the holder returns that
            // position to onAction.
            helperViewHolder.bind(helperManager, helpInfo, position, false);

            return convertView;
        }
    }

    private class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero items when categories are not loaded, so the grid can never ask for a missing
            // list.
            return AppSession.getInstance().helperCategories == null ? 0 : AppSession.getInstance().helperCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return AppSession.getInstance().helperCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Category category = AppSession.getInstance().helperCategories.get(position);
            CategoryViewHolder categoryViewHolder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.helper_category_item, null);
                categoryViewHolder = new CategoryViewHolder(convertView);
                convertView.setTag(categoryViewHolder);
            } else {
                categoryViewHolder = (CategoryViewHolder) convertView.getTag();
            }
            categoryViewHolder.bindView(category, position);

            return convertView;
        }
    }

    /**
     * Stores its row position in a field so the checkbox listener reads the current position when
     * it fires, not the one from when the listener was made.
     */
    private class CategoryViewHolder {
        protected CheckBox checkBox;
        private ImageView categoryIcon;
        private TextView categoryDesc;
        private int position;

        public CategoryViewHolder(View view) {
            this.checkBox = ((CheckBox) view.findViewById(R.id.category_checkbox));
            this.categoryIcon = ((ImageView) view.findViewById(R.id.category_image));
            this.categoryDesc = ((TextView) view.findViewById(R.id.category_desc));
        }

        private int getPosition() {
            return this.position;
        }

        public void bindView(Category category, int position) {
            // The old listener is removed before setChecked, because otherwise setting the
            // checkbox for a reused row would fire it and write the value to the wrong category.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(category.selected);
            categoryDesc.setText(category.name);
            this.position = position;
            updateIcon();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    AppSession.getInstance().helperCategories.get(getPosition()).selected =
                            checkBox.isChecked();
                }
            });
        }

        /**
         * Picks an icon by category code "1" to "9"; any other code leaves the image the view
         * already held, which on a recycled row is the previous category's icon.
         */
        public void updateIcon() {
            Category category = AppSession.getInstance().helperCategories.get(getPosition());
            if (category.code.equals("1")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_iccodeand));
            } else if (category.code.equals("2")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
            } else if (category.code.equals("3")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_ichousekeeping));
            } else if (category.code.equals("4")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_icprivatetutor));
            } else if (category.code.equals("5")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_imaintenance));
            } else if (category.code.equals("6")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_ichandling));
            } else if (category.code.equals("7")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_icthe_rescue));
            } else if (category.code.equals("8")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_icinquiries));
            } else if (category.code.equals("9")) {
                categoryIcon.setImageDrawable(getResources().getDrawable(R.drawable.t_icother));
            }
        }
    }
}
