/*
 * Shows an assigned person's profile and a paged list of comments about them. The profile and the
 * ids come from the arguments set by ApplicantDetailActivity.showPhrDetail. Comments are fetched
 * through that activity's assignLoader, with the current list size as the offset. Pulling down
 * clears the list and starts again from offset 0, while pulling up appends the next page. Replies
 * come back to onComplete, which appends them and refreshes CommentAdapter, and the adapter reads
 * the same list.
 */
package com.wn.wnbase.activities.paihuo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import com.wn.wnbase.managers.paihuo.entry.AssignPersonal;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.applicant.view.CircleBitmapDisplayer;
import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.response.AssignCommentResult;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ApplicantPhrDetailFragment extends BaseFragment implements HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2 {

    /**
     * Shared with CommentAdapter, and its size doubles as the paging offset.
     */
    private ArrayList<ApplicantComment> comments;
    private CommentAdapter adapter;
    private AssignPersonal assignEntity;
    private DisplayImageOptions displayOptions;
    private String accountId;
    private String entityId;
    private String cellphone;

    ImageView avatarView;
    TextView nameView;
    TextView successView;
    RatingBar scoreBar;
    TextView grabStarsView;
    ImageView phoneView;
    ImageView talkView;
    PullToRefreshListView commentList;

    public ApplicantPhrDetailFragment() {
        // Created here so the first loadComments call sends offset 0.
        comments = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assignEntity = (AssignPersonal) getArguments().getSerializable("assign");
        accountId = getArguments().getString("assign_account_id");
        entityId = getArguments().getString("assign_entity_id");
        cellphone = getArguments().getString("assign_cellphone");

        // Avatars are drawn as circles, with the default avatar shown while loading and for empty
        // URIs, and cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer())
                .showImageOnLoading(R.drawable.user_avatar)
                .showImageForEmptyUri(R.drawable.user_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applicant_phr_detail, container, false);

        avatarView = (ImageView) v.findViewById(R.id.avatar);
        nameView = (TextView) v.findViewById(R.id.name);
        successView = (TextView) v.findViewById(R.id.success_grab);
        scoreBar = (RatingBar) v.findViewById(R.id.score);
        grabStarsView = (TextView) v.findViewById(R.id.grab_stars);
        phoneView = (ImageView) v.findViewById(R.id.phone);
        talkView = (ImageView) v.findViewById(R.id.talk);
        commentList = (PullToRefreshListView) v.findViewById(R.id.commentList);
        // BOTH enables pull-down refresh and pull-up loading of the next page.
        commentList.setMode(PullToRefreshBase.Mode.BOTH);
        commentList.setOnRefreshListener(this);
        adapter = new CommentAdapter();
        commentList.setAdapter(adapter);

        // Binding here also starts the first comment request, so it runs every time the view is
        // created.
        bindAssignData();

        return v;
    }

    private void bindAssignData() {
        if (TextUtils.isEmpty(assignEntity.getAssign_user_avatar())) {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, displayOptions);
        } else {
            ImageLoader.getInstance().displayImage(assignEntity.getAssign_user_avatar(), avatarView, displayOptions);
        }
        nameView.setText(assignEntity.getAssign_user_name());
        successView.setText(assignEntity.getSuccess_assgin() + "次");
        // The bar and the "分" label show the same star value.
        scoreBar.setRating(Float.valueOf(assignEntity.getAssign_stars()));
        grabStarsView.setText(assignEntity.getAssign_stars() + "分");
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read at click time; an empty or null value only shows a toast.
                String p = cellphone;
                if (TextUtils.isEmpty(p)) {
                    showToast(getString(R.string.invalid_phone_num));
                    return;
                }
                PhoneUtil.callPhone(getActivity(), p);
            }
        });
        talkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both ids must be numeric strings; Integer.valueOf throws on null or non-numeric
                // input.
                int remoteAccountId = Integer.valueOf(accountId);
                int remoteEntityId = Integer.valueOf(entityId);

                AccountInfo a = AppSession.getInstance().getAccountInfo();
                // Auto-connect for this local and remote pair is enabled before the chat screen
                // opens.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(a.getAccountId()), remoteAccountId,
                        remoteEntityId);

                Intent chattingIntent = new Intent(getActivity(), ChattingActivity.class);
                chattingIntent.putExtra("local_account_id", Integer.parseInt(a.getAccountId()));
                chattingIntent.putExtra("remote_account_id", remoteAccountId);
                chattingIntent.putExtra("entity_id", remoteEntityId);
                chattingIntent.putExtra("remote_name", assignEntity.getAssign_user_name());
                startActivity(chattingIntent);
            }
        });

        loadComments();
    }

    /**
     * The offset is the count already loaded: with 10 comments held, the request asks from 10. It
     * needs a host that is ApplicantDetailActivity with assignLoader set.
     */
    private void loadComments() {
        ((ApplicantDetailActivity) getActivity()).assignLoader.queryAssignCommentList(comments.size(),
                accountId, entityId,
                new WeakReference<HttpDataManager.HttpCallback>(ApplicantPhrDetailFragment.this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing before the request resets the offset to 0, so the first page is fetched again.
        // The adapter is refreshed after the clear and again when results arrive.
        comments.clear();
        adapter.notifyDataSetChanged();
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadComments();
    }

    @Override
    public void onStart2(String method) {

    }

    @Override
    public void onComplete(String method, Boolean success, String message, Object result) {
        if (method.equals("help_queryassigncommentlist")) {
            // Stops the refresh animation before the success check, so it ends on failure too.
            commentList.onRefreshComplete();
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取评价失败" : message);
            } else {
                AssignCommentResult r = (AssignCommentResult) result;
                // An empty page leaves the list and the adapter untouched, which is how the end of
                // the comments shows up.
                if (r.assign_comments != null && r.assign_comments.length > 0) {
                    Collections.addAll(comments, r.assign_comments);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(String method, int errorCode) {
        // Ends the pull gesture so the list can be pulled again after a server error.
        commentList.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", " + method + "  code:" + errorCode);
    }

    /**
     * Reads the fragment's comments list directly, so every change to that list must be followed
     * by notifyDataSetChanged.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        public ApplicantComment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when the list is cleared and reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder h;
            // Recycled rows reuse the holder stored in the tag, so findViewById runs only for new
            // rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_huo_comment,
                        null);

                h = new CommentViewHolder(convertView);
                convertView.setTag(h);
            } else {
                h = (CommentViewHolder) convertView.getTag();
            }

            h.bindComment(getComment(position));

            return convertView;
        }

        private class CommentViewHolder {
            private final ImageView avatarView;
            private final TextView nameView;
            private final TextView contentView;
            private final TextView dateView;
            private final RatingBar ratingBar;

            public CommentViewHolder(View v) {
                avatarView = (ImageView) v.findViewById(R.id.comment_avatar);
                nameView = (TextView) v.findViewById(R.id.comment_name);
                contentView = (TextView) v.findViewById(R.id.comment_content);
                dateView = (TextView) v.findViewById(R.id.comment_date);
                ratingBar = (RatingBar) v.findViewById(R.id.comment_starts);
            }

            /**
             * Every field is set on each bind, so a recycled row shows nothing left over from its
             * previous comment.
             */
            private void bindComment(ApplicantComment comment) {
                if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage(comment.getComment_user_avatar(), avatarView, displayOptions);
                }

                nameView.setText(comment.getComment_user_name());
                contentView.setText(comment.getComment_content());
                DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                // The stored date is in seconds, and the L suffix makes the millisecond product a
                // long: 86400 becomes 86400000 ms. The date is formatted as yyyy.MM.dd in the
                // device's default time zone.
                dateView.setText(dateFormat.format(new Date(comment.getComment_create_date() * 1000L)));
                ratingBar.setRating(Float.valueOf(comment.getComment_star()));
            }
        }
    }

}
