/*
 * Shows a pull-to-refresh list of stored messages of one type for the current entity, kept in a
 * local database and synced with a server. On first display LoadMessagesTask reads a page of up to
 * 10 rows from the database, and then requestMessages pages through the server newest-first.
 * mergeMessages gathers new or newer messages into pendingMessages, SaveMessagesTask writes them
 * to the database, and the database is read again. The retained FragmentState holds the shared
 * list, the id-to-update-time map, the paging cursor and the delete-selection flags, so they
 * survive view recreation. Tapping a row either opens a type-specific editor or returns the
 * message to the caller, and select mode deletes checked rows locally and on the server.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.DiscountMessageActivity;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.wnbase.activities.PreMessageEditActivity;
import com.wn.wnbase.activities.PreMessageListActivity;
import com.wn.wnbase.activities.RecommendMessageActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PreMessageManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.database.PreMessageAdapter;
import com.wn.customer.R;
import customer.coupon.CouponMessageResponse;
import customer.message.PreMessage;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The fragment is its own row-click listener, HTTP callback and pull-to-refresh listener, so all
 * server responses and gestures come back through the methods below.
 */
public class PreMessageListFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        HttpDataManager.HttpCallback,  PullToRefreshBase.OnRefreshListener2{

    private static final String TAG = "PreMessageListFragment";

    /**
     * Formats each row's creation date as a relative time in ItemHolder.bind.
     */
    private PrettyTime prettyTime = new PrettyTime();

    /**
     * Passed to every database load and server query, so the list only ever holds messages of this
     * one type.
     */
    private String messageType;  // pic_text, cash ...
    /**
     * With "default", a tap opens an editor; with "select_money_message" or "select_pre_message",
     * a tap offers the message back to the calling activity. The intent extra is read first and
     * the fragment argument second, so the argument wins when both are set.
     */
    private String function = "default";
    /**
     * Server messages that are unknown locally or newer than the local copy, collected across
     * several paged queries until syncWithServer saves them. This is a plain field, not retained
     * state, and every fresh sync clears it first.
     */
    private ArrayList<PreMessage> pendingMessages;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;


    private PullToRefreshListView listView;
    private MessageAdapter messageAdapter;
    private PreMessageManager messageManager;
    private boolean selectMode;
    private StateView stateView;
    private ViewStub emptyStub;

    /**
     * The database task now running, if any, so that onDestroyView can cancel it; each task sets
     * it back to null when it finishes.
     */
    private AsyncTask currentTask;

    /**
     * Read once in onCreate from the session; every database and server call below is scoped to
     * this entity.
     */
    private int entityId;

    Context activityContext;

    /**
     * Casts the base class's retained state to the FragmentState that createFragmentState
     * supplies.
     */
    public FragmentState getState() {
        return (FragmentState) getRetainedState();
    }

