/*
 * Shows seckill comments in a pull-to-refresh list made of an optional "my comments" section and
 * an "all comments" section, each headed by a synthetic title row. All comments are fetched 20 at
 * a time, with offset counting the all-comments items received so far. Requests go through
 * TradeManager with this activity as the callback, and onComplete routes each response by request
 * name, appending into the shared comments list that the adapter reads directly. Loading the
 * user's own comments, when allowed, always chains into an all-comments load. A DataChange bus
 * event of type 12 only sets a session flag, and onResume consumes that flag by clearing the list
 * and reloading from the start.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.order2.SeckillComment;
import customer.order2.SeckillCommentListResult;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

public class SeckillCommentListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener {

    private PullToRefreshListView listView;
    private TextView emptyView;
    private CommentAdapter adapter;
    /**
     * This is the same list instance the adapter holds, so mutations here followed by
     * notifyDataSetChanged are what update the screen.
     */
    private ArrayList<SeckillComment> comments;
    /**
     * Stays true until an own-comments response succeeds. Both this and skipMyComments must allow
     * it for loadMyComments to send a request.
     */
    private boolean myCommentsNeeded;
    /**
     * Set to true once own comments have loaded, and reset to false by onResume's reload.
     */
    private boolean skipMyComments;

    private TradeManager commentManager;

    private int entityId;
    /**
     * Both ids come from intent extras and default to 0 when absent. They are passed as-is to the
     * query calls.
     */
    private int seckillCommentId;

    /**
     * The paging offset for all-comments queries. Title rows and own comments are not counted.
     */
    private int offset;

    private StateView stateView;

    /**
     * Formats comment times relative to now.
     */
    private PrettyTime timeFormatter = new PrettyTime();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        entityId = intent.getIntExtra("entity_id", 0);
        seckillCommentId = intent.getIntExtra("seckill_comm_id", 0);

        setContentView(R.layout.page_trade_comments_list_form);
        initActionBar();
        String titleText = getString(R.string.trade_comment_title);
        setTitle(titleText);

        commentManager = new TradeManager(this
                .getLifecycleTracker());
        offset = 0;
        comments = new ArrayList<SeckillComment>();

        // Outside test mode the own-comments section is skipped on first load, so onCreate goes
        // straight to loadComments.
        skipMyComments = !WNBaseApplication.getInstance().isTestMode();

        setupList();

        myCommentsNeeded = true;
        // Clears any refresh request left in the session flag so the first onResume does not
        // reload what onCreate is already loading.
        AppSession.getInstance().mNeedRefreshTradeCommentFlag = false;

        if (!WNBaseApplication.getInstance().isTestMode()) {
            loadComments();
        } else {
            loadMyComments();
        }
    }

    private void setupList() {
        listView = (PullToRefreshListView) findViewById(R.id.trade_comments_list);
        emptyView = (TextView) findViewById(R.id.tv_no_comments);
        adapter = new CommentAdapter(comments);
        // Only pulling at the bottom triggers onRefresh, which fetches the next page at the
        // current offset.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The list scrolls to the bottom whenever data changes, so newly appended pages come into
        // view.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.container_view);
        stateView = new StateView(this, rootLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Empties the menu so this screen shows no option items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only the comment list triggers paging.
        int id = refreshView.getId();
        if (id == R.id.trade_comments_list) {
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
        stateView.setState(StateView.State.STATE_NULL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are swallowed so the activity can always be destroyed.
        try {
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here lets dataChange receive DataChange events while the activity is
        // registered.
        WNBaseApplication.getBus().register(this);
        Log.d("SeckillCommentListActivity", "onResume");
        // A pending refresh restarts everything: offset 0, own comments re-enabled, the list
        // emptied and the adapter told before the new load. The all-comments page follows once own
        // comments succeed.
        if (AppSession.getInstance().mNeedRefreshTradeCommentFlag) {
            AppSession.getInstance().mNeedRefreshTradeCommentFlag = false;
            offset = 0;
            skipMyComments = false;
            myCommentsNeeded = true;
            comments.clear();
            adapter.notifyDataSetChanged();
            loadMyComments();
        }
    }

    @com.squareup.otto.Subscribe
    public void dataChange(DataChange event) {
        // Only type 12 events matter. The handler does not reload directly; it sets the session
        // flag that onResume consumes the next time this activity resumes.
        if (event.getType() != 12) {
            Log.d("SeckillCommentListActivity", "event.getDataType() != Constants.SECKILL_COMMENT_CHANGE");
            return;
        }
        if (event.getType() == 12)
            AppSession.getInstance().mNeedRefreshTradeCommentFlag = true;
    }

    private void loadMyComments() {
        stateView.setState(StateView.State.STATE_LOADING);
        // The request is sent only when own comments are neither skipped nor already loaded.
        if (!skipMyComments && myCommentsNeeded) {
            commentManager.querySeckillOwnComments(seckillCommentId,
                    new WeakReference<HttpDataManager.HttpCallback>(
                            SeckillCommentListActivity.this));
        }

    }

    private void loadComments() {
        stateView.setState(StateView.State.STATE_LOADING);
        if (WNBaseApplication.getInstance().isTestMode()) {
            Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        }
        // Asks for 20 comments starting at the current offset. The response lands in onComplete
        // under "query_seckill_comments".
        commentManager.querySeckillComments(
                seckillCommentId, entityId, offset, 20,
                new WeakReference<HttpDataManager.HttpCallback>(SeckillCommentListActivity.this));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SeckillComment message = comments.get(position - 1);

    }

    /**
     * Renders the shared comments list with three row layouts chosen by each item's comment_type.
     */
    public class CommentAdapter extends BaseAdapter {

        private ArrayList<SeckillComment> items;

        public CommentAdapter(ArrayList<SeckillComment> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (items != null)
                count = items.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            if (items != null)
                object = items.get(position);
            return object;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the 0–2 range returned by getItemViewType so ListView recycles rows
            // per type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            SeckillComment item = items.get(position);

            int result = 0;
            // "comment_title" maps to 0, "my_comments" to 1 and "all_comments" to 2. Any other
            // value, including null, falls through to 0 and is drawn as a title row.
            if ("comment_title".equalsIgnoreCase(item.comment_type)) {
                return 0;
            } else if ("my_comments".equalsIgnoreCase(item.comment_type)) {
                return 1;
            } else if ("all_comments".equalsIgnoreCase(item.comment_type)) {
                return 2;
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only offers a recycled view of the same view type, so each tag cast below
            // matches the holder created for that layout.
            View row = convertView;
            SeckillComment item = items.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    TitleHolder holder;
                    if (row == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        row = inflater.inflate(
                                R.layout.trade_comment_list_title,
                                null);
                        holder = new TitleHolder(row);
                        row.setTag(holder);
                    } else {
                        holder = (TitleHolder) row.getTag();
                    }
                    holder.bind(item);
                }
                break;
                case 1: {
                    MyCommentHolder holder;
                    if (row == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        row = inflater.inflate(
                                R.layout.my_trade_comment_list_item,
                                null);
                        holder = new MyCommentHolder(row);
                        row.setTag(holder);
                    } else {
                        holder = (MyCommentHolder) row.getTag();
                    }
                    holder.bind(item);
                }
                break;
                case 2: {
                    CommentItemHolder holder;
                    if (row == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        row = inflater.inflate(
                                R.layout.trade_comment_list_item,
                                null);
                        holder = new CommentItemHolder(row);
                        row.setTag(holder);
                    } else {
                        holder = (CommentItemHolder) row.getTag();
                    }
                    holder.bind(item);
                }
                break;
            }


            return row;
        }

    }

    /**
     * Title rows show comment_content, which onComplete fills with a section heading string.
     */
    class TitleHolder {
        TextView titleView;

        TitleHolder(View view) {
            titleView = (TextView) view
                    .findViewById(R.id.comment_list_title);
        }

        public void bind(SeckillComment item) {
            titleView.setText(item.comment_content);
        }

    }

    class MyCommentHolder {

        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        ImageView[] stars;
        TextView usefulView;

        MyCommentHolder(View view) {
            panel = (LinearLayout) view
                    .findViewById(R.id.last_comment_panel);
            contentView = (TextView) view
                    .findViewById(R.id.last_comment_content);
            dateView = (TextView) view
                    .findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view
                    .findViewById(R.id.comment_useful);
            stars = new ImageView[5];
            stars[0] = (ImageView) panel
                    .findViewById(R.id.star_1);
            stars[1] = (ImageView) panel
                    .findViewById(R.id.star_2);
            stars[2] = (ImageView) panel
                    .findViewById(R.id.star_3);
            stars[3] = (ImageView) panel
                    .findViewById(R.id.star_4);
            stars[4] = (ImageView) panel
                    .findViewById(R.id.star_5);
        }

        /**
         * Binds one of the user's own comments without avatar or name. Because this holder runs
         * for a reused row too, the panel is made visible and each field is reset on every bind.
         */
        public void bind(SeckillComment item) {
            panel.setVisibility(View.VISIBLE);
            contentView.setText(item.comment_content);
            String createDate = item.comment_create_date;
            String dateText = "";
            // comment_create_date holds seconds and is multiplied by 1000 for milliseconds. For
            // example, "60" becomes 60000 ms before relative formatting. A null or empty date
            // leaves the text blank.
            if (createDate != null && !"".equals(createDate)) {
                long millis = Long.valueOf(item.getComment_create_date())
                        .longValue() * 1000;
                dateText = timeFormatter.format(DateUtil.millisToDate(millis));
            }
            dateView.setText(dateText);

            for (int i = 0; i < 5; i++) {
                // The first comment_star icons are full and the rest empty. For example, a
                // comment_star of "3" fills indices 0–2.
                if (i < Integer.valueOf(item.comment_star).intValue()) {
                    stars[i]
                            .setImageResource(R.drawable.ic_star_full);
                } else {
                    stars[i]
                            .setImageResource(R.drawable.ic_star_empty);
                }
            }

            // A zero useful count shows nothing instead of "0".
            String usefulText = Integer.valueOf(item.comment_useful_count)
                    .intValue() == 0 ? "" : "" + item.comment_useful_count;
            usefulView.setText(usefulText);
        }

    }

    /**
     * Binds a row from the all-comments section, which adds the author's name, an avatar view and
     * medal icons to the fields shown for own comments.
     */
    class CommentItemHolder {
        LinearLayout panel;
        TextView contentView;
        TextView dateView;
        ImageView[] stars;
        TextView usefulView;

        ImageView avatarView;
        TextView userNameView;
        ImageView[] medalViews;

        CommentItemHolder(View view) {
            panel = (LinearLayout) view
                    .findViewById(R.id.last_comment_panel);
            contentView = (TextView) view
                    .findViewById(R.id.last_comment_content);
            dateView = (TextView) view
                    .findViewById(R.id.last_comment_create_date);
            usefulView = (TextView) view
                    .findViewById(R.id.comment_useful);

            stars = new ImageView[5];
            stars[0] = (ImageView) panel
                    .findViewById(R.id.star_1);
            stars[1] = (ImageView) panel
                    .findViewById(R.id.star_2);
            stars[2] = (ImageView) panel
                    .findViewById(R.id.star_3);
            stars[3] = (ImageView) panel
                    .findViewById(R.id.star_4);
            stars[4] = (ImageView) panel
                    .findViewById(R.id.star_5);

            avatarView = (ImageView) view
                    .findViewById(R.id.last_comment_avatar_image);
            userNameView = (TextView) view
                    .findViewById(R.id.last_comment_user_name);

            medalViews = new ImageView[5];
            medalViews[0] = (ImageView) view
                    .findViewById(R.id.medal_1);
            medalViews[1] = (ImageView) view
                    .findViewById(R.id.medal_2);
            medalViews[2] = (ImageView) view
                    .findViewById(R.id.medal_3);
            medalViews[3] = (ImageView) view
                    .findViewById(R.id.medal_4);
            medalViews[4] = (ImageView) view
                    .findViewById(R.id.medal_5);
        }

        public void bind(SeckillComment item) {
            panel.setVisibility(View.VISIBLE);

            userNameView.setText(item.comment_user_name);

            for (int i = 0; i < 5; i++) {
                // Medal visibility is fixed: indices 0–3 are shown and index 4 is hidden, whatever
                // the item holds.
                if (i < 4) {
                    medalViews[i].setVisibility(View.VISIBLE);
                } else {
                    medalViews[i].setVisibility(View.GONE);
                }
            }

            contentView.setText(item.comment_content);
            String createDate = item.comment_create_date;
            String dateText = "";
            if (createDate != null && !"".equals(createDate)) {
                long millis = Long.valueOf(item.getComment_create_date())
                        .longValue() * 1000;
                dateText = timeFormatter.format(DateUtil.millisToDate(millis));
            }
            dateView.setText(dateText);

            for (int i = 0; i < 5; i++) {
                if (i < Integer.valueOf(item.comment_star).intValue()) {
                    stars[i]
                            .setImageResource(R.drawable.ic_star_full);
                } else {
                    stars[i]
                            .setImageResource(R.drawable.ic_star_empty);
                }
            }

            String usefulText = Integer.valueOf(item.comment_useful_count)
                    .intValue() == 0 ? "" : "" + item.comment_useful_count;
            usefulView.setText(usefulText);
        }

    }

    @Override
    public void onStart2(String tag) {
        // Hides the empty-state text while a request is running. onComplete decides whether to
        // show it again.
        if (emptyView != null)
            emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onComplete(String requestName, Boolean result, String error, Object data) {
        stateView.setState(StateView.State.STATE_NULL);
        listView.onRefreshComplete();
        // Own comments go first. On success a title row is added only when the array is non-empty,
        // and each comment is inserted at i+1, directly after that row. This relies on the list
        // being empty before this response, as onCreate and onResume leave it.
        if (requestName.equalsIgnoreCase("query_my_seckill_comments")) {
            if (!result) {
                String tip = getString(R.string.load_seckill_comments_failure);
                String errorDescription = error == null ? tip : error;
                showToastWithDuration(errorDescription, Toast.LENGTH_LONG);
                // These early returns skip notifyDataSetChanged, which is fine because the list
                // was not changed.
                return;
            } else {
                SeckillCommentListResult res = (SeckillCommentListResult) data;
                if (res.code.equalsIgnoreCase("success")) {
                    myCommentsNeeded = false;
                    SeckillComment item = new SeckillComment();
                    SeckillComment[] array = res.seckillComments;
                    if (array != null && array.length > 0) {
                        item.comment_content = getString(R.string.my_comments_title);
                        item.comment_type = "comment_title";
                        comments.add(item);
                    }
                    if (array != null)
                        for (int i = 0; i < array.length; i++) {
                            SeckillComment comment = array[i];
                            comments.add(i + 1, comment);
                        }
                    // With own comments done, the all-comments page is requested at once. If this
                    // response fails, myCommentsNeeded stays true and no all-comments load is
                    // started.
                    skipMyComments = true;
                    loadComments();
                } else {
                    String tip = getString(R.string.load_seckill_comments_failure);
                    tip += res.error_message;
                    showToastWithDuration(tip, Toast.LENGTH_LONG);
                }
            }

        }
        if (requestName.equalsIgnoreCase("query_seckill_comments")) {
            if (!result) {
                if (error != null) {
                    showToastWithDuration(error, Toast.LENGTH_LONG);
                    return;
                } else {
                    String tip = getString(R.string.load_seckill_comments_failure);
                    showToastWithDuration(tip, Toast.LENGTH_LONG);
                    return;
                }
            } else {
                SeckillCommentListResult res = (SeckillCommentListResult) data;
                if (res.code.equalsIgnoreCase("success")) {
                    SeckillComment[] messageList = res.seckillComments;
                    SeckillComment item = new SeckillComment();
                    // A title row precedes the first page's comments only when that page is non-empty.
                    if (offset == 0 && messageList != null && messageList.length > 0) {

                        item.comment_content = getString(R.string.all_comments_title);
                        item.comment_type = "comment_title";
                        comments.add(item);
                    }
                    if (messageList != null) {
                        for (int i = 0; i < messageList.length; i++) {
                            SeckillComment message = messageList[i];
                            comments.add(message);
                        }

                        // For example, a first page of 20 moves offset from 0 to 20, so the next
                        // pull asks for items from 20 onward. The title row is not counted.
                        if (messageList.length != 0)
                            offset += messageList.length;

                        // The empty view appears only while no all-comments item has ever arrived.
                        // When messageList is null, its visibility is left unchanged.
                        if (offset == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    String tip = getString(R.string.load_seckill_comments_failure);
                    tip += res.error_message;
                    showToastWithDuration(tip, Toast.LENGTH_LONG);
                }
            }

        }
        // Reached after both branches except the early returns, so every appended row becomes
        // visible here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String requestName, int code) {
        // Clears both the overlay and the pull-to-refresh spinner, then shows server_error with
        // the numeric code. The list and offset stay as they were, so a later pull retries the
        // same page.
        stateView.setState(StateView.State.STATE_NULL);
        listView.onRefreshComplete();
        String err = getString(R.string.server_error);
        String error = err + ", code:" + code;
        showToast(error);
    }
}
