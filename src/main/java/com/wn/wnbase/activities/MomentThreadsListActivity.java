/*
 * Shows one moment thread, passed in the "post" intent extra, with its author, time, text, images
 * and like strip, above a pull-to-refresh list of its replies, and lets the user like the thread
 * or post replies. The replies and the paging cursor live in the persisted ThreadState, so they
 * outlast recreation, and onCreate runs the first query only on a fresh start. MomentsManager
 * reports every request through onStart2, onComplete and onError, keyed by action name. Results of
 * "query_moments_list" are appended to the state list and the adapter is refreshed. Likes and sent
 * replies update the local post and views at once, alongside their server requests.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.FlowLayout;
import com.wn.wnbase.widgets.UserItemView;
import com.wn.wnbase.widgets.WNInlineMessageComposer;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.entity.AccountInfo;
import customer.moments2.ReplyListResponse;
import customer.moments2.ThreadListResponse;
import customer.moments2.ThreadListResponse.ThreadLikeUser;
import customer.moments2.ThreadListResponse.ThreadReply;
import com.wn.customer.R;
import customer.state.StateView;
import customer.state.EmojiManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the HTTP callback for all three request kinds, as the composer's send listener and as
 * the list's pull-down and pull-up listener.
 */
public class MomentThreadsListActivity extends BaseActivity implements HttpDataManager.HttpCallback, WNInlineMessageComposer.OnSendListener, PullToRefreshBase.OnRefreshListener2{
    private MomentThreadsListActivity.RepliesAdapter repliesAdapter;

    private StateView stateView;

    ImageView replyIcon;
    public ImageView avatarImage;
    public TextView userNameView;
    public TextView timeStamp;
    private DisplayImageOptions placeholderOptions;
    private DisplayImageOptions avatarOptions;
    FlowLayout likeLayout;
    LinearLayout replyLayout;
    FlowLayout imageLayout;

