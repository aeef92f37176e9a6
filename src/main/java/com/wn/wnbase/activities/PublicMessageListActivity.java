/*
 * Shows one entity's public messages in a pull-to-refresh list backed by a local message table
 * that is filled from the server page by page. A background task reads up to 10 stored messages;
 * the first load then queries the server, and replies are checked against loaded ids, queued,
 * saved by a second task and reread. The shared list, delete flag and scroll target sit in a
 * persistence object; anchorMessageId and reloadOnLoad pick the page and the scroll after it.
 * Delete mode, a create popup leading to editor screens and a test-mode save-or-share dialog
 * complete the screen.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.PushMessageManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.ButtonMenuPopup;
import com.wn.wnbase.widgets.MenuDialog;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.MomentsManager;
import com.wn.customer.R;
import customer.database.PublicMessageDao;
import customer.database.PublicMessageSessionAdapter;
import customer.database.SavedMessageDao;
import customer.entity.AccountInfo;
import customer.message.FavoriteMessage;
import customer.message.PreMessage;
import customer.message.view.DiscountMessageView;
import customer.message.view.ImageTextMessageView;
import customer.message.view.MessageView;
import customer.message.view.MoneyMessageView;
import customer.message.view.RecommendMessageView;
import customer.message2.ConversationRow;
import customer.message2.PublicMessage;
import customer.message2.PublicMessageList;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is its own callback for list clicks, HTTP replies, the operator dialog and
 * pull-to-refresh. Every server reply therefore arrives in onComplete or onError and is routed by
 * its action name.
 */
public class PublicMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        HttpDataManager.HttpCallback, MenuDialog.OnMenuItemListener, PullToRefreshBase.OnRefreshListener {

    private static final String LOG_TAG = "PublicMessageListActivity";

    /**
     * Both are set at the end of a successful onCreate. onDestroy resets isActivityAlive, while
     * currentEntityId keeps the last entity id it was given.
     */
    public static boolean isActivityAlive = false;
    public static int currentEntityId = 0;

    /**
     * Ids handed to the operator MenuDialog together with operatorOptions and matched again in
     * onItemSelected.
     */
    private static int ACTION_SAVE = 1;
    private static int ACTION_SHARE = 2;

    /**
     * Ids for the create popup. popupOptionIds passes only OPTION_EDIT and OPTION_CANCEL, and the
     * popup listener in showCreateMenu compares the returned action against these values.
     */
    private static int OPTION_EDIT = 0;
    private static int OPTION_SELECT_PRE = 1;
    private static int OPTION_CANCEL = 2;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult to pick the
     * follow-up step.
     */
    private static int REQUEST_EDIT_MESSAGE = 1000;
    private static int REQUEST_SELECT_PRE = 1001;
    private static int REQUEST_EDIT_PRE = 1002;

    /**
     * Reads one page of stored messages off the main thread, then merges it into the shared list
     * on the main thread in onPostExecute.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList> {

        /**
         * Asks the table for at most 10 messages of entityId relative to anchorMessageId. The
         * anchor is 0 on the first load and after a refresh, and it is the id of the topmost shown
         * message when older messages are wanted. A null or empty result is only logged and handed
         * on unchanged.
         */
        protected ArrayList loadInBackground(Void... values) {
            ArrayList result = null;
            PublicMessageDao dao = PublicMessageDao.getInstance();

            result = dao.queryMessages(entityId, true, anchorMessageId, 10);
            Log.d(LOG_TAG,
                    "firstMessageID load " + anchorMessageId);
            if (result == null || result.size() <= 0) {
                Log.d(LOG_TAG, "Load message was empty");
            }
            return result;
        }

