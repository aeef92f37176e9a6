/*
 * Shows one help post and the answers to it in a pull-to-refresh list, where row 0 is the help and
 * each later row is one answer. onCreate reads either a full HelpInfo or just an id from the
 * intent, then either requests the help first or goes straight to its answers. Every server reply
 * comes back through onStart2, onComplete or onError, keyed by an action string, and lands in the
 * HelperDetailState persistence object, which the adapter reads directly. Button presses on the
 * rows arrive through the two onAction overloads and either start a request or open another
 * screen. A local broadcast receiver, live between onResume and onStop, refreshes the unread chat
 * badges on visible answer rows.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HelperMessageNotifier;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.StatusResponse;
import com.wn.customer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.chat.ChatSession;
import customer.database.HelperMessageAdapter;
import customer.help.AnswerInfo;
import customer.help.AnswersResponse;
import customer.help.HelpInfo;
import customer.help.HelpResponse;
import customer.help.HelperMessage;
import customer.helper.HelpReplyViewHolder;
import customer.helper.HelperViewHolder;
import customer.state.StateView;
import customer.entity.AccountInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The activity is its own HTTP callback, refresh listener and action listener for both kinds of
 * row holder, so it is handed to the presenter as a WeakReference callback and to each view holder
 * as the listener.
 */
public class HelperDetailListActivity extends BaseActivity implements HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener , HelpReplyViewHolder.ReplyActionListener, HelperViewHolder.ActionListener{

    public PullToRefreshListView helperList;
    /**
     * Created in onCreate after the views are set up, so no request can be sent before that point.
     */
    private HelperManager presenter;

    private HelperDetailAdapter adapter;
    private StateView stateView;

    private ImageLoader imageLoader;
    /**
     * Both option sets are passed to every view holder the adapter creates; avatars get a fixed 10
     * px corner radius, content images a radius taken from a dimension resource.
     */
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;
    /**
     * Non-null only while registered, so it doubles as the flag that stops onResume from
     * registering a second receiver.
     */
    private ChatEventReceiver chatReceiver;
    private IntentFilter chatFilter;
    /**
     * Created on the main thread at the end of onCreate; the receiver posts badge refreshes
     * through it.
     */
    private Handler handler;
    private PrettyTime prettyTime = new PrettyTime();

    /**
     * Holds everything the screen shows, kept in the BaseActivity persistence object rather than
     * in plain activity fields; the adapter reads only from here.
     */
    private static class HelperDetailState extends BaseActivity.ActivityPersistence {
        protected int mHelperID;
        protected HelpInfo mHelper;
        /**
         * Target status of a pending close or delete request; copied into mHelper only when the
         * server confirms it.
         */
        protected int mHelperStatus;
        private ArrayList<AnswerInfo> mHelperAnswers;
        /**
         * Answer being assigned or rewarded, remembered so the acceptHelp reply can find it; set
         * back to 0 after a successful accept or reward.
         */
        private int mCurrentAnswerID;
        /**
         * Scroll target used after each reload; loadAnswers resets it to 0.
         */
        private int mCurrentIndex;
    }

