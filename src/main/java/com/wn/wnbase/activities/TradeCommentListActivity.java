/*
 * Shows the comments for one entity, taken from the "entity_id" extra, in a pull-to-refresh list
 * that is filled ten comments per request, using the commentID of the last comment received as the
 * cursor for the next request. In test mode it first asks for the signed-in user's own comments,
 * puts them under a title row and then chains into the general list; otherwise it loads only the
 * general list. Every response arrives through onComplete, which appends to the list shared with
 * CommentListAdapter, and the adapter picks one of three row layouts from each entry's commentType
 * through the view holder classes. A bus event of type 6 only sets a session flag, and onResume
 * later clears the list and reloads it from the start.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.entity.AccountInfo;
import customer.tagged.DataChange;
import customer.order2.TradeComment;
import customer.order2.TradeCommentListResult;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The activity is its own list click listener, HTTP callback and pull-to-refresh listener, so
 * every request and gesture reports back to this one instance.
 */
public class TradeCommentListActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener {

    /**
     * Created with the activity's lifecycle tracker; each query passes this activity as its
     * callback.
     */
    private TradeManager tradeCommentManager;

    private PullToRefreshListView refreshListView;
    private CommentListAdapter adapter;
    /**
     * The same list object is handed to the adapter, so rows change only by changing this list and
     * then calling notifyDataSetChanged. Title rows are TradeComment entries whose commentType is
     * "comment_title".
     */
    private ArrayList<TradeComment> comments;
    /**
     * Paging cursor sent with each general query. Zero means the first page, which is also when
     * the "all comments" title row is added.
     */
    private int lastCommentId;
    /**
     * Cleared once the own-comments query succeeds, and checked by loadMyComments so that query is
     * not sent twice.
     */
    private boolean shouldLoadComments;
    private StateView stateView;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * True from the start outside test mode. In test mode it turns true only after the own
     * comments have arrived.
     */
    private boolean myCommentsLoaded;
    private PrettyTime dateFormatter = new PrettyTime();
    /**
     * Zero when the intent carries no "entity_id" extra.
     */
    private int entityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        entityId = intent.getIntExtra("entity_id", 0);

        setContentView(R.layout.page_trade_comments_list_form);
        initActionBar();
        setTitle(getString(R.string.trade_comment_title));

        imageLoader = ImageLoader.getInstance();

        // Avatars show the default picture while loading and when the URL is empty, are cached in
        // memory and on disk, and are drawn with a corner radius of 10.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10)).build();

        tradeCommentManager = new TradeManager(getLifecycleTracker());

        // Both of these must be set before initViews, because the adapter keeps the list reference
        // it is given there.
        lastCommentId = 0;
        comments = new ArrayList<>();

        myCommentsLoaded = false;
        if (!WNBaseApplication.getInstance().isTestMode()) {
            myCommentsLoaded = true;
        }

        // Must run before either load call, since both loaders set the state of stateView.
        initViews();
        shouldLoadComments = true;

        // A flag left over from an earlier screen is cleared here, so the onResume that follows
        // onCreate does not start a second reload.
        AppSession.getInstance().mNeedRefreshTradeCommentFlag = false;
        if (!WNBaseApplication.getInstance().isTestMode()) {
            loadComments();
        } else {
            loadMyComments();
        }

