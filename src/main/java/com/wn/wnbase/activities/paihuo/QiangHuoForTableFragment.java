/*
 * Shows a paged, pull-to-refresh list of nearby help tasks fetched through HelpTaskApi, filtered
 * by a radius picked in a dialog and by a location held in the fragment state. The tasks live in
 * the helps list of HuoState, whose size loadHelps sends as the paging offset. Refresh paths clear
 * that list before calling loadHelps, and pull-up appends to it. onComplete adds each returned
 * page and notifies the adapter. While the fragment is resumed, a timer posts a runnable to the UI
 * thread every second that rewrites the countdown and status of the visible rows through their
 * view holders.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.api.HelpTaskApi;
import com.wn.customer.R;
import customer.model.HelpSearchResponse;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives search results as an HttpCallback and handles both pull directions through
 * OnRefreshListener2.
 */
public class QiangHuoForTableFragment extends BaseFragment implements
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    TextView labelButton;
    TextView distanceButton;
    PullToRefreshListView helpList;
    HuoListAdapter helpAdapter;
    HelpTaskApi helpSearcher;

    /**
     * The cast holds because createFragmentState below always supplies a HuoState.
     */
    private HuoState getHuoState() {
        return (HuoState) getFragmentState();
    }

    @Override
    protected FragmentState createFragmentState() {
        return new HuoState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Created in onCreate so that it already exists when onCreateView calls loadHelps.
        helpSearcher = new HelpTaskApi(getBaseActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View resultView = inflater.inflate(
                R.layout.fragment_huo_list, container, false);

        labelButton = (TextView) resultView
                .findViewById(R.id.setLabels);
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        LabelManagerActivity.class);
                intent.putExtra("invoke_source", 2);
                // Request code 1001 makes onActivityResult restart the list when the label screen
                // returns RESULT_OK.
                startActivityForResult(intent, 1001);
            }
        });

        distanceButton = (TextView) resultView
                .findViewById(R.id.setDistance);
        // Shows the radius stored in the state, which defaults to "2km".
        distanceButton.setText(getHuoState().distance);
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = getResources().getStringArray(
                        R.array.distance_list);
                showRangeDialog("选择抢活半径", items);
            }
        });

        helpList = (PullToRefreshListView) resultView
                .findViewById(R.id.huoList);

        // BOTH turns on pull-down, which restarts from offset zero, and pull-up, which fetches the
        // next page.
        helpList.setMode(PullToRefreshBase.Mode.BOTH);
        helpList.setOnRefreshListener(this);

        helpAdapter = new HuoListAdapter();
        helpList.setAdapter(helpAdapter);
        helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(),
                        CommonHuoDetailActivity.class);
                intent.putExtra("invoke_source", 2);
                // The list's click positions run one ahead of the helps indices, so the first task
                // arrives as position 1 and maps to index 0.
                intent.putExtra("help_id", getHuoState().helps.get(position - 1)
                        .getHelp_id());

                // Request code 1002 makes onActivityResult reload on return, whatever the result
                // code.
                startActivityForResult(intent, 1002);
            }
        });

        // If helps still holds entries kept in the fragment state, their count becomes the offset,
        // and this load appends the page after them.
        loadHelps();

        return resultView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qianghuo_table, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.action_qianghuo_list) {

            Intent intent = new Intent(getActivity(), CommonHuoActivity.class);
            intent.putExtra("invoke_source", 2);

            // Coordinates are passed as strings, made by concatenating each double with an empty
            // string.
            intent.putExtra("lat", "" + getHuoState().lat);
            intent.putExtra("lng", "" + getHuoState().lng);
            intent.putExtra("city", LocationTracker.getInstance().getCity());
            intent.putExtra("address", getHuoState().address);

            startActivity(intent);

            handled = true;
        }

        // Returns false for any other item, so other handlers can still process it.
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1000 with an address extra replaces the search location with the returned lat,
        // lng and address, then restarts the list from offset zero.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            if (data != null && data.hasExtra("address")) {
                getHuoState().lat = NumberUtils.toDouble(data
                        .getStringExtra("lat"));
                getHuoState().lng = NumberUtils.toDouble(data
                        .getStringExtra("lng"));
                getHuoState().address = data.getStringExtra("address");

                getHuoState().helps.clear();
                loadHelps();
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            // labels changed
            getHuoState().helps.clear();
            loadHelps();
        }

        // This check ignores resultCode, so even a cancelled detail screen triggers a reload.
        if (requestCode == 1002) {
            // the help's state may have changed
            getHuoState().helps.clear();
            loadHelps();
        }
    }

    /**
     * The offset is helps.size(), so a cleared list asks for results from 0, and a list holding 20
     * entries asks for the page starting at 20. The callback goes in a WeakReference, so the
     * pending request does not keep a strong reference to the fragment.
     */
    private void loadHelps() {
        // A clear before this call must reach the list before it lays out again.
        helpAdapter.notifyDataSetChanged();
        // start to search
        helpSearcher.searchNearHelp(getHuoState().helps.size(),
                getHuoState().lng, getHuoState().lat, getHuoState().distance,
                new WeakReference<>((HttpDataManager.HttpCallback) this));
    }

    @Override
    public void onStart2(String apiName_or_taskTag) {

    }

    @Override
    public void onComplete(String apiName_or_taskTag, Boolean success,
                           String errorMessage, Object result) {
        // Only the "help_searchnearhelp" tag is handled. The refresh indicator stops before the
        // success check, so it stops on failure as well as on success.
        if (apiName_or_taskTag.equals("help_searchnearhelp")) {
            helpList.onRefreshComplete();

            if (!success) {
                // Falls back to a fixed message when the error text is null or empty.
                showError(TextUtils.isEmpty(errorMessage) ? "获取列表失败"
                        : errorMessage);
            } else {
                HelpSearchResponse response = (HelpSearchResponse) result;
                // An empty or missing page leaves the list unchanged. This is how pulling up past
                // the last page ends quietly.
                if (response.helps != null && response.helps.length > 0) {
                    Collections.addAll(getHuoState().helps, response.helps);
                    helpAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(String apiName_or_taskTag, int errorCode) {
        // Stops the indicator but shows no message, unlike the failure branch of onComplete.
        helpList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing first makes loadHelps request offset zero, so the new results replace the old
        // list.
        getHuoState().helps.clear();
        loadHelps();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // No clear, so the next page is appended after the current size.
        loadHelps();
    }

    /**
     * Reads straight from the state's helps list, so any change to that list needs
     * notifyDataSetChanged before the list next lays out.
     */
    private class HuoListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getHuoState().helps.size();
        }

        @Override
        public Object getItem(int position) {
            return getHelp(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            HuoViewHolder viewHolder;

            // Recycled rows keep their holder in the view tag. countdownTask reads that same tag
            // to find each row's holder.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_qiang_huo_list, null);
                viewHolder = new HuoViewHolder(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (HuoViewHolder) view.getTag();
            }

            // Rebinding on every call points the reused holder at the entry now in this position.
            viewHolder.bind(getHelp(position));

            return view;
        }

        public HelpEntry getHelp(int position) {
            // Throws if position is outside helps, which is why the adapter must be notified of
            // any change.
            return getHuoState().helps.get(position);
        }

        private class HuoViewHolder {

            private final ImageView icon;
            private final TextView contentView;
            private final TextView labelView;
            private final TextView addressView;
            private final TextView distanceView;
            private final TextView rewardView;
            private final TextView statusView;
            private final TextView countdownView;
            private final LinearLayout countdownLayout;

            /**
             * Kept so that countdownTask can recompute this row's countdown without going back to
             * the adapter.
             */
            private HelpEntry help;

            public HuoViewHolder(View itemView) {
                icon = (ImageView) itemView.findViewById(R.id.tag);
                contentView = (TextView) itemView
                        .findViewById(R.id.content);
                labelView = (TextView) itemView
                        .findViewById(R.id.label);
                addressView = (TextView) itemView
                        .findViewById(R.id.address);
                distanceView = (TextView) itemView
                        .findViewById(R.id.distance);
                rewardView = (TextView) itemView
                        .findViewById(R.id.reward);
                statusView = (TextView) itemView
                        .findViewById(R.id.status);
                countdownView = (TextView) itemView
                        .findViewById(R.id.countdown);
                countdownLayout = (LinearLayout) itemView
                        .findViewById(R.id.layout_countdown);
            }

            private void bind(HelpEntry help) {
                this.help = help;

                contentView.setText(help.getHelp_content());
                labelView.setText(help.getHelp_category_name());
                addressView.setText("派活地址:" + help.getHelp_address());
                distanceView.setText(help.getHelp_distance());

                // Reward mode "1" shows a fixed price rounded to two decimals, so 12.5 shows as
                // ￥12.50. Any other mode shows the quote-on-request text instead.
                if (help.getHelp_reward_mode().equals("1")) {
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                    String price = decimalFormat.format(new BigDecimal(help.getHelp_price()).doubleValue());

                    rewardView.setText(Html
                            .fromHtml("悬赏:" + "<font color=\"#ff5300\">￥"
                                    + price + "</font>"));
                } else {
                    rewardView.setText(Html
                            .fromHtml("悬赏:" + "<font color=\"#ff5300\">询价</font>"));
                }

                // Status "3" shows the finished icon and hides the countdown. Any other status
                // depends on whether formatCountdown returns its closed sentinel.
                if (help.getHelp_status().equals("3")) {
                    // 已完成
                    icon.setImageResource(R.drawable.wancheng);
                    statusView.setText("状态:已完成");
                    countdownLayout.setVisibility(View.GONE);
                } else {
                    // Same branching as countdownTask, so a row looks the same whether it was just
                    // bound or updated by the timer.
                    String countdown_value = formatCountdown(help
                            .getHelp_deadline());

                    if (countdown_value.equals("报名已截止")) {
                        icon.setImageResource(R.drawable.baomingjiezhi);
                        statusView.setText("状态:报名已截止");
                        countdownLayout.setVisibility(View.GONE);
                    } else {
                        icon.setImageResource(R.drawable.baoming2);
                        statusView.setText(Html.fromHtml("状态:"
                                + "<font color=\"#6ea1dd\">"
                                + help.getHelp_signup_count() + "</font>" + "人报名"));

                        countdownView.setText(Html.fromHtml("距结束:"
                                + "<font color=\"#ff5300\">" + countdown_value
                                + "</font>"));
                        countdownLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Builds a list dialog over the given items with a styled custom title, anchored near the top
     * of the screen. Picking an item stores that text as the radius, updates the button and
     * restarts the search from offset zero.
     */
    private void showRangeDialog(String title, final String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.rangedialog, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog));
        builder.setInverseBackgroundForced(true);

        TextView titleView = new TextView(getActivity());
        titleView
                .setHeight(getResources().getDimensionPixelOffset(R.dimen.size_44));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.text_size_20));
        titleView.setTextColor(getResources()
                .getColor(R.color.app_background_color));
        titleView.setPadding(getResources()
                .getDimensionPixelOffset(R.dimen.size_14), 0, getResources()
                .getDimensionPixelOffset(R.dimen.size_15), 0);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(title);
        builder.setCustomTitle(titleView);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is stored exactly as shown and sent as the distance argument of
                // searchNearHelp.
                getHuoState().distance = items[which];
                distanceButton.setText(getHuoState().distance);

                getHuoState().helps.clear();
                loadHelps();
            }
        });

        AlertDialog dialog = builder.create();

        // The window attributes are set before show(). With gravity TOP, lp.y pushes the dialog
        // down from the top edge by size_72.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = getResources().getDimensionPixelOffset(R.dimen.size_72);
        window.setGravity(Gravity.TOP);
        window.setAttributes(lp);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The deadline is multiplied by 1000 before it is compared with the current epoch
     * milliseconds. A past deadline returns the closed text, which both callers compare against as
     * a sentinel.
     */
    private String formatCountdown(long deadline) {
        long interval = deadline * 1000 - new Date().getTime();
        if (interval < 0)
            return "报名已截止";

        // Hours are not capped at 24, and values of 100 or more print with three digits. Example:
        // an interval of 3,725,000 ms gives hour 1, minute 62 % 60 = 2 and second 3725 % 60 = 5,
        // so the result is "01:02:05".
        long hour = interval / (60 * 60 * 1000);
        long minute = interval / 60000 % 60;
        long second = interval / 1000 % 60;

        return (hour < 10 ? ("0" + hour) : hour) + ":"
                + (minute < 10 ? ("0" + minute) : minute) + ":"
                + (second < 10 ? ("0" + second) : second);
    }

    /**
     * One Timer serves the whole fragment lifetime. onPause cancels only the task, and onDestroy
     * cancels the Timer itself.
     */
    private Timer refreshTimer = new Timer();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Posting there keeps view updates off the timer thread.
     */
    private Handler uiHandler = new Handler();
    private TimerTask refreshTask;

    @Override
    public void onResume() {
        super.onResume();

        // A new TimerTask is needed on every resume, because a cancelled task cannot be scheduled
        // again.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(countdownTask);
            }
        };
        // The first tick comes after one second, then one every second. The timer thread only
        // posts, and all view work runs on the handler's thread.
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // purge drops the cancelled task from the timer queue. removeCallbacks discards a tick
        // already posted, so no row update runs while the fragment is paused.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        refreshTimer.purge();
        uiHandler.removeCallbacks(countdownTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the timer thread. After this the timer rejects any further schedule call.
        refreshTimer.cancel();
    }

    /**
     * Visits only the rows currently attached to the list. Rows with no holder, no bound entry, or
     * a finished status are skipped, and every other row gets the same output as bind.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            ListView lv = helpList.getRefreshableView();

            int count = lv.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = lv.getChildAt(i);
                if (view == null)
                    continue;

                HuoListAdapter.HuoViewHolder helpItem = (HuoListAdapter.HuoViewHolder) view.getTag();

                if (helpItem == null || helpItem.help == null)
                    continue;

                if (helpItem.help.getHelp_status().equals("3"))
                    continue;

                String countdown_value = formatCountdown(helpItem.help
                        .getHelp_deadline());
                if (countdown_value.equals("报名已截止")) {
                    helpItem.icon.setImageResource(R.drawable.baomingjiezhi);
                    helpItem.statusView.setText("状态:报名已截止");
                    helpItem.countdownLayout.setVisibility(View.GONE);
                } else {
                    helpItem.icon.setImageResource(R.drawable.baoming2);
                    helpItem.statusView.setText(Html.fromHtml("状态:"
                            + "<font color=\"#6ea1dd\">"
                            + helpItem.help.getHelp_signup_count() + "</font>"
                            + "人报名"));

                    helpItem.countdownView.setText(Html.fromHtml("距结束:"
                            + "<font color=\"#ff5300\">" + countdown_value
                            + "</font>"));
                    helpItem.countdownLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Holds the loaded tasks, the radius, and the search location. The location starts from
     * LocationTracker when the state is created and changes only through request 1000.
     */
    private static class HuoState extends FragmentState {
        List<HelpEntry> helps = new ArrayList<>();
        String distance = "2km";
        double lat = LocationTracker.getInstance().getLatitude();
        double lng = LocationTracker.getInstance().getLongitude();
        String address = LocationTracker.getInstance().getPlaceName();
    }

}