    /**
     * The cast holds because createPersistence below always builds a HelperDetailState.
     */
    public HelperDetailState getHelperState() {
        return (HelperDetailState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new HelperDetailState();
    }

    /**
     * Updates only rows that are on screen. Answer i sits at adapter position i+1, and its child
     * index is that position minus the first visible position; with the first visible position at
     * 3, answer 4 is at position 5 and child 2. Rows scrolled off screen give null and are
     * skipped.
     */
    private void refreshChatBadges() {
        ArrayList<AnswerInfo> mHelperAnswers= getHelperState().mHelperAnswers;
        // Nothing to do before the answer list exists or before onCreate has found the list view.
        if(mHelperAnswers==null||helperList==null){
            return;
        }
        ListView listView = helperList.getRefreshableView();
        for(int i=0; i<mHelperAnswers.size(); i++){
            AnswerInfo answer = mHelperAnswers.get(i);
            // the help itself occupies the first row
            int position = i+1;
            View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if(null==itemView){
                continue;
            }
            View badgeView = itemView.findViewById(R.id.chat_badge);
            if(badgeView==null){
                continue;
            }

            TextView textView = (TextView) badgeView;
            AccountInfo loginedAccount = AppSession.getInstance().getAccountInfo();
            // The session is looked up by the logged-in account id together with the answerer's
            // account and entity ids.
            ChatSession session = XMPPChatManager.getInstance().getSession(NumberUtils.toInt(loginedAccount.getAccountId()),
                    answer.answerAccountID, answer.entityID);
            // A count above 0 is shown as a number; otherwise the badge is hidden with INVISIBLE,
            // which keeps its space in the row layout.
            if(session!=null&&session.mSessionNewMsgCount>0){
                textView.setText(""+session.mSessionNewMsgCount);
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.INVISIBLE);
            }

        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_detail_list);


        configureActionBar(true);
        if (AppSession.getInstance().isAssignWorkNow) {
            setTitle(getString(R.string.assign_work));
        } else {
            setTitle(getString(R.string.acquire_work));
        }

        Intent intent = getIntent();
        // Without a help or an id there is nothing to load, so the screen closes at once.
        if(!intent.hasExtra("helper")&&!intent.hasExtra("helper_id")){
            finish();
            return;
        }

        // The intent is read only on a fresh start; when savedInstanceState is present the state
        // fields are left as the persistence object holds them. If both extras are present,
        // helper_id wins and mHelper stays null.
        if(savedInstanceState==null) {
            if(intent.hasExtra("helper_id")) {
                getHelperState().mHelperID = intent.getIntExtra("helper_id", 0);
            }else{
                getHelperState().mHelper =(HelpInfo)intent.getSerializableExtra("helper");
            }
            // Created empty here because getCount, loadAnswers and the reply handlers all read
            // this list without a null check.
            getHelperState().mHelperAnswers = new ArrayList<AnswerInfo>();
        }

        //find and set views

        helperList = (PullToRefreshListView)findViewById(R.id.helper_list);
        // Refresh is triggered only by pulling down at the top of the list.
        helperList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ListView internalListView = helperList.getRefreshableView();
        // With this mode the list scrolls to the bottom whenever its data changes.
        internalListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        helperList.setOnRefreshListener(this);

        stateView = new StateView(this, (RelativeLayout)findViewById(R.id.container_view));
        // The adapter holds no data of its own, so notifyDataSetChanged after a state change is
        // enough to redraw.
        adapter = new HelperDetailAdapter(this);

        helperList.setAdapter(adapter);

        this.imageLoader = ImageLoader.getInstance();

        this.avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        this.imageOptions= new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        presenter = new HelperManager(getManagerContext());

        // forward the pending message of this help to the notifier
        if (intent.hasExtra("page_flag") && "myhelper".equals(intent.getStringExtra("page_flag"))) {
            int pendingHelpId = getHelperState().mHelper != null
                    ? Integer.parseInt(getHelperState().mHelper.helpID) : getHelperState().mHelperID;
            HelperMessage msg= HelperMessageAdapter.getInstance().getNewHelperMessage(pendingHelpId);
            if (msg!=null) {
                HelperMessageNotifier.getInstance().onHelperMessage(msg);
            }
        }

        //fetch data
        if(getHelperState().mHelper!=null){
            loadAnswers();
        }else{
            loadHelper();
        }

        handler = new Handler();


    }