        @Override
        protected ArrayList doInBackground(Void... values) {
            return loadInBackground(values);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            showLoadedMessages(result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * The list, the id set and the adapter are created lazily when the first result arrives,
         * so the adapter exists before bindLoadedMessages uses it. A null result only clears
         * currentTask.
         */
        protected void showLoadedMessages(ArrayList result) {
            super.onPostExecute(result);

            if (getPersistenceData().mMessageList == null) {
                getPersistenceData().mMessageList = new ArrayList<PublicMessage>();

                loadedMessageIds = new HashSet<Integer>();

                messageAdapter = new MessageAdapter();
                messageListView.setAdapter(messageAdapter);
            }

            if (result == null) {
                currentTask = null;
            } else {
                Log.d(LOG_TAG, "Load message finish. count = " + result.size());
                currentTask = null;
                bindLoadedMessages(result);
            }
        }

        /**
         * Records each loaded id so later server pages can be checked for duplicates. It then
         * appends the page to the end of mMessageList, which the adapter shows at the top of the
         * screen.
         */
        private void bindLoadedMessages(ArrayList result) {
            stateController.setState(StateView.State.STATE_NULL);
            if (result.size() > 0) {
                for (int i = 0; i < result.size(); i++) {
                    PublicMessage msg = (PublicMessage)result.get(i);
                    Log.d(LOG_TAG, "Loaded message " +
                     msg.message_id);
                    Integer messageId = new Integer(msg.message_id);

                    loadedMessageIds.add(messageId);
                }
                getPersistenceData().mMessageList.addAll(result);
            }
            // The empty placeholder stays hidden in test mode; otherwise it shows only while no
            // message is loaded.
            if ((WNBaseApplication.getInstance().isTestMode() || (getPersistenceData().mMessageList != null && getPersistenceData().mMessageList.size() > 0))) {
                emptyStub.setVisibility(View.GONE);
            } else {
                emptyStub.setVisibility(View.VISIBLE);
            }
            messageAdapter.notifyDataSetChanged();
            messageListView.setAdapter(messageAdapter);

            // After an earlier-page load reloadOnLoad is false, and the view returns to the
            // remembered anchor message. Otherwise it jumps to the last position, where index 0 is
            // shown. loadMorePending is cleared before that scroll so it does not count as a user
            // drag in onScroll.
            if (!reloadOnLoad) {
                scrollToAnchor();
            } else {
                if (getPersistenceData().mMessageList != null && getPersistenceData().mMessageList.size() > 0) {
                    Log.d(LOG_TAG, "scrollToPosition " + reloadOnLoad);

                    setLoadMorePending(false);

                    messageListView.scrollToPosition(getPersistenceData().mMessageList.size() - 1);
                }
            }

            // Only the first load goes on to query the server, using an empty queue. Later loads
            // just end a running pull-to-refresh when reloadOnLoad is set.
            if (isFirstLoad) {
                isFirstLoad = false;

                // Resetting the anchor to 0 makes the sync start from the anchor-0 end, whatever
                // page the table returned.
                anchorMessageId = 0;
                Log.d(LOG_TAG, "firstMessageID first load");
                pendingMessages.clear();
                syncWithServer();
            } else {
                if (reloadOnLoad) {
                    messageListView.onRefreshComplete();
                }
            }
        }

    }

    /**
     * Scrolls to the message whose id is stored in mMessageID, turning its list index i into
     * display position count - 1 - i. With 30 messages and the match at index 29, that is position
     * 0. The id is cleared after a hit so a later load does not jump again. Nothing happens when
     * the id is 0 or not in the list.
     */
    private void scrollToAnchor() {
        Log.d(LOG_TAG, "scrollToPosition mMessageID" +
                getPersistenceData().mMessageID);
        if (getPersistenceData().mMessageID > 0) {
            int count = getPersistenceData().mMessageList.size();
            for (int i = 0; i < getPersistenceData().mMessageList.size(); i++) {
                if (getPersistenceData().mMessageList.get(i).message_id == getPersistenceData().mMessageID) {
                    if (getPersistenceData().mMessageList != null &&
                            getPersistenceData().mMessageList.size() > 0) {
                        messageListView.setAdapter(messageAdapter);
                        setLoadMorePending(false);
                        messageListView.scrollToPosition(count - 1 - i);

                        getPersistenceData().mMessageID = 0;
                    }
                    break;
                }
            }
        }

    }

    /**
     * Loads older messages, using the last list entry, the one shown at the top, as both the query
     * anchor and the scroll target for scrollToAnchor. It is skipped while a load is running or
     * when the list is empty.
     */
    public void loadEarlierMessages() {
        if (stateController.getState() == StateView.State.STATE_LOADING || getPersistenceData().mMessageList.size() == 0) {
            return;
        }

        PublicMessage msg =
                getPersistenceData().mMessageList.get(getPersistenceData().mMessageList.size() -
                        1);

        anchorMessageId = msg.message_id;
        reloadOnLoad = false;

        getPersistenceData().mMessageID = msg.message_id;
        PublicMessageDao dao = PublicMessageDao.getInstance();
        // hasMessageBefore chooses between the table and the server. A server reply is saved first
        // and then read back through loadLocalMessages from this same anchor.
        boolean hasValue = dao.hasMessageBefore(entityId, anchorMessageId);
        if (hasValue) {
            Log.d(LOG_TAG, "Earlier message found in DB");
            loadLocalMessages();
        } else {
            pendingMessages.clear();
            syncWithServer();
        }
    }

    /**
     * Shows mMessageList in reverse order: position p maps to index size - 1 - p, so index 0
     * appears at the bottom. Each message type gets its own row view class.
     */
    public class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (getPersistenceData().mMessageList == null ? 0 : getPersistenceData().mMessageList.size());
        }

        /**
         * Maps the type string case-insensitively: pic_text to 1, cash to 2, coupon to 3 and recom
         * to 4. Any other type falls back to 1, matching the pic_text fallback in createItemView.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 1;

            int count = getPersistenceData().mMessageList.size();
            PublicMessage item = getPersistenceData().mMessageList.get(count - 1 - position);

            if (item.getMessage_type()
                    .equalsIgnoreCase("pic_text")) {
                viewType = 1;
            }else if (item.getMessage_type()
                    .equalsIgnoreCase("cash")) {
                viewType = 2;
            }else if (item.getMessage_type()
                    .equalsIgnoreCase("coupon")) {
                viewType = 3;
            }else if (item.getMessage_type()
                    .equalsIgnoreCase("recom")) {
                viewType = 4;
            }
            return viewType;
        }

        /**
         * Android expects view types in the range 0 to count - 1, so a count of 5 covers the
         * values 1 to 4 returned above.
         */
        @Override
        public int getViewTypeCount() {
            //pic_text, cash, coupon, recom
            return 5;
        }

        @Override
        public Object getItem(int position) {
            int count = getPersistenceData().mMessageList.size();
            return getPersistenceData().mMessageList.get(count - 1 - position);
        }

        /**
         * The id is just the display position, with no link to message_id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks the view class for the message type, using the same case-insensitive strings as
         * getItemViewType. Unknown types get an ImageTextMessageView.
         */
        public MessageView createItemView(final PublicMessage message) {
            if (message.message_type.equalsIgnoreCase("pic_text")) {
                ImageTextMessageView view = new ImageTextMessageView(
                        PublicMessageListActivity.this, null);

                return view;
            } else if (message.message_type.equalsIgnoreCase("recom")) {
                RecommendMessageView recommendMessageView = new RecommendMessageView(
                        PublicMessageListActivity.this, null);
                
                return recommendMessageView;
            } else if (message.message_type.equalsIgnoreCase("cash")) {
                MoneyMessageView view = new MoneyMessageView(
                        PublicMessageListActivity.this, null);

                return view;
            } else if (message.message_type.equalsIgnoreCase("coupon")) {
                DiscountMessageView view = new DiscountMessageView(PublicMessageListActivity.this, null);

                return view;
            } 
            return new ImageTextMessageView(PublicMessageListActivity.this, null);
        }

        private void bindItem(final MessageView itemView, final PublicMessage message) {
            itemView.bind(message, imageLoader, displayOptions);
        }

