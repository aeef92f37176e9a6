/*
 * Shows a pull-to-refresh list of trade comments for one product, gathered from two requests: the
 * user's own comments, which are requested only in test mode, and other users' comments, which are
 * requested page by page. Both requests go through CommentsManager and come back to onComplete
 * tagged "comment_me" or "comment_other". Each response appends its page to its own buffer in the
 * persisted CommentsState. Once both meLoaded and otherLoaded are set, mergeComments rebuilds the
 * shown list from the two buffers and resets the flags. Pulling down clears everything and starts
 * over, while pulling up asks only for the next page of other users' comments.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommentsManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import com.wn.customer.R;
import customer.task.TaskState;
import customer.account.CommentListResponse;
import customer.account.TradeComment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CommentsActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private TextView messageView;

    private PullToRefreshListView refreshList;

    private CommentAdapter adapter;
    private CommentsManager commentManager;
    /**
     * Each flag is set when its request has finished for the current round, and mergeComments runs
     * only when both are true. Outside test mode meLoaded is set up front, because no request for
     * the user's own comments is sent.
     */
    private boolean meLoaded, otherLoaded;


    private void initViews() {
        refreshList = (PullToRefreshListView) findViewById(R.id.comments_list);
        messageView = (TextView) findViewById(R.id.comments_msg);

        adapter = new CommentAdapter();
        // BOTH enables pull-down, which reloads from scratch, and pull-up, which fetches the next
        // page of other users' comments.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);

        // ALWAYS_SCROLL makes the list scroll to its end whenever the data changes, so appended
        // pages come into view.
        refreshList.getRefreshableView().setTranscriptMode(
                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        refreshList.setOnRefreshListener(this);
        refreshList.setAdapter(adapter);

    }

    //获取viewstate
    public synchronized CommentsState getViewState(){
        // Returns the object built by createPersistence, cast to CommentsState. The request
        // parameters and all list buffers are kept there rather than in activity fields.
        return (CommentsState)getPersistence();
    }

    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new CommentsState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_comment);
        setTitle(R.string.ticket_comment_title);
        initViews();

        commentManager = new CommentsManager(new TaskState());

        // The Intent is read and loading is started only on a fresh start. On re-creation neither
        // step is redone, and the state from getViewState is used as it stands.
        if (savedInstanceState == null) {
            getViewState().product_id = getIntent().getStringExtra("product_id");
            // Callers give the shop id as an int or as text.
            getViewState().entity_id = NumberUtils.toInt(String.valueOf(getIntent().getExtras().get("entity_id")));
            // A missing comment_type comes through as -1.
            getViewState().comment_type = getIntent().getIntExtra("comment_type", -1);

            if(((WNBaseApplication)this.getApplication()).isTestMode()) {
                loadMyComments();
            }else {
                meLoaded = true;
            }
            loadOtherComments();
        }
    }
    //获取我的评论
    private void loadMyComments() {
        commentManager.loadMyComments(getViewState().comment_type,
                getViewState().product_id, new WeakReference<HttpDataManager.HttpCallback>(this));
    }
    //获取其他人的评论
    private void loadOtherComments() {
        // The offset sent is the number of other users' comments gathered so far, so with 20
        // gathered the next request asks from offset 20. After a pull-down clears tempOther, the
        // offset is 0.
        commentManager.loadComments(getViewState().comment_type, getViewState().product_id,
                getViewState().entity_id, getViewState().tempOther == null ? 0
                        : getViewState().tempOther.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String tag) {

    }

    @Override
    public void onComplete(String tag, Boolean isSuccess, String message, Object responseData) {

        if(tag.equalsIgnoreCase("comment_me")){
            // A failed response stops the spinner and returns before meLoaded is set, so no merge
            // happens in this round.
            if(!isSuccess){
                refreshList.onRefreshComplete();
                showToast(TextUtils.isEmpty(message) ? "获取用户评论失败" : message);
                return;
            }
            CommentListResponse commentListResponse = (CommentListResponse)responseData;
            if(commentListResponse.comments != null){
                if(commentListResponse.comments.length > 0){
                    if(getViewState().tempMe == null){
                        getViewState().tempMe = new ArrayList<TradeComment>();
                    }
                    //将commentListResponse.comments Collection添加到 getViewState().tempMe当中
                    Collections.addAll(getViewState().tempMe, commentListResponse.comments);
                }
            }
            meLoaded = true;
        }

        if(tag.equalsIgnoreCase("comment_other")){
            // As above, a failure returns without setting otherLoaded, which leaves the merge
            // waiting.
            if(!isSuccess){
                refreshList.onRefreshComplete();
                showToast(TextUtils.isEmpty(message) ? "获取其他用户评论失败" : message);
                return;
            }
            CommentListResponse commentListResponse = (CommentListResponse)responseData;
            if(commentListResponse.comments != null){
                if(commentListResponse.comments.length > 0){
                    if(getViewState().tempOther == null){
                        getViewState().tempOther = new ArrayList<TradeComment>();
                    }
                    //将commentListResponse.comments Collection添加到 getViewState().tempOther当中
                    Collections.addAll(getViewState().tempOther, commentListResponse.comments);
                }
            }
            otherLoaded = true;
        }
        //请求结束 刷新完毕
        refreshList.onRefreshComplete();

        //merge评论
        if(meLoaded && otherLoaded){
            // Clearing both flags after the merge makes the next round wait again for its own
            // responses.
            mergeComments();
            meLoaded = false;
            otherLoaded = false;
        }
    }

    @Override
    public void onError(String tag, int resultCode) {
        refreshList.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", code:" + resultCode);
    }
    //合并评论
    private void mergeComments(){
        //如果评论为空 则创建
        if(getViewState().comments == null){
            getViewState().comments = new ArrayList<TradeComment>();
        }
        // The size before rebuilding is used afterwards to scroll to the first new row. For
        // example, with 20 rows shown and 10 more arriving, the list becomes 30 and scrolls to
        // position 20.
        int originalSize = getViewState().comments.size();
        // tempMe and tempOther hold all gathered so far, so the list is rebuilt from them.
        getViewState().comments.clear();
        if(getViewState().tempMe != null){
            // The user's own comments are placed first, ahead of other users' comments.
            getViewState().comments.addAll(0, getViewState().tempMe);
        }
        if(getViewState().tempOther != null) {
            getViewState().comments.addAll(getViewState().tempOther);
        }
        // An empty result hides the list and shows the message view instead.
        if(getViewState().comments == null || getViewState().comments.size() == 0){
            refreshList.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }else{
            refreshList.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            refreshList.scrollToPosition(originalSize);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Everything is cleared before the new requests. The offset in loadOtherComments then
        // drops to 0, and old pages are not merged a second time.
        if(getViewState().comments != null){
            getViewState().comments.clear();
            adapter.notifyDataSetChanged();
        }
        if(getViewState().tempMe != null){
            getViewState().tempMe.clear();
        }
        if(getViewState().tempOther != null){
            getViewState().tempOther.clear();
        }

        if(((WNBaseApplication)this.getApplication()).isTestMode()) {
            loadMyComments();
        }else {
            meLoaded = true;
        }

        loadOtherComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Only other users' comments are paged, so meLoaded is preset to let the merge run once
        // that single response arrives.
        meLoaded = true;
        loadOtherComments();
    }

    private class CommentAdapter extends BaseAdapter {
        /**
         * The pattern shows month, day and time of day, without the year.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        @Override
        public int getCount() {
            // The merged list is read straight from the state, so notifyDataSetChanged after
            // mergeComments is enough to refresh the rows. A null list before the first merge
            // counts as empty.
            return getViewState().comments == null ? 0 : getViewState().comments.size();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public TradeComment getComment(int position) {
            return getViewState().comments.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder viewHolder;
            // A recycled row keeps its CommentViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(CommentsActivity.this)
                        .inflate(R.layout.item_ticket_comments, null);
                viewHolder = new CommentViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CommentViewHolder) convertView.getTag();
            }

            TradeComment comment = getComment(position);

            viewHolder.customerName.setText(comment.getComment_user_name());
            viewHolder.contentView.setText(comment.getComment_content());
            // The creation date is treated as seconds and multiplied by 1000L to get the
            // milliseconds Date expects. The long literal makes the multiplication use long
            // arithmetic.
            viewHolder.dateView.setText(dateFormat.format(new Date(comment.getComment_create_date() * 1000L)));
            // The star value is rounded half up to one decimal place before it goes to the
            // RatingBar, so 4.25 becomes 4.3.
            viewHolder.scoreBar.setRating(new BigDecimal(comment.getComment_star()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());

            return convertView;
        }

        public class CommentViewHolder {
            public final TextView customerName;
            public final TextView contentView;
            public final TextView dateView;
            public final RatingBar scoreBar;

            public CommentViewHolder(View convertView) {
                customerName = (TextView) convertView.findViewById(R.id.item_customer);
                contentView = (TextView) convertView.findViewById(R.id.item_content);
                dateView = (TextView) convertView.findViewById(R.id.item_date);
                scoreBar = (RatingBar) convertView.findViewById(R.id.item_score);
            }
        }
    }

    protected static class CommentsState extends BaseActivity.ActivityPersistence {
        private String product_id;
        private int entity_id;
        private int comment_type;
        /**
         * tempMe and tempOther gather each source's pages as they arrive. comments is the merged
         * list that the adapter reads, rebuilt from the two in mergeComments.
         */
        private List<TradeComment> tempMe, tempOther, comments;
    }

}