    /**
     * The id is sent as a string; the reply comes back to onComplete under the queryHelp action.
     */
    private void loadHelper() {
        presenter.queryHelpById(""+getHelperState().mHelperID,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String action) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean status, String error ,Object data) {

        // Cleared before dispatch, so every reply, success or failure, ends the loading state.
        stateView.setState(StateView.State.STATE_NULL);
        // Fetched answers are appended after those already held, since loadAnswers sends the
        // current count with the request; the adapter is then set again and the list scrolled to
        // mCurrentIndex.
        if (action.equalsIgnoreCase(HelperManager.searchAllHelperAnswer )) {
            if (status == true) {
                AnswersResponse dataList = (AnswersResponse)data;
                if (dataList == null) {
                    return;
                }

                getHelperState().mHelperAnswers.addAll(Arrays.asList(dataList.answers));

                adapter.notifyDataSetChanged();
                helperList.setAdapter(adapter);
                helperList.scrollToPosition(getHelperState().mCurrentIndex);
                
            } else {
                showToast(error);
            }
            // Stops the pull-to-refresh spinner on both success and failure.
            this.helperList.onRefreshComplete();

        } else if(action.equalsIgnoreCase(HelperManager.queryHelp)) {
            if (status == true) {

                // On success the help is stored and its answers requested at once. On failure
                // mHelper stays null, so the next pull-to-refresh calls loadHelper again.
                HelpResponse helpResponse = (HelpResponse)data;
                getHelperState().mHelper = helpResponse.help;
                loadAnswers();

            }else {
                showToast(error);
                this.helperList.onRefreshComplete();

            }

        } else if(action.equalsIgnoreCase(HelperManager.createHelperAnswer)) {
            if (status == true) {
                StatusResponse response = (StatusResponse)data;

                // Marks the help as grabbed and sets the AppSession flags that tell other screens
                // to reload helps and the answer map.
                getHelperState().mHelper.helpHasGrabbed="1";
                adapter.notifyDataSetChanged();
                helperList.setAdapter(adapter);
                helperList.scrollToPosition(getHelperState().mCurrentIndex);

                AppSession.getInstance().mNeedRefreshHelpers = true;
                AppSession.getInstance().refreshAnswerMap = true;
            }else {
                showToast(error);
            }

        } else if (action.equalsIgnoreCase("update_helper_status")) {
            if (status == true) {
                getHelperState().mHelper.helpStatus = getHelperState().mHelperStatus;

                adapter.notifyDataSetChanged();
            }else {
                showToast(error);
            }
        } else if(action.equalsIgnoreCase(HelperManager.acceptHelp)){
            if(status){

                // Runs only when an answer id was recorded. For example, with answers 7 and 9
                // loaded and answer 9 assigned, onAction sets mCurrentAnswerID to 9, and this
                // reply marks the second answer accepted and sets the help status to 2.
                if(getHelperState().mCurrentAnswerID>0){
                    for(int i=0; i<getHelperState().mHelperAnswers.size(); i++){
                        AnswerInfo answer = getHelperState().mHelperAnswers.get(i);
                        if(answer.answerID==getHelperState().mCurrentAnswerID){
                            answer.answerIsAccept=1;
                            break;
                        }
                    }
                    getHelperState().mHelper.helpStatus=2;
                    getHelperState().mCurrentAnswerID=0;

                    AppSession.getInstance().mNeedRefreshHelpers=true;
                    AppSession.getInstance().refreshAnswerMap=true;
                    adapter.notifyDataSetChanged();
                    showAssignedDialog();
                }
            }else{
                showToast(error);
            }

        }
        else if(action.equalsIgnoreCase(HelperManager.rewardHelp)){
            // A successful reward sets the help status to 3, clears the recorded answer, sets the
            // refresh flags and shows the completion dialog.
            if(status){
                getHelperState().mHelper.helpStatus=3;
                getHelperState().mCurrentAnswerID=0;
                AppSession.getInstance().mNeedRefreshHelpers=true;
                AppSession.getInstance().refreshAnswerMap=true;
                adapter.notifyDataSetChanged();
                showCompletedDialog();
            }else{
                // On failure the reply's status code is checked: insufficient_balance opens the
                // balance dialog, and any other failure shows the error text if there is one.
                StatusResponse response = (StatusResponse)data;
                if (response.getCode().equalsIgnoreCase("insufficient_balance")) {
                    showBalanceDialog();
                } else if(error!=null) {
                    showToast(error);
                }
            }
        }


    }
    /**
     * All three dialogs share one confirm layout with a title, a message and two buttons; this one
     * hides the left button and leaves a single dismiss button.
     */
    private void showAssignedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        // Android requires the window feature to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("温馨提示");