        // Paired with the unregister(this) call in onDestroy; keep both or neither.
        WNBaseApplication.getBus().register(this);
    }

    private void initViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.trade_comments_list);

        adapter = new CommentListAdapter(comments);
        // Pulling from the bottom fires onRefresh, which asks for the next page; the transcript
        // mode keeps the list scrolled to its end as rows are added.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setAdapter(adapter);
        refreshListView.setOnItemClickListener(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.container_view);
        stateView = new StateView(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Outside test mode the menu is left as the base class built it.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            return super.onPrepareOptionsMenu(menu);
        }

        // The menu is cleared first because this runs each time the menu is shown, and inflating
        // without clearing would add the items again.
        menu.clear();

        Intent intent = getIntent();
        // An intent carrying a "function" extra gets an empty menu, with no compose item.
        if (intent.hasExtra("function")) {
            return super.onPrepareOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.menu_comment, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compose_button) {
            openComposeScreen();
        }

        // The compose item still falls through to the base class handling after the screen is
        // opened.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing with no signed-in account. The account id string is parsed as an int, and trade
     * id 0 is sent together with the current entity.
     */
    private void openComposeScreen() {
        AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
        if (accountInfo != null) {
            Intent intent = new Intent(this, TradeCommentActivity.class);
            intent.putExtra("account_id", Integer.parseInt(accountInfo.getAccountId()));
            intent.putExtra("entity_id", entityId);
            intent.putExtra("trade_id", 0);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only the comment list's own refresh gesture loads more; it continues from the current
        // lastCommentId.
        if (refreshView.getId() == R.id.trade_comments_list) {
            loadComments();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the loading state when the screen leaves view, so it is not still showing after a
        // return without a reload.
        stateView.setState(StateView.State.STATE_NULL);
   }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WNBaseApplication.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TradeCommentListActivity", "onResume");

        // Set by dataChange while another screen was in front. The cursor, list and both load
        // guards are reset so the whole list is rebuilt, from own comments onward in test mode.
        if (AppSession.getInstance().mNeedRefreshTradeCommentFlag) {
            AppSession.getInstance().mNeedRefreshTradeCommentFlag = false;
            lastCommentId = 0;
            myCommentsLoaded = !WNBaseApplication.getInstance().isTestMode();
            shouldLoadComments = true;
            comments.clear();
            // The adapter is told at once, so the cleared list shows while the first response is
            // still on its way.
            adapter.notifyDataSetChanged();
            if (myCommentsLoaded) {
                loadComments();
            } else {
                loadMyComments();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void dataChange(DataChange event) {
        // data type 6 marks a trade comment change
        if (event.getType() != 6) {
            Log.d("TradeCommentListActivity", "event.getDataType() != Constants.TRADE_COMMENT_CHANGE");
        } else if (event.getType() == 6) {
            // Only the flag is set here. The reload waits for onResume, so a change made while
            // another screen is in front is applied on return.
            AppSession.getInstance().mNeedRefreshTradeCommentFlag = true;
        }
    }

    private void loadMyComments() {
        // The loading state is set before the guard, but the request goes out only while own
        // comments are still missing and have not yet been accepted.
        stateView.setState(StateView.State.STATE_LOADING);

        if (!myCommentsLoaded && shouldLoadComments) {
            tradeCommentManager.queryYourComments(entityId, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void loadComments() {
        stateView.setState(StateView.State.STATE_LOADING);

        // Outside test mode the account sent is 0. In test mode it is the signed-in account's id,
        // parsed as an int.
        int accountId = 0;
        if (WNBaseApplication.getInstance().isTestMode()) {
            accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        }

        // Asks for 10 comments after the cursor. The weak reference means the manager's hold on
        // the callback does not keep this activity alive.
        tradeCommentManager.queryComments(accountId, entityId, lastCommentId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    //
    // AdapterView.OnItemClickListener
    //

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of indexes into comments, so position 1 maps to index 0.
        int dataPos = position - 1;

        TradeComment tradeComment = comments.get(dataPos);
    }

    //
    // HttpCallback
    //

    @Override
    public void onStart2(String message) {

    }

    @Override
    public void onComplete(String message, Boolean success, String errorMessage, Object object) {
        // The loading state and the refresh spinner are cleared before the message is checked, so
        // every outcome ends them.
        stateView.setState(StateView.State.STATE_NULL);
        refreshListView.onRefreshComplete();
        TradeComment comment;

        if (message.equalsIgnoreCase("query_your_comments")) {
            // A failed request returns before notifyDataSetChanged, leaving the rows as they were.
            if (!success) {
                showToastWithDuration(getString(R.string.load_trade_comments_failure), Toast.LENGTH_LONG);
                return;
            }

            TradeCommentListResult result = (TradeCommentListResult) object;
            if (result.code.equalsIgnoreCase("success")) {
                // The flag is cleared before any rows are added, so a later loadMyComments sends
                // no second request.
                shouldLoadComments = false;

                TradeComment title = new TradeComment();
                // A title row is added only when there is at least one own comment, so an empty
                // result adds nothing.
                if (result.tradeCommentsList.size() > 0) {
                    title.commentContent = getString(R.string.my_comments_title);
                    title.commentType = "comment_title";

                    comments.add(title);
                }

                for (int i = 0; i < result.tradeCommentsList.size(); i++) {
                    comment = result.tradeCommentsList.get(i);
                    // The list is empty when this runs after onCreate or onResume, so the title is
                    // at index 0 and comment i goes to i + 1. With two results the list becomes
                    // title, c0, c1.
                    comments.add(i + 1, comment);
                }

                myCommentsLoaded = true;

                // The general list is loaded only after own comments succeed, and its rows are
                // appended after them.
                loadComments();
            } else {
                // A non-success code shows the server's error text and does not chain into the
                // general list. The method still reaches notifyDataSetChanged.
                showToastWithDuration(getString(R.string.load_trade_comments_failure) + result.error_message, Toast.LENGTH_LONG);
            }
        }

        if (message.equalsIgnoreCase("query_comments")) {
            if (!success) {
                showToastWithDuration(getString(R.string.load_trade_comments_failure), Toast.LENGTH_LONG);
                return;
            }

            TradeCommentListResult result = (TradeCommentListResult) object;

            if (result.code.equalsIgnoreCase("success")) {
                TradeComment title = new TradeComment();
                // The "all comments" title row goes in only on the first page that has results, so
                // later pages append rows directly.
                if (lastCommentId == 0 && result.tradeCommentsList.size() > 0) {
                    title.commentContent = getString(R.string.all_comments_title);
                    title.commentType = "comment_title";

                    comments.add(title);
                }

                for (int i = 0; i < result.tradeCommentsList.size(); i++) {
                    comment = result.tradeCommentsList.get(i);
                    comments.add(comment);
                    // After the loop the cursor holds the commentID of the last comment in the
                    // page. If a page ends with id 41, the next pull asks for comments after 41.
                    // An empty page leaves the cursor as it was.
                    lastCommentId = comment.commentID;
                }
            } else {
                showToastWithDuration(getString(R.string.load_trade_comments_failure) + result.error_message, Toast.LENGTH_LONG);
            }
        }

        // Reached on success and on a non-success code alike, after both message branches.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String message, int errorCode) {
        // Network errors end the loading state and spinner the same way onComplete does, and show
        // the error code.
        stateView.setState(StateView.State.STATE_NULL);
        refreshListView.onRefreshComplete();
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    //
    // Adapter
    //

    public class CommentListAdapter extends BaseAdapter {

        /**
         * This is the activity's own comments list, not a copy, so changes made there show up
         * after notifyDataSetChanged.
         */
        private ArrayList<TradeComment> comments;

        public CommentListAdapter(ArrayList<TradeComment> comments) {
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments != null ? comments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return comments != null ? comments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change when rows are inserted before them.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the values getItemViewType returns, which are 0, 1 and 2.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Any commentType other than the three known ones also maps to 0 and is drawn as a
            // title row that shows only commentContent.
            TradeComment comment = comments.get(position);

            if ("comment_title".equalsIgnoreCase(comment.commentType)) {
                return 0;
            } else if ("my_comments".equalsIgnoreCase(comment.commentType)) {
                return 1;
            } else if ("all_comments".equalsIgnoreCase(comment.commentType)) {
                return 2;
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TitleViewHolder titleViewHolder;
            MyCommentViewHolder myViewHolder;
            CommentViewHolder commentViewHolder;

            TradeComment comment = comments.get(position);

            // A ListView passes back only a convertView of the same view type, so the tag on a
            // reused view holds that type's holder.
            switch (getItemViewType(position)) {
                case 0:
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.trade_comment_list_title, null);
                        titleViewHolder = new TitleViewHolder(view);
                        view.setTag(titleViewHolder);
                    } else {
                        titleViewHolder = (TitleViewHolder) view.getTag();
                    }

                    titleViewHolder.bind(comment);
                    break;

                case 1:
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.my_trade_comment_list_item, null);
                        myViewHolder = new MyCommentViewHolder(view);
                        view.setTag(myViewHolder);
                    } else {
                        myViewHolder = (MyCommentViewHolder) view.getTag();
                    }

                    myViewHolder.bind(comment);
                    break;

                case 2:
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.trade_comment_list_item, null);
                        commentViewHolder = new CommentViewHolder(view);
                        view.setTag(commentViewHolder);
                    } else {
                        commentViewHolder = (CommentViewHolder) view.getTag();
                    }

                    commentViewHolder.bind(comment);
                    break;
            }

            return view;
        }
    }

    /**
     * Title rows show only commentContent, which holds the title text that onComplete put there.
     */
    class TitleViewHolder {

        TextView titleView;

        TitleViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.comment_list_title);
        }

        public void bind(TradeComment comment) {
            titleView.setText(comment.commentContent);
        }
    }

    /**
     * Holder for rows of type "my_comments". Unlike CommentViewHolder, it shows no avatar, name or
     * medals.
     */
    class MyCommentViewHolder {

        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        TextView usefulView;
        ImageView[] starViews;

        MyCommentViewHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            starViews = new ImageView[5];
            starViews[0] = (ImageView) panel.findViewById(R.id.star_1);
            starViews[1] = (ImageView) panel.findViewById(R.id.star_2);
            starViews[2] = (ImageView) panel.findViewById(R.id.star_3);
            starViews[3] = (ImageView) panel.findViewById(R.id.star_4);
            starViews[4] = (ImageView) panel.findViewById(R.id.star_5);
        }

        public void bind(TradeComment comment) {
            // Every bind resets each view, because recycled rows still hold the previous comment's
            // values.
            panel.setVisibility(View.VISIBLE);

            contentView.setText(comment.commentContent);

            // Shows a relative time from PrettyTime, or blank text when createDate is null or
            // empty.
            String format = "";
            if (comment.createDate != null && !"".equals(comment.createDate)) {
                format = dateFormatter.format(comment.createDate);
            }

            dateView.setText(format);

            // Star i is full when i is below commentStar. A rating of 3 fills stars 0 to 2 and
            // empties 3 and 4. Ratings of 5 or more fill all five, and 0 or less fill none.
            for (int i = 0; i < 5; i++) {
                if (i < comment.commentStar) {
                    starViews[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    starViews[i].setImageResource(R.drawable.ic_star_empty);
                }
            }

            // A useful count of zero shows as blank text, not "0".
            String usefulText = comment.usefulCount == 0 ? "" : comment.usefulCount + "";
            usefulView.setText(usefulText);
        }
    }

    /**
     * Holder for rows of type "all_comments", which add the author's avatar, name and medal icons
     * to the fields the own-comment row shows.
     */
    class CommentViewHolder {

        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        ImageView avatarView;
        TextView usefulView;
        ImageView[] starViews;

        TextView userNameView;
        ImageView[] medalViews;

        CommentViewHolder(View view) {
            panel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
            contentView = (TextView) view.findViewById(R.id.last_comment_content);
            dateView = (TextView) view.findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view.findViewById(R.id.comment_useful);

            starViews = new ImageView[5];
            starViews[0] = (ImageView) panel.findViewById(R.id.star_1);
            starViews[1] = (ImageView) panel.findViewById(R.id.star_2);
            starViews[2] = (ImageView) panel.findViewById(R.id.star_3);
            starViews[3] = (ImageView) panel.findViewById(R.id.star_4);
            starViews[4] = (ImageView) panel.findViewById(R.id.star_5);

            avatarView = (ImageView) view.findViewById(R.id.last_comment_avatar_image);
            userNameView = (TextView) view.findViewById(R.id.last_comment_user_name);

            medalViews = new ImageView[5];
            medalViews[0] = (ImageView) view.findViewById(R.id.medal_1);
            medalViews[1] = (ImageView) view.findViewById(R.id.medal_2);
            medalViews[2] = (ImageView) view.findViewById(R.id.medal_3);
            medalViews[3] = (ImageView) view.findViewById(R.id.medal_4);
            medalViews[4] = (ImageView) view.findViewById(R.id.medal_5);
        }

        public void bind(final TradeComment comment) {
            panel.setVisibility(View.VISIBLE);

            userNameView.setText(comment.commentUserName);

            // The medal row does not depend on the comment: the first four are always shown and
            // the fifth is hidden.
            for (int i = 0; i < 5; i++) {
                if (i < 4) {
                    medalViews[i].setVisibility(View.VISIBLE);
                } else {
                    medalViews[i].setVisibility(View.GONE);
                }
            }

            contentView.setText(comment.commentContent);

            String format = "";
            if (comment.createDate != null && !"".equals(comment.createDate)) {
                format = dateFormatter.format(comment.createDate);
            }

            dateView.setText(format);

            for (int i = 0; i < 5; i++) {
                if (i < comment.commentStar) {
                    starViews[i].setImageResource(R.drawable.ic_star_full);
                } else {
                    starViews[i].setImageResource(R.drawable.ic_star_empty);
                }
            }

            String usefulText = comment.usefulCount == 0 ? "" : comment.usefulCount + "";
            usefulView.setText(usefulText);

            // The avatar is loaded only when the helper returns a non-empty URL for the comment's
            // account.
            String imageUrl = ImageUrlHelper.avatarUrl(comment.accountID);
            if (imageUrl != null && !"".equals(imageUrl)) {
                imageLoader.displayImage(imageUrl, avatarView, imageOptions);
            }

            // Clicking the avatar opens a profile only for another user's comment, never for one's
            // own. With no signed-in account every comment counts as another user's.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
                    if (accountInfo == null || Integer.valueOf(accountInfo.getAccountId()) != comment.accountID ) {
                        Intent intent = new Intent(TradeCommentListActivity.this, CustomerProfileActivity.class);
                        intent.putExtra("account_id", comment.accountID);
                        intent.putExtra("member_query", false);
                        startActivity(intent);
                    }
                }
            });

            // Same rule as the avatar: a click opens the author's profile only for another user's
            // comment.
            userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
                    if (accountInfo == null || Integer.valueOf(accountInfo.getAccountId()) != comment.accountID) {
                        Intent intent = new Intent(TradeCommentListActivity.this, CustomerProfileActivity.class);
                        intent.putExtra("account_id", comment.accountID);
                        intent.putExtra("member_query", false);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