        /**
         * A new row view is stored as its own tag, so a recycled convertView is cast straight back
         * to MessageView. Its contentLayout and iconView are looked up only when the row is first
         * created. Both click listeners are replaced on every bind because they capture this
         * position's message.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = getPersistenceData().mMessageList.size();
            final PublicMessage message = getPersistenceData().mMessageList.get(
                    count - 1 - position);

            MessageView holder = null;
            if (convertView == null) {
                holder = createItemView(message);
                convertView = holder;
                convertView.setTag(convertView);

                holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.select_input_box_panel);
                holder.iconView = (ImageView)convertView.findViewById(R.id.select_input_box);
            } else {
                holder = (MessageView)convertView.getTag();
            }

            // A long press opens the save/share dialog only in test mode, where operatorDialog is
            // built. Returning true consumes the press in both modes.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        selectedMessage = message;
                        operatorDialog.show();
                    }

                    return true;
                }
            });
            // In delete mode a tap does nothing, so only the selection box reacts. Otherwise the
            // message opens in its detail screen.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getPersistenceData().mIsDeleteMode) {
                        return;
                    }

                    openMessage(message);

                }

            });

            bindItem(holder, message);

            // Messages whose status is not 1 stay in the adapter but are hidden. This includes
            // messages set to 0 by resetMessageStatus.
            if (message.message_status == 1) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                convertView.setVisibility(View.GONE);
            }

            final MessageView holderCopy = holder;
            // Toggles the message's own selectedFlag, which deleteSelectedMessages later scans. It
            // then redraws only this row's box through the captured holder.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    message.selectedFlag = !message.selectedFlag;
                    updateSelectionBox(holderCopy, message);
                }
            });

            updateSelectionBox(holder, message);

            return convertView;
        }

        /**
         * Shows the selection box only in delete mode, using the checked or unchecked drawable
         * according to selectedFlag. Outside delete mode the whole box panel is hidden.
         */
        private void updateSelectionBox(final MessageView holder, final PublicMessage message) {
            if (getPersistenceData().mIsDeleteMode) {
                holder.contentLayout.setVisibility(View.VISIBLE);

                if (message.selectedFlag) {
                    holder.iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_inputboxsel));
                } else {
                    holder.iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_inputbox));
                }
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes a queued server batch into the local table off the main thread, then rereads the
     * visible list from the table.
     */
    private class SaveMessagesTask extends AsyncTask<ArrayList, Void, ArrayList> {

        /**
         * Only messages whose id is not yet stored are saved, so a batch that overlaps the table
         * adds nothing twice. The batch is passed on unless the task was cancelled; then null is
         * returned and onSaveFinished starts no reload.
         */
        protected ArrayList saveInBackground(ArrayList... appMessages) {
            PublicMessageDao dao = PublicMessageDao.getInstance();

            int count = appMessages[0].size();
            for (int i = 0; i < count; i++) {

                PublicMessage msg = (PublicMessage)appMessages[0].get(i);
                PublicMessage existItem = dao.getMessage(msg.message_id);
                if (existItem == null) {
                    dao.save(msg);
                    Log.d(LOG_TAG, "Save record id = " + msg.message_id);
                }
            }
            
            ArrayList result = null;
            if (!this.isCancelled()) {
                result = appMessages[0];
            } else {
                Log.d(LOG_TAG, "Save data was cancelled");
            }

            return result;
        }

        protected void onSaveProgress(Void... values) {
        }

        /**
         * If the list is empty, or its index 0 has a smaller id than the first saved message, the
         * list and id set are cleared and the anchor is reset to 0. For example, index 0 holding
         * id 40 and a batch starting at 45 causes a full reread. A batch starting at 12 keeps the
         * list and reads from the current anchor. A DataChange event is posted on the application
         * bus once the reload has started.
         */
        protected void onSaveFinished(ArrayList result) {
            super.onPostExecute(result);

            stateController.setState(StateView.State.STATE_NULL);

            if (result == null) {
                currentTask = null;

            } else {
                Log.d(LOG_TAG, "Save data was finish, to get more sync data");


                currentTask = null;

                if (getPersistenceData().mMessageList.size() <= 0 ||
                        (getPersistenceData().mMessageList.size() > 0 &&
                        getPersistenceData().mMessageList.get(0).message_id < ((PublicMessage)result.get(0)).message_id)) {
                    Log.d(LOG_TAG, "mMessageList.size() " + getPersistenceData().mMessageList.size());
                    getPersistenceData().mMessageList.clear();
                    loadedMessageIds.clear();
                    anchorMessageId = 0;
                }

                loadLocalMessages();

                WNBaseApplication.getBus().post(
                        new DataChange(1, 2));
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList doInBackground(ArrayList... appMessages) {
            return saveInBackground(appMessages);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            onSaveFinished(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onSaveProgress(values);
        }
    }
    
    /**
     * loadMorePending becomes true when the user starts dragging and is cleared before each
     * programmatic scroll. That way only a real drag to the top calls loadEarlierMessages.
     */
    private void setLoadMorePending(boolean loadMorePending) {
        this.loadMorePending = loadMorePending;
    }

    private boolean isLoadMorePending() {
        return loadMorePending;
    }

    /**
     * A failure only shows a toast. On success the list is walked from the end, so removing an
     * entry does not shift indexes still to be visited. Each selected message is written with
     * status 0 before removal, then delete mode is left, which redraws the list at the last
     * visible row.
     */
    private void onDeleteFinished(boolean success, Object response) {
        if (!success) {
            showToast(getString(R.string.delete_commodity_failure));
            return;
        }

        // Update ui
        for (int i = getPersistenceData().mMessageList.size() - 1; i >= 0; i--) {
            if (getPersistenceData().mMessageList.get(i).selectedFlag) {
                resetMessageStatus(getPersistenceData().mMessageList.get(i));
                getPersistenceData().mMessageList.remove(i);
            }
        }

        getPersistenceData().mCurrentPosition = messageListView.getLastVisiblePosition();

        setLoadMorePending(false);
        setDeleteMode(false);
    }

    /**
     * Collects the ids of selected messages as strings for the batch request, skipping ids of 0 or
     * below. With no such ids, onDeleteFinished runs at once with success, so selected entries are
     * still removed locally.
     */
    private void deleteSelectedMessages() {
        int total = getPersistenceData().mMessageList.size();
        ArrayList<String> idList = new ArrayList<String>();
        
        for (int i = total - 1; i >= 0; i--) {
            if (getPersistenceData().mMessageList.get(i).selectedFlag) {
                PublicMessage item = getPersistenceData().mMessageList.get(i);
                if (item.message_id > 0) {
                    idList.add("" + item.message_id);
                }
            }
        }

        if (idList.size() <= 0) {
            onDeleteFinished(true, null);
            return;
        }

        // In test mode nothing is sent and only the local removal runs. Otherwise the server reply
        // reaches onDeleteFinished through onComplete.
        if (WNBaseApplication.getInstance().isTestMode()) {
            onDeleteFinished(true, null);
        } else {
            stateController.setState(StateView.State.STATE_LOADING);
            messageRequester.batchDelete(MomentsManager.getInstance().getEntity().getEntity_id(),
                    idList,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Stores the delete flag in persistence data and shows the delete and cancel buttons only
     * while it is on. It then redraws the rows so each selection box follows the new mode.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        getPersistenceData().mIsDeleteMode = isDeleteMode;

        if (getPersistenceData().mIsDeleteMode) {
            deleteButtonsPanel.setVisibility(View.VISIBLE);
        } else {
            deleteButtonsPanel.setVisibility(View.GONE);
        }

        logoutAndRestart(getPersistenceData().mIsDeleteMode);
    }

    /**
     * Applies the delete mode and redraws the list at the last visible position.
     *
     * @param isDeleteMode Flag for delete item selection mode
     */
    public void logoutAndRestart(boolean isDeleteMode) {
        // Save delete mode flag
        getPersistenceData().mIsDeleteMode = isDeleteMode;

        // Nothing is redrawn until the adapter exists, which happens with the first load result. A
        // last visible position of -1, as when no row is laid out, is clamped to 0 before
        // scrolling back to it.
        if (messageAdapter != null) {
            getPersistenceData().mCurrentPosition = messageListView.getLastVisiblePosition();
            if (getPersistenceData().mCurrentPosition < 0) {
                getPersistenceData().mCurrentPosition = 0;
            }
            
            setLoadMorePending(false);

            messageAdapter.notifyDataSetChanged();
            messageListView.setAdapter(messageAdapter);

            messageListView.scrollToPosition(getPersistenceData().mCurrentPosition);
            Log.d(LOG_TAG, "getMyPersistenceData().mCurrentPosition " +
                 getPersistenceData().mCurrentPosition);
        }
    }

    /**
     * State kept in the activity's persistence object, not in plain fields. onStart starts the
     * first load only while mMessageList is null.
     */
    private static class PersistenceData extends ActivityPersistence {
        /**
         * Flag for delete item selection mode
         */
        private boolean mIsDeleteMode;

        /**
         * Messages in table-read order. Index 0 is compared with incoming data as the newest, and
         * the last index serves as the anchor for older pages.
         */
        private ArrayList<PublicMessage> mMessageList;

        /**
         * Last visible row, recorded before a redraw and scrolled back to after it.
         */
        private int mCurrentPosition;

        /**
         * Message id to scroll to once it is loaded. It comes from the message_id extra at launch,
         * or is the top message before an earlier-page load, and is reset to 0 after scrolling.
         */
        public int mMessageID;
    }

    /**
     * The cast holds because createPersistence always supplies a PersistenceData.
     */
    public PersistenceData getPersistenceData() {
        return (PublicMessageListActivity.PersistenceData)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new PersistenceData();
    }

    /**
     * The entity_id extra is used only in test mode; otherwise the entity from MomentsManager
     * overrides it. An entity id of 0 returns false, and onCreate then finishes the activity.
     */
    private boolean loadEntityId() {
        boolean isLoaded = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            entityId = intent.getIntExtra("entity_id", 0);
        }
        if (!WNBaseApplication.getInstance().isTestMode()) {
            entityId = MomentsManager.getInstance().getEntity().getEntity_id();
        }
        if (entityId == 0) {
            Log.e(LOG_TAG, "Entity ID not found");
        } else {
            isLoaded = true;
        }

        return isLoaded;
    }

    Context activityContext;
    private int entityId;
    /**
     * True from onStart until the first page is bound, which then triggers the initial server
     * sync.
     */
    private boolean isFirstLoad;
    /**
     * Set from the show_create_menu extra on a fresh launch and consumed once in
     * onWindowFocusChanged.
     */
    private boolean showCreateMenu;
    private boolean loadMorePending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an entity nothing can be queried, so the activity ends before any view is set
        // up.
        if (!loadEntityId()) {
            finish();
        } else {
            // Launch extras are read only on a fresh start. After a restore the create menu is not
            // reopened and no message_id extra is read.
            if (savedInstanceState == null) {
                showCreateMenu = this.getIntent().getBooleanExtra(
                        "show_create_menu",
                        false);
                getPersistenceData().mMessageID = getIntent().getIntExtra("message_id", 0);
                Log.d(LOG_TAG,
                        "scrollToPosition getMyPersistenceData().mMessageID " +
                        getPersistenceData().mMessageID);
            } else {
                showCreateMenu = false;
            }

            setContentView(R.layout.page_public_message_list_form);

            initActionBar();
            setTitle(getString(R.string.public_message_list));

            activityContext = this;

            messageRequester = new PublicMessageManager(getLifecycleTracker());

            pendingMessages = new ArrayList<PublicMessage>();

            imageLoader = ImageLoader.getInstance();
            // Images load with rounded corners of the tiny_corner_radius size and show a
            // placeholder while loading or for an empty URI. They are cached both in memory and on
            // disk.
            displayOptions = new DisplayImageOptions.Builder()
                    .displayer(
                            new RoundedBitmapDisplayer(this.getResources().getDimensionPixelSize(
                                    R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.ic_image_placeholder)
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder).cacheInMemory(
                            true).cacheOnDisk(true).build();

            // createOptions pairs by index with popupOptionIds: index 0 is edit and index 1 is
            // cancel.
            createOptions = new String[] {
                    getString(R.string.create_new_msg),
                    getString(R.string.cancel)
            };

            // In test mode a long press offers save and share, so the dialog is built here, and
            // the account's session for this entity is marked read. Integer.parseInt throws if the
            // account id is not numeric.
            if (WNBaseApplication.getInstance().isTestMode()) {
                operatorOptions = new String[] {
                        getString(R.string.save_to_favorite),
                        getString(R.string.share)
                };

                operatorDialog = new MenuDialog(this, getString(R.string.operator), operatorOptions,
                        operatorOptionIds, this);

                AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    int accountId = Integer.parseInt(accountInfo.getAccountId());
                    PublicMessageSessionAdapter adapter = PublicMessageSessionAdapter.getInstance();
                    ConversationRow session = adapter.getSessionByAccountAndEntity(
                            accountId,
                            entityId);
                    if (session != null) {
                        PushMessageManager.getInstance().markSessionRead(session);
                    }
                }
            }

            lastScrollIndex = -1;
            initViews();

            isActivityAlive = true;
            currentEntityId = entityId;

            messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Scroll state 1 is SCROLL_STATE_TOUCH_SCROLL, the start of a user drag.
                    if (scrollState == 1) {
                        setLoadMorePending(true);
                    }
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem,
                        final int visibleItemCount, final int totalItemCount) {
                    // When position 0 is the first visible row and its top edge is at or above the
                    // list's top, a load request is posted to the main handler.
                    // loadEarlierMessages then runs after this scroll callback, and only if a drag
                    // set loadMorePending.
                    if (firstVisibleItem == 0) {
                        int top = 0;
                        View v = messageListView.getChildAt(0);
                        if (v != null) {
                            top = v.getTop();
                        }

                        if (top <= 0) {
                            getMainHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isLoadMorePending()) {
                                        loadEarlierMessages();
                                    }
                                }

                            });
                        }
                    } else if (totalItemCount - visibleItemCount == firstVisibleItem) {
                        View v = messageListView.getChildAt(totalItemCount - 1);
                        int top = (v == null) ? 0 : v.getTop();
                        if (top == 0) {
                        }
                    }
                }
            });

        }
    }

    /**
     * Loads only when no list exists yet, starting at anchor 0. The load is marked as the first,
     * so bindLoadedMessages follows it with a server sync.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "Activity on start");

        if (getPersistenceData().mMessageList == null) {
            anchorMessageId = 0;
            isFirstLoad = true;
            loadLocalMessages();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True for the initial load and after a pull-to-refresh, so the finished load scrolls to
     * position count - 1 and ends the refresh. loadEarlierMessages sets it false so the view
     * returns to the anchor message instead.
     */
    private boolean reloadOnLoad = true;
    /**
     * Id that paged table reads and server queries start from. Resetting it to 0 starts a fresh
     * chain.
     */
    private int anchorMessageId = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The create popup opens once, on the first focus gain after a launch that asked for it,
        // and the flag is then cleared.
        if (hasFocus) {
            if (showCreateMenu) {
                showCreateMenu();

                showCreateMenu = false;
            }
        }
    }

    /**
     * A failure shows a toast, ends the loading state and any refresh, and leaves pendingMessages
     * as it is. A non-empty page that appendSyncedMessages accepts moves the anchor and asks for
     * the next page. Pages thus pile up in pendingMessages until a duplicate, an older page or an
     * empty reply ends the chain and the queue is saved.
     */
    private void onSyncFinished(boolean success, Object response) {
        if (!success) {
            showToast(getResources().getString(R.string.sync_with_server_failure));
            stateController.setState(StateView.State.STATE_NULL);

            if (reloadOnLoad) {
                messageListView.onRefreshComplete();
            }
        } else {
            // The response for a query action is a PublicMessageList. Its array may be null or
            // empty, and either ends the chain.
            PublicMessageList list = (PublicMessageList)response;

            // Sync local storage
            if (list.mMessageArrayList != null && list.mMessageArrayList.size() > 0) {
                if (appendSyncedMessages(list)) {
                    // The next query starts from the id of the last queued message.
                    anchorMessageId = pendingMessages.get(pendingMessages.size() - 1).message_id;
                    syncWithServer();
                } else {
                    savePendingMessages();
                }
            } else {
                Log.d(LOG_TAG, "Sync with server finish");
                savePendingMessages();
            }
        }
    }

    private ViewStub emptyStub;

    /**
     * With an empty queue there is nothing to write, so loading and any refresh end here and the
     * view goes to the anchor message if one is set. Otherwise the whole queue goes to a
     * SaveMessagesTask, whose finish rereads the list from the table.
     */
    private void savePendingMessages() {
        if (pendingMessages.size() <= 0) {
            Log.d(LOG_TAG, "Sync message is empty");

            stateController.setState(StateView.State.STATE_NULL);
            if (reloadOnLoad) {
                messageListView.onRefreshComplete();
            }

            scrollToAnchor();
        } else {
            stateController.setState(StateView.State.STATE_LOADING);
            SaveMessagesTask task = new SaveMessagesTask();
            currentTask = task;
            // The task receives the pendingMessages list object itself, not a copy.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingMessages);
        }
    }

    /**
     * Queues the synced messages for saving.
     *
     * @return false when a message is already loaded or the list is newer than the sync result
     */
    private boolean appendSyncedMessages(PublicMessageList list) {
        // Queues messages in reply order until it meets one whose id is already loaded; the
        // earlier ones stay queued and the chain stops. Example: loaded ids {5, 6} and a reply of
        // 9, 8, 6 queue 9 and 8 and return false. It also returns false, with the whole reply
        // queued, when the list's index 0 has a later message_create_date than the reply's first
        // message.
        int count = list.mMessageArrayList.size();
        for (int i = 0; i < count; i++) {
            PublicMessage msg = list.mMessageArrayList.get(i);
            Integer messageId = new Integer(msg.message_id);
            if (loadedMessageIds.contains(messageId)) {
                Log.d(LOG_TAG, "Found dup message " + messageId);
                return false;
            }
            pendingMessages.add(msg);
        }

        if (getPersistenceData().mMessageList.size() > 0 && getPersistenceData().mMessageList.get(0).message_create_date
                > list.mMessageArrayList.get(0).message_create_date) {
            Log.d(LOG_TAG, "mMessageList.size() > 0 |" + getPersistenceData().mMessageList.get(0).message_create_date
                    + "| |" + list.mMessageArrayList.get(0).message_create_date + "|");
            return false;
        }

        Log.d(LOG_TAG, "Sync message " + pendingMessages.size());
        return true;
    }

    /**
     * Requests 10 messages for entityId from anchorMessageId. Callers that want a fresh chain
     * reset the anchor and clear pendingMessages first. The reply returns through onComplete, and
     * the request holds this callback only through a WeakReference.
     */
    private void syncWithServer() {
        stateController.setState(StateView.State.STATE_LOADING);
        Log.d(LOG_TAG, "firstMessageID dosync " + anchorMessageId);
        messageRequester.query(entityId, anchorMessageId, 10,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * After a successful create, the sync restarts from anchor 0 with an empty queue.
     */
    private void onCreateFinished(boolean success, Object response) {
        if (!success) {
            Log.d(LOG_TAG, "Create public message failed");
            showToast(getString(R.string.create_public_msg_failure));
        } else {
            Log.d(LOG_TAG, "Create public message success");

            // Sync from beginning
            anchorMessageId = 0;
            pendingMessages.clear();
            syncWithServer();
        }
    }

    /**
     * The last load or save task started; each task clears it when it finishes.
     */
    private AsyncTask currentTask;

    /**
     * The start of any request marks the screen as loading.
     */
    @Override
    public void onStart2(String action) {
        Log.d(LOG_TAG, "didStartRequest " + action);
        stateController.setState(StateView.State.STATE_LOADING);
    }

    /**
     * The loading state is cleared before dispatch. Handlers that chain more work, such as another
     * sync page or a save, set it again.
     */
    @Override
    public void onComplete(String action, Boolean success, String message, Object response) {
        stateController.setState(StateView.State.STATE_NULL);

        Log.d(LOG_TAG, "didFinish " + action + response);

        if (action.equalsIgnoreCase(PublicMessageManager.createAction)) {
            onCreateFinished(success.booleanValue(), response);
        } else if (action.equalsIgnoreCase(PublicMessageManager.queryAction)) {
            onSyncFinished(success.booleanValue(), response);
        } else if (action.equalsIgnoreCase(PublicMessageManager.batchDeleteAction)) {
            onDeleteFinished(success.booleanValue(), response);
        }
    }

    /**
     * Any failed request ends loading and any active refresh and shows the error code. No
     * per-action handler is called.
     */
    @Override
    public void onError(String action, int errorCode) {
        Log.d(LOG_TAG, "didFailRequest " + action + " code = " + errorCode);

        stateController.setState(StateView.State.STATE_NULL);

        showToast(getString(R.string.server_error) + ", code:" + errorCode);
        if (reloadOnLoad) {
            messageListView.onRefreshComplete();
        }
    }

    private PullToRefreshListView messageListView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private MessageAdapter messageAdapter;
    private PublicMessageManager messageRequester;
    private LinearLayout deleteButtonsPanel;
    /**
     * Server messages queued across one sync chain and then handed to SaveMessagesTask. It is
     * cleared before each new chain.
     */
    private ArrayList<PublicMessage> pendingMessages;

    private int lastScrollIndex;
    /**
     * Ids of messages bound to the list, checked by appendSyncedMessages to stop paging. The set
     * is created with the list and cleared with it in onSaveFinished.
     */
    private Set<Integer> loadedMessageIds;

    /**
     * The empty stub is inflated at once and hidden; ViewStub passes later setVisibility calls to
     * the inflated view. The list refreshes when pulled from its end, and its transcript mode
     * scrolls to the bottom whenever the data changes.
     */
    private void initViews() {
        RelativeLayout contentView = (RelativeLayout)findViewById(R.id.container_view);

        emptyStub = (ViewStub)findViewById(R.id.inflate_stub);
        emptyStub.inflate();
        emptyStub.setVisibility(View.GONE);

        messageListView = (PullToRefreshListView)findViewById(R.id.public_messages_list);
        messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        messageListView.getRefreshableView().setTranscriptMode(
                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageListView.setOnRefreshListener(this);
        stateController = new StateView(this, contentView);

        deleteButtonsPanel = (LinearLayout)findViewById(R.id.delete_buttons_panel);

        ((TextView)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeleteMode(false);
            }
        });
        ((TextView)findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        messageListView.setOnItemClickListener(this);
    }

    /**
     * Ignored while anything is loading. Otherwise a fresh sync starts from anchor 0, and
     * reloadOnLoad is set so the resulting load scrolls to position count - 1 and ends the refresh
     * indicator.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (refreshView.getId() == R.id.public_messages_list) {
            if (stateController.getState() == StateView.State.STATE_LOADING) {
                return;
            }

            Log.d(LOG_TAG, "firstMessageID onRefresh");
            anchorMessageId = 0;

            pendingMessages.clear();
            syncWithServer();

            reloadOnLoad = true;
        }
    }

    private StateView stateController;

    /**
     * Runs on the thread pool executor so it is not queued behind other AsyncTasks. The page read
     * depends on anchorMessageId when the task runs, and bindLoadedMessages clears the loading
     * state set here.
     */
    public void loadLocalMessages() {
        stateController.setState(StateView.State.STATE_LOADING);

        LoadMessagesTask task = new LoadMessagesTask();
        currentTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the message text fields as extras. image_name is added only when the default image
     * path is non-empty.
     */
    private void openImageTextMessage(PublicMessage msg) {
        Intent intent = new Intent(PublicMessageListActivity.this,
                ImageTextMessageActivity.class);
        intent.putExtra("title", msg.getMessageTitle());
        intent.putExtra("content", msg.getMessageContent());
        intent.putExtra("summary", msg.getMessageSummary());
        intent.putExtra("link", msg.getMessageLink());
        if (!TextUtils.isEmpty(msg.getDefaultImagePath())) {
            intent.putExtra("image_name", msg.getDefaultImagePath());
        }

        startActivity(intent);
    }
    
    /**
     * Uses exact, case-sensitive type matches, unlike the adapter. Types other than the four known
     * ones open nothing.
     */
    private void openMessage(PublicMessage msg) {
        String type = msg.message_type;
        if (type.equals("pic_text")) {
            openImageTextMessage(msg);
        } else if (type.equals("cash") ||
                type.equals("coupon") || type.equals("recom")) {
            openMessageByType(msg);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Row clicks are ignored in delete mode and for an id of 0.
        if (getPersistenceData().mIsDeleteMode || id == 0) {
            // Delete mode not process click
            return;
        }

        int count = getPersistenceData().mMessageList.size();
        final PublicMessage message = getPersistenceData().mMessageList.get(count - position);

        if (WNBaseApplication.getInstance().isTestMode()) {
            openMessage(message);
        } else {
            openMessage(message);
        }
    }

    private String[] createOptions;
    private ButtonMenuPopup createPopup;
    private MenuDialog operatorDialog;
    private String[] operatorOptions;
    private PublicMessage selectedMessage;

    private int[] popupOptionIds = new int[] {
            OPTION_EDIT,
            OPTION_CANCEL
    };

    /**
     * Matched by index with operatorOptions: index 0 saves to favourites and index 1 shares.
     */
    private int[] operatorOptionIds = new int[] {
            ACTION_SAVE,
            ACTION_SHARE
    };

    /**
     * Each type opens its own detail screen, with the message itself and its text fields as
     * extras. For cash, coupon and recom, the expire_date flag decides whether start_date and
     * end_date are added. Each of those stamps is multiplied by 1000L, so the product is computed
     * as a long.
     */
    private void openMessageByType(PublicMessage m) {
        if (m.getMessage_type().equalsIgnoreCase("pic_text")) {
            Intent intent = new Intent(PublicMessageListActivity.this,
                    ImageTextMessageActivity.class);
            intent.putExtra("title", m.getMessageTitle());
            intent.putExtra("content", m.getMessageContent());
            intent.putExtra("summary", m.getMessageSummary());
            intent.putExtra("link", m.getMessageLink());
            intent.putExtra("message", m);
            // Here image_name is skipped only for a null path, while openImageTextMessage also
            // skips an empty one.
            if (m.getDefaultImagePath() != null) {
                intent.putExtra("image_name", m.getDefaultImagePath());
            }
            startActivity(intent);
        }
        else if (m.getMessage_type().equalsIgnoreCase("cash")) {
            Intent intent = new Intent(PublicMessageListActivity.this,
                    MoneyMessageActivity.class);
            intent.putExtra("title", m.getMessageTitle());
            intent.putExtra("content", m.getMessageContent());
            intent.putExtra("message", m);
            if (m.getDefaultImagePath() != null) {
                intent.putExtra("image_name", m.getDefaultImagePath());
            }
            intent.putExtra("summary", m.getMessageSummary());
            intent.putExtra("expire_date", m.getExpireDateFlag());
            intent.putExtra("template_type", m.getTemplateType());
            if (m.getExpireDateFlag()) {
                intent.putExtra("start_date", m.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", m.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        }
        else if (m.getMessage_type().equalsIgnoreCase("coupon")) {
            Intent intent = new Intent(PublicMessageListActivity.this,
                    DiscountMessageActivity.class);
            intent.putExtra("title", m.getMessageTitle());
            intent.putExtra("content", m.getMessageContent());
            intent.putExtra("message", m);
            if (m.getDefaultImagePath() != null) {
                intent.putExtra("image_name", m.getDefaultImagePath());
            }
            intent.putExtra("summary", m.getMessageSummary());
            intent.putExtra("expire_date", m.getExpireDateFlag());
            intent.putExtra("template_type", m.getTemplateType());
            if (m.getExpireDateFlag()) {
                intent.putExtra("start_date", m.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", m.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        }
        else if (m.getMessage_type().equalsIgnoreCase("recom")) {
            Intent intent = new Intent(PublicMessageListActivity.this,
                    RecommendMessageActivity.class);
            intent.putExtra("title", m.getMessageTitle());
            intent.putExtra("content", m.getMessageContent());
            intent.putExtra("message", m);
            if (m.getDefaultImagePath() != null) {
                intent.putExtra("image_name", m.getDefaultImagePath());
            }
            intent.putExtra("expire_date", m.getExpireDateFlag());
            intent.putExtra("template_type", m.getTemplateType());
            if (m.getExpireDateFlag()) {
                intent.putExtra("start_date", m.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", m.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        }
    }

    /**
     * Deletion runs only when the positive button is pressed; the negative button just closes the
     * dialog. The dialog always uses the Holo light dialog theme.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.delete_confirm));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Do delete
                deleteSelectedMessages();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilt each time the menu is prepared: menu_public_message outside test mode and
     * menu_public_message_customer in test mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        MenuInflater menuInflater = getMenuInflater();
        if (!WNBaseApplication.getInstance().isTestMode()) {
            menuInflater.inflate(R.menu.menu_public_message, menu);
        } else {
            menuInflater.inflate(R.menu.menu_public_message_customer, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * menu_create_new_msg opens the create popup and delete_button toggles delete mode. Any other
     * item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.menu_create_new_msg) {
            showCreateMenu();
        } else if (item.getItemId() == R.id.delete_button) {
            setDeleteMode(!getPersistenceData().mIsDeleteMode);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The popup is built once and then reused, and each option dismisses it first. Edit opens the
     * message editor, whose result is handled as REQUEST_EDIT_MESSAGE. The popup is shown at the
     * bottom centre of the container only when it is not already showing.
     */
    private void showCreateMenu() {
        if (createPopup == null) {
            int[] optionColors = new int[] {
                    R.color.verification_code_color,
                    R.color.verification_code_color,
                    R.color.Red
            };
            createPopup = new ButtonMenuPopup(this, createOptions, popupOptionIds, optionColors,
                    new ButtonMenuPopup.OnButtonClickListener() {

                        @Override
                        public void onAction(int action) {
                            dismissCreateMenu();

                            // Cancel closes the popup without further action.
                            if (action == OPTION_CANCEL) {
                                return;
                            }
                            if (action == OPTION_EDIT) {
                                Intent intent = new Intent(PublicMessageListActivity.this,
                                        ImageTextEditMessageActivity.class);
                                intent.putExtra("function",
                                        "edit_public_message");
                                startActivityForResult(intent, REQUEST_EDIT_MESSAGE);
                            } else if (action == OPTION_SELECT_PRE) {
                                Intent intent = new Intent(PublicMessageListActivity.this,
                                        PreMessageListActivity.class);
                                intent.putExtra("function",
                                        "select_pre_message");
                                startActivityForResult(intent, REQUEST_SELECT_PRE);
                            }
                        }
                    });
        }

        if (!createPopup.isShowing()) {
            createPopup.showAtLocation(findViewById(R.id.container_view),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    private void dismissCreateMenu() {
        if (createPopup != null) {
            createPopup.dismiss();
        }
    }

    /**
     * Reads the pre_message returned by the editor and creates a public message on the server from
     * its type and content. A null intent or missing extra only logs. The reply is handled in
     * onCreateFinished.
     */
    private void saveReturnedPreMessage(Intent intent) {
        if (intent == null) {
            Log.e(LOG_TAG, "Return data is null");
            return;
        }

        PreMessage preMessage = (PreMessage)intent.getSerializableExtra("pre_message");
        if (preMessage == null) {
            Log.e(LOG_TAG, "preMessage is null");
            return;
        }
        Log.d(LOG_TAG, "save pre message");
        stateController.setState(StateView.State.STATE_LOADING);

        messageRequester.create(MomentsManager.getInstance().getEntity().getEntity_id(),
                preMessage.getMessage_type(),
                preMessage.getMessage_content(),
                0,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Only RESULT_OK is handled. An edited message triggers a fresh sync, a selected pre-message
     * is opened for editing, and an edited pre-message is sent to the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult " + resultCode + " " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT_MESSAGE) {
                anchorMessageId = 0;
                pendingMessages.clear();
                syncWithServer();
            } else if (requestCode == REQUEST_SELECT_PRE) {
                editPreMessage(data);
            } else if (requestCode == REQUEST_EDIT_PRE) {
                saveReturnedPreMessage(data);
            }
        }
    }

    /**
     * Both actions work on selectedMessage, which the long press that opened the dialog set.
     */
    @Override
    public void onItemSelected(int optionId) {
        if (optionId == ACTION_SAVE) {
            operatorDialog.dismiss();

            saveMessageToFavorite();
        } else if (optionId == ACTION_SHARE) {
            operatorDialog.dismiss();

            shareMessage();
        }
    }

    /**
     * For recom messages, the share text and title link carry a URL with the message id as
     * recommend_id and the account id as reid. Other types share the content text plus the first
     * image URL, if there is one.
     */
    private void shareMessage() {
        OnekeyShare oks = new OnekeyShare();
        oks.setComment(getString(R.string.share));
        oks.setSite(getString(R.string.app_name));
        oks.setSilent(false);
        oks.setTitle(selectedMessage.getMessageTitle());

        if (selectedMessage.getMessage_type().equals("recom")) {
            AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
            String urlString = "https://mobile.example/app/web/index.html";
            urlString += "?recommend_id=" + selectedMessage.getMessage_id();
            urlString += "&reid=" + accountInfo.getAccountId();
            
            oks.setTitleUrl(urlString);

            oks.setText(selectedMessage.getMessageContent() + " " + urlString);
        } else {
            ArrayList<String> imageList = selectedMessage.getImagesUrlList();
            if (imageList != null && imageList.size() > 0) {
                oks.setImageUrl(imageList.get(0));
            }

            oks.setText(selectedMessage.getMessageContent());
        }
        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        oks.setShareContentCustomizeCallback(new TwitterShareCustomizer());
        oks.setEditPageBackground(findViewById(R.id.container_view));
        oks.show(this);
    }

    /**
     * Status 0 is written back to the table, so getView hides the message if it is read again. The
     * empty placeholder appears only outside test mode and when the list is null or empty.
     */
    private void resetMessageStatus(PublicMessage msg) {
        msg.message_status = 0;
        PublicMessageDao.getInstance().save(msg);

        if (!WNBaseApplication.getInstance().isTestMode() && (getPersistenceData().mMessageList == null
                || getPersistenceData().mMessageList.size() <= 0)) {
            emptyStub.setVisibility(View.VISIBLE);
        } else {
            emptyStub.setVisibility(View.GONE);
        }
    }

    /**
     * A message already saved under the same id only shows a toast. Otherwise its fields are
     * copied into a new FavoriteMessage with message_from 0 and saved, and the success toast is
     * posted through handler.
     */
    private void saveMessageToFavorite() {
        FavoriteMessage item = SavedMessageDao.getInstance().getMessage(selectedMessage.message_id);
        if (item != null) {
            Toast.makeText(this, getString(R.string.message_has_saved), Toast.LENGTH_LONG).show();
            return;
        }

        FavoriteMessage msg = new FavoriteMessage();
        msg.message_from = 0;
        msg.message_id = selectedMessage.message_id;
        msg.message_type = selectedMessage.message_type;
        msg.message_content = selectedMessage.message_content;
        msg.message_create_date = selectedMessage.message_create_date;
        msg.message_update_time = selectedMessage.message_update_time;
        msg.entity_id = selectedMessage.entity_id;

        SavedMessageDao.getInstance().save(msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PublicMessageListActivity.this,
                        getString(R.string.message_save_successfully),
                        Toast.LENGTH_LONG).show();
            }
        });
        return;
    }

    private static final int UPDATE_MESSAGE = 1000;
    /**
     * Messages whose what is UPDATE_MESSAGE reload the list from the table; any other code is
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MESSAGE:
                    loadLocalMessages();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only isActivityAlive is reset; currentEntityId keeps the last entity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isActivityAlive = false;
    }

    /**
     * Sends the chosen pre-message to its editor with REQUEST_EDIT_PRE as the request code. A
     * missing extra does nothing.
     */
    private void editPreMessage(Intent data) {
        PreMessage preMessage = (PreMessage)data.getSerializableExtra("pre_message");
        if (preMessage == null) {
            return;
        }

        Intent intent = new Intent(PublicMessageListActivity.this,
                PreMessageEditActivity.class);
        intent.putExtra("message_type", preMessage.getMessage_type());
        intent.putExtra("message", preMessage);
        intent.putExtra("function", "edit_pre_message_for_public_message");
        startActivityForResult(intent, REQUEST_EDIT_PRE);
    }
}
