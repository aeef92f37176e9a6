/*
 * Shows one of two lists of help tasks, chosen by the "invoke_source" intent extra: tag 1 loads
 * the user's posted tasks through HelpListApi and tag 2 loads the user's grabbed tasks through
 * HelpTaskApi. Pages of results arrive in onComplete and are appended to the helps list in
 * HuoState. HelpAdapter reads that list for every row, and the click handler reads it for the
 * selected id. While the activity is resumed, a Timer ticks each second and posts refreshTask to
 * the main thread, which redraws the deadline countdown of the visible rows. Pull-down and
 * returning from the detail screen clear the list and reload from offset zero, while pull-up loads
 * the next page.
 */
package com.wn.wnbase.activities.paihuo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.api.HelpListApi;
import customer.api.HelpTaskApi;
import com.wn.customer.R;
import customer.response.MyGrabResponse;
import customer.response.MyHelpResponse;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommonHuoActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private StateView stateView;
    private PullToRefreshListView listView;
    private HelpAdapter adapter;

    /**
     * Only the API matching the tag is created in onCreate and the other stays null, so every use
     * of either one sits behind a switch on the same tag.
     */
    private HelpListApi paiHuoRequest;
    private HelpTaskApi qiangHuoRequest;

    /**
     * One Timer lives for the whole activity and is cancelled in onDestroy; each resume schedules
     * a fresh TimerTask on it.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * Created on the main thread together with the activity, so runnables posted here from the
     * Timer thread run where views may be touched.
     */
    private Handler handler = new Handler();

    private HuoState getState() {
        return (HuoState) getPersistence();
    }

    /**
     * Updates only the countdown text of rows currently attached to the ListView; rows scrolled
     * off screen get a fresh value when getView binds them again. The text format matches bind's:
     * the expired message is shown plain and any remaining time is shown in orange.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ListView mListView = listView.getRefreshableView();

            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                if (view != null) {
                    // Each row view carries its holder as its tag, set in getView, and the holder
                    // also keeps the HelpEntry last bound to that row.
                    CommonHuoActivity.HelpAdapter.HelpViewHolder holder = (CommonHuoActivity.HelpAdapter.HelpViewHolder) view.getTag();
                    if (holder != null && holder.help != null) {
                        String cnt = formatCountdown(holder.help.getHelp_deadline());
                        if (cnt.equals("报名时间已截止")) {
                            holder.countdown.setText(cnt);
                        } else {
                            holder.countdown.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + cnt + "</font>"));
                        }
                    }
                }
            }
        }
    };

    @Override
    protected ActivityPersistence createPersistence() {
        return new HuoState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pahuo);

        initActionBar();
        // Defaults to 1 when the extra is missing; any value other than 1 or 2 creates no API, so
        // loadHelps sends nothing.
        getState().tag = getIntent().getIntExtra("invoke_source",1);

        switch (getState().tag){
            case 1:
                setTitle("我派的活");
                paiHuoRequest = new HelpListApi(getLifecycleTracker());
                break;
            case 2:
                setTitle("我抢的活");
                qiangHuoRequest = new HelpTaskApi(getLifecycleTracker());
                break;
            default:
                break;
        }

        stateView = new StateView(this,(RelativeLayout)findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);

        listView = (PullToRefreshListView)findViewById(R.id.pahuoList);
        // BOTH enables pull-down, which reloads, and pull-up, which fetches the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new HelpAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CommonHuoActivity.this,CommonHuoDetailActivity.class);
                intent.putExtra("invoke_source",getState().tag);
                // The clicked position is one above the matching index in helps, so position 1
                // opens helps[0]. Request code 1000 is what onActivityResult checks to reload the
                // list once the detail screen closes.
                intent.putExtra("help_id",getState().helps.get(position - 1).getHelp_id());
                startActivityForResult(intent,1000);
            }
        });

        loadHelps();
    }

    /**
     * The offset sent is the number of tasks already held, so a cleared list asks for the first
     * page and a filled one asks for what follows; for example, after 20 rows the next request
     * starts at 20. In test mode the entity id stays 0 instead of being read from the session.
     */
    private void loadHelps() {
        int entity_id = 0;
        if (!WNBaseApplication.getInstance().isTestMode()) {
            entity_id = AppSession.getInstance().getEntity().getEntity_id();
        }

        switch (getState().tag){
            case 1:
                paiHuoRequest.searchMyHelp(getState().helps.size(),entity_id,new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 2:
                qiangHuoRequest.searchMyGrab(getState().helps.size(),entity_id,new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // Cleared before loading so the offset restarts at zero and the reloaded page replaces
            // the old rows instead of duplicating them.
            getState().helps.clear();
            adapter.notifyDataSetChanged();
            loadHelps();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Same reset as after the detail screen: the list is emptied and the offset drops to zero.
        getState().helps.clear();
        adapter.notifyDataSetChanged();
        loadHelps();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps the current rows and requests the page after them.
        loadHelps();
    }

    @Override
    public void onStart2(String requestTag) {
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    /**
     * Each list tag stops the refresh indicator and, on failure, shows the server message or a
     * fallback. On success it appends the returned entries, and an empty or null array leaves the
     * list as it was.
     */
    @Override
    public void onComplete(String requestTag, Boolean result, String msg, Object content) {
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_NULL);
        }

        if (requestTag.equalsIgnoreCase("help_searchmyhelp")) {
            listView.onRefreshComplete();
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "获取列表失败" : msg);
            } else {
                MyHelpResponse response = (MyHelpResponse)content;
                if (response.helps != null && response.helps.length > 0) {
                    Collections.addAll(getState().helps, response.helps);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (requestTag.equalsIgnoreCase("help_searchmygrab")) {
            listView.onRefreshComplete();
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "获取列表失败" : msg);
            } else {
                MyGrabResponse response = (MyGrabResponse)content;
                if (response.my_helps != null && response.my_helps.length > 0) {
                    Collections.addAll(getState().helps, response.my_helps);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only the two list requests stop the pull-to-refresh indicator here, and no message is shown.
     */
    @Override
    public void onError(String requestTag, int statusCode) {
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_NULL);
        }

        if (requestTag.equalsIgnoreCase("help_searchmyhelp") || requestTag.equalsIgnoreCase("help_searchmygrab")) {
            listView.onRefreshComplete();
        }
    }

    /**
     * endTime is a deadline in seconds since the epoch, and the time left is split into hours,
     * minutes and seconds, each padded to two digits. Hours are not wrapped at 24. Example: 3725 s
     * left gives d = 3,725,000 ms, hour 1, minute 2, second 5, so "01:02:05". A deadline already
     * passed returns the expired message, which callers compare against so that they skip the
     * colouring.
     */
    private String formatCountdown(long endTime) {
        long millSeconds = endTime * 1000;
        long now = new Date().getTime();

        long d = millSeconds - now;

        if (d < 0) {
            return "报名时间已截止";
        } else {
            long hour = d / (60 * 60 * 1000);
            long minute = (d / (60 * 1000)) % 60;
            long second = (d / 1000) % 60;

            return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 任务启动

        timerTask = new TimerTask() {
            public void run() {
                handler.post(refreshTask);
            }
        };
        // First tick comes after one second, then one every second until onPause cancels the task.
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The task scheduled in onResume ends here, so resumes do not add up ticks.
        timerTask.cancel();
        // Drops a tick already posted to the handler but not yet run.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the Timer thread; this Timer cannot schedule tasks after this call.
        timer.cancel();
    }

    /**
     * 列表适配器
     */
    private class HelpAdapter extends BaseAdapter {


        @Override
        public Object getItem(int i) {
            return getHelp(i);
        }

        @Override
        public int getCount() {
            return getState().helps.size();
        }

        /**
         * Reads straight from the shared state list, so the adapter holds no copy and must be
         * notified after each change to that list.
         */
        public HelpEntry getHelp(int position) {
            return getState().helps.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row and its holder when one is passed in, and inflates a new row only
         * when view is null.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            HelpViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(CommonHuoActivity.this).inflate(R.layout.item_common_huo, null);
                holder = new HelpViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (HelpViewHolder) view.getTag();
            }
            holder.bind(getHelp(i));

            return view;
        }

        /**
         * 列表ViewHolder
         */
        private class HelpViewHolder {

            private final TextView content;
            private final TextView countdown;
            private final ImageView statusIcon;
            private final TextView date;
            private final TextView reward;
            private final TextView status;
            private final TextView assignPeople;

            /**
             * The entry last bound here, which refreshTask reads to recompute the countdown.
             */
            private HelpEntry help;

            public HelpViewHolder(View view) {
                content = (TextView)view.findViewById(R.id.content);
                countdown = (TextView)view.findViewById(R.id.countdown);
                statusIcon = (ImageView)view.findViewById(R.id.current_status);
                date = (TextView)view.findViewById(R.id.date);
                reward = (TextView)view.findViewById(R.id.reward);
                status = (TextView)view.findViewById(R.id.status);
                assignPeople = (TextView)view.findViewById(R.id.assign_people);
            }

            /**
             * Status "1" shows the live countdown to the signup deadline. Any other status hides
             * the countdown and shows the publish time instead, a seconds timestamp converted to
             * milliseconds and formatted as month-day hour:minute.
             */
            public void bind(HelpEntry help) {
                this.help = help;

                content.setText(help.getHelp_content());

                if ("1".equals(help.getHelp_status())) {
                    countdown.setVisibility(View.VISIBLE);
                    date.setVisibility(View.GONE);

                    String cnt = formatCountdown(help.getHelp_deadline());
                    if (cnt.equals("报名时间已截止")) {
                        countdown.setText(cnt);
                    } else {
                        countdown.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + cnt + "</font>"));
                    }
                } else{
                    countdown.setVisibility(View.GONE);
                    date.setVisibility(View.VISIBLE);

                    SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
                    date.setText(format.format(new Date(help.getHelp_publish_time() * 1000L)));
                }

                // Icons for statuses 1 and 2 depend on the tag, while statuses 3 and 4 each use
                // one icon for both tags.
                if ("1".equals(help.getHelp_status())) {
                    if(getState().tag == 1){
                        statusIcon.setImageResource(R.drawable.paihuo_daizhipai);
                    }else if(getState().tag == 2){
                        statusIcon.setImageResource(R.drawable.qianghuo_daizhipai);
                    }
                } else if ("2".equals(help.getHelp_status())) {
                    if(getState().tag == 1){
                        statusIcon.setImageResource(R.drawable.paihuo_yizhipai);
                    }else if(getState().tag == 2){
                        statusIcon.setImageResource(R.drawable.qianghuo_paigeiwodehuo);
                    }
                } else if ("3".equals(help.getHelp_status())) {
                    statusIcon.setImageResource(R.drawable.yiwancheng);
                } else if ("4".equals(help.getHelp_status())) {
                    statusIcon.setImageResource(R.drawable.yiguoqi);
                }

                // Reward mode "1" shows the price parsed as a decimal and formatted to two places,
                // so "12.5" becomes ￥12.50. Any other mode shows the inquiry text instead.
                if(help.getHelp_reward_mode().equals("1")) {
                    String rewardStr = (new DecimalFormat("#0.00")).format(new BigDecimal(help.getHelp_price()).doubleValue());
                    reward.setText(Html.fromHtml("悬赏:" + "<font color=\"#ff5300\">￥" + rewardStr + "</font>"));
                }else{
                    reward.setText(Html.fromHtml("悬赏:" + "<font color=\"#ff5300\">询价</font>"));
                }

                // For posted tasks a row shows either a status line (the signup count for status
                // 1, or expired for status 4) or, for other statuses, the assigned person. Grabbed
                // tasks always show who posted them.
                if(getState().tag == 1){
                    if ("1".equals(help.getHelp_status())) {
                        status.setVisibility(View.VISIBLE);
                        assignPeople.setVisibility(View.GONE);

                        status.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">" + help.getHelp_signup_count() + "人报名</font>"));
                    } else if ("4".equals(help.getHelp_status())) {
                        status.setVisibility(View.VISIBLE);
                        assignPeople.setVisibility(View.GONE);

                        status.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">已过期</font>"));

                    } else {
                        status.setVisibility(View.GONE);
                        assignPeople.setVisibility(View.VISIBLE);

                        assignPeople.setText(Html.fromHtml("指派人:<font color=\"#6ea1dd\">" + help.getAssign_user_name() + "</font>"));
                    }
                }else if(getState().tag == 2){
                    status.setVisibility(View.GONE);
                    assignPeople.setVisibility(View.VISIBLE);
                    assignPeople.setText(Html.fromHtml("派活人:<font color=\"#6ea1dd\">" + help.getAssign_user_name() + "</font>"));
                }
            }
        }
    }

    /**
     * Stored in the activity's persistence object; the same helps list backs the adapter, the
     * paging offset and the click lookup.
     */
    private static class HuoState extends ActivityPersistence {

        private int tag; // 1:我派的活,2:我抢的活
        private List<HelpEntry> helps = new ArrayList<>();

    }
}
