/*
 * Lists the posts of one moment and lets the user refresh, like, comment, reply, view images and
 * open an author's profile. onCreate queries MomentsManager with a weak callback; onComplete
 * stores the ThreadListResponse, and onResumeSession turns its posts into MomentPostItems in a
 * MessageAdapter. onCommentClicked and onReplyToUser record the target thread and parent in fields
 * that the next onSend reads to build and post a reply, which is also added to the local post at
 * once. The static MomentsManager.loggingEnabled flag is cleared when a query fails and decides
 * whether onResume queries again.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.wn.wnbase.adapters.MessageAdapter;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.managers.MomentsMessageManager;
import com.wn.wnbase.widgets.WNInlineMessageComposer;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.database.MomentsMessageAdapter;
import customer.entity.AccountInfo;
import customer.moment.MomentPostItem;
import customer.moment.SimpleListItem;
import customer.moments2.MomentMessage;
import customer.moments2.ThreadListResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MomentActivity extends BaseActivity implements HttpCallback, WNInlineMessageComposer.OnSendListener, PullToRefreshBase.OnRefreshListener, MomentPostItem.MomentPostListener {

    private static String TAG = "MomentActivity";

    PullToRefreshListView momentsList;

    MessageAdapter momentAdapter;

    MomentsManager momentManager;

    ThreadListResponse momentsResponse;

    WNInlineMessageComposer composer;

    private String threadId;

    private ThreadListResponse.Thread selectedPost;

    private String parentId;

    private String accountParentId;

    private String parentAuthorName;


    /**
     * The same list instance is given to MessageAdapter when it is first built and is later
     * cleared and refilled in place.
     */
    List<SimpleListItem> items = new ArrayList<>();

    /**
     * The cast holds because createPersistence below always returns a MomentState.
     */
    public MomentState getMomentState() {
        return (MomentState) getPersistence();

    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new MomentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_moment_list);
        setTitle(getString(R.string.moment_tab));

        // The intent is read only on a fresh launch; on recreation momentID is whatever the
        // persistence object holds.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getMomentState().momentID = intent.getStringExtra("wn.moments.id");
        }
        initActionBar();
        momentManager = new MomentsManager(getLifecycleTracker());
        // The outcome arrives in onComplete or onError, which act only on the "query_moments" tag.
        momentManager.queryMoments(getMomentState().momentID, new WeakReference<HttpCallback>(this));
        composer = (WNInlineMessageComposer) findViewById(R.id.inline_message_composer);
        // The composer stays hidden until a comment or reply is started.
        composer.setVisibility(View.GONE);
        composer.listener = this;

        momentsList = (PullToRefreshListView) findViewById(R.id.moments_list);
        momentsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // Set a listener to be invoked when the list should be refreshed.
        momentsList.setOnRefreshListener(this);

        momentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch scroll hides the composer and clears its text, so a draft is
                // discarded.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideComposer();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        momentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions reported by the list are one past the adapter index, because of the
                // list's header.
                ThreadListResponse.Thread post = ((MomentPostItem) momentAdapter.getItem(position - 1)).post;
                Intent intent = new Intent(MomentActivity.this, MomentThreadsListActivity.class);
                intent.putExtra("post", post);
                startActivity(intent);
            }
        });

        // momentID must be a numeric string, as Integer.parseInt throws otherwise; a stored
        // new-moment message, if any, is marked read.
        MomentMessage message = MomentsMessageAdapter.getInstance().getNewMomentsMessage(Integer.parseInt(getMomentState().momentID));
        if (message != null) {
            MomentsMessageManager.getInstance().onMomentRead(message);
        }

        // On a fresh start momentAdapter is still null, so the adapter is attached later by
        // onResumeSession.
        if (momentAdapter != null) {
            momentsList.setAdapter(momentAdapter);
        }
        // Before any response has arrived this call does nothing.
        onResumeSession();
    }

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
    public void onResume() {
        super.onResume();
        // After a failed query has cleared the flag, resuming no longer re-queries;
        // pull-to-refresh still does.
        if (MomentsManager.loggingEnabled == true)
            momentManager.queryMoments(getMomentState().momentID, new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_moments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The composer screen gets this moment's id and is started for a result with request code
        // 1000.
        if (item.getItemId() == R.id.action_compose) {
            Intent intent = new Intent(this, MomentComposerActivity.class);
            intent.putExtra("wn.moments.id", getMomentState().momentID);
            startActivityForResult(intent, 1000);
        } else if (item.getItemId() == R.id.action_settings) {
        } else {
            // Settings is consumed without any action; every other item goes to the base activity.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResumeSession() {
        Log.d(TAG, "Refresh UI");
        // Rebuilds the list only when a response exists, creating one MomentPostItem per post in
        // response order, each reporting back to this activity.
        if (momentsResponse != null) {
            final ThreadListResponse.Thread[] posts = momentsResponse.posts;
            if (momentsResponse == null || momentsResponse.posts == null) {
                Log.d(TAG,"no posts");
            } else {

                if (momentAdapter != null) {
                    momentAdapter.clear();
                }

                items.clear();
                for (int i = 0; i < posts.length; i++) {
                    MomentPostItem momentPostItem = new MomentPostItem(this);
                    momentPostItem.post = posts[i];
                    momentPostItem.listener = this;
                    items.add(momentPostItem);
                }

                // The first build creates and attaches the adapter; later builds reuse it and just
                // notify it of the refilled items.
                if (momentAdapter == null) {
                    momentAdapter = new MessageAdapter(MomentActivity.this, items);
                    momentAdapter.setNotifyOnChange(true);
                    momentsList.setAdapter(momentAdapter);
                } else {

                    momentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart2(String requestTag) {
        Log.d(TAG, "didStartRequest " + requestTag);
        if (requestTag.equalsIgnoreCase("query_moments")) {

        }
    }


    @Override
    public void onComplete(String requestTag, Boolean successful, String message, Object result) {
        if (requestTag.equalsIgnoreCase("query_moments")) {
            momentsList.onRefreshComplete();
            // A failed query disables the resume re-query and shows a toast; a successful one
            // stores the response and rebuilds the list.
            if (successful == false) {
                MomentsManager.loggingEnabled = false;
                showToast(getString(R.string.moments_list_loading_fail));
            }
            else {
                momentsResponse = (ThreadListResponse) result;
                momentsList.onRefreshComplete();
                onResumeSession();

            }
        }

    }


    @Override
    public void onError(String requestTag, int errorCode) {
        if (requestTag.equalsIgnoreCase("query_moments")) {
            momentsList.onRefreshComplete();
        }
        // Every error shows a toast with the code, for example "..., code:500", whatever the
        // request tag.
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    @Override
    public void onLikeRequested(MomentPostItem item) {
        // Only the like request is sent; the list is not changed locally here.
        momentManager.likeMoments(item.post.threadID, new WeakReference<>(this));
    }

    @Override
    public void onCommentClicked(final MomentPostItem item) {
        threadId = item.post.threadID;
        selectedPost = item.post;
        // Clearing the parent fields makes the next send a top-level comment on the post rather
        // than a reply to a user.
        parentId = null;
        accountParentId = null;
        parentAuthorName = null;
        showComposer();
        // The scroll is posted 50 ms later, after the composer is shown, to bring the commented
        // post into view.
        momentsList.postDelayed(new Runnable() {
            public void run() {
                final int position = momentAdapter.getPosition(item);
                momentsList.scrollToPosition(position);
            }
        }, 50);
    }

    @Override
    public void onImageClicked(MomentPostItem item, int selectedImageIndex) {
        // The post's image array is copied into a list because showImages takes an ArrayList.
        showImages(selectedImageIndex,toStringList(item.post.threadImages));
    }

    @Override
    public void onReplyToUser(final MomentPostItem item, String parentID, String accountParentID, String parentAuthorName) {
        // These fields feed the next onSend and are reset by onCommentClicked.
        threadId = item.post.threadID;
        selectedPost = item.post;
        this.parentId = parentID;
        this.accountParentId = accountParentID;
        this.parentAuthorName = parentAuthorName;
        showComposer();
        momentsList.postDelayed(new Runnable() {
            public void run() {
                final int position = momentAdapter.getPosition(item);
                momentsList.scrollToPosition(position);
            }
        }, 50);
    }

    /**
     * Comment has been posted on moment
     *
     * @param composer
     */
    @Override
    public void onSend(WNInlineMessageComposer composer) {
        String text = composer.getCurrentText();
        // Empty text only shows a toast; the composer stays open with nothing sent.
        if (TextUtils.isEmpty(text))
            showToastWithDuration(getString(R.string.replay_content), Toast.LENGTH_SHORT);
        else {
            ThreadListResponse.ThreadReply reply = new ThreadListResponse.ThreadReply();

            AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
            reply.threadID = threadId;
            reply.replyContent = text;
            // Stored in whole seconds since the epoch, e.g. 1500000000123 ms becomes 1500000000.
            reply.baseInfoVersion = System.currentTimeMillis() / 1000;
            reply.accountID = accountInfo.getAccountId();
            reply.authorName = accountInfo.getUserName();
            reply.parentID = parentId;
            reply.accountParentID = accountParentId;
            reply.parentAuthorName = parentAuthorName;

            // The reply is sent, then added to the selected post's count and reply list right away
            // without waiting for the server, and the list is rebuilt to show it.
            momentManager.replyMoments(selectedPost.momentID, reply, new WeakReference<HttpCallback>(this));

            selectedPost.replyCount += 1;
            selectedPost.replies.add(reply);

            onResumeSession();
            hideComposer();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        momentManager.queryMoments(getMomentState().momentID, new WeakReference<HttpCallback>(this));
    }

    /**
     * The slideshow receives the image list, the index to open at and a fixed title.
     */
    private void showImages(int startingPosition, ArrayList<String> images) {
        Intent intent = new Intent(this, ImageSlideShowActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("currentPosition",startingPosition);
        intent.putExtra("title", getResources().getString(
                R.string.moments_pictures));
        startActivity(intent);
    }

    private ArrayList<String> toStringList(String[] strings) {
        ArrayList<String> list = new ArrayList<>();
        // Copies in order; a null array would throw here.
        for (int i = 0; i < strings.length; ++i)
            list.add(i, strings[i]);

        return list;
    }

    @Override
    public void onAuthorClicked(int authorAccountId) {
        // The user's own account id string is parsed and compared with the author id, so tapping
        // one's own name does nothing; for example own id "42" and author 42 return early.
        if (Integer.valueOf(AppSession.getInstance().getAccountInfo().getAccountId()) == authorAccountId) {
            return;
        } else {
            Intent intent = new Intent(this, CustomerProfileActivity.class);
            intent.putExtra("account_id", authorAccountId);
            intent.putExtra("member_query", false);
            startActivity(intent);
        }

    }

    /**
     * Holds the moment id between recreations through the base activity's persistence object.
     */
    private static class MomentState extends ActivityPersistence {

        private String momentID;
    }
}