    ImageView likeIcon;
    private View likeDivider;
    PullToRefreshListView repliesList;
    WNInlineMessageComposer composer;
    ImageView[] medalIcons;
    /**
     * The thread shown here, read from the intent; likes and sent replies change it in place
     * (liked, likeCount, likes, replyCount).
     */
    ThreadListResponse.Thread post;
    private MomentsManager repliesManager;
    /**
     * Target of the next reply. setReplyTarget sets these three fields and onSend reads and then
     * clears them; all null means a top-level reply.
     */
    private String parentId;
    private String parentAccountId;
    private String parentAuthorName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_thread_list);
        setTitle(getString(R.string.moment_tab));

        // Everything below reads post with no null check, so callers must always supply this
        // extra.
        post = (ThreadListResponse.Thread)getIntent().getSerializableExtra("post");

        placeholderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_img_placeholder)
                .showImageForEmptyUri(R.drawable.ic_img_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Avatars get rounded corners of radius 10 and fall back to the default avatar while
        // loading or when the URI is empty.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        likeLayout = (FlowLayout)findViewById(R.id.post_like_layout);
        imageLayout = (FlowLayout)findViewById(R.id.post_image_layout);
        replyLayout = (LinearLayout)findViewById(R.id.reply_layout);
        likeDivider = findViewById(R.id.like_divider);

        replyIcon = (ImageView)findViewById(R.id.reply_icon);
        TextView replyText = (TextView)findViewById(R.id.reply_text);
        replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showComposer();
            }
        });
        replyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showComposer();
            }
        });

        userNameView = (TextView)findViewById(R.id.user_name);
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSession session = AppSession.getInstance();
                AccountInfo accountInfo = session.getAccountInfo();
                // The account id string is parsed so it can be compared with the numeric
                // authorAccountID; a non-numeric id throws NumberFormatException. Tapping your own
                // name opens nothing.
                int selfId = Integer.valueOf(accountInfo.getAccountId());
                if (selfId != post.authorAccountID){
                    Intent intent = new Intent(MomentThreadsListActivity.this, CustomerProfileActivity.class);
                    intent.putExtra("account_id", post.authorAccountID);
                    intent.putExtra("member_query", false);
                    startActivity(intent);
                }
            }
        });

        timeStamp = (TextView)findViewById(R.id.time_stamp);
        avatarImage = (ImageView)findViewById(R.id.user_avatar_image);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSession session = AppSession.getInstance();
                AccountInfo accountInfo = session.getAccountInfo();
                // Same rule as for the user name: only another author's avatar opens their
                // profile.
                int selfId = Integer.valueOf(accountInfo.getAccountId());
                if (selfId != post.authorAccountID){
                    Intent intent = new Intent(MomentThreadsListActivity.this, CustomerProfileActivity.class);
                    intent.putExtra("account_id", post.authorAccountID);
                    intent.putExtra("member_query", false);
                    startActivity(intent);
                }
            }
        });

        RelativeLayout medalLayout = (RelativeLayout)findViewById(R.id.medal_panel);
        medalIcons = new ImageView[5];
        medalIcons[0] = (ImageView)medalLayout.findViewById(R.id.medal_1);
        medalIcons[1] = (ImageView)medalLayout.findViewById(R.id.medal_2);
        medalIcons[2] = (ImageView)medalLayout.findViewById(R.id.medal_3);
        medalIcons[3] = (ImageView)medalLayout.findViewById(R.id.medal_4);
        medalIcons[4] = (ImageView)medalLayout.findViewById(R.id.medal_5);

        // show the first four medals, hide the fifth
        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                medalIcons[i].setVisibility(View.VISIBLE);
            } else {
                medalIcons[i].setVisibility(View.GONE);
            }
        }

        likeIcon = (ImageView)findViewById(R.id.like_icon);
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLikeClicked(post);
            }
        });
        TextView likeText = (TextView)findViewById(R.id.like_text);
        likeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLikeClicked(post);
            }
        });

        // Must run after likeIcon, likeLayout, imageLayout, replyLayout and likeDivider are looked
        // up above, since bindPost and bindLikes write to all of them.
        bindPost();

        repliesList = (PullToRefreshListView)findViewById(R.id.moment_thread_list);

        // BOTH enables pull-down (reload from the start) and pull-up (next page) callbacks.
        repliesList.setMode(PullToRefreshBase.Mode.BOTH);
        ListView listView = repliesList.getRefreshableView();
        // Keeps the list scrolled to its bottom whenever the adapter data changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        repliesList.setOnRefreshListener(this);
        // Requests get a WeakReference to this activity as callback, so a pending request does not
        // keep the activity alive.
        repliesManager = new MomentsManager(getLifecycleTracker());

        repliesAdapter = new MomentThreadsListActivity.RepliesAdapter();
        // The adapter is attached before the state list exists on a fresh start, which is why
        // getCount guards against null.
        repliesList.setAdapter(repliesAdapter);

        LinearLayout rootViewLayout = (LinearLayout)findViewById(R.id.root_container_view);
        stateView = new StateView(this, rootViewLayout);

        // A first start gets a fresh empty list; a recreation keeps the restored one.
        if (null == savedInstanceState || null == getState().mMomentPostReplies) {
            getState().mMomentPostReplies = new ArrayList<ThreadReply>();
        }
        if (null == savedInstanceState){
            // A null cursor asks for the first page of replies.
            getState().mMinReplyID = null;
            repliesManager.queryMomentReplies(post.threadID, getState().mMinReplyID,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
        composer = (WNInlineMessageComposer)findViewById(R.id.inline_message_composer);

        composer.setVisibility(View.GONE);

        // The composer stays hidden until a reply icon, reply text or someone else's reply is
        // tapped; its send button reaches onSend through this listener.
        composer.listener = this;
    }

    /**
     * Liking is one-way: once the icon is selected, taps do nothing, so the like request goes out
     * at most once per selection. The icon is selected before the request, and requireLogin then
     * sends the like and updates the local post.
     */
    private void onLikeClicked(ThreadListResponse.Thread post){
        if (!likeIcon.isSelected()){
            likeIcon.setSelected(!likeIcon.isSelected());
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce_animation);
            likeIcon.startAnimation(animation);
            requireLogin(post);
        }
    }
    private void bindPost(){
        // baseInfoVersion is the post time; onSend fills it in seconds for local replies.
        String timeStampString = DateUtil.formatRelativeTime(post.baseInfoVersion, this);
        timeStamp.setText(timeStampString);
        if (!TextUtils.isEmpty(post.authorImage)) {
            ImageLoader.getInstance().displayImage(post.authorImage, avatarImage, avatarOptions);
        } else {
            avatarImage.setImageResource(R.drawable.default_hd_avatar);
        }
        // With no likes the reply area gets the divider background; otherwise it is made visible.
        // bindLikes repeats this after a like.
        if (post.likeCount <= 0) {
            replyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_moment_replies_list_divider));
        } else {
            replyLayout.setVisibility(View.VISIBLE);
        }

        bindLikes();
        bindImages();

        TextView userNameView = (TextView)findViewById(R.id.user_name);

        if (null != post.authorName) {
            userNameView.setText(post.authorName);
        } else {
            userNameView.setText("");
        }

        TextView contentView = (TextView)findViewById(R.id.post_content);


        if (null != post.threadContent) {
            contentView.setText(EmojiManager.getInstance().parseExpressions(this, post.threadContent));
        } else {
            contentView.setText("");
        }

        // Mirrors the server's liked flag, so an already liked post ignores further like taps.
        likeIcon.setSelected(post.liked);
    }

    /**
     * Rebuilds the like strip from scratch each time; it is called from bindPost and again after a
     * local like.
     */
    private void bindLikes() {

        likeLayout.clearItems();

        // At most five names are shown. For example, likeCount 8 gives itemSize 5, a "(8)" count
        // item, then the first five names. post.likes must hold at least itemSize entries, or get
        // throws IndexOutOfBoundsException.
        int itemSize = post.likeCount < 5 ? post.likeCount : 5;
        if(itemSize > 0) {
            UserItemView countView = new UserItemView(this);
            countView.text.setText("(" + post.likeCount + ")");
            likeLayout.setVisibility(View.VISIBLE);
            likeLayout.addItem(countView);
        } else {
            likeLayout.setVisibility(View.GONE);
        }
        // Passes with index below itemSize each add one name item; names carry no image.
        for (int index = 0; index <= itemSize; index++) {
            UserItemView view = new UserItemView(this);
            if (index == itemSize) {
                view.removeImage();
                view.text.setText("...");
            }
            else {
                ThreadLikeUser user = post.likes.get(index);
                view.removeImage();
                view.text.setText(user.userName);
                view.user = user;
                likeLayout.addItem(view);
            }
        }
        // Items were added after the last layout pass, so a new layout is requested.
        likeLayout.requestLayout();

        if(post.likeCount <= 0) {
            likeDivider.setVisibility(View.GONE);
        } else {
            likeDivider.setVisibility(View.VISIBLE);
        }

        if (post.likeCount <= 0) {
            replyLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_moment_replies_list_divider));
        } else {
            replyLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adds one ImageView per entry in threadImages and loads the thumbnail at the same index, so
     * threadImageThumbnails must be at least as long as threadImages.
     */
    private void bindImages(){
        imageLayout.clearItems();
        for (int i = 0; i < post.threadImages.length; i++) {
            ImageView imageView = new ImageView(this){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // With two or more images each tile is forced to fixed dimension resources
                    // whatever it measured; a single image keeps its own measured size.
                    if(post.threadImages.length > 1) {
                        this.setMeasuredDimension((int)this.getResources().getDimension(R.dimen.moment_post_image_width),
                                (int)this.getResources().getDimension(R.dimen.moment_post_image_height));
                    }
                }
            };
            // FlowLayoutParams takes the horizontal and vertical spacing between tiles.
            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(
                    (int)getResources().getDimension(R.dimen.moment_post_image_horizontal_space),
                    (int)getResources().getDimension(R.dimen.moment_post_image_vertical_space)
            );
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(post.threadImageThumbnails[i], imageView, placeholderOptions);
            // Multi-image tiles also get fixed layout params, in line with the forced measurement
            // above.
            if (post.threadImages.length > 1){
                params.height = (int)getResources().getDimension(R.dimen.moment_post_image_height_size);
                params.width = (int)getResources().getDimension(R.dimen.moment_post_image_width_size);
            }
            imageLayout.addItem(imageView);
        }
    }

    /**
     * Only the replies query shows the loading state; the pull handlers check it to avoid starting
     * a second query while one runs.
     */
    @Override
    public void onStart2(String actionName) {
        Log.d("MomentThreadsListActivity", "didStartRequest " + actionName);
        if (actionName.equalsIgnoreCase("query_moments_list")) {
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    @Override
    public void onComplete(String actionName, Boolean status, String errorMsg, Object result) {
        // Any finished request, including a like or a reply send, clears the loading state.
        stateView.setState(StateView.State.STATE_NULL);
        if (actionName.equalsIgnoreCase("query_moments_list")) {
            // On failure the current list is kept, the spinner stops and a toast is shown.
            if (!status) {
                repliesList.onRefreshComplete();
                MomentsManager.loggingEnabled = false;
                String driverString = getString(R.string.moments_list_loading_fail);
                showToast(driverString);
            } else {
                ReplyListResponse response = (ReplyListResponse) result;

                if(null != response.replies) {
                    // Results go at the end, so the last element is the one onPullUpToRefresh uses
                    // as the next cursor.
                    getState().mMomentPostReplies.addAll(response.replies);
                }

                repliesAdapter.notifyDataSetChanged();
                repliesList.onRefreshComplete();
            }

        }
    }

    /**
     * Any failed request clears the loading state and shows a toast with the code; only the
     * replies query also ends the refresh spinner.
     */
    @Override
    public void onError(String actionName, int code) {
        stateView.setState(StateView.State.STATE_NULL);
        if (actionName.equalsIgnoreCase("query_moments_list")) {
            repliesList.onRefreshComplete();
        }
        String driverString = getString(R.string.server_error);
        showToast(driverString + ", code:" + code);
    }

    /**
     * Skipped while a replies query is loading. It clears the cursor and the list before querying,
     * so the result replaces the old replies instead of adding to them.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            getState().mMinReplyID = null;
            getState().mMomentPostReplies.clear();
            repliesAdapter.notifyDataSetChanged();
            repliesManager.queryMomentReplies(post.threadID, getState().mMinReplyID,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Skipped while loading. An empty list queries with the current cursor, which is null after a
     * pull-down. Otherwise the last reply's replyID becomes the cursor; for example, a list ending
     * in a reply with id "42" queries with mMinReplyID "42".
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            if (getState().mMomentPostReplies.size() == 0) {
                repliesManager.queryMomentReplies(post.threadID, getState().mMinReplyID,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                ThreadReply lastReply = getState().mMomentPostReplies.get(
                        getState().mMomentPostReplies.size() - 1);
                getState().mMinReplyID = lastReply.replyID;
                repliesManager.queryMomentReplies(post.threadID, getState().mMinReplyID,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }


    /**
     * Reads the state list directly, with no copy; changes to the list show only after
     * notifyDataSetChanged.
     */
    public class RepliesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getState().mMomentPostReplies == null ? 0 :
                    getState().mMomentPostReplies.size();
        }

        @Override
        public Object getItem(int position) {
            return getState().mMomentPostReplies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as item ids, so ids change when a reply is inserted at the top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReplyViewHolder viewHolder = null;
            ThreadReply replyPost = getState().mMomentPostReplies.get(position);
            // A recycled row carries its ReplyViewHolder in its tag, which saves repeating the
            // view lookups.
            if (null != convertView) {
                viewHolder = (ReplyViewHolder)convertView.getTag();
            } else {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.comp_reply_post, null);
                viewHolder = new ReplyViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder.bind(replyPost);
            return convertView;
        }

    }

    class ReplyViewHolder {
        public TextView timeView;
        public TextView userNameView;
        public TextView contentView;
        ReplyViewHolder(View rootView) {
            timeView = (TextView)rootView.findViewById(R.id.reply_time);
            userNameView = (TextView)rootView.findViewById(R.id.reply_user_name);
            contentView = (TextView)rootView.findViewById(R.id.reply_content);
        }

        /**
         * The listener is cleared first because a recycled row may still hold the click target of
         * the reply it showed before.
         */
        public void bind(final ThreadReply reply) {
            contentView.setOnClickListener(null);
            if (null != reply.replyContent) {
                final String accountId = reply.accountID;
                final String threadId = reply.replyThreadID;
                final String authorName = reply.authorName;
                SpannableString spannableText = EmojiManager.getInstance().parseExpressions(
                        MomentThreadsListActivity.this, reply.replyContent);
                contentView.setText(spannableText);
                AppSession session = AppSession.getInstance();
                AccountInfo accountInfo = session.getAccountInfo();
                // Only replies by another account become tappable; tapping one makes it the target
                // of the next reply. Replies without an account id, and your own, are not
                // clickable.
                if (null != accountId && null != accountInfo.getAccountId()) {
                    if (!accountId.equals(accountInfo.getAccountId())) {
                        contentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setReplyTarget(threadId, accountId, authorName);
                            }
                        });
                    }
                }
            } else {
                contentView.setText("");
            }
            String timeStampString = DateUtil.formatRelativeTime(reply.baseInfoVersion, MomentThreadsListActivity.this);
            timeView.setText(timeStampString);
            // An empty or "0" accountParentID marks a top-level reply, shown with the author
            // alone. Otherwise the row shows the author, the reply string and the parent author's
            // name.
            if (StringUtils.isEmpty(reply.accountParentID) || "0".equals(reply.accountParentID)) {
                userNameView.setText(reply.authorName);
            } else {
                userNameView.setText(reply.authorName + getString(R.string.reply) + reply.parentAuthorName);
            }
        }

    }
    /**
     * State kept by the base activity's persistence, created through createPersistence. It holds
     * the loaded replies and the last paging cursor.
     */
    private static class ThreadState extends ActivityPersistence {
        ArrayList<ThreadReply> mMomentPostReplies;
        String mMinReplyID;
    }
    public ThreadState getState() {
        return (ThreadState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new ThreadState();
    }

    /**
     * Clears the text before hiding, so the next reply starts empty, and closes the keyboard.
     */
    private void hideComposer() {
        composer.clearText();

        composer.setVisibility(View.GONE);

        hideKeyboard();
    }
    private void showComposer() {
        composer.setVisibility(View.VISIBLE);

        composer.focusInput();
    }

    @Override
    public void onSend(WNInlineMessageComposer sender) {
        String message = sender.getCurrentText();
        if (TextUtils.isEmpty(message)) {
            String driverString = getString(R.string.replay_content);
            showToastWithDuration(driverString, Toast.LENGTH_SHORT);
        } else {

            ThreadReply reply = new ThreadReply();
            AppSession session = AppSession.getInstance();
            AccountInfo accountInfo = session.getAccountInfo();
            reply.threadID = post.threadID;
            reply.replyContent = message;
            // Local replies are stamped in seconds since the epoch.
            reply.baseInfoVersion = System.currentTimeMillis() / 1000;
            reply.accountID = accountInfo.getAccountId();
            reply.authorName = accountInfo.getUserName();

            // The parent fields hold whatever target setReplyTarget last set, or null if none was
            // chosen since the last send.
            reply.parentID = parentId;
            reply.accountParentID = parentAccountId;
            reply.parentAuthorName = parentAuthorName;
            parentId = null;
            parentAccountId = null;
            parentAuthorName = null;

            // The request is keyed by post.momentID, while the reply itself carries post.threadID.
            repliesManager.replyMoments(post.momentID, reply,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
            // The reply count and the list change right away, at the top, whatever the request's
            // outcome.
            post.replyCount++;
            getState().mMomentPostReplies.add(0, reply);
            repliesAdapter.notifyDataSetChanged();
            hideComposer();
        }
    }

    /**
     * Stores the target taken from a tapped reply and opens the composer; onSend uses the target
     * once.
     */
    private void setReplyTarget(String threadId, String accountId, String authorName) {
        parentId = threadId;
        parentAccountId = accountId;
        parentAuthorName = authorName;
        showComposer();
    }

    /**
     * Sends the like request, then marks the post liked, raises likeCount by one, appends the
     * current user to likes and rebuilds the like strip.
     */
    public void requireLogin(ThreadListResponse.Thread post) {
        fetchLikes(post);
        post.liked = true;
        post.likeCount++;
        ThreadLikeUser user = new ThreadLikeUser();
        AppSession session = AppSession.getInstance();
        AccountInfo accountInfo = session.getAccountInfo();
        user.userID = accountInfo.getAccountId();
        user.userName = accountInfo.getUserName();
        post.likes.add(user);
        bindLikes();
    }
    /**
     * Posts a like for the thread id; its result comes back through the shared HTTP callbacks.
     */
    public void fetchLikes(ThreadListResponse.Thread post) {
        repliesManager.likeMoments(post.threadID, new WeakReference<HttpDataManager.HttpCallback>(this));
    }
}
