/*
 * Shows a grid of help topics fetched from the server and opens a topic's link in WebActivity when
 * it is tapped. onCreate sets up the action bar, the image options and a screen-width flag, then
 * setupViews wires the grid and starts the request through ConfigManager.getHelp with this
 * activity as the callback. The callbacks onStart2, onComplete and onError move the StateView
 * between loading and idle, and a successful "get_help" result is appended to helpItems, the list
 * the adapter reads. HelpAdapter picks one of two image entries per item by the width flag and
 * loads it from the network or as a named drawable.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.wnbase.managers.ConfigManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.account.HelpItem;
import customer.account.HelpListResponse;
import com.wn.customer.R;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *   求助页面
 */
public class SeekHelpActivity extends BaseActivity implements HttpDataManager.HttpCallback{

    /**
     * Issues the help-list request; it is created in onCreate with a new TaskState before
     * setupViews uses it.
     */
    private ConfigManager helpRequester;
    /**
     * 获取到的求助信息列表
     */
    private List<HelpItem> helpItems = new ArrayList<HelpItem>();

    private GridView helpGrid;
    //加载状态视图
    private StateView stateView;
    //图片加载描述对象
    private DisplayImageOptions displayOptions;
    /**
     * 列表数据适配器
     */
    private HelpAdapter helpAdapter;
    /**
     * True when the display is narrower than 1080 pixels; getView uses it to read image index 0
     * instead of 1.
     */
    private boolean isNarrowScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seek_help);

        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeButtonEnabled(true);

        actionBar.setIcon((Drawable)null);

        actionBar.setDisplayShowTitleEnabled(true);

        helpRequester = new ConfigManager(new TaskState());


        // The placeholder drawable is shown both while an image loads and when its URI is empty,
        // and loaded images are cached in memory and on disk so later views of the same cell can
        // be served from cache.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 720-pixel-wide display gives true, while a 1080-pixel display gives false,
        // because the test is strictly less than.
        isNarrowScreen = dm.widthPixels < 1080;
        // setupViews must run last: it needs the layout from setContentView, and the adapter it
        // creates reads displayOptions and isNarrowScreen.
        setupViews();
    }

    public void setupViews(){
        //构建空状态视图
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));

        //求助内容列表
        helpGrid = (GridView) findViewById(R.id.helpGrid);
        //构建数据填充器
        helpAdapter = new HelpAdapter();
        //填充helpGrid
        helpGrid.setAdapter(helpAdapter);
        helpGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes helpItems directly, the same list the adapter counts, so the
                // tapped cell and the item match; items whose link is null or empty do nothing
                // when tapped.
                String helpLink = helpItems.get(position).getHelpLink();
                if(!TextUtils.isEmpty(helpLink)){
                    Intent intent = new Intent(SeekHelpActivity.this,WebActivity.class);
                    // The item's name becomes the action-bar title of the web page and its link
                    // the URL, both passed as intent extras.
                    intent.putExtra("wn.actionbar_title",helpItems.get(position).getName());
                    intent.putExtra("wn.website_url",helpItems.get(position).getHelpLink());
                    startActivity(intent);
                }
            }
        });
        // The request starts only after the adapter is attached, so a fast reply can already
        // refresh the grid; the callback is wrapped in a WeakReference, which by itself does not
        // keep this activity reachable.
        helpRequester.getHelp(this, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String request) {
        // Shows the loading state as the request begins; onComplete or onError puts it back to
        // STATE_NULL.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String request, Boolean success, String info, Object result) {
        stateView.setState(StateView.State.STATE_NULL);

        // Only the "get_help" request is handled; on failure the server's info text is shown, or a
        // default message when that text is empty.
        if (request.equals("get_help")){
            if(!success){
                String errMsg = TextUtils.isEmpty(info) ? "获取求助列表失败" : info;
                showToast(errMsg);
            }else{
                HelpListResponse resp = (HelpListResponse) result;
                if(resp.helps != null) {
                    // New items are appended to those already held rather than replacing them, and
                    // a null helps array leaves the grid unchanged.
                    Collections.addAll(helpItems, resp.helps);
                    helpAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(String request, int errorCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // Example: errorCode 500 shows the server_error text followed by ", code:500".
        String errMsg = getString(R.string.server_error) + ", code:" + errorCode;
        showToast(errMsg);
    }

    /**
     * Exposes helpItems to the grid; each position maps directly to a list index, and that index
     * also serves as the item id.
     */
    private class HelpAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getHelpAt(position);
        }

        @Override
        public int getCount() {
            return helpItems.size();
        }

        public HelpItem getHelpAt(int position){
            return helpItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Cells are recycled: a new one is inflated only when none is offered, and its
            // ViewHolder is stored as the tag so later reuse skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(SeekHelpActivity.this).inflate(R.layout.item_gv_seek_help, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HelpItem helpItem = getHelpAt(position);
            viewHolder.titleView.setText(helpItem.getName());
            String url;
            // getHelp_images is read at index 0 on narrow screens and at index 1 otherwise.
            if(isNarrowScreen){
                url = helpItem.getHelp_images()[0];
            }else{
                url = helpItem.getHelp_images()[1];
            }
            if(url.startsWith("http://") || url.startsWith("https://")){
                ImageLoader.getInstance().displayImage(url,viewHolder.iconView,displayOptions);
            }else{
                int imageWalletResID = getResources().getIdentifier(url,"drawable",getPackageName());
                viewHolder.iconView.setImageResource(imageWalletResID);
            }
            return convertView;
        }

        public class ViewHolder {

            public final ImageView iconView;
            public final TextView titleView;

            public ViewHolder(View view) {
                iconView = (ImageView) view.findViewById(R.id.gv_iamge);
                titleView = (TextView) view.findViewById(R.id.gv_item);
            }
        }
    }

}
