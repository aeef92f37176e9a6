/*
 * Shows a paged list of comments for the account and entity named in the launching Intent, each
 * with avatar, name, text, date and star rating. Every fetch asks for comments starting at the
 * number already loaded, so appending a response extends the list and clearing the list restarts
 * from the first page. Pulling down clears and reloads, and pulling up loads the next page.
 * Success, failure and error responses all end the pull-to-refresh indicator.
 */
package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.applicant.view.CircleBitmapDisplayer;
import com.wn.customer.R;
import customer.request.RequestManager;
import customer.response.CommentListResponse;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ViewQhrEvaluateActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .displayer(new CircleBitmapDisplayer())
            .showImageOnLoading(R.drawable.user_avatar)
            .showImageOnFail(R.drawable.user_avatar)
            .cacheInMemory(true).cacheOnDisk(true)
            .build();
    /**
     * Holds every comment loaded so far. Its size is also the offset of the next request, so
     * entries are only appended in the order the server returns them.
     */
    private List<ApplicantComment> comments = new ArrayList<>();
    private String accountId;
    private String entityId;
    private CommentAdapter commentAdapter;
    private RequestManager requestManager;
    private PullToRefreshListView evaluateListView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qhr_evaluate);
        initActionBar();
        setTitle("全部评价");

        // Read once here and reused unchanged by every fetch.
        accountId = getIntent().getStringExtra("account_id");
        entityId = getIntent().getStringExtra("entity_id");
        requestManager = new RequestManager(getLifecycleTracker());
        evaluateListView = (PullToRefreshListView)findViewById(R.id.evaluateList);
        // BOTH mode allows pulling down and pulling up, which drive the two refresh callbacks
        // below.
        evaluateListView.setMode(PullToRefreshBase.Mode.BOTH);
        evaluateListView.setOnRefreshListener(this);
        commentAdapter = new CommentAdapter();
        evaluateListView.setAdapter(commentAdapter);
        // The first request uses offset zero because the list starts empty.
        loadComments();
    }

    // Requests the next page, using the number of loaded comments as the offset
    private void loadComments() {
        requestManager.fetchComments(comments.size(), accountId, entityId, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Clearing first resets the offset to zero, and notifying right away keeps the ListView from
     * reading rows that no longer exist.
     */
    @Override public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        loadComments();
    }

    /**
     * Requests the page after the rows already shown, e.g. with 20 comments loaded the offset sent
     * is 20.
     */
    @Override public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadComments();
    }

    @Override public void onStart2(String type) {

    }

    /**
     * Only the comment list response is handled; the refresh indicator is closed before success is
     * checked, so it stops in both cases.
     */
    @Override public void onComplete(String type, Boolean ok, String desc, Object result) {
        if (type.equals("help_querygrabcommentlist")) {
            evaluateListView.onRefreshComplete();
            if (!ok) {
                desc = TextUtils.isEmpty(desc)? "列表获取失败" : desc;
                showToast(desc);
            }
            else {
                CommentListResponse response = (CommentListResponse)result;
                // A missing or empty page leaves the list untouched, so pulling up past the last
                // comment changes nothing.
                if (response.grab_comments != null && response.grab_comments.length > 0) {
                    Collections.addAll(comments, response.grab_comments);
                    commentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Errors also close the refresh indicator and then show the request type and code.
     */
    @Override public void onError(String type, int errorCode) {
        evaluateListView.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", " + type + "  code:" + errorCode);
    }

    /**
     * Adapter over the comments list; item ids are the row positions.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override public Object getItem(int position) {
            return getComment(position);
        }

        @Override public int getCount() {
            return comments.size();
        }

        public ApplicantComment getComment(int position) {
            return comments.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views and keeps the holder in the view's tag, so bind only has to refill
         * the fields.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder viewHolder;
            View view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ViewQhrEvaluateActivity.this);
                view = inflater.inflate(R.layout.item_huo_comment, null);
                viewHolder = new CommentViewHolder(view);
                view.setTag(viewHolder);
            }
            else {
                view = convertView;
                viewHolder = (CommentViewHolder)view.getTag();
            }
            viewHolder.bind(getComment(position));
            return view;
        }

        private class CommentViewHolder {
            private final ImageView avatarView;
            private final TextView nameText;
            private final TextView contentText;
            private final TextView dateText;
            private final RatingBar ratingBar;

            public CommentViewHolder(View convertView) {
                avatarView = (ImageView)convertView.findViewById(R.id.comment_avatar);
                nameText = (TextView)convertView.findViewById(R.id.comment_name);
                contentText = (TextView)convertView.findViewById(R.id.comment_content);
                dateText = (TextView)convertView.findViewById(R.id.comment_date);
                ratingBar = (RatingBar)convertView.findViewById(R.id.comment_starts);
            }

            private void bind(ApplicantComment comment) {
                // With no avatar URL, the default drawable is loaded through the image loader so
                // it gets the same circular display.
                if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, avatarOptions);
                }
                else {
                    ImageLoader.getInstance().displayImage(comment.getComment_user_avatar(), avatarView, avatarOptions);
                }
                nameText.setText(comment.getComment_user_name());
                contentText.setText(comment.getComment_content());
                DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                // The create date is in seconds
                dateText.setText(format.format(new Date(comment.getComment_create_date() * 1000L)));
                // The star value is converted to a float, which is the type the rating bar takes.
                ratingBar.setRating(Float.valueOf(comment.getComment_star()));
            }
        }
    }
}