        TextView msg = (TextView) dialog.findViewById(R.id.text);
        msg.setText("已指派该用户去完成活，活完成后请点击\"完成并支付赏金\"按钮");

        TextView leftButton = (TextView) dialog.findViewById(R.id.button1);
        leftButton.setVisibility(View.GONE);

        TextView rightButton = (TextView) dialog.findViewById(R.id.button2);

        rightButton.setText(getString(R.string.confirm));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Both buttons of this dialog only dismiss it.
     */
    private void showBalanceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("账户余额不足");

        TextView msg = (TextView) dialog.findViewById(R.id.text);
        msg.setText("账户余额不足,请点击充值进行充值.");

        TextView leftButton = (TextView) dialog.findViewById(R.id.button1);

        leftButton.setText(getString(R.string.cancel));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView rightButton = (TextView) dialog.findViewById(R.id.button2);

        rightButton.setText("充值");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The left button is hidden, so its text is never shown.
     */
    private void showCompletedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("活已完成");

        TextView msg = (TextView) dialog.findViewById(R.id.text);
        msg.setText("你派出的活已完成,派发赏金的通知已发给抢活的用户.");

        TextView leftButton = (TextView) dialog.findViewById(R.id.button1);
        leftButton.setVisibility(View.GONE);
        leftButton.setText("取消");

        TextView rightButton = (TextView) dialog.findViewById(R.id.button2);

        rightButton.setText("确认");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Errors are logged and the loading state cleared; only a failed answer search also stops the
     * refresh spinner.
     */
    @Override
    public void onError(String action, int code) {
        Log.e("HelperDetailListActivity", this.getString(R.string.server_error) + ", " + action + "  code:" + code);
        stateView.setState(StateView.State.STATE_NULL);

        if (action.equalsIgnoreCase(HelperManager.searchAllHelperAnswer)) {
            helperList.onRefreshComplete();
        }
    }

    /**
     * True when any loaded answer belongs to the current user's account and entity; getView uses
     * it to decide whether a non-owner is offered the assign option.
     */
    private boolean hasMyAnswer() {
        if(getHelperState().mHelperAnswers!=null){
            for (int i = 0; i < getHelperState().mHelperAnswers.size(); i++) {
                AnswerInfo answer = getHelperState().mHelperAnswers.get(i);
                if(UserAccountManager.isAccountOwner(answer.answerAccountID,
                        answer.entityID)){
                    return true;
                }
            }
        }
        return false;
    }
    public class HelperDetailAdapter extends BaseAdapter {


        private LayoutInflater inflater;

        public HelperDetailAdapter(Context context) {
            super();

            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // No rows until the help is loaded, then one row for the help plus one per answer;
            // three answers give four rows.
            return getHelperState().mHelper==null?0:(1+getHelperState().mHelperAnswers.size());
        }

