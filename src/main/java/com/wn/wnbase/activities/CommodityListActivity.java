/*
 * Shows a list of commodity pictures, each with a description and a price, passed in by the
 * launching intent, and lets an editable session reorder, add, edit and delete them before sending
 * the new order to the server. The list lives in a persisted state object that the inner adapter
 * reads directly, so the activity changes that list and its delete-flag array and then calls
 * notifyDataSetChanged to redraw. Deletes and sequence updates go through the entity manager, and
 * its callbacks arrive in onStart2, onComplete and onError. While there are unsaved edits, back
 * and home save the order first. After the sequence update succeeds, a cleanup task runs and
 * onCleanupDone finishes the activity with the list as its result.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.state.StateView.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CommodityListActivity extends ImageUploadActivity implements
        HttpDataManager.HttpCallback {

    /**
     * Per-activity state that createPersistence creates and the base class keeps; all access goes
     * through getListState.
     */
    private static class CommodityListState extends ActivityPersistence {

        /**
         * Index into mCommodityList of the highlighted row, already one less than the list view's
         * position. moveToTop acts on it and the done action resets it to 0.
         */
        private int mCurrentPosition;
        /**
         * Read from the "editable" extra, false by default. It gates the options menu, the edit
         * screen and the row highlight.
         */
        private boolean mEditable;
        // 判断是否编辑的标志
        private boolean mEditFlag;
        /**
         * True while the delete button panel and the row checkboxes are shown; only
         * updateDeletePanel and setDeleteMode change it.
         */
        private boolean mIsDeleteMode;
        /** 删除功能关于多选的数据列表 */
        public boolean[] dataSelectedForDeleteFlagList;
        /**
         * The list from the "commodity_list" extra. The adapter holds this same reference, and the
         * delete-flag array is kept index-aligned with it.
         */
        private ArrayList<CommodityImage> mCommodityList;
    }

    /**
     * The cast holds because createPersistence always builds a CommodityListState.
     */
    public CommodityListState getListState() {
        return (CommodityListState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new CommodityListState();
    }

    /**
     * Draws each commodity row from the shared list. It reads the activity's state for the
     * editable, delete-mode and delete-flag values, so it depends on being an inner class of this
     * activity.
     */
    public class CommodityAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<CommodityImage> commodities;
        private DisplayImageOptions displayOptions;
        private boolean selectionMode;
        private int selectedPosition;
        /**
         * Upper bound on the rows shown; 0 means no bound, which is what the activity passes.
         */
        private int maxCount;
        /**
         * Recomputed on every getCount call.
         */
        private int count;

        @Override
        public Object getItem(int position) {
            return getCommodity(position);
        }

        /**
         * Child views cached in each row's tag, so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            ImageView thumbnail;
            TextView description;
            TextView price;
            RelativeLayout commodityPanel;
            RelativeLayout selectPanel;
            ImageView selectBox;
            RelativeLayout nextAction;
            ImageView selectedFlag;
        }

        public CommodityAdapter(Context context, ArrayList<CommodityImage> commodities, int maxCount) {
            this.commodities = commodities;
            imageLoader = ImageLoader.getInstance();
            this.maxCount = maxCount;
            this.count = commodities.size();
            this.context = context;

            // Remote thumbnails get rounded corners and a placeholder while loading or on failure,
            // and are cached both in memory and on disk.
            displayOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                            R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.ic_image_placeholder)
                    .showImageOnFail(R.drawable.ic_image_placeholder)
                    .cacheInMemory(true).cacheOnDisk(true).build();
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public void setSelectionMode(boolean isSelect) {
            selectionMode = isSelect;
        }

        @Override
        public int getCount() {
            count = commodities.size();
            // With 12 items and maxCount 9 this returns 9; with maxCount 0 it returns all 12.
            return (count >= maxCount && maxCount != 0) ? maxCount : count;
        }

        public CommodityImage getCommodity(int position) {
            // Returns null when the list is null or empty; otherwise it indexes the list directly.
            return ((commodities == null) || (commodities.size() <= 0)) ? null : commodities
                    .get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument of item clicks carries no information.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CommodityImage commodity = getCommodity(position);
            ViewHolder holder = null; // 当前要显示的项的视图

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_goods,
                        parent, false);

                holder.commodityPanel = (RelativeLayout)convertView.findViewById(R.id.commodity_panel);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.good_image_thumbnail);
                holder.description = (TextView)convertView.findViewById(R.id.good_description);
                holder.price = (TextView)convertView.findViewById(R.id.good_price);

                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.thumbnail.setPadding(2, 2, 2, 2);

                holder.selectBox = (ImageView)convertView.findViewById(R.id.select_input_box);
                holder.nextAction = (RelativeLayout)convertView.findViewById(R.id.action_next);
                holder.selectPanel = (RelativeLayout)convertView
                        .findViewById(R.id.select_input_box_panel);
                holder.selectedFlag = (ImageView)convertView.findViewById(R.id.selected_flag);

                // The action button is shown on every inflated row.
                holder.nextAction.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // 设置描述
            if (commodity.getImg_desc() != null) {
                holder.description.setText(commodity.getImg_desc());
            } else {
                holder.description.setText("");
            }

            // 设置价格
            String priceStr = commodity.getPrice();
            if (priceStr != null) {
                holder.price.setText(priceStr);
            } else {
                holder.price.setText("");
            }

            // 有本地缩略图时直接显示本地文件，否则加载网络图片
            if (!StringUtils.isBlank(commodity.getThumbImageLocalFilePath())) {
                // The local thumbnail is decoded on each bind, with no caching, unlike the remote
                // path.
                Bitmap bitmap = BitmapFactory.decodeFile(commodity
                        .getThumbImageLocalFilePath());
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                String thumbnail_pic = commodity.getImg_normal();

                ImageLoader.getInstance().displayImage(thumbnail_pic, holder.thumbnail, displayOptions);
            }
            // A final copy so the checkbox listener can rebind this same row.
            final ViewHolder clickHolder = holder;

            // The highlight appears only on the selected row, and only in selection mode for an
            // editable session.
            if ((selectedPosition == position) && selectionMode
                    && getListState().mEditable) {
                holder.selectedFlag.setVisibility(View.VISIBLE);
            } else {
                holder.selectedFlag.setVisibility(View.INVISIBLE);
            }

            // Listeners are attached again on each bind so the captured position and commodity
            // match the row's current item after recycling.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The box can only be tapped while the select panel is visible, which happens
                    // in delete mode, and setDeleteMode has allocated the flag array by then.
                    boolean flag = !getListState().dataSelectedForDeleteFlagList[position];
                    getListState().dataSelectedForDeleteFlagList[position] = flag;
                    // Rebinding only this holder updates the box image without redrawing the whole
                    // list.
                    bindSelection(clickHolder, position);
                }
            });

            holder.nextAction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The edit screen opens only outside test mode in editable sessions; its
                    // result comes back to onActivityResult with the same index. Otherwise the
                    // slideshow opens at this row.
                    if (!WNBaseApplication.getInstance().isTestMode()
                            && getListState().mEditable) {
                        Intent intent = new Intent(CommodityListActivity.this,
                                CommodityEditActivity.class);
                        intent.putExtra("commodity_info", commodity);
                        intent.putExtra("index", position);
                        startActivityForResult(intent, REQUEST_CODE_EDIT);
                    } else {
                        openSlideShow(position);
                    }
                }
            });

            // Runs last so the panel visibility and box image reflect the current delete state for
            // recycled rows.
            bindSelection(holder, position);

            return convertView;
        }

        /**
         * Shows the select panel only in delete mode. The box shows as checked when its flag is
         * set, and a null flag array leaves every box unchecked.
         */
        private void bindSelection(ViewHolder holder, int position) {
            if (getListState().mIsDeleteMode) {
                holder.selectPanel.setVisibility(View.VISIBLE);
            } else {
                holder.selectPanel.setVisibility(View.GONE);
            }

            if ((getListState().dataSelectedForDeleteFlagList != null)
                    && getListState().dataSelectedForDeleteFlagList[position]) {
                holder.selectBox.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_inputboxsel));
            } else {
                holder.selectBox.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_inputbox));
            }
        }
    }

    /**
     * Shared by the new-item and edit requests. onActivityResult tells them apart by the "index"
     * extra.
     */
    private static int REQUEST_CODE_EDIT = 3000;

    private CommodityAdapter adapter;

    private PullToRefreshListView commodityListView;

    private static final String TAG = "CommodityListActivity";

    /**
     * Sends the delete and sequence-update requests; created with the activity's lifecycle
     * tracker.
     */
    private EntityManager commodityController;
    private ImageLoader imageLoader;
    private LinearLayout deleteButtonsPanel;

    /**
     * Loading overlay over container_view. It is set to loading when a request starts and back to
     * null on completion or error.
     */
    private StateView stateLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);
        setContentView(R.layout.activity_commodity_list);

        commodityController = new EntityManager(getLifecycleTracker());

        commodityListView = (PullToRefreshListView)findViewById(R.id.commodity_list);
        // The cast assumes the extra is an ArrayList of CommodityImage.
        getListState().mCommodityList = (ArrayList<CommodityImage>)getIntent()
                .getSerializableExtra("commodity_list");
        getListState().mEditable = getIntent().getBooleanExtra("editable", false);
        getListState().mEditFlag = false;

        // maxCount 0 shows every row, and selection mode stays on for the whole session.
        adapter = new CommodityAdapter(this, getListState().mCommodityList, 0);
        adapter.setSelectionMode(true);
        // Restores the highlight from the persisted state.
        adapter.setSelectedPosition(getListState().mCurrentPosition); // 设置默认的选择项

        commodityListView.setAdapter(adapter);

        commodityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    // The listener's position is one more than the list index, so one is
                    // subtracted; a reported position of 3 selects index 2. In test mode a tap
                    // opens the slideshow; otherwise it only moves the highlight.
                    openSlideShow(position - 1);
                } else {
                    getListState().mCurrentPosition = position - 1;
                    adapter.setSelectedPosition(getListState().mCurrentPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        deleteButtonsPanel = (LinearLayout)findViewById(R.id.delete_buttons_panel);
        TextView cancelButton = (TextView)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves delete mode and keeps the list unchanged.
                updateDeletePanel(false);

            }
        });

        TextView deleteButton = (TextView)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion always goes through a confirmation dialog first.
                showDeleteConfirmDialog();

            }
        });

        RelativeLayout contentView = (RelativeLayout)findViewById(R.id.container_view);
        stateLayoutManager = new StateView(this, contentView);

    }

    /**
     * Yes runs deleteSelectedCommodities; No only dismisses the dialog.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder delAlert = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        delAlert.setTitle(getString(R.string.confirm));
        delAlert.setMessage(getString(R.string.delete_confirm));
        delAlert.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedCommodities();
                    }
                });
        delAlert.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        delAlert.create().show();
    }

    /**
     * Keeps the button panel's visibility in step with delete mode, then passes the mode to
     * setDeleteMode to reset the flags and redraw.
     */
    private void updateDeletePanel(boolean deleteMode) {
        getListState().mIsDeleteMode = deleteMode;
        if (getListState().mIsDeleteMode) {
            deleteButtonsPanel.setVisibility(View.VISIBLE);
        } else {
            deleteButtonsPanel.setVisibility(View.GONE);
        }

        setDeleteMode(getListState().mIsDeleteMode);
    }

    /**
     * Collects the server ids of the flagged items. Items with an id of 0 or less are not sent,
     * but onDeleteFinished still removes them from the list on success.
     */
    private void deleteSelectedCommodities() {
        ArrayList<String> imageIds = new ArrayList<String>();
        for (int i = getListState().dataSelectedForDeleteFlagList.length - 1; i >= 0; i--) {
            if (getListState().dataSelectedForDeleteFlagList[i]) {
                CommodityImage p = getListState().mCommodityList.get(i);
                if (p.getImg_Id() > 0) {
                    imageIds.add("" + p.getImg_Id());
                }
            }
        }

        // With no server ids to send, the flagged items are removed locally at once.
        if (imageIds.size() <= 0) {
            onDeleteFinished(true, null);
        } else {
            // Marks the session as edited so that back or home save the order after the deletion.
            getListState().mEditFlag = true;
            commodityController.deleteCommodities(imageIds,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared on every prepare so that a non-editable session shows none of this screen's
        // items.
        menu.clear();

        if (getListState().mEditable) {
            getMenuInflater().inflate(R.menu.menu_commodity_list, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.action_top) {
            moveToTop();
        } else if (item.getItemId() == R.id.action_new) {
            startActivityForResult(new Intent(this, CommodityEditActivity.class),
                    REQUEST_CODE_EDIT);
        } else if (item.getItemId() == R.id.action_delete) {
            updateDeletePanel(!getListState().mIsDeleteMode);
        } else if (item.getItemId() == R.id.action_done) {
            // Done resets the highlight to the top and saves; the event still falls through to the
            // superclass below.
            getListState().mCurrentPosition = 0;
            saveOrder();
        }

        // With unsaved edits, home saves instead of navigating and consumes the event. The
        // activity finishes later through onCleanupDone.
        if (item.getItemId() == android.R.id.home) {
            if (!getListState().mEditFlag) {
                result = super.onOptionsItemSelected(item);
            } else {
                saveOrder();
                result = true;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Passes three index-aligned lists to the slideshow: image locations, descriptions, and prices
     * under the "imagesDesc1" key.
     */
    private void openSlideShow(int position) {
        Intent intent = new Intent(CommodityListActivity.this, SlideShowActivity.class);

        ArrayList<String> path = buildImageUrls();
        intent.putExtra("images", path);
        intent.putExtra("currentPosition", position);
        intent.putExtra("title", getResources().getString(R.string.commodity_pictures));
        ArrayList<String> imagesDesc = buildImageDescriptions();
        intent.putExtra("imagesDesc", imagesDesc);

        ArrayList<String> prices = buildPrices();
        intent.putExtra("imagesDesc1", prices);

        startActivity(intent);
    }

    private ArrayList<String> buildImageUrls() {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < getListState().mCommodityList.size(); i++) {
            if (!TextUtils.isEmpty(getListState().mCommodityList.get(i)
                    .getImageLocalFilePath())) {
                String localImageFilePath = getListState().mCommodityList.get(i)
                        .getImageLocalFilePath();

                if (!localImageFilePath.startsWith("file://")) {
                    localImageFilePath = "file://" + localImageFilePath;
                }

                result.add(i, localImageFilePath);
            } else {
                String imageUrl = getListState().mCommodityList.get(i).getImg_normal();
                result.add(i, ImageUrlHelper.toFullUrl(imageUrl));
            }
        }

        return result;
    }

    /**
     * Entries may be null where a commodity has no description.
     */
    private ArrayList<String> buildImageDescriptions() {
        AppSession.getInstance().getAccountInfo();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < getListState().mCommodityList.size(); i++) {
            result.add(i, getListState().mCommodityList.get(i).getImg_desc());
        }
        return result;
    }

    private ArrayList<String> buildPrices() {
        AppSession.getInstance().getAccountInfo();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < getListState().mCommodityList.size(); i++) {
            result.add(i, getListState().mCommodityList.get(i).getPrice());
        }
        return result;
    }

    /**
     * Redraws the list so every row picks up the new mode through bindSelection.
     */
    public void setDeleteMode(boolean mode) {
        getListState().mIsDeleteMode = mode;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (getListState().mIsDeleteMode) {
            if (getListState().mCommodityList != null) {
                // Entering delete mode allocates a fresh array, which clears earlier picks.
                // Leaving delete mode keeps the old array.
                getListState().dataSelectedForDeleteFlagList = new boolean[getListState().mCommodityList
                        .size()];
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed edit changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_EDIT) {
            int index = data.getIntExtra("index", -1);
            CommodityImage commodityInfo = (CommodityImage)data
                    .getSerializableExtra("commodity_info");
            // A missing or negative index means a new item, which goes to the front; otherwise the
            // edited item replaces the one at that index.
            if (index < 0) {
                getListState().mCommodityList.add(0, commodityInfo);
            } else {
                getListState().mCommodityList.set(index, commodityInfo);
            }

            // The list may have grown, so the flags are reallocated to match its length, which
            // drops any picks.
            getListState().dataSelectedForDeleteFlagList = new boolean[getListState().mCommodityList
                    .size()];

            // changeFlag marks the item as modified, and mEditFlag makes back or home save the
            // order.
            commodityInfo.changeFlag = true;
            getListState().mEditFlag = true;

            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Every request shows the loading overlay.
     */
    @Override
    public void onStart2(String requestKey) {
        Log.d(TAG, "didStartRequest " + requestKey);
        stateLayoutManager.setState(State.STATE_LOADING);
    }

    /**
     * Clears the overlay first, then dispatches on the request key.
     */
    @Override
    public void onComplete(String requestKey, Boolean success, String message,
            Object result) {
        stateLayoutManager.setState(State.STATE_NULL);
        Log.d(TAG, "didFinish " + requestKey + result);
        if (requestKey.equalsIgnoreCase(EntityManager.commodityDeleteKey)) {
            onDeleteFinished(success, result);
        } else if (requestKey.equalsIgnoreCase(EntityManager.updateCommoditySeqKey)) {
            if (!success) {
                // On failure the activity stays open with mEditFlag still set, so the next back or
                // home tries the save again.
                showToast(getString(R.string.update_commodity_failure));
            } else {
                // The overlay goes back to loading while the cleanup task runs; onCleanupDone then
                // finishes the activity.
                stateLayoutManager.setState(State.STATE_LOADING);
                startCleanTask();
            }
        }
    }

    /**
     * Handles a failed request of any kind: it clears the overlay and shows the error code.
     */
    @Override
    public void onError(String requestKey, int errorCode) {
        Log.d(TAG, "didFailRequest " + requestKey + " code = " + errorCode);
        stateLayoutManager.setState(State.STATE_NULL);
        String text = getString(R.string.server_error) + ", code:" + errorCode;
        showToast(text);

    }

    /**
     * Runs after a successful server delete, or directly when no flagged item has a server id.
     */
    private void onDeleteFinished(boolean success, Object result) {
        // A failed delete only shows a toast; the flagged items stay in the list and stay flagged.
        if (!success) {
            showToast(getString(R.string.delete_commodity_failure));
            return;
        }

        // 移除选中的项
        for (int i = getListState().dataSelectedForDeleteFlagList.length - 1; i >= 0; i--) {
            // Walking backwards means each removal never shifts an index not yet visited. With
            // flags [true,false,true], index 2 is removed and then index 0, leaving the middle
            // item.
            if (getListState().dataSelectedForDeleteFlagList[i]) {
                getListState().mCommodityList.remove(i);
            }
        }
        getListState().dataSelectedForDeleteFlagList = new boolean[getListState().mCommodityList
                .size()]; // 数组重置
        adapter.notifyDataSetChanged();
        // Leaves delete mode, which hides the panel and reallocates the flags again.
        updateDeletePanel(false);
    }

    private void moveToTop() {
        // Index 0 is already at the top. Remove-then-insert moves the item while keeping the other
        // items in their relative order. Its delete flag and the selection move with it, and the
        // new order counts as an edit to save.
        if (getListState().mCurrentPosition > 0) {
            CommodityImage commodity = getListState().mCommodityList
                    .get(getListState().mCurrentPosition);
            getListState().mCommodityList.remove(getListState().mCurrentPosition);
            getListState().mCommodityList.add(0, commodity);
            boolean[] flags = getListState().dataSelectedForDeleteFlagList;
            if (flags != null) {
                boolean flag = flags[getListState().mCurrentPosition];
                // With flags [a,b,c,d] and position 2, the copy shifts a and b to indices 1 and 2;
                // setting index 0 to c then gives [c,a,b,d], matching the list's new order.
                System.arraycopy(flags, 0, flags, 1, getListState().mCurrentPosition);
                flags[0] = flag;
            }
            getListState().mCurrentPosition = 0;
            adapter.setSelectedPosition(0);
            getListState().mEditFlag = true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty list has no order to send, so it goes straight to the cleanup step and finishes.
     */
    private void saveOrder() {
        if (getListState().mCommodityList.size() <= 0) {
            stateLayoutManager.setState(State.STATE_LOADING);
            startCleanTask();
        } else {
            ArrayList<String> orders = new ArrayList<String>();
            for (int i = 0; i < getListState().mCommodityList.size(); i++) {
                // Each entry pairs a server id with its new index; ids 17 and 5 in that order give
                // "17=0" and "5=1".
                orders.add(getListState().mCommodityList.get(i).getImg_Id() + "=" + i);
            }

            // The order is saved against the entity held in the session.
            Entity2 entity = AppSession.getInstance().getEntity();
            getListState().mEditFlag = true;
            commodityController.updateCommoditySequence(entity.getEntity_id(), orders,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Returns the current list only for editable sessions; a read-only session finishes with no
     * result set.
     */
    private void finishWithResult() {
        if (getListState().mEditable) {
            Intent data = new Intent();
            data.putExtra("commodity_list", getListState().mCommodityList);
            setResult(RESULT_OK, data);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, back saves the order instead of leaving; the activity closes after
        // the save and cleanup succeed.
        if (getListState().mEditFlag) {
            saveOrder();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called once the cleanup task started after a successful save or an empty-list save; it
     * clears the overlay and finishes.
     */
    @Override
    protected void onCleanupDone() {
        stateLayoutManager.setState(State.STATE_NULL);
        finishWithResult();
    }

}