    @Override
    protected BaseFragment.FragmentState createFragmentState() {
        return new FragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "function" extra on the host activity's intent sets the mode unless the fragment
        // arguments override it below.
        if ( activity.getIntent().hasExtra("function"))
            function = activity.getIntent().getStringExtra("function");

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle; with none, this line throws.
        messageType = args.getString("message_type");

        if ( args.containsKey("function"))
            function = args.getString("function");

        activityContext = getActivity();
        messageManager = new PreMessageManager(getHostActivity());
        // Requires the session to already hold an entity when the fragment is created.
        entityId = AppSession.getInstance().getEntity().getEntity_id();

        pendingMessages = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pre_message_list, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {

        RelativeLayout container = (RelativeLayout)rootView.findViewById(R.id.container_view);

        emptyStub = (ViewStub)rootView.findViewById(R.id.inflate_stub);

        // After inflate(), setVisibility on the stub is passed on to the inflated view, so
        // applyLoadedMessages can later toggle the empty layout through emptyStub.
        emptyStub.inflate();
        emptyStub.setVisibility(View.GONE);

        listView = (PullToRefreshListView)rootView.findViewById(R.id.pre_messages_list);
        // BOTH enables pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Makes the list scroll to its end whenever the adapter data changes.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        // Besides showing a spinner, STATE_LOADING acts as a busy flag: the refresh handlers do
        // nothing while it is set.
        stateView = new StateView(getActivity(), container);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no retained list, this is a first start: the cursor is reset and firstLoad is set
        // so that a server sync follows the first database read. When the view is recreated, the
        // retained list is shown again and a server sync starts straight away.
        if ( getState().messageList == null ) {
            getState().firstMessageUpdateTime = 0;
            getState().firstLoad = true;
            loadMessages();
        } else {
            messageAdapter = new MessageAdapter(activity, getState().messageList);
            listView.setAdapter(messageAdapter);
            refreshMessages();
        }
    }

    /**
     * Reads the next page from the local database in the background; applyLoadedMessages handles
     * the result on the main thread.
     */
    public void loadMessages() {
        stateView.setState(StateView.State.STATE_LOADING);
        currentTask = new LoadMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server for up to 10 messages newest-first, using firstMessageUpdateTime as the
     * cursor (0 means start from the newest). The callback is passed through a WeakReference, so a
     * pending request does not keep the fragment reachable; the reply arrives in onComplete or
     * onError.
     */
    private void requestMessages() {
        stateView.setState(StateView.State.STATE_LOADING);
        messageManager.queryPreMessage(entityId, messageType, "desc",
                getState().firstMessageUpdateTime, 10,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String action) {
        if ( !isFragmentActive() ) {

        }
    }

    @Override
    public void onComplete(String action, Boolean result, String message, Object data) {

        if ( isFragmentActive() ) {
            if ( action.equalsIgnoreCase("query_pre_message") ) {

                // A failed query stops both the spinner and the pull-to-refresh indicator before
                // the toast is shown.
                if ( !result.booleanValue() ) {
                    stateView.setState(StateView.State.STATE_NULL);
                    listView.onRefreshComplete();
                    showToast(message);
                } else {
                    handleQueryResult((CouponMessageResponse) data);
                }
            } else if ( action.equalsIgnoreCase("delete_pre_message") ) {

                // deleteSelectedMessages has already removed the checked rows from the local
                // database, so the list is pruned and edit mode ends whether the server call
                // succeeded or not.
                stateView.setState(StateView.State.STATE_NULL);
                if ( !result.booleanValue() ) {
                    showToast(message);
                }
                removeDeletedFromList();
                ((PreMessageListActivity)activity).exitEditMode();
            }
        }
    }

    @Override
    public void onError(String action, int errorCode) {

        if ( isFragmentActive() ) {
            stateView.setState(StateView.State.STATE_NULL);
            listView.onRefreshComplete();
            // For example, error code 500 gives the server_error text followed by ", code:500".
            String errorMsg = getString(R.string.server_error)+", code:"+errorCode;
            showToast(errorMsg);
        }
    }

    /**
     * A non-empty page is merged first. If merging shows the local list is still behind, the
     * cursor moves to the update time of the last pending message and the next page is requested.
     * Otherwise, or when a page comes back empty and paging has ended, the collected messages are
     * saved.
     */
    private void handleQueryResult(CouponMessageResponse response) {

        if ( response.mMessageArrayList != null && response.mMessageArrayList.size() > 0 ) {

            boolean result = mergeMessages(response);
            if ( !result ) {
                // no update
                syncWithServer();
            } else {
                // loop query
                getState().firstMessageUpdateTime = pendingMessages.get(pendingMessages.size()-1).message_update_time;
                requestMessages();
            }
        } else {
            Log.d(TAG, "Sync with server finish");
            syncWithServer();
        }
    }

    /**
     * Each message with an unseen id is queued and its update time recorded; a known id is queued
     * only if its update time is strictly later, and its map entry is left for applyLoadedMessages
     * to update. Returns true when the local list is empty or its newest entry is older than this
     * page's first message. For example, local newest 1000 and page first 1200 keep paging, while
     * page first 1000 stops it. The local head does not change during paging, so paging runs until
     * a page starts at or before it.
     */
    private boolean mergeMessages(CouponMessageResponse response) {

        for ( int i = 0 ; i < response.mMessageArrayList.size() ; i++) {
            PreMessage message = response.mMessageArrayList.get(i);
            // Boxed to match the HashMap<Integer, Long> key type of loadedMessageIDs.
            Integer messageId = new Integer(message.message_id);
            if ( !getState().loadedMessageIDs.containsKey(messageId)) {
                pendingMessages.add(message);
                getState().loadedMessageIDs.put(messageId, message.getMessage_update_time());
            } else {
                Long lastUpdateTime = getState().loadedMessageIDs.get(messageId);
                // Equal update times count as unchanged, so such a message is not queued again.
                if ( lastUpdateTime < message.getMessage_update_time() )
                    pendingMessages.add(message);
            }
        }

        ArrayList<PreMessage> localMessages = getState().messageList;
        boolean syncWithServer = false;
        if ( localMessages.size() <= 0 ||
                (localMessages.get(0).getMessage_update_time() < response.mMessageArrayList.get(0).getMessage_update_time()) ) {
            syncWithServer = true;
            Log.d(TAG, "Sync message "+pendingMessages.size());
        }

        return syncWithServer;
    }

    /**
     * Saving is the last step of a server sync; with nothing queued, the sync simply ends and the
     * refresh indicator is released.
     */
    private void syncWithServer() {

        if ( pendingMessages.size() > 0 ) {
            stateView.setState(StateView.State.STATE_LOADING);
            // pendingMessages itself is handed to the task as its single parameter, not a copy.
            currentTask = new SaveMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingMessages);
        } else {
            Log.d(TAG, "Sync message is empty");
            stateView.setState(StateView.State.STATE_NULL);
            listView.onRefreshComplete();
        }
    }

    /**
     * Walks backwards so that remove(i) never shifts the index of a flag not yet visited; for
     * flags [true, false, true], index 2 is removed and then index 0. A new all-false flag array
     * sized to the shorter list replaces the old one, keeping flags and rows index-aligned.
     */
    private void removeDeletedFromList() {

        for ( int i = getState().dataSelectedForDeleteFlagList.length - 1 ; i >= 0 ; i-- ) {

            boolean selected = getState().dataSelectedForDeleteFlagList[i];

            if ( selected ) {
                getState().messageList.remove(i);
            }
        }

        getState().dataSelectedForDeleteFlagList = new boolean[getState().messageList.size()];
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        if ( !selectMode ) {

            // The refreshable list reports positions one higher than the message index, so the
            // first message arrives as pos 1.
            PreMessage message = getState().messageList.get(pos-1);
            // Message types other than the four handled here do nothing when tapped.
            if ( function.equals("default") ) {
                if (message.getMessage_type().equalsIgnoreCase("pic_text")) {
                    openImageTextEditor(message);
                } else if (message.getMessage_type().equalsIgnoreCase("cash")) {
                    openMoneyEditor(message);
                } else if (message.getMessage_type().equalsIgnoreCase("coupon") ) {
                    openDiscountEditor(message);
                } else if (message.getMessage_type().equalsIgnoreCase("recom")) {
                    openRecommendEditor(message);
                }
            } else {
                onMessageSelected(message);
            }
        }
    }

    /**
     * Both selection functions show the same confirmation; any other function value does nothing.
     */
    private void onMessageSelected(PreMessage message) {

        if ( function.equalsIgnoreCase("select_money_message")) {

            showSelectDialog(message);

        } else if ( function.equalsIgnoreCase("select_pre_message")) {

            showSelectDialog(message);

        }
    }

    /**
     * On "yes", money-selection mode returns only the message id and its first price value, while
     * pre-message mode returns the whole serializable message. The host activity then finishes
     * with RESULT_OK. "No" only dismisses the dialog.
     */
    private void showSelectDialog(final PreMessage message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.select_confirm));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent();
                if ( function.equalsIgnoreCase("select_money_message") ) {
                    intent.putExtra("message_id", message.getMessage_id());
                    intent.putExtra("amount", message.getFirstPriceValue());
                } else {
                    intent.putExtra("pre_message", message);
                }
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The editor is started from the host activity with request code 1002, so its result goes to
     * the activity; this fragment's onActivityResult sees it only if the activity passes it on.
     */
    private void openImageTextEditor(PreMessage message) {

        Intent intent = new Intent(activity, ImageTextMessageActivity.class);
        intent.putExtra("title", message.getMessageTitle());
        intent.putExtra("content", message.getMessageContent());
        intent.putExtra("summary", message.getMessageSummary());
        intent.putExtra("link", message.getMessageLink());

        intent.putExtra("enable_edit", true);
        intent.putExtra("message", message);

        String defaultImagePath = message.getDefaultImagePath();
        // image_name is added only for a non-empty path, so the editor can tell that no image was
        // chosen.
        if ( defaultImagePath != null && !TextUtils.isEmpty(defaultImagePath))
            intent.putExtra("image_name", defaultImagePath);

        getActivity().startActivityForResult(intent, 1002);
    }

    private void openMoneyEditor(PreMessage message) {

        Intent intent = new Intent(activity, MoneyMessageActivity.class);
        intent.putExtra("title", message.getMessageTitle());
        intent.putExtra("content", message.getMessageContent());
        intent.putExtra("enable_edit", true);
        String defaultImagePath = message.getDefaultImagePath();
        if ( defaultImagePath != null && !TextUtils.isEmpty(defaultImagePath))
            intent.putExtra("image_name", defaultImagePath);
        intent.putExtra("summary", message.getMessageSummary());
        intent.putExtra("expire_date", message.getExpireDateFlag());
        intent.putExtra("template_type", message.getTemplateType());
        intent.putExtra("message", message);

        // Start and end dates are sent only when the message uses an expiry date.
        if ( message.getExpireDateFlag() ) {
            // Stored timestamps are in seconds and the editor gets milliseconds; for example,
            // 86400 becomes 86,400,000.
            intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);
    }


    /**
     * Builds the same extras as the money editor, minus nothing, in a different order, and opens
     * the discount editor under request code 1002.
     */
    private void openDiscountEditor(PreMessage message) {

        Intent intent = new Intent(activity, DiscountMessageActivity.class);
        intent.putExtra("title", message.getMessageTitle());
        intent.putExtra("content", message.getMessageContent());
        intent.putExtra("summary", message.getMessageSummary());

        intent.putExtra("enable_edit", true);

        String defaultImagePath = message.getDefaultImagePath();
        if ( defaultImagePath != null && !TextUtils.isEmpty(defaultImagePath))
            intent.putExtra("image_name", defaultImagePath);

        intent.putExtra("expire_date", message.getExpireDateFlag());
        intent.putExtra("template_type", message.getTemplateType());
        intent.putExtra("message", message);

        if ( message.getExpireDateFlag() ) {
            intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);


    }

    /**
     * Like the discount editor, but without a summary extra.
     */
    private void openRecommendEditor(PreMessage message) {

        Intent intent = new Intent(activity, RecommendMessageActivity.class);
        intent.putExtra("title", message.getMessageTitle());
        intent.putExtra("content", message.getMessageContent());

        intent.putExtra("enable_edit", true);

        String defaultImagePath = message.getDefaultImagePath();
        if ( defaultImagePath != null && !TextUtils.isEmpty(defaultImagePath))
            intent.putExtra("image_name", defaultImagePath);

        intent.putExtra("expire_date", message.getExpireDateFlag());
        intent.putExtra("template_type", message.getTemplateType());
        intent.putExtra("message", message);

        if ( message.getExpireDateFlag() ) {
            intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
            intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
        }

        getActivity().startActivityForResult(intent, 1002);
    }

    @Override
    public void onClick(View v) {

        if ( v.getId() == R.id.holder ) {
            Log.e(TAG, "onClick v="+v);
        }

    }

    /**
     * Redraws the rows so their select boxes appear or disappear. Entering select mode always
     * starts with every row unchecked, in a flag array the size of the list; leaving it keeps the
     * old array.
     */
    public void setSelectMode(boolean flag) {
        selectMode = flag;
        if ( messageAdapter != null )
            messageAdapter.notifyDataSetChanged();

        if ( selectMode && getState().messageList != null )
            getState().dataSelectedForDeleteFlagList = new boolean[getState().messageList.size()];
    }

    /**
     * Each checked row is deleted from the local database right away and its id collected. If none
     * are checked, a toast asks the user to choose; otherwise one server request carries the ids
     * joined by commas, for example "12,15". onComplete then prunes the list.
     */
    public void deleteSelectedMessages() {

        ArrayList<String> messageIds = new ArrayList<String>();
        for ( int i = 0 ; i < getState().dataSelectedForDeleteFlagList.length ; i++ ) {

            boolean selected = getState().dataSelectedForDeleteFlagList[i];
            if ( selected ) {
                PreMessage message = getState().messageList.get(i);
                // delete message from DB
                PreMessageAdapter.getInstance().deleteMessage(message.getMessage_id());
                messageIds.add(message.getMessage_id()+"");
            }
        }

        if ( messageIds.size() <= 0 ) {
            String message = "请选择您要删除的文件";
            showToastWithDuration(message, 1);
        } else {
            String result = TextUtils.join(",", messageIds);
            int entity_id = AppSession.getInstance().getEntity().getEntity_id();
            messageManager.deletePreMessage(entity_id, result, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Cancels the network requests and the database task before the base teardown, so no callback
     * tries to update views that are gone.
     */
    @Override
    public void onDestroyView() {

        stateView.setState(StateView.State.STATE_NULL);
        if ( messageManager != null )
            messageManager.cancelRequests();

        if ( currentTask != null ) {
            currentTask.cancel(true);
            currentTask = null;
        }

        super.onDestroyView();
    }

    /**
     * Ignored while a load is running. Otherwise paging restarts from the newest message with an
     * empty queue.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

        if (stateView.getState() != StateView.State.STATE_LOADING) {
            getState().firstMessageUpdateTime = 0;
            pendingMessages.clear();
            messageAdapter.notifyDataSetChanged();
            requestMessages();
        }
    }

    /**
     * Ignored while a load is running. The cursor becomes the update time of the last, oldest, row
     * in the list, or 0 for an empty list. If the database reports earlier messages for that
     * cursor, they are read locally; only otherwise is the server asked.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        if (stateView.getState() != StateView.State.STATE_LOADING) {

            ArrayList<PreMessage> messageList = getState().messageList;
            if ( messageList != null && messageList.size() > 0) {
                PreMessage message = messageList.get(messageList.size() - 1);
                getState().firstMessageUpdateTime = message.getMessage_update_time();
            } else
                getState().firstMessageUpdateTime = 0;

            boolean isBefore = PreMessageAdapter.getInstance().hasPreMessageBefore(entityId, messageType, getState().firstMessageUpdateTime);
            if ( isBefore ) {    // still have message store in DB, load first
                Log.d(TAG, "Earlier message found in DB");
                loadMessages();
            } else {
                pendingMessages.clear();
                requestMessages();
            }
        }
    }

    /**
     * Same restart as a pull-down, but without redrawing first; the fragment calls it when its
     * view is recreated with retained data.
     */
    public void refreshMessages() {
        Log.d(TAG, "refreshForNewMessage");
        if ( stateView.getState() != StateView.State.STATE_LOADING ) {
            getState().firstMessageUpdateTime = 0;
            pendingMessages.clear();
            requestMessages();
        }
    }

    /**
     * messageList is shared with MessageAdapter and kept newest-first after merges.
     * firstMessageUpdateTime is the cursor used by both database reads and server queries.
     * dataSelectedForDeleteFlagList is indexed like messageList, and loadedMessageIDs maps each
     * message id to the last update time stored locally. messageList and loadedMessageIDs are both
     * created in applyLoadedMessages.
     */
    private static class FragmentState extends BaseFragment.FragmentState {
        public ArrayList<PreMessage> messageList;
        public long firstMessageUpdateTime ;
        public boolean firstLoad;
        public boolean[] dataSelectedForDeleteFlagList;
        public HashMap<Integer, Long> loadedMessageIDs;
    }


    /**
     * Wraps the very list object held in FragmentState, so any change to that list shows after
     * notifyDataSetChanged.
     */
    public class MessageAdapter extends BaseAdapter {

        private ArrayList<PreMessage> messages;
        private LayoutInflater inflater;


        public MessageAdapter(Context context, ArrayList<PreMessage> messages) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is its position, not the message id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final ItemHolder holder;

            // Recycled rows reuse the ItemHolder stored in their tag, so findViewById runs only
            // once per row view.
            if (view == null) {
                view = inflater.inflate(R.layout.pre_message_item_cell, null);
                holder = new ItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            holder.bind(messages.get(i), i);

            return view;
        }
    }

    /**
     * position is updated on every bind, so the select-box listener always toggles the flag of the
     * message the row currently shows.
     */
    class ItemHolder {

        private ImageView selectBox;
        private ImageView mainImage;
        private ImageView maskImage;
        private TextView titleView;
        private TextView contentView;
        private TextView dateRangeView;
        private TextView createTimeView;
        private TextView couponTextView;

        private int position;

        ItemHolder(View view) {

            this.selectBox = (ImageView) view.findViewById(R.id.select_input_box);
            this.mainImage = (ImageView) view.findViewById(R.id.pre_message_main_image);
            this.maskImage = (ImageView) view.findViewById(R.id.pre_message_mask_image);

            this.titleView = (TextView) view.findViewById(R.id.pre_message_title);
            this.contentView = (TextView) view.findViewById(R.id.pre_message_content);
            this.dateRangeView = (TextView) view.findViewById(R.id.pre_message_effective_date_range);
            this.createTimeView = (TextView) view.findViewById(R.id.pre_message_create_time);
            this.couponTextView = (TextView)view.findViewById(R.id.pre_message_text_for_coupon);
            selectBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Depends on the flag array existing and covering this position; the box is
                    // only visible in select mode, and setSelectMode and applyLoadedMessages size
                    // the array then.
                    boolean selected = getState().dataSelectedForDeleteFlagList[position];
                    selected = !selected;
                    getState().dataSelectedForDeleteFlagList[position] = selected;
                    updateSelectBox();
                }
            });
        }

        private void updateSelectBox() {
            if ( getState().dataSelectedForDeleteFlagList[position] )
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
            else
                selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
        }

        public void bind(PreMessage message, int position) {

            if ( selectMode ) {
                selectBox.setVisibility(View.VISIBLE);
            }
            else {
                selectBox.setVisibility(View.GONE);
            }

            this.position = position;

            if ( selectMode ) {
                updateSelectBox();
            }

            contentView.setText(message.getMessageContent());
            titleView.setText(message.getMessageTitle());

            String defaultImagePath = message.getDefaultImagePath();

            // A null path shows the placeholder directly; any other path is made into a full URL
            // and loaded with the rounded, cached options.
            if ( defaultImagePath != null ) {
                String imageUrl = ImageUrlHelper.toFullUrl(defaultImagePath);
                imageLoader.displayImage(imageUrl, mainImage, imageOptions, null);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
                mainImage.setImageDrawable(drawable);
            }

            String createTime = prettyTime.format(message.getMessageCreateDate());
            createTimeView.setText(createTime);

            // Plain pic_text rows hide the label image, the type text and the date range. All
            // other types show them, with the range written as "start-end" and a missing side left
            // blank, for example "-" followed by the end date.
            if ( message.getMessage_type().equals("pic_text") ) {
                maskImage.setVisibility(View.GONE);
                couponTextView.setVisibility(View.GONE);
                dateRangeView.setVisibility(View.GONE);
                dateRangeView.setText("");
            } else {

                maskImage.setVisibility(View.VISIBLE);
                couponTextView.setVisibility(View.VISIBLE);
                dateRangeView.setVisibility(View.VISIBLE);

                String startDateStr;
                String endDateStr;

                if ( message.getMessageStartDate() != null )
                    startDateStr = DateUtil.formatMillis(message.getMessageStartDateTimeStamp()*1000L, "yy年MM月dd日");
                else
                    startDateStr = "";

                if ( message.getMessageEndDate() != null )
                    endDateStr = DateUtil.formatMillis(message.getMessageEndDateTimeStamp()*1000L, "yy年MM月dd日");
                else
                    endDateStr = "";

                String effectiveDate = startDateStr+"-"+endDateStr;

                dateRangeView.setText(effectiveDate);

                AppSession.getInstance().getAccountInfo();
                // Types other than cash, coupon and recom keep whatever type text the recycled row
                // last had.
                if (message.getMessage_type().equals("cash")) {
                    couponTextView.setText(getString(R.string.money_message));
                } else if ( message.getMessage_type().equals("coupon") ) {
                    couponTextView.setText(getString(R.string.discount_message));
                } else if ( message.getMessage_type().equals("recom")) {
                    couponTextView.setText(getString(R.string.recommend_message));
                }

                updateTemplateLabel(message);
            }
        }

        /**
         * "red" and "yellow" are matched ignoring case, and every other value gets the orange
         * label.
         */
        private void updateTemplateLabel(PreMessage message) {

            String templateType = message.getTemplateType();
            if ( templateType.equalsIgnoreCase("red")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.redlabel));
            } else if ( templateType.equalsIgnoreCase("yellow")) {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.yellowlabel));
            } else {
                maskImage.setImageDrawable(getResources().getDrawable(R.drawable.orangelabel));
            }
        }
    }

    /**
     * Reads up to 10 messages for this entity and type from the local database, starting at the
     * current cursor. The database is read off the main thread, and the list is only changed in
     * onPostExecute on the main thread.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<PreMessage>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<PreMessage> doInBackground(Void... params) {

            PreMessageAdapter adapter = PreMessageAdapter.getInstance();

            ArrayList<PreMessage> messageArray = adapter.getPreMessages(entityId, false,
                    messageType, getState().firstMessageUpdateTime, 10);
            Log.d(TAG, "LOAD message entity = "+entityId+" last update time ="+getState().firstMessageUpdateTime);
            if ( messageArray == null || messageArray.size() <= 0 ) {
                Log.d(TAG, "Load message was empty");
            }
            return messageArray;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            onLoadProgress(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PreMessage> messageArray) {
            super.onPostExecute(messageArray);
            onLoadFinished(messageArray);
        }

        protected void onLoadProgress(Void... params) {

        }

        /**
         * A null result only clears currentTask; the list and the spinner are left as they are.
         */
        protected void onLoadFinished(ArrayList<PreMessage> messageArray) {

            if (isFragmentActive()) {

                if (messageArray == null) {
                    currentTask = null;
                    return;
                }
                Log.d(TAG, "Load message finish. count = "+messageArray.size());
                currentTask = null;


                applyLoadedMessages(messageArray);
            }
        }

        /**
         * The first result creates the list, the id map and the adapter. Later results replace
         * rows whose id is known, append the rest, record their update times and sort
         * newest-first. In select mode a flag array of the wrong size is rebuilt, which clears all
         * checks. After the very first read a server sync starts from cursor 0; after later reads
         * the list jumps to the top and the refresh indicator stops.
         */
        private void applyLoadedMessages(ArrayList<PreMessage> messageArray) {

            stateView.setState(StateView.State.STATE_NULL);
            if ( messageArray != null ) {

                if (getState().messageList == null) {

                    getState().messageList = new ArrayList<>();
                    getState().loadedMessageIDs = new HashMap<>();
                    for (int i = 0; i < messageArray.size(); i++) {
                        PreMessage message = messageArray.get(i);
                        getState().messageList.add(message);
                        getState().loadedMessageIDs.put(message.message_id, message.getMessage_update_time());
                    }

                    messageAdapter = new MessageAdapter(activity, getState().messageList);
                    listView.setAdapter(messageAdapter);

                } else if (messageArray.size() > 0) {

                    for (int i = 0; i < messageArray.size(); i++) {

                        PreMessage message = messageArray.get(i);

                        if ( getState().loadedMessageIDs.containsKey(message.message_id) )
                            replaceMessage(message);
                        else
                            getState().messageList.add(message);

                        getState().loadedMessageIDs.put(message.message_id, message.getMessage_update_time());
                    }

                    sortMessages();
                }

                if (getState().messageList.size() <= 0)
                    emptyStub.setVisibility(View.VISIBLE);
                else
                    emptyStub.setVisibility(View.GONE);

                if ( selectMode && (getState().dataSelectedForDeleteFlagList == null
                        || getState().dataSelectedForDeleteFlagList.length != getState().messageList.size()) )
                    setSelectMode(true);

                messageAdapter.notifyDataSetChanged();

                if (getState().firstLoad) {
                    getState().firstLoad = false;
                    getState().firstMessageUpdateTime = 0;
                    pendingMessages.clear();
                    requestMessages();
                } else {
                    listView.scrollToItem(0);
                    listView.onRefreshComplete();
                }
            }
        }

        /**
         * Sorts by update time, newest first; times 300, 100, 200 end up as 300, 200, 100.
         */
        private void sortMessages() {

            Collections.sort( getState().messageList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareUpdateTime((PreMessage) o1, (PreMessage) o2);
                }

                public int compareUpdateTime(PreMessage o1, PreMessage o2) {
                    Long updateTime1 = new Long(o1.message_update_time);
                    Long updateTime2 = new Long(o2.message_update_time);
                    return updateTime2.compareTo(updateTime1);
                }
            } );
        }

        /**
         * Replaces only the first row with the same id; the map check before the call means such a
         * row is expected to exist.
         */
        private void replaceMessage(PreMessage message) {

            for ( int i = 0 ; i < getState().messageList.size() ; i++ ) {
                PreMessage msg = getState().messageList.get(i);
                if ( msg.message_id == message.message_id ) {
                    getState().messageList.set(i, message);
                    break;
                }
            }
        }
    }


    /**
     * Writes each queued message to the local database in the background. The saved list is
     * returned only if the task was not cancelled, and every save has already happened before that
     * check.
     */
    private class SaveMessagesTask extends AsyncTask<ArrayList<PreMessage>, Void, ArrayList<PreMessage>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<PreMessage> doInBackground(ArrayList<PreMessage>... params) {

            PreMessageAdapter adapter = PreMessageAdapter.getInstance();

            for ( int i = 0 ; i < params[0].size() ; i++ ) {
                PreMessage message = params[0].get(i);
                adapter.save(message);
                Log.d(TAG, "Save record update time "+message.getMessage_update_time());
            }

            ArrayList<PreMessage> messageArray = null;
            if ( !isCancelled() )
                messageArray = params[0];
            else
                Log.d(TAG, "Save data was cancelled");

            return messageArray;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            onSaveProgress(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PreMessage> messageArray) {
            super.onPostExecute(messageArray);
            onSaveFinished(messageArray);
        }

        protected void onSaveProgress(Void... params) {

        }

        /**
         * If the list is empty, or its newest row is older than the first saved message, the list,
         * the id map and the cursor are reset so that the reload starts from the newest rows. For
         * example, local head 1000 and saved head 1200 trigger the reset. The database is read
         * again in either case.
         */
        protected void onSaveFinished(ArrayList<PreMessage> messageArray) {

            if (isFragmentActive()) {
                stateView.setState(StateView.State.STATE_NULL);

                if (messageArray == null) {
                    currentTask = null;
                    return;
                }

                Log.d(TAG, "Save data was finish, to get more sync data");
                currentTask = null;

                ArrayList<PreMessage> messageList = getState().messageList;
                if ( messageList.size() <= 0 ||
                        (messageList.size() > 0 &&
                                messageList.get(0).message_update_time < messageArray.get(0).message_update_time) ) {
                    messageList.clear();
                    getState().loadedMessageIDs.clear();

                    getState().firstMessageUpdateTime = 0;
                }

                loadMessages();
            }
        }
    }

    /**
     * Opens the generic edit screen for the message, keyed by its type; unlike the type editors,
     * it is started from the fragment with no result expected.
     */
    private void openEditor(PreMessage message) {

        Intent intent;

        intent = new Intent(activity, PreMessageEditActivity.class);
        intent.putExtra("message_type", message.getMessage_type());
        intent.putExtra("message", message);

        startActivity(intent);
    }

    /**
     * Only an OK result for request code 1002 whose action is "edit" is handled; it opens the
     * generic editor with the message the type editor returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == Activity.RESULT_OK && requestCode == 1002) {

            String action = data.getStringExtra("action");
            if ( action != null && action.equalsIgnoreCase("edit") ) {

                PreMessage message = (PreMessage)data.getSerializableExtra("message");
                openEditor(message);
            }
        }
    }
}