        @Override
        public Object getItem(int position) {
            if(position==0){
                return getHelperState().mHelper;
            }else{
                // Row positions are shifted by one, so position 1 returns answer 0.
                return getHelperState().mHelperAnswers.get(position-1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HelperViewHolder helperHolder = null;
            HelpReplyViewHolder replyHolder = null;
            if(convertView == null){
                if(getItemViewType(position)==0){
                    convertView = inflater.inflate(R.layout.work_item_layout, null);

                    // For a viewer who does not own the help, the third holder argument is true
                    // only while the help status is below 2 and the viewer has not answered it
                    // yet; for the owner it is always false.
                    if(!UserAccountManager.isAccountOwner(getHelperState().mHelper.accountID, getHelperState().mHelper.entityID)) {
                        boolean assign = getHelperState().mHelper.helpStatus < 2
                                && !hasMyAnswer();
                        helperHolder = new HelperViewHolder(HelperDetailListActivity.this, true,
                                assign, convertView, avatarOptions, imageOptions, HelperDetailListActivity.this);
                    } else {
                        helperHolder = new HelperViewHolder(HelperDetailListActivity.this, true,
                                false, convertView, avatarOptions, imageOptions, HelperDetailListActivity.this);
                    }

                    convertView.setTag(helperHolder);


                }else{
                    convertView = inflater.inflate(R.layout.helper_reply_item_layout, null);
                    replyHolder = new HelpReplyViewHolder(HelperDetailListActivity.this, convertView, avatarOptions, imageOptions, HelperDetailListActivity.this);
                    convertView.setTag(replyHolder);

                }
            }
            else{
                // The list recycles rows per view type, and getViewTypeCount returns 2, so a
                // recycled row's tag always matches the holder type for its position.
                if (getItemViewType(position)==0) {
                    helperHolder = (HelperViewHolder)convertView.getTag();
                } else {
                    replyHolder = (HelpReplyViewHolder)convertView.getTag();
                }
            }

            if(getItemViewType(position)==0){
                if(helperHolder!=null){
                    helperHolder.bind(presenter, getHelperState().mHelper, position, false);
                }
            }else {
                if (replyHolder != null) {
                    AnswerInfo answer = getHelperState().mHelperAnswers.get(position - 1);
                    // Each answer row is bound with its parent help, whether the help matches the
                    // current account, and its row position.
                    replyHolder.bind(answer, getHelperState().mHelper, HelperManager.matchesCurrentAccount(getHelperState().mHelper), position);
                }
            }


            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            if(position==0){
                return 0;
            }else{
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }



    /**
     * Resets the scroll target and requests answers for the loaded help, sending the number
     * already held. It needs mHelper to be set, which every caller ensures.
     */
    protected void loadAnswers() {
        this.getHelperState().mCurrentIndex = 0;
        presenter.searchAllAnswers(getHelperState().mHelper.helpID, getHelperState().mHelperAnswers.size(),
                new WeakReference<HttpDataManager.HttpCallback>(this));

    }

    @Override
    public void onAction(String action, AnswerInfo answer, int position) {
        // Turns on chat auto-connect for this pair, opens the chat screen under request code 4002
        // and closes this activity. The remote name is the user name for a personal account
        // (entity id 0), otherwise the entity name.
        if (action.equals("chat")) {
            AccountInfo loginedAccount = AppSession.getInstance().getAccountInfo();
            if(loginedAccount!=null){
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(loginedAccount.getAccountId()),
                        answer.answerAccountID,
                        answer.entityID);
                Intent intent = new Intent(this, ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(loginedAccount.getAccountId()));
                intent.putExtra("remote_account_id", answer.answerAccountID);
                intent.putExtra("entity_id", answer.entityID);
                if(answer.entityID==0){
                    intent.putExtra("remote_name", answer.answerUserName);
                }else{
                    intent.putExtra("remote_name",answer.entityName);
                }

                startActivityForResult(intent, 4002);
                finish();
            }
        }else if(action.equals("finish")){
            // The answer id is recorded before the request so the reply handler in onComplete
            // knows which answer it concerns.
            getHelperState().mCurrentAnswerID = answer.answerID;
            presenter.rewardHelpAnswer(answer.answerID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if(action.equals("assign")){
            getHelperState().mCurrentAnswerID = answer.answerID;
            presenter.acceptHelpAnswer(answer.answerID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if(action.equals("profile")){
            // Tapping one's own profile does nothing; entity id 0 opens a customer profile, any
            // other id opens the entity page.
            if(!UserAccountManager.isCurrentUser(answer.answerAccountID,
                    answer.entityID)){
                if(answer.entityID==0){
                    Intent intent = new Intent(this, CustomerProfileActivity.class);
                    intent.putExtra("account_id", answer.answerAccountID);
                    intent.putExtra("member_query", false);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, EntityActivity.class);
                    intent.putExtra("entity_id", answer.entityID);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 4002 comes from the chat and reply screens. On RESULT_OK the help is marked
        // grabbed, the refresh flags are set, and answers are fetched again starting after those
        // already held.
        if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                getHelperState().mHelper.helpHasGrabbed="1";
                AppSession.getInstance().mNeedRefreshHelpers=true;
                AppSession.getInstance().refreshAnswerMap=true;
                loadAnswers();
            }
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Ignored while a request is loading; otherwise it retries loading the help if that never
        // succeeded, or fetches answers.
        if(stateView.getState()!= StateView.State.STATE_LOADING){

            // A help that failed to load is fetched again before its answers.
            if(getHelperState().mHelper==null){
                loadHelper();
            }else{
                loadAnswers();
            }


        }

   }

    @Override
    public void onAction(String action, HelpInfo help, int position) {
        // Close and delete store their target status first, so the update_helper_status reply can
        // apply it, and are skipped while another request is loading.
        if(action.equals("close")){
            if(stateView.getState()!=StateView.State.STATE_LOADING){
                this.getHelperState().mHelperStatus = HelpInfo.HELP_STATUS_CLOSED;
                presenter.updateHelperStatus(help.helpID, HelpInfo.HELP_STATUS_CLOSED,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }else if(action.equals("delete")){
            if(stateView.getState()!=StateView.State.STATE_LOADING){
                this.getHelperState().mHelperStatus = HelpInfo.HELP_STATUS_DELETED;
                presenter.updateHelperStatus(help.helpID, HelpInfo.HELP_STATUS_DELETED,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }else if(action.equals("reply")){
            // The reply screen is started under request code 4002, so a RESULT_OK from it reloads
            // the answers through onActivityResult.
            String id = help.helpID;
            Intent intent = new Intent(this, HelpAndAnswerActivity.class);
            intent.putExtra("HELP_ID_KEY", id);
            startActivityForResult(intent, 4002);
        }else if (action.equals("chat")) {
            AccountInfo loginedAccount = AppSession.getInstance().getAccountInfo();
            if(loginedAccount!=null){
                // The entity id is 0 when the session has no entity. The chat button does nothing
                // when the help belongs to the same account and entity as the viewer.
                int entityId = (AppSession.getInstance().getEntity() != null) ?
                        AppSession.getInstance().getEntity().getEntity_id(): 0;
                // no chat with oneself
                if(Integer.parseInt(loginedAccount.getAccountId())==help.accountID&&
                        entityId==help.entityID){
                }else{
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(loginedAccount.getAccountId()),
                            help.accountID,
                            help.entityID);
                    Intent intent = new Intent(this, ChattingActivity.class);
                    intent.putExtra("local_account_id", Integer.parseInt(loginedAccount.getAccountId()));
                    intent.putExtra("remote_account_id", help.accountID);
                    intent.putExtra("entity_id", help.entityID);
                    if(help.entityID==0){
                        intent.putExtra("remote_name", help.userName);
                    }else{
                        intent.putExtra("remote_name", help.entityName);
                    }

                    startActivityForResult(intent, 4003);
                }
            }

        }else if(action.equals("profile")){
            if(!UserAccountManager.isCurrentUser(help.accountID,
                    help.entityID)){
                if(help.entityID==0){
                    Intent intent = new Intent(this, CustomerProfileActivity.class);
                    intent.putExtra("account_id", help.accountID);
                    intent.putExtra("member_query", false);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, EntityActivity.class);
                    intent.putExtra("entity_id", help.entityID);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only for a logged-in user and only when no receiver is held. Pairing this with
        // onStop rather than onPause means a pause followed by a resume reuses the existing
        // registration.
        if(AppSession.getInstance().hasLogined() && chatReceiver == null) {
            chatReceiver = new ChatEventReceiver();
            chatFilter = new IntentFilter("wn.weneber.chat_event_action");
            LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, chatFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(chatReceiver!=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
            chatReceiver = null;
        }
    }
    /**
     * Chat events with no name, or named chatActive, are ignored. For newMessageGot the badge
     * refresh is posted to the handler made on the main thread, so it runs there after the current
     * broadcast has been delivered.
     */
    private class ChatEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wn.weneber.chat_event_action")) {
                String chatEventName = intent.getStringExtra("chat_event_name");
                if(chatEventName==null||chatEventName.equals("chatActive")){

                }else if(chatEventName.equals("newMessageGot")){

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshChatBadges();
                        }
                    });

                }

            }
        }
    }
}
