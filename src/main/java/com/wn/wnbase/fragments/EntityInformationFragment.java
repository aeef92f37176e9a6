/*
 * Shows one shop's profile page: an image carousel, a spot-product list, a shop-photo grid,
 * contact details, ratings with the latest trade comment, a pager of latest messages and a follow
 * button, with a map supplied by the parent map fragment. The shop arrives either as a lightweight
 * Entity2 or as an EntityDetail, and the binders check which one is set in the shared EntityData
 * state before reading from it. onCreate builds the managers and adapters, initViews binds and
 * fills the views, and onActivityCreated starts server queries. Those answers come back through
 * onComplete and onError and redraw the sections they affect. Edits made in the gallery,
 * commodity-list and image-detail screens return through onActivityResult, update the held
 * entities and the session entity, and are sent with updateEntity. Event-bus messages only set
 * refresh flags, and onResume acts on them.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountNotificationsActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CaptureActivity;
import com.wn.wnbase.activities.CashCommodityListActivity;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.EntityMemberActivity;
import com.wn.wnbase.activities.ImageDetailEditingActivity;
import com.wn.wnbase.activities.ImageGalleryActivity;
import com.wn.wnbase.activities.MerchantBookListActivity;
import com.wn.wnbase.activities.MerchantReservationListActivity;
import com.wn.wnbase.activities.MerchantSecKillCommodityActivity;
import com.wn.wnbase.activities.MerchantVouchersListActivity;
import com.wn.wnbase.activities.PreMessageListActivity;
import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.activities.SlideShowActivity;
import com.wn.wnbase.activities.TradeCommentListActivity;
import com.wn.wnbase.adapters.CashCommodityAdapter;
import com.wn.wnbase.adapters.ImageCarouselAdapter;
import com.wn.wnbase.adapters.ImageGridAdapter;
import com.wn.wnbase.adapters.LatestAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.QueryManager;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.ViewUtils;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.CirclePageIndicator;

import customer.account.AppSession;
import customer.catalog.ProductInfo;
import customer.listener.OnCompleteListener;
import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import customer.database.EntityDao;
import customer.database.FollowAdapter;
import customer.entity.EntityDetail;
import customer.entity.FollowListResponse;
import com.squareup.otto.Subscribe;
import customer.latest.LatestItem;
import customer.latest.LatestMessagesResponse;
import customer.message2.PublicMessage;
import customer.message2.PublicMessageList;
import customer.order2.LastTradeCommentResult;
import customer.order2.TradeComment;
import customer.response3.ProductListResponse;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.tagged.EmptyTagOne;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Every manager request passes this fragment as a weakly held HttpCallback, so answers land in
 * onStart2, onComplete and onError. The carousel reports taps through onImageClick.
 */
public class EntityInformationFragment extends CustomLocationMapFragment implements ImageCarouselItemFragment.OnImageClickListener, HttpDataManager.HttpCallback {
    private static int PRIMARY_TAB = 0;
    private static int SECONDARY_TAB = 1;

    private boolean previewMode;

    /**
     * Packs the shop and the preview flag into the arguments that onCreate reads back under
     * "entityInfo" and "previewMode". In preview mode the review, comment and message sections
     * show their empty forms, and onActivityCreated makes no server queries.
     */
    public static EntityInformationFragment newInstance(EntityDetail entityDetail, boolean previewMode) {
        EntityInformationFragment fragment = new EntityInformationFragment();
        Bundle args = new Bundle();
        args.putSerializable("entityInfo", entityDetail);
        args.putBoolean("previewMode", previewMode);
        // The map part (CustomLocationMapFragment) picks its map by the shop's country.
        if (entityDetail != null) {
            args.putString("country", entityDetail.getEntityCountry());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The carousel across the top of the page. updateShopImagesView attaches its adapter only when
     * there is at least one shop image.
     */
    private ViewPager entityImagesPager;
    private CirclePageIndicator entityImagesIndicator;
    private ImageCarouselAdapter shopImageCarouselAdapter;

    private RelativeLayout goodsSection;
    private ListView commodityListView;
    private CashCommodityAdapter spotProductAdapter;
    private TextView commodityTitleText;
    private TextView seeAllCommodityText;
    private ImageView commodityAddIcon;

    private GridView shopPhotoGrid;
    private ImageGridAdapter shopPhotoAdapter;
    private TextView seeAllShopPhotosText;
    private ImageView shopPhotoAddIcon;

    private TextView shopTitleText;
    private TextView shopTagsText;
    private TextView shopIntroText;
    private TextView addressText;
    private TextView businessHourText;
    private TextView phoneNumberText;
    public ImageView commodityItemImage;
    private RelativeLayout entityPhonePanel;

    private String[] dialogOptions;
    /**
     * Holds the one background task this fragment tracks, either a PublicMessageLoadTask or a
     * FollowSyncTask. onStop cancels it, and each task sets it back to null when it finishes.
     */
    private AsyncTask currentTask;

    private LinearLayout rootPanel;

    private TextView scoreText;
    private View commentSection;
    private LinearLayout lastCommentPanel;

    private RelativeLayout emptyPublicMessagePanel;
    private RelativeLayout publicMessagePanel;
    /**
     * Three rows of five star images: the header rating, the average in the comment section, and
     * the last comment's rating. initViews fills each array so that indexes 0 to 4 match star_1 to
     * star_5.
     */
    private ImageView[] entityStarViews;
    private ImageView[] averageStarViews;
    private ImageView[] lastCommentStarViews;
    private ImageView publicMessageImage;
    private TextView publicMessageTitle;
    private TextView publicMessageContent;
    private IconPageIndicator publicMessageIndicator;
    private EntityManager entityManager;
    private PublicMessageManager publicMessageManager;
    private QueryManager latestMessageManager;
    private LinearLayout emptyReviewSection;
    private LinearLayout reviewSection;
    private ImageView notEnoughReviewHelpButton;
    private LatestAdapter latestAdapter;
    private ViewPager publicMessagePager;
    /**
     * Page of the latest-messages pager the user last selected. openPublicMessage uses it to pick
     * the LatestItem to open. It starts at 0.
     */
    private int publicMessageIndex;
    private ImageView entityTypeIcon;
    private TextView commentLabel;
    private Button followButton;
    private TextView followedCountText;
    private RelativeLayout followButtonPanel;
    private RelativeLayout rootContainerView;
    public TextView commodityItemTitle;
    public TextView commodityBuyPrice;
    //延伸部分显示
    public ImageView reservationItemImage;
    public TextView reservationItemTitle;
    public TextView reservationBuyPrice;
    public TextView reservationDeliverTime;
    public ImageView reservationDeliveryTag;
    public TextView reservationEndTime;
    public ImageView voucherItemImage;
    public TextView voucherItemTitle;
    public ImageView voucherMoneyIcon;
    public ImageView voucherWeibiIcon;
    public TextView voucherPrice;
    public TextView voucherBuyPrice;
    public TextView voucherSellText;
    public ImageView voucherDateImage;
    public TextView voucherValidText;
    public TextView voucherValidDate;
    public ImageView deliveryTagIcon;
    public TextView deliverTimeText;
    public TextView deliverChargesText;

    /**
     * Makes a ListView as tall as all its rows, so it can sit inside a scrolling parent without
     * scrolling itself. Each row is built fresh from the adapter and measured, then the divider
     * gaps between rows are added: three 100 px rows with a 2 px divider give 300 + 2 × 2 = 304
     * px. With no adapter, the height is left as it is.
     */
    public static void measureListHeight(ListView listView) {
        //1、获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        //2、listadapter.count获取列表的长度
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {  //listAdapter.getCount()返回数据项的数目
            //listadapter.getview():用来获取某一个view对象
            View listItem = listAdapter.getView(i, null, listView);
            //3、调用view的measure方法进行手动的测量
            listItem.measure(0, 0);
            //4、会测量好的高度累加起来
            totalHeight += listItem.getMeasuredHeight();
        }
        //5、最后将高度复制给listview的layoutparams
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); //加上分割线的高度
        //6、设置给listview
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Casts the state object made by createState. Every read and write of the shop, the refresh
     * flags and the loaded lists goes through it.
     */
    public EntityData getEntityData() {
        return (EntityData) getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        return new EntityData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only on a fresh start; on recreation, the entity fields are whatever
        // getEntityData() already holds. A serialized Entity2 goes to mEntityInfo, and anything
        // else is cast to EntityDetail, so a missing "entityInfo" entry leaves both fields null.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                if (getArguments().getSerializable("entityInfo") instanceof Entity2) {   //判断传入的实体信息类型
                    getEntityData().mEntityInfo = (Entity2) getArguments().getSerializable("entityInfo");
                } else {
                    getEntityData().mEntityDetailInfo = (EntityDetail) getArguments().getSerializable("entityInfo");
                }
            }
        }
        // The preview flag is read again on every create, because it is a plain field and not part
        // of EntityData.
        if (getArguments() != null)
            previewMode = getArguments().getBoolean("previewMode");

        // With neither entity set, the managers, adapters, dialog options and options menu are not
        // created. Later code that uses them therefore needs one of the two forms present.
        if (getEntityData().mEntityInfo != null || getEntityData().mEntityDetailInfo != null) {  //实体信息存在时才初始化

            dialogOptions = new String[]{
                    getString(R.string.call_with_phone_no),
                    getString(R.string.cancel)
            };

            // The three managers share the context returned by getManagerContext. The latest-items
            // and product requests both go through the QueryManager.
            publicMessageManager = new PublicMessageManager(getManagerContext());
            latestMessageManager = new QueryManager(getManagerContext());
            entityManager = new EntityManager(getManagerContext());

            // Each adapter takes its list from whichever entity form is set, preferring Entity2.
            // The commodity adapter and the photo grid adapter both receive 3 as their third
            // argument.
            if (getEntityData().mEntityInfo != null)  //现货商品列表的适配器
                spotProductAdapter = new CashCommodityAdapter(baseActivity, getEntityData().mEntityInfo.spot_products, 3);
            else
                spotProductAdapter = new CashCommodityAdapter(baseActivity, getEntityData().mEntityDetailInfo.getSpot_products(), 3);

            if (getEntityData().mEntityInfo != null)   //店铺照片的适配器
                shopPhotoAdapter = new ImageGridAdapter(baseActivity, getEntityData().mEntityInfo.getShopImages(), 3);
            else
                shopPhotoAdapter = new ImageGridAdapter(baseActivity, getEntityData().mEntityDetailInfo.getShopImages(), 3);

            if (getEntityData().mEntityInfo != null)  //轮播图的适配器
                shopImageCarouselAdapter = new ImageCarouselAdapter(getFragmentManager(), getEntityData().mEntityInfo.getShopImages());
            else
                shopImageCarouselAdapter = new ImageCarouselAdapter(getFragmentManager(), getEntityData().mEntityDetailInfo.getShopImages());
            // Carousel taps come back to onImageClick, which opens the slide show.
            shopImageCarouselAdapter.listener = this;

            // The options menu is requested only outside test mode, so onCreateOptionsMenu and
            // onOptionsItemSelected only run then.
            if (!WNBaseApplication.getInstance().isTestMode())
                setHasOptionsMenu(true);

            // Clearing the session flag here means onResume refetches the last trade comment only
            // if another screen raises the flag after this fragment was created.
            AppSession.getInstance().mNeedRefreshTradeCommentFlag = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EntityInfoFragment", "onResume");
        // The text fields and any pending map reload (see refreshEntityView) are applied on every
        // resume. The location line and map camera are refreshed after that.
        refreshEntityView();
        refreshLocation();
        // Two refresh paths, in priority order: first a pending message reload, flagged by a
        // DataChange type 1 event; otherwise a last-trade-comment query when the session flag is
        // up. The comment query uses mEntityDetailInfo's id, so it needs the detail form loaded.
        if (getEntityData().mNeedRefreshPublicMessage) {
            currentTask = new PublicMessageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (AppSession.getInstance().mNeedRefreshTradeCommentFlag) {
            entityManager.queryLastTradeComment(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // AsyncTask.cancel makes onCancelled run instead of onPostExecute. A cancelled task
        // therefore never redraws views or starts another sync round. FollowSyncTask also checks
        // for the cancel between saves and stops there.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entity_info, container, false);
        initViews(view);
        // 注册事件订阅
        WNBaseApplication.getBus().register(this);
        return view;
    }

    /**
     * Outside test mode, replaces the location line with the bare place name, without the prefix
     * that initViews and refreshLocation add.
     */
    protected void updateCurrentLocation() {
        if (!WNBaseApplication.getInstance().isTestMode())
            currentLocationText.setText(LocationTracker.getInstance()
                    .getPlaceName());
    }

    protected TextView currentLocationText;

    protected StateView pageStateView;

    /* 绑定View */
    protected void initViews(View view) {
        //轮播图的控制
        entityImagesPager = (ViewPager) view.findViewById(R.id.entity_images_pager);
        // The carousel is sized to the full screen width at a 4:3 ratio. On a 1080 px wide screen
        // it becomes 1080 × 810 px, since 1080 × 3 / 4 = 810 in integer arithmetic.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ViewGroup.LayoutParams layoutParams = entityImagesPager.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = displayMetrics.widthPixels * 3 / 4;
        entityImagesPager.setLayoutParams(layoutParams);
        entityImagesIndicator = (CirclePageIndicator) view.findViewById(R.id.entity_images_indicator);
        rootPanel = (LinearLayout) view.findViewById(R.id.root_panel);
        //现货商品部分的绑定
        goodsSection = (RelativeLayout) view.findViewById(R.id.entity_info_goods_section);
        commodityListView = (ListView) view.findViewById(R.id.commodity_list);
        seeAllCommodityText = (TextView) view.findViewById(R.id.see_all_commodity);
        commodityAddIcon = (ImageView) view.findViewById(R.id.commodity_add_icon);
        commodityTitleText = (TextView) view.findViewById(R.id.commodity_title);
        //评分控制
        scoreText = (TextView) view.findViewById(R.id.score);
        // The numeric score stays hidden, though bindReviewSection and bindLastComment still write
        // the average into it.
        scoreText.setVisibility(View.GONE);

        // Categories below 200 get the goods title and 200 and above get the service-catalogue
        // title, so category 150 shows 现货商品 and 210 shows 服务目录. With no entity at all, the goods
        // title is used.
        if (getEntityData().mEntityInfo != null)  //根据商家类别设置商品标题
        {
            if (getEntityData().mEntityInfo.getEntity_category() < 200)
                commodityTitleText.setText("现货商品");
            else
                commodityTitleText.setText("服务目录");
        } else if (getEntityData().mEntityDetailInfo != null) {
            if (getEntityData().mEntityDetailInfo.mEntityCategory < 200)
                commodityTitleText.setText("现货商品");
            else
                commodityTitleText.setText("服务目录");
        } else {
            commodityTitleText.setText("现货商品");
        }

        //店铺照片部分的绑定
        shopPhotoGrid = (GridView) view.findViewById(R.id.shop_photo_grid);
        seeAllShopPhotosText = (TextView) view.findViewById(R.id.see_all_shop_photos);
        shopPhotoAddIcon = (ImageView) view.findViewById(R.id.shop_photo_add_icon);
        currentLocationText = (TextView) view.findViewById(R.id.current_location);
        // Outside preview and test mode, the location line starts with the care_address prefix if
        // a place name is already known. Once the tracker is ready, refreshLocation overwrites it
        // using the my_address prefix.
        if (previewMode || WNBaseApplication.getInstance().isTestMode()) //如果是预览模式或者测试模式,则隐藏当前位置的控件
            currentLocationText.setVisibility(View.GONE);
        else if (!TextUtils.isEmpty(LocationTracker.getInstance().getPlaceName()))
            currentLocationText.setText(getString(R.string.care_address)
                    + LocationTracker.getInstance().getPlaceName());

        //店铺名，介绍，地址，商家时间，电话号填充数据绑定
        shopTitleText = (TextView) view.findViewById(R.id.shop_title);
        shopTagsText = (TextView) view.findViewById(R.id.shop_tags);
        shopIntroText = (TextView) view.findViewById(R.id.shop_intro);
        addressText = (TextView) view.findViewById(R.id.address_text);
        businessHourText = (TextView) view.findViewById(R.id.business_hour);
        phoneNumberText = (TextView) view.findViewById(R.id.phone_number);
        phoneNumberText = (TextView) view.findViewById(R.id.phone_number);

        // The follow panel starts hidden. Only refreshFollowButton shows it, and that happens in
        // test mode once mEntityDetailInfo is loaded.
        followButton = (Button) view.findViewById(R.id.button_follow);
        followedCountText = (TextView) view.findViewById(R.id.followed_count);
        followButtonPanel = (RelativeLayout) view.findViewById(R.id.follow_button_panel);
        followButtonPanel.setVisibility(View.GONE);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in goes through requireLogin first, and the follow or
                // unfollow request is made in its callback without changing the shown count. A
                // logged-in user gets the request plus an immediate change to the shown and stored
                // follower count, made before the server answers. mFollowed itself only flips in
                // onFollowResult or onUnfollowResult.
                if (!AppSession.getInstance().hasLogined()) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            if (getEntityData().mEntityDetailInfo.mFollowed) {
                                Log.d("EntityInfoFragment", "Start to unfollow entity");
                                entityManager.unfollowEntity(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(EntityInformationFragment.this));

                            } else {
                                Log.d("EntityInfoFragment", "Start to follow entity");
                                entityManager.followEntity(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(EntityInformationFragment.this));
                            }
                        }
                    });
                } else {
                    // The count is read from mEntityDetailInfo, so this handler needs the detail
                    // form loaded. For example, 12 followers becomes 13 on follow and 11 on
                    // unfollow.
                    int followCount = getEntityData().mEntityDetailInfo.mFollowCount;
                    if (getEntityData().mEntityDetailInfo.mFollowed) {
                        Log.d("EntityInfoFragment", "Start to unfollow entity");
                        entityManager.unfollowEntity(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(EntityInformationFragment.this));
                        followCount--;
                    } else {
                        Log.d("EntityInfoFragment", "Start to follow entity");
                        entityManager.followEntity(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(EntityInformationFragment.this));
                        followCount++;
                    }

                    ViewUtils.setText(reviewSection, R.id.followed_count_label, "" + followCount);
                    getEntityData().mEntityDetailInfo.mFollowCount = followCount;
                }
            }
        });

        // In test mode, the comment label opens the trade comment list for this shop, going
        // through login first when needed. The shop id comes from Entity2 if set, otherwise from
        // EntityDetail.
        if (WNBaseApplication.getInstance().isTestMode()) {
            commentLabel = (TextView) view.findViewById(R.id.comment_label);
            commentLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getEntityData().mEntityInfo == null && getEntityData().mEntityDetailInfo == null)
                        return;

                    if (!AppSession.getInstance().hasLogined()) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.requireLogin(new OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                                if (getEntityData().mEntityInfo != null)
                                    intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                                else
                                    intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                                startActivity(intent);
                            }
                        });
                    } else {
                        Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                        if (getEntityData().mEntityInfo != null)
                            intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                        else
                            intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                        startActivity(intent);
                    }
                }
            });
        }
        // Fills the text fields from whichever entity form is set. The else branch assumes
        // mEntityDetailInfo is present.
        entityTypeIcon = (ImageView) view.findViewById(R.id.entity_type_icon);//显示店铺类型图标
        if (getEntityData().mEntityInfo != null) {
            shopTitleText.setText(getEntityData().mEntityInfo.getEntity_name());
            shopIntroText.setText(getEntityData().mEntityInfo.getEntity_desc());
            addressText.setText(getEntityData().mEntityInfo.getEntity_address());
            businessHourText.setText(getEntityData().mEntityInfo.getEntity_hours());
            phoneNumberText.setText(getEntityData().mEntityInfo.getEntity_phone_no());
            shopTagsText.setText(getEntityData().mEntityInfo.getEntity_tags());
            // A positive fixed flag picks ic_seller, and zero or below picks ic_shop.
            // refreshLocation uses the same flag to decide whether the map moves to the user.
            if (getEntityData().mEntityInfo.isEntity_is_fixed() > 0)    //判断是固定的商家还是移动商家
                entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_seller));
            else
                entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shop));
        } else {
            shopTitleText.setText(getEntityData().mEntityDetailInfo.mEntityName);
            shopIntroText.setText(getEntityData().mEntityDetailInfo.mEntityDescription);
            addressText.setText(getEntityData().mEntityDetailInfo.getEntity_address());
            businessHourText.setText(getEntityData().mEntityDetailInfo.mEntityBusinessHour);
            phoneNumberText.setText(getEntityData().mEntityDetailInfo.mEntityPhoneNumber);
            shopTagsText.setText(getEntityData().mEntityDetailInfo.mEntityTags);

            if (getEntityData().mEntityDetailInfo.mFixedEntity > 0)    //判断是固定的商家还是移动商家
                entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_seller));
            else
                entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shop));
        }

        if (WNBaseApplication.getInstance().isTestMode())    //测试模式下隐藏店铺标签
            shopTagsText.setVisibility(View.GONE);
        //最新消息部分绑定
        publicMessageImage = (ImageView) view.findViewById(R.id.public_message_image);
        publicMessageTitle = (TextView) view.findViewById(R.id.public_message_title);
        publicMessageContent = (TextView) view.findViewById(R.id.public_message_content);
        //评价部分绑定
        emptyReviewSection = (LinearLayout) view.findViewById(R.id.empty_review_section);
        reviewSection = (LinearLayout) view.findViewById(R.id.review_section);
        notEnoughReviewHelpButton = (ImageView) view.findViewById(R.id.not_enough_review_help_button);
        notEnoughReviewHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReviewHelp();
            }
        });
        //界面总状态绑定
        rootContainerView = (RelativeLayout) view.findViewById(R.id.root_container_view);
        // Overlay on the root container. onStart2 switches it to loading, and onComplete and
        // onError switch it back to STATE_NULL. Overlapping requests share this one overlay, so
        // the first answer clears the loading state.
        pageStateView = new StateView(baseActivity, rootContainerView);
        //空的消息显示界面绑定
        emptyPublicMessagePanel = (RelativeLayout) view.findViewById(R.id.empty_public_message_panel);
        publicMessagePanel = (RelativeLayout) view.findViewById(R.id.public_message_panel);
        //肉眼可视的几颗星界面，总共5颗
        LinearLayout entityStarLayout = (LinearLayout) view.findViewById(R.id.entity_star_panel);
        entityStarViews = new ImageView[5];
        entityStarViews[0] = (ImageView) entityStarLayout.findViewById(R.id.star_1);
        entityStarViews[1] = (ImageView) entityStarLayout.findViewById(R.id.star_2);
        entityStarViews[2] = (ImageView) entityStarLayout.findViewById(R.id.star_3);
        entityStarViews[3] = (ImageView) entityStarLayout.findViewById(R.id.star_4);
        entityStarViews[4] = (ImageView) entityStarLayout.findViewById(R.id.star_5);
        // The header stars open the trade comment list in every mode. The comment label and
        // comment section get the same handler only in test mode.
        entityStarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getEntityData().mEntityInfo == null && getEntityData().mEntityDetailInfo == null)
                    return;

                if (!AppSession.getInstance().hasLogined()) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                            if (getEntityData().mEntityInfo != null)
                                intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                            else
                                intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                            startActivity(intent);
                        }
                    });
                } else {
                    Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                    if (getEntityData().mEntityInfo != null)
                        intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                    else
                        intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                    startActivity(intent);
                }
            }
        });
        //五颗评论星界面
        LinearLayout avgCommentStarLayout = (LinearLayout) view.findViewById(R.id.avg_comment_stars_panel);
        commentSection = view.findViewById(R.id.comment_section);

        averageStarViews = new ImageView[5];
        averageStarViews[0] = (ImageView) avgCommentStarLayout.findViewById(R.id.star_1);
        averageStarViews[1] = (ImageView) avgCommentStarLayout.findViewById(R.id.star_2);
        averageStarViews[2] = (ImageView) avgCommentStarLayout.findViewById(R.id.star_3);
        averageStarViews[3] = (ImageView) avgCommentStarLayout.findViewById(R.id.star_4);
        averageStarViews[4] = (ImageView) avgCommentStarLayout.findViewById(R.id.star_5);

        if (WNBaseApplication.getInstance().isTestMode()) {
            commentSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getEntityData().mEntityInfo == null && getEntityData().mEntityDetailInfo == null)
                        return;

                    if (!AppSession.getInstance().hasLogined()) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.requireLogin(new OnCompleteListener() {
                            @Override
                            public void onComplete() {
                                Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                                if (getEntityData().mEntityInfo != null)
                                    intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                                else
                                    intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                                startActivity(intent);
                            }
                        });
                    } else {
                        Intent intent = new Intent(baseActivity, TradeCommentListActivity.class);
                        if (getEntityData().mEntityInfo != null)
                            intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                        else
                            intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                        startActivity(intent);
                    }
                }
            });
        }
        //最后一条评论部分控件
        lastCommentPanel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
        // The stars here are looked up inside the last-comment panel, so the same star_1 to star_5
        // ids resolve to different views than in the two star panels above.
        lastCommentStarViews = new ImageView[5];
        lastCommentStarViews[0] = (ImageView) lastCommentPanel.findViewById(R.id.star_1);
        lastCommentStarViews[1] = (ImageView) lastCommentPanel.findViewById(R.id.star_2);
        lastCommentStarViews[2] = (ImageView) lastCommentPanel.findViewById(R.id.star_3);
        lastCommentStarViews[3] = (ImageView) lastCommentPanel.findViewById(R.id.star_4);
        lastCommentStarViews[4] = (ImageView) lastCommentPanel.findViewById(R.id.star_5);
        //电话面板
        entityPhonePanel = (RelativeLayout) view.findViewById(R.id.entity_phone_panel);
        // The number is read from the shown text at tap time and trimmed, so it matches whatever
        // was last written to phoneNumberText.
        entityPhonePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneUtil.call(getActivity(), phoneNumberText.getText().toString().trim());
            }
        });

        // The binders below read the view fields looked up above and the adapters built in
        // onCreate, so this block has to come last. Sections that depend on server data are drawn
        // here in their empty or partial form and redrawn later from onComplete.
        updateShopImagesView();

        int entityType = 0;
        if (getEntityData().mEntityDetailInfo != null)
            entityType = getEntityData().mEntityDetailInfo.mEntityType;
        else
            entityType = getEntityData().mEntityInfo.getEntity_type();

        bindCommodityList();
        bindShopPhotoGrid();
        bindLastComment();
        refreshFollowButton();
        bindReviewSection();
        bindCommodityViews(view);
        bindReservationViews(view);
        bindVoucherViews(view);
        bindPublicMessages();

        onIdle();
        refreshNothing();
    }

    /**
     * Looks up the embedded item's views. A field whose id is not in this layout stays null,
     * because findViewById returns null for it.
     */
    private void bindCommodityViews(View view) {
        commodityItemImage = (ImageView) view.findViewById(R.id.item_image);
        commodityItemTitle = (TextView) view.findViewById(R.id.item_title);
        commodityBuyPrice = (TextView) view.findViewById(R.id.product_buy_price);
        deliveryTagIcon = (ImageView) view.findViewById(R.id.delivery_tag);
        deliverTimeText = (TextView) view.findViewById(R.id.deliver_time);
        deliverChargesText = (TextView) view.findViewById(R.id.deliver_charges);
    }

    private void bindReservationViews(View view) {
        reservationItemImage = (ImageView) view.findViewById(R.id.item_image);
        reservationItemTitle = (TextView) view.findViewById(R.id.item_title);
        reservationBuyPrice = (TextView) view.findViewById(R.id.reservation_buy_price);
        reservationDeliveryTag = (ImageView) view.findViewById(R.id.reservation_delivery_tag);
        reservationDeliverTime = (TextView) view.findViewById(R.id.reservation_deliver_time);
        reservationEndTime = (TextView) view.findViewById(R.id.reservation_end_time);
        deliverChargesText = (TextView) view.findViewById(R.id.deliver_charges);
    }

    private void bindVoucherViews(View view) {
        voucherItemImage = (ImageView) view.findViewById(R.id.item_image);
        voucherItemTitle = (TextView) view.findViewById(R.id.item_title);
        voucherMoneyIcon = (ImageView) view.findViewById(R.id.voucher_monery);
        voucherWeibiIcon = (ImageView) view.findViewById(R.id.voucher_weibi);
        voucherSellText = (TextView) view.findViewById(R.id.voucher_sell);
        voucherPrice = (TextView) view.findViewById(R.id.voucher_price);
        voucherDateImage = (ImageView) view.findViewById(R.id.voucher_date_img);
        voucherBuyPrice = (TextView) view.findViewById(R.id.voucher_buy_price);
        voucherValidText = (TextView) view.findViewById(R.id.voucher_valid);
        voucherValidDate = (TextView) view.findViewById(R.id.voucher_valid_date);
    }

    private void onSettled() {
    }

    private void onIdle() {
    }

    private void refreshNothing() {
    }

    private void showReviewHelp() {
        baseActivity.showAlert(getString(R.string.help),
                getString(R.string.help_not_enough_review));
    }

    /**
     * Chooses between the empty review section and the filled one. Preview mode, a missing detail,
     * or a shop with zero trades and zero followers all show the empty form. Otherwise the
     * follower and trade counts are written and the average rating is drawn on two star rows.
     */
    private void bindReviewSection() {
        if (previewMode) {
            emptyReviewSection.setVisibility(View.VISIBLE);
            reviewSection.setVisibility(View.GONE);
            return;
        }

        double commentStar = 0f;

        /* 没有交易和关注时显示空的评价界面 */
        if (getEntityData().mEntityDetailInfo == null
                || (getEntityData().mEntityDetailInfo.mTradeCount == 0 && getEntityData().mEntityDetailInfo.mFollowCount == 0)) {
            emptyReviewSection.setVisibility(View.VISIBLE);
            reviewSection.setVisibility(View.GONE);
            return;
        }

        emptyReviewSection.setVisibility(View.GONE);
        reviewSection.setVisibility(View.VISIBLE);

        ViewUtils.setText(reviewSection, R.id.followed_count_label, "" + getEntityData().mEntityDetailInfo.mFollowCount);
        ViewUtils.setText(reviewSection, R.id.trade_count_label, "" + getEntityData().mEntityDetailInfo.mTradeCount);

        // The average is total stars divided by comment count, kept at 0 when there are no
        // comments so nothing divides by zero. For example, 23 stars over 5 comments gives 4.6.
        if (getEntityData().mEntityDetailInfo.mCommentCount > 0)
            commentStar = (double) getEntityData().mEntityDetailInfo.mTotalCommentStars / getEntityData().mEntityDetailInfo.mCommentCount;
        scoreText.setText("" + commentStar);
        showStars(commentStar, entityStarViews);
        showStars(commentStar, averageStarViews);
    }

    /**
     * Draws a rating as whole stars, then at most one half star, then empty stars. floor gives the
     * whole stars, and a half is added when rounding goes up. 3.6 gives floor 3 and round 4, so
     * three full, one half and one empty; 3.4 rounds to 3, so three full and two empty. A value of
     * 5 or more fills every view.
     */
    private void showStars(double commentStar, ImageView[] averageStarViews1) {
        int fullStar = R.drawable.ic_star_full;
        int emptyStar = R.drawable.ic_star_empty;
        int halfStar = R.drawable.ic_star_half;

        int fullStarCount = (int) Math.floor(commentStar);
        int halfStarCount = (int) Math.round(commentStar) > fullStarCount ? 1 : 0;

        for (int i = 0; i < averageStarViews1.length; i++) {
            if (i < fullStarCount)
                averageStarViews1[i].setImageResource(fullStar);
            else if (halfStarCount > 0) {
                averageStarViews1[i].setImageResource(halfStar);
                halfStarCount = 0;
            } else
                averageStarViews1[i].setImageResource(emptyStar);
        }
    }

    /**
     * Requests the shop's latest items with this fragment as the callback. The callback is held
     * weakly, so a pending request does not keep the fragment alive.
     */
    private void loadLatestMessages() {
        if (getEntityData().mEntityInfo != null)
            latestMessageManager.queryLatest(getEntityData().mEntityInfo.getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
        else
            latestMessageManager.queryLatest(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Calls queryProduct with the shop's id, using the same weak callback.
     */
    private void loadTradeComments() {
        if (getEntityData().mEntityInfo != null)
            latestMessageManager.queryProduct(getEntityData().mEntityInfo.getEntity_id(), new WeakReference<>((HttpDataManager.HttpCallback) this));
        else
            latestMessageManager.queryProduct(getEntityData().mEntityDetailInfo.mEntityId, new WeakReference<>((HttpDataManager.HttpCallback) this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Outside preview mode, a fresh start with no detail fetches the full EntityDetail by the
        // Entity2 id; otherwise the review section is drawn from what is held. The fetch branch
        // reads mEntityInfo, so it assumes the page was opened with an Entity2 whenever no detail
        // is present.
        if (!previewMode) {
            if (savedInstanceState == null
                    && getEntityData().mEntityDetailInfo == null) {
                entityManager.queryEntity(getEntityData().mEntityInfo.getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
            } else
                bindReviewSection();

            // The message panel stays hidden until data arrives. After recreation with items
            // already held, they are bound directly; otherwise they are requested. Product data is
            // requested in every non-preview case.
            publicMessagePanel.setVisibility(View.GONE);
            if (savedInstanceState != null
                    && getEntityData().wnLatestCategory != null) {
                bindPublicMessages();
            } else
                loadLatestMessages();

            loadTradeComments();
        }
    }

    /**
     * Acts only for an Entity2 shop. It rewrites the text fields and, when a DataChange type 3
     * event has set the flag, hands a fresh set of map arguments to the parent through
     * loadArguments. The flag is cleared first, so each event causes one reload.
     */
    private void refreshEntityView() {

        if (getEntityData().mEntityInfo != null) {
            shopTitleText.setText(getEntityData().mEntityInfo.getEntity_name());
            shopIntroText.setText(getEntityData().mEntityInfo.getEntity_desc());
            addressText.setText(getEntityData().mEntityInfo.getEntity_address());
            businessHourText.setText(getEntityData().mEntityInfo.getEntity_hours());
            phoneNumberText.setText(getEntityData().mEntityInfo.getEntity_phone_no());
            if (getEntityData().mNeedRefreshEntityInfo) {
                getEntityData().mNeedRefreshEntityInfo = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("previewMode", previewMode);
                bundle.putDouble("lat", getEntityData().mEntityInfo.getLat());
                bundle.putDouble("lng", getEntityData().mEntityInfo.getLng());
                bundle.putString("city", getEntityData().mEntityInfo.getEntity_city());
                bundle.putString("address", getEntityData().mEntityInfo.getEntity_address());
                // The map marks the shop's own position with the shop bubble, does not let the
                // user pick a location and has no header. In non-preview mode it also shows the
                // user's position.
                bundle.putBoolean("mark", true);
                bundle.putInt("mark_drawable", R.drawable.ic_bubble_shop);
                bundle.putBoolean("picking_location", false);
                bundle.putBoolean("header", false);
                if (!previewMode)
                    bundle.putBoolean("show_current_position", true);
                bundle.putString("country", getEntityData().mEntityInfo.getEntity_country());
                loadArguments(bundle);
            }
        }
    }

    private int getPublicMessageIndex() {
        return publicMessageIndex;
    }

    private void setPublicMessageIndex(int i) {
        publicMessageIndex = i;
    }

    /**
     * Rebuilds the latest-messages pager from wnLatestCategory. It shows the empty placeholder
     * instead in preview mode or when the list is null or empty. A new LatestAdapter is made on
     * every call, so calling this after the list changes redraws every page.
     */
    private void bindPublicMessages() {
        //非预览模式且存在最新消息时显示最新消息界面，否则显示空的最新消息界面
        if (!previewMode && getEntityData().wnLatestCategory != null
                && getEntityData().wnLatestCategory.size() > 0) {
            emptyPublicMessagePanel.setVisibility(View.GONE);//控制空的最新消息的界面显示
            publicMessagePanel.setVisibility(View.VISIBLE);//根据是否存储数据决定是否显示最新数据
            if (getEntityData().wnLatestCategory != null) {
                if (getEntityData().wnLatestCategory.size() > 0) {
                    Log.d("EntityInfoFragment", "getMyMyPersistenceData().mPublicMessages " + getEntityData().wnLatestCategory.get(0).getId());
                }
                latestAdapter = new LatestAdapter(baseActivity.getSupportFragmentManager(), getEntityData().wnLatestCategory);
                publicMessagePager = (ViewPager) publicMessagePanel.findViewById(R.id.public_message_pager);
                publicMessagePager.setAdapter(latestAdapter);
                latestAdapter.notifyDataSetChanged();

                publicMessagePager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
                publicMessagePager.setClipChildren(false);
                // Tells the parent not to intercept while a finger is down, so an enclosing scroll
                // container does not take horizontal swipes. Interception is allowed again on
                // ACTION_UP.
                publicMessagePager.setOnTouchListener(new View.OnTouchListener() {
                    float downX = 0;
                    float upX = 0;
                    // Tap threshold, fixed when the listener is made: the number of items, used as
                    // a distance in pixels. With 3 items, a touch that ends less than 3 px from
                    // where it began counts as a tap.
                    float awipe = (float) getEntityData().wnLatestCategory.size();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                upX = event.getX();
                                // A tap opens the selected message, after login if needed, and
                                // returns true to consume the event. A swipe resets the stored
                                // positions and returns false, so the pager still turns the page.
                                if (Math.abs(downX - upX) < awipe) {  //滑动距离小于阈值时视为点击
                                    if (!AppSession.getInstance().hasLogined()) {
                                        BaseActivity activity = (BaseActivity) getActivity();
                                        activity.requireLogin(new OnCompleteListener() {
                                            @Override
                                            public void onComplete() {
                                                openPublicMessage();
                                            }
                                        });

                                    } else {
                                        openPublicMessage();
                                    }
                                    return true;
                                }
                                downX = 0;
                                upX = 0;
                                break;

                            default:
                                break;
                        }

                        return false;
                    }

                });

                publicMessageIndicator = (IconPageIndicator) publicMessagePanel
                        .findViewById(R.id.public_message_indicator);
                publicMessageIndicator.setViewPager(publicMessagePager);
                publicMessageIndicator.notifyDataSetChanged();

                // Page changes are observed through the indicator, which was attached to this
                // pager just above. Only onPageSelected is used, to record the current index.
                publicMessageIndicator.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        setPublicMessageIndex(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
                if (getEntityData().wnLatestCategory.size() <= 1) {//如果只有一条数据，将滑动的小图标隐藏掉
                    publicMessageIndicator.setVisibility(View.GONE);
                }
            }
        }
        //如果不存在，那么提示填写
        else {
            // The placeholder shows an add-image button outside test mode and a plain placeholder
            // in test mode, with an empty title and the empty-message text.
            emptyPublicMessagePanel.setVisibility(View.VISIBLE);
            publicMessagePanel.setVisibility(View.GONE);

            if (WNBaseApplication.getInstance().isTestMode()) {
                publicMessageImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_placeholder));
            } else
                publicMessageImage.setImageDrawable(getResources().getDrawable(R.drawable.image_add_btn));
            publicMessageTitle.setText(null);
            publicMessageContent.setText(getString(R.string.public_message_empty));
            if (!WNBaseApplication.getInstance().isTestMode()) {
                // Only outside test mode does the placeholder open the message list with the
                // create menu shown, and the click also does nothing in preview mode.
                emptyPublicMessagePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!WNBaseApplication.getInstance().isTestMode() && !previewMode) {
                            if (!AppSession.getInstance().hasLogined()) {
                                BaseActivity activity = (BaseActivity) getActivity();
                                activity.requireLogin(new OnCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        Intent intent = new Intent(getActivity(),
                                                PublicMessageListActivity.class);
                                        if (getEntityData().mEntityInfo != null)
                                            intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                                        else
                                            intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                                        intent.putExtra("show_create_menu", true);
                                        startActivity(intent);
                                    }
                                });

                            } else {
                                Intent intent = new Intent(getActivity(),
                                        PublicMessageListActivity.class);
                                if (getEntityData().mEntityInfo != null)
                                    intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
                                else
                                    intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

                                intent.putExtra("show_create_menu", true);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the message list for this shop and passes the id of the item on the selected page. The
     * index comes from the last onPageSelected, so it is 0 until the user turns a page.
     */
    private void openPublicMessage() {
        Intent intent = new Intent(baseActivity, PublicMessageListActivity.class);
        if (getEntityData().mEntityInfo != null)
            intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
        else
            intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);

        LatestItem message = getEntityData().wnLatestCategory.get(getPublicMessageIndex());
        if (message != null)
            intent.putExtra("id", message.getId());

        startActivity(intent);
    }

    /**
     * Formats the last comment's creation date as a relative time.
     */
    private PrettyTime prettyTime = new PrettyTime();

    /**
     * Draws the comment section: the average rating on the last-comment star row, the comment
     * count, and the newest comment if there is one. The whole section is hidden in preview mode
     * or until the detail is loaded. The panel is hidden when the detail has no last comment.
     */
    private void bindLastComment() {
        if (getEntityData().mEntityDetailInfo == null || previewMode) {
            commentSection.setVisibility(View.GONE);
            return;
        }

        double commentStar = 0;
        if (getEntityData().mEntityDetailInfo.mCommentCount > 0)
            commentStar = (double) getEntityData().mEntityDetailInfo.mTotalCommentStars / getEntityData().mEntityDetailInfo.mCommentCount;
        scoreText.setText("" + commentStar);
        // This row first shows the average. When a last comment exists, the loop below redraws the
        // same row with that comment's own rating.
        showStars(commentStar, lastCommentStarViews);
        ViewUtils.setText(commentSection, R.id.comment_count, "" + getEntityData().mEntityDetailInfo.mCommentCount);

        if (getEntityData().mEntityDetailInfo.lastTradeComment == null) {
            lastCommentPanel.setVisibility(View.GONE);
            return;
        }

        TradeComment lastComment = getEntityData().mEntityDetailInfo.lastTradeComment;
        lastCommentPanel.setVisibility(View.VISIBLE);
        ViewUtils.setText(lastCommentPanel, R.id.last_comment_user_name, lastComment.commentUserName);
        ViewUtils.setText(lastCommentPanel, R.id.last_comment_content, lastComment.commentContent);
        String commentTime = prettyTime.format(lastComment.createDate);
        ViewUtils.setText(lastCommentPanel, R.id.last_comment_create_date, commentTime);
        // Stars follow the comment's own rating, so a rating of 3 gives three full and two empty
        // stars.
        for (int i = 0; i < 5; i++) {
            if (i < lastComment.commentStar) {
                lastCommentStarViews[i].setImageResource(R.drawable.ic_star_full);
                if (i < lastComment.commentStar)
                    lastCommentStarViews[i].setImageResource(R.drawable.ic_star_full);
                else
                    lastCommentStarViews[i].setImageResource(R.drawable.ic_star_half);
            } else
                lastCommentStarViews[i].setImageResource(R.drawable.ic_star_empty);
        }
    }

    /**
     * Attaches the carousel only when it has images, so a shop with no images leaves the pager
     * without an adapter and its indicator unbound. onComplete calls this again after the detail
     * loads.
     */
    private void updateShopImagesView() {
        if (shopImageCarouselAdapter != null) {
            if (shopImageCarouselAdapter.getCount() > 0) {
                entityImagesPager.setAdapter(shopImageCarouselAdapter);
                entityImagesIndicator.setViewPager(entityImagesPager);
            }
        }
    }

    private void bindCommodityList() {
        // The see-all label counts commodity images, from Entity2 first and then EntityDetail,
        // while the list itself shows spot products. For example, 7 commodity images give a label
        // built from see_all with 7.
        int commodityCount = 0;
        if (getEntityData().mEntityInfo != null && getEntityData().mEntityInfo.getCommodityImages().size() > 0)
            commodityCount = getEntityData().mEntityInfo.getCommodityImages().size();
        else if (getEntityData().mEntityDetailInfo != null && getEntityData().mEntityDetailInfo.getCommodityImages().size() > 0)
            commodityCount = getEntityData().mEntityDetailInfo.getCommodityImages().size();

        seeAllCommodityText.setText(getString(R.string.see_all, commodityCount));
        seeAllCommodityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommodityList();
            }
        });

        commodityListView.setAdapter(spotProductAdapter);
        commodityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Test mode opens the tapped product's details, parsing its product_id string into
                // a long; an id that is not a number throws NumberFormatException. Other modes
                // open the full commodity list instead.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    Intent intent = new Intent(getActivity(), CashProductDetailsActivity.class);
                    intent.putExtra("product_id", Long.parseLong((getEntityData().mEntityInfo != null)
                            ? getEntityData().mEntityInfo.spot_products[position].getProduct_id()
                            : getEntityData().mEntityDetailInfo.getSpot_products().get(position).getProduct_id()));
                    startActivity(intent);
                } else {
                    openCommodityList();
                }
            }
        });
        //新增商品图标始终隐藏
        if (WNBaseApplication.getInstance().isTestMode())
            commodityAddIcon.setVisibility(View.GONE);
        else
            commodityAddIcon.setVisibility(View.GONE);
        // In preview mode the add icon gets no click handler.
        if (!previewMode) {
            commodityAddIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommodityList();
                }
            });
        }
        //listview需要自己设置高度
        measureListHeight(commodityListView);
    }

    /**
     * Opens the image editor for one shop photo. A local thumbnail path is preferred; without one,
     * the normal image name is turned into a full URL, and editing is allowed outside test mode.
     * In test mode the editor is simply started. Otherwise it is started on the activity for
     * result 500, and only when the Entity2 has shop images, which also requires mEntityInfo to be
     * set.
     */
    private void openImageDetail(CommodityImage image, int position, boolean showPrice) {
        String thumbImagePath = image.getThumbImageLocalFilePath();
        String normalImage = image.getImg_normal();
        Intent intent = new Intent(getActivity(), ImageDetailEditingActivity.class);
        if (!StringUtils.isEmpty(thumbImagePath))
            intent.putExtra("ImagePath", thumbImagePath);
        else
            intent.putExtra("ImagePath", ImageUrlHelper.toFullUrl(normalImage));
        intent.putExtra("ImageIndex", position);
        intent.putExtra("allowEdit", !WNBaseApplication.getInstance().isTestMode());
        intent.putExtra("imageDescription", image.getImg_desc());
        intent.putExtra("price", image.getPrice());
        intent.putExtra("showPrice", showPrice);
        if (WNBaseApplication.getInstance().isTestMode())
            startActivity(intent);
        else if (getEntityData().mEntityInfo.getShopImages() != null && getEntityData().mEntityInfo.getShopImages().size() != 0)
            getActivity().startActivityForResult(intent, 500);
    }

    /**
     * Applies a commodity list returned from the commodity list screen. Entity2's list and the
     * session entity's list are emptied and refilled in place, and the detail is given the new
     * list; with a null list, the count falls back to the detail's current list. The adapter is
     * then rebuilt from spot_products and the list height is measured again.
     */
    private void updateCommodityImages(ArrayList<CommodityImage> commodityList) {
        int commodityCount = 0;
        if (commodityList != null && commodityList.size() >= 0) {
            commodityCount = commodityList.size();
            if (getEntityData().mEntityInfo != null) {
                ArrayList<CommodityImage> commodityImages = getEntityData().mEntityInfo.getCommodityImages();
                commodityImages.clear();
                commodityImages.addAll(commodityList);
                if (AppSession.getInstance().getEntity() != null) {
                    AppSession.getInstance().getEntity().getCommodityImages().clear();
                    AppSession.getInstance().getEntity().getCommodityImages().addAll(commodityList);
                }
            }
            if (getEntityData().mEntityDetailInfo != null)
                getEntityData().mEntityDetailInfo.setCommodityImages(commodityList);
        } else if (getEntityData().mEntityDetailInfo != null && getEntityData().mEntityDetailInfo.getCommodityImages().size() >= 0)
            commodityCount = getEntityData().mEntityDetailInfo.getCommodityImages().size();
        seeAllCommodityText.setText(getString(R.string.see_all, commodityCount));

        if (getEntityData().mEntityInfo != null)  //重新创建适配器
            spotProductAdapter = new CashCommodityAdapter(baseActivity, getEntityData().mEntityInfo.spot_products, 3);
        else
            spotProductAdapter = new CashCommodityAdapter(baseActivity, getEntityData().mEntityDetailInfo.getSpot_products(), 3);

        commodityListView.setAdapter(spotProductAdapter);  //刷新currentListView
        spotProductAdapter.notifyDataSetChanged();         //现货商品更新，重绑定
        measureListHeight(commodityListView);        //更新时要重新设置高度
    }

    /**
     * Test mode uses the detail's id and starts the list plainly. Other modes use the Entity2 id,
     * or failing that the session entity's id, and start the list for result 400 so edits come
     * back through onActivityResult.
     */
    private void openCommodityList() {
        Intent intent = new Intent(getActivity(), CashCommodityListActivity.class);
        if (WNBaseApplication.getInstance().isTestMode()) {
            intent.putExtra("entity_id", getEntityData().mEntityDetailInfo.mEntityId);
            getActivity().startActivity(intent);
        } else {
            if (getEntityData().mEntityInfo != null)
                intent.putExtra("entity_id", getEntityData().mEntityInfo.getEntity_id());
            else
                intent.putExtra("entity_id", AppSession.getInstance().getEntity().getEntity_id());

            getActivity().startActivityForResult(intent, 400);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so a cancelled screen leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Request 400 serves both the image gallery and the commodity list. A returned
        // "entity_argument" means the gallery edited shop images; without it, a "commodity_list"
        // extra carries the new commodities.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            Entity2 argument = (Entity2) data.getSerializableExtra("entity_argument");
            if (argument != null) {
                if (getEntityData().mEntityInfo != null)
                    getEntityData().mEntityInfo.setShopImages(argument.getShopImages());
                if (getEntityData().mEntityDetailInfo != null)
                    getEntityData().mEntityDetailInfo.setShopImages(argument);
                // Setting the adapter on the pager again redraws every carousel page with the new
                // images.
                shopImageCarouselAdapter.setImages(argument.getShopImages());
                entityImagesPager.setAdapter(shopImageCarouselAdapter);
                entityImagesIndicator.setViewPager(entityImagesPager);
                updateShopImages(argument);
                if (entityManager == null)
                    entityManager = new EntityManager(getManagerContext());
                // The session entity is replaced only when this page shows an Entity2 shop. The
                // change is then sent to the server, and its answer is handled in onComplete or
                // onError.
                if (getEntityData().mEntityInfo != null)
                    AppSession.getInstance().setEntity(argument);
                entityManager.updateEntity(argument, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                ArrayList<CommodityImage> commodityList = (ArrayList<CommodityImage>) data.getSerializableExtra("commodity_list");
                if (commodityList != null) {
                    updateCommodityImages(commodityList);
                    if (getEntityData().mEntityInfo != null)
                        AppSession.getInstance().setEntityCommodityImages(commodityList);
                }
            }
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            // Request 500 comes from the image detail screen. ImageAction 0 deletes, and showPrice
            // tells a commodity image (true) from a shop photo (false); any other action edits the
            // description at ImageIndex. A result with no ImageAction or ImageIndex defaults to 0
            // for both, which deletes the first image.
            int action = data.getIntExtra("ImageAction", 0);
            boolean hasPrice = data.getBooleanExtra("showPrice", false);
            int imageIndex = data.getIntExtra("ImageIndex", 0);
            if (action == 0) {
                Entity2 argument;
                // Both entity forms drop the same index. When only the detail is held, a minimal
                // Entity2 with the id and the remaining images is built for sending.
                if (hasPrice) {  //是否是删除商品
                    if (getEntityData().mEntityInfo != null) {
                        getEntityData().mEntityInfo.removeCommodityImage(imageIndex);
                        argument = getEntityData().mEntityInfo;
                        if (getEntityData().mEntityDetailInfo != null)
                            getEntityData().mEntityDetailInfo.removeCommodityImage(imageIndex);
                    } else {
                        getEntityData().mEntityDetailInfo.removeCommodityImage(imageIndex);
                        argument = new Entity2();
                        argument.setEntity_id(getEntityData().mEntityDetailInfo.mEntityId);
                        argument.setCommodityImages(getEntityData().mEntityDetailInfo.getCommodityImages());
                    }
                    // The adapter removes its own row at the same index instead of being rebuilt.
                    spotProductAdapter.removeItem(imageIndex);
                    spotProductAdapter.notifyDataSetChanged();
                    saveEntity(argument);
                    return;
                } else {    //如果是删除店铺照片
                    if (getEntityData().mEntityInfo != null) {
                        getEntityData().mEntityInfo.removeShopImage(imageIndex);
                        argument = getEntityData().mEntityInfo;
                        if (getEntityData().mEntityDetailInfo != null)
                            getEntityData().mEntityDetailInfo.removeShopImage(imageIndex);
                    } else {
                        getEntityData().mEntityDetailInfo.removeShopImage(imageIndex);
                        argument = new Entity2();
                        argument.setEntity_id(getEntityData().mEntityDetailInfo.mEntityId);
                        argument.setShopImages(getEntityData().mEntityDetailInfo.getShopImages());
                    }
                    shopImageCarouselAdapter.notifyDataSetChanged();
                    shopPhotoAdapter.notifyDataSetChanged();
                    saveEntity(argument);
                    return;
                }
            } else {
                // Only the description text changes, and an image list that is empty on either
                // form is skipped. Setting the pager adapter again redraws the carousel pages.
                String imageTitle = data.getStringExtra("imageDescription");
                if (getEntityData().mEntityInfo != null) {
                    if (getEntityData().mEntityInfo.getShopImages().size() > 0)
                        getEntityData().mEntityInfo.getShopImages().get(imageIndex).setImg_desc(imageTitle);
                }
                if (getEntityData().mEntityDetailInfo != null) {
                    if (getEntityData().mEntityDetailInfo.getShopImages()
                            .size() > 0) {
                        getEntityData().mEntityDetailInfo.getShopImages()
                                .get(imageIndex).setImg_desc(imageTitle);
                    }
                }
                entityImagesPager.setAdapter(shopImageCarouselAdapter);
                entityImagesIndicator.setViewPager(entityImagesPager);
                shopPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the shop photo grid: a see-all label counting photos (Entity2 first), the add icon,
     * and photo taps. A tap opens the slide show in test mode and the image editor otherwise.
     */
    private void bindShopPhotoGrid() {
        int photoCount = 0;
        if (getEntityData().mEntityInfo != null && getEntityData().mEntityInfo.getShopImages().size() > 0)
            photoCount = getEntityData().mEntityInfo.getShopImages().size();
        else if (getEntityData().mEntityDetailInfo != null && getEntityData().mEntityDetailInfo.getShopImages().size() > 0)
            photoCount = getEntityData().mEntityDetailInfo.getShopImages().size();

        if (WNBaseApplication.getInstance().isTestMode())
            shopPhotoAddIcon.setVisibility(View.GONE);
        else
            shopPhotoAddIcon.setVisibility(View.GONE);
        if (!previewMode) {
            shopPhotoAddIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageGallery();
                }
            });
        }

        seeAllShopPhotosText.setText(getString(R.string.see_all, photoCount));
        seeAllShopPhotosText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageGallery();
            }
        });

        shopPhotoGrid.setAdapter(shopPhotoAdapter);
        shopPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (WNBaseApplication.getInstance().isTestMode())
                    openSlideShow(position);
                else {
                    // The tapped photo comes from Entity2 when it has photos, otherwise from the
                    // detail, at the grid position.
                    CommodityImage image = null;
                    if (getEntityData().mEntityInfo != null
                            && getEntityData().mEntityInfo.getShopImages().size() > 0)
                        image = getEntityData().mEntityInfo.getShopImages().get(position);
                    else if (getEntityData().mEntityDetailInfo != null
                            && getEntityData().mEntityDetailInfo.getShopImages().size() > 0)
                        image = getEntityData().mEntityDetailInfo.getShopImages().get(position);

                    openImageDetail(image, position, false);
                }
            }
        });
    }

    private ArrayList<String> getShopImagePaths() {
        ArrayList<String> imageNames = new ArrayList<String>();
        int count = 0;
        ArrayList<CommodityImage> shopImages = null;
        if (getEntityData().mEntityInfo != null
                && getEntityData().mEntityInfo.getShopImages().size() > 0) {
            shopImages = getEntityData().mEntityInfo.getShopImages();
        } else if (getEntityData().mEntityDetailInfo != null
                && getEntityData().mEntityDetailInfo.getShopImages().size() > 0) {
            shopImages = getEntityData().mEntityDetailInfo.getShopImages();
        }
        for (int i = 0; i < shopImages.size(); i++) {
            String path = "";
            if (!TextUtils.isEmpty(shopImages.get(i)
                    .getImageLocalFilePath())) {
                path = shopImages.get(i)
                        .getImageLocalFilePath();
                if (!path.startsWith("file://")) {
                    path = "file://" + path;
                }
                imageNames.add(count++, path);
            } else {
                path = ImageUrlHelper.toFullUrl(shopImages.get(i)
                        .getImg_normal());
                imageNames.add(count++, path);
            }
        }
        return imageNames;
    }

    /**
     * Descriptions in the same order as getShopImagePaths, so the two lists line up by index in
     * the slide show.
     */
    private ArrayList<String> getShopImageDescriptions() {
        int count = 0;
        ArrayList<CommodityImage> shopImages = null;
        if (getEntityData().mEntityInfo != null
                && getEntityData().mEntityInfo.getShopImages().size() > 0) {
            shopImages = getEntityData().mEntityInfo.getShopImages();
        } else if (getEntityData().mEntityDetailInfo != null
                && getEntityData().mEntityDetailInfo.getShopImages().size() > 0) {
            shopImages = getEntityData().mEntityDetailInfo.getShopImages();
        }
        ArrayList<String> imageDescs = new ArrayList<String>();
        for (int i = 0; i < shopImages.size(); i++) {
            imageDescs.add(count++, shopImages.get(i).getImg_desc());
        }
        return imageDescs;
    }

    /**
     * Opens the slide show at the given position with the paths, descriptions and the
     * shop-pictures title. Grid taps use it in test mode, and carousel taps use it in every mode.
     */
    private void openSlideShow(int position) {
        Intent intent = new Intent(getActivity(), SlideShowActivity.class);

        ArrayList<String> shopImageNames = getShopImagePaths();
        intent.putExtra("images", shopImageNames);
        intent.putExtra("currentPosition", position);
        String title = getResources().getString(R.string.shop_pictures);
        intent.putExtra("title", title);
        ArrayList<String> imagesDesc = getShopImageDescriptions();
        intent.putExtra("imagesDesc", imagesDesc);
        startActivity(intent);
    }

    /**
     * Copies a returned entity's shop images into Entity2, the session entity and the detail, then
     * sets the see-all count. When no images are returned, the count comes from the detail's
     * current photos, or stays 0. The grid adapter is then rebuilt from the stored list, and the
     * carousel is told its data changed.
     */
    private void updateShopImages(Entity2 entity) {
        int photoCount = 0;
        if (entity != null && entity.getShopImages().size() > 0) {
            photoCount = entity.getShopImages().size();
            if (getEntityData().mEntityInfo != null) {
                getEntityData().mEntityInfo.setShopImages(entity.getShopImages());
                if (AppSession.getInstance().getEntity() != null)
                    AppSession.getInstance().getEntity().setShopImages(entity.getShopImages());
            }
            if (getEntityData().mEntityDetailInfo != null) {
                getEntityData().mEntityDetailInfo.setShopImages(entity);
            }
        } else if (getEntityData().mEntityDetailInfo != null && getEntityData().mEntityDetailInfo.getShopImages().size() > 0)
            photoCount = getEntityData().mEntityDetailInfo.getShopImages().size();

        seeAllShopPhotosText.setText(getString(R.string.see_all, photoCount));

        if (getEntityData().mEntityInfo != null) {//重新创建适配器
            Log.d("EntityInfoFragment", "Shop image count " + getEntityData().mEntityInfo.getShopImages().size());
            shopPhotoAdapter = new ImageGridAdapter(baseActivity, getEntityData().mEntityInfo.getShopImages(), 3);
        } else {
            shopPhotoAdapter = new ImageGridAdapter(baseActivity, getEntityData().mEntityDetailInfo.getShopImages(), 3);
        }
        shopPhotoGrid.setAdapter(shopPhotoAdapter);
        shopImageCarouselAdapter.notifyDataSetChanged();//轮播图更新，重新绑定。
    }

    /**
     * Opens the gallery on a copy of the shop, with edit mode on outside test and preview mode.
     * Outside test mode the copy comes from deepClone of the session entity, or of the Entity2
     * when the session has none, with the image lists taken from the detail or the Entity2
     * respectively. In test mode an Entity2 is built field by field from the detail. The result
     * returns to onActivityResult as request 400.
     */
    private void openImageGallery() {
        boolean editMode = (!WNBaseApplication.getInstance().isTestMode() && !previewMode);
        Entity2 argument = null;

        EntityDetail data = getEntityData().mEntityDetailInfo;
        if (!WNBaseApplication.getInstance().isTestMode()) {
            if (AppSession.getInstance().getEntity() == null) {
                argument = getEntityData().mEntityInfo.deepClone();
                argument.setCommodityImages(getEntityData().mEntityInfo.getCommodityImages());
                argument.setShopImages(getEntityData().mEntityInfo.getShopImages());
            } else {
                argument = AppSession.getInstance().getEntity().deepClone();
                argument.setCommodityImages(data.getCommodityImages());
                argument.setShopImages(data.getShopImages());
            }
        } else {
            argument = new Entity2();
            argument.setEntity_id(data.mEntityId);
            argument.setCommodityImages(data.getCommodityImages());
            argument.setShopImages(data.getShopImages());
            argument.setEntity_account_id(data.mAccountId);
            argument.setEntity_address(data.getEntity_address());
            argument.setEntity_baseinfo_version_no(data.mEntityVersion);
            argument.setEntity_category(data.mEntityCategory);
            argument.setEntity_city(data.getEntity_city());
            argument.setEntity_desc(data.mEntityDescription);
            argument.setEntity_distance("");
            argument.setEntity_hours(data.mEntityBusinessHour);
            // The test-mode copy is marked fixed with 1, whatever the detail holds.
            argument.setEntity_is_fixed(1);
            argument.setCommodityImages(data.getCommodityImages());
            argument.setShopImages(data.getShopImages());
        }

        Intent intent = new Intent(baseActivity, ImageGalleryActivity.class);
        intent.putExtra("title_argument", getString(R.string.shop_pictures));
        intent.putExtra("type_argument", 0);
        intent.putExtra("edit_argument", editMode);
        intent.putExtra("entity_argument", argument);
        getActivity().startActivityForResult(intent, 400);
    }

    /**
     * Called when a request starts. The loading overlay is shown only while the fragment is
     * attached to an activity.
     */
    @Override
    public void onStart2(String requestType) {
        if (isAttachedToActivity()) {
            Log.d("EntityInfoFragment", "didStartRequest " + requestType);
            pageStateView.setState(StateView.State.STATE_LOADING);
        }
    }

    /**
     * Single callback for every finished request, told apart by code. Each branch checks success
     * before reading arg, shows a toast on failure, and stores results in EntityData before
     * redrawing the section they affect. Nothing is touched once the fragment is detached.
     */
    @Override
    public void onComplete(String code, Boolean success, String desc, Object arg) {
        if (isAttachedToActivity()) {
            pageStateView.setState(StateView.State.STATE_NULL);
            // After an entity update, the full detail is queried again by the Entity2 id, so the
            // page shows what the server stored. This path needs mEntityInfo set.
            if (code.equalsIgnoreCase(EntityManager.entitySelectUpdateKey)) {
                if (entityManager == null)
                    entityManager = new EntityManager(getManagerContext());
                entityManager.queryEntity(getEntityData().mEntityInfo.getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
            }
            Log.d("EntityInfoFragment", "didFinish " + code + arg);
            if (code.equalsIgnoreCase(EntityManager.entityQueryWithIdKey)) {
                if (!success) {
                    showToast(getString(R.string.load_entity_failure));
                    return;
                }
                // A loaded detail replaces the held one, then the follow button, reviews, last
                // comment and carousel are redrawn.
                EntityDetail data = (EntityDetail) arg;
                getEntityData().mEntityDetailInfo = data;
                refreshFollowButton();
                bindReviewSection();
                bindLastComment();
                updateShopImagesView();
            } else if (code.equalsIgnoreCase(PublicMessageManager.queryAction)) {
                if (!success) {
                    showToast(getString(R.string.get_public_messages_failure));
                    return;
                }
                PublicMessageList response = (PublicMessageList) arg;
                // Only messages with a nonzero status are kept in mPublicMessages.
                if (response.mMessageArrayList != null) {
                    getEntityData().mPublicMessages = new ArrayList<PublicMessage>();
                    for (int i = 0; i < response.mMessageArrayList.size(); i++) {
                        if (response.mMessageArrayList.get(i).getMessage_status() != 0) {
                            getEntityData().mPublicMessages.add(response.mMessageArrayList.get(i));
                        }
                    }
                    bindPublicMessages();
                }
            } else if (code.equalsIgnoreCase(EntityManager.followEntityKey)) {
                onFollowResult(success, arg);
            } else if (code.equalsIgnoreCase(EntityManager.unfollowEntityKey)) {
                onUnfollowResult(success, arg);
            } else if (code.equalsIgnoreCase(EntityManager.queryFollowEntityKey)) {
                onSyncResult(success, arg);
            } else if (code.equalsIgnoreCase(EntityManager.queryLastTradeCommentKey)) {
                if (!success) {
                    showToast(getString(R.string.get_last_trade_comment_failure));
                    return;
                }
                // The last-comment result also refreshes the total stars and comment count, so the
                // average drawn by bindLastComment matches it. This needs mEntityDetailInfo
                // loaded.
                LastTradeCommentResult result = (LastTradeCommentResult) arg;
                if (result != null) {
                    getEntityData().mEntityDetailInfo.mTotalCommentStars = result.lastTradeComment.totalCommentStars;
                    getEntityData().mEntityDetailInfo.mCommentCount = result.lastTradeComment.commentCount;
                    getEntityData().mEntityDetailInfo.lastTradeComment = result.lastTradeComment;
                    bindLastComment();
                }
            } else {
                // These two codes are checked separately rather than as an else chain. Latest
                // items go to wnLatestCategory and are bound; product data goes to wnBookQuery.
                if (code.equalsIgnoreCase(QueryManager.querySeckillTag)) {
                    if (!success) {
                        showToast(getString(R.string.load_entity_failure));
                        return;
                    }
                    LatestMessagesResponse data = (LatestMessagesResponse) arg;
                    getEntityData().wnLatestCategory = data.wnLatestCategory;
                    bindPublicMessages();
                }
                //当请求商品的回调
                if (code.equalsIgnoreCase(QueryManager.productQueryTag)) {
                    if (!success) {
                        showToast(getString(R.string.load_entity_failure));
                        return;
                    }
                    ProductListResponse data = (ProductListResponse) arg;
                    getEntityData().wnBookQuery = data.product;
                    onSettled();
                }
            }
        }
    }

    /**
     * On success, the follow state flips and the button is redrawn. Listeners are told through a
     * DataChange(2, 2) event, and a follow-list sync with the server begins. The follower count
     * was already changed at click time.
     */
    private void onFollowResult(boolean success, Object arg) {
        if (success) {
            getEntityData().mEntityDetailInfo.mFollowed = true;
            refreshFollowButton();
            Log.d("EntityInfoFragment", "Follow entity success, start to sync");
            WNBaseApplication.getBus().post(new DataChange(2, 2));
            syncFollowEntities();
        } else {
            showToast(getResources().getString(R.string.error_follow_entity));
        }
    }

    /**
     * Mirror of onFollowResult for unfollowing, with the same DataChange(2, 2) event and sync.
     */
    private void onUnfollowResult(boolean success, Object arg) {
        if (success) {
            getEntityData().mEntityDetailInfo.mFollowed = false;
            refreshFollowButton();
            WNBaseApplication.getBus().post(new DataChange(2, 2));
            syncFollowEntities();
            Log.d("EntityInfoFragment", "Unfollow entity success, start to sync");
        } else {
            showToast(getResources().getString(R.string.error_unfollow_entity));
        }
    }

    /**
     * One round of the follow sync. A missing or empty list ends the loop. Otherwise the entries
     * are saved in the background, and FollowSyncTask asks for the next batch when it is done.
     */
    private void onSyncResult(boolean success, Object arg) {
        if (!success) {
            showToast(getResources().getString(R.string.sync_with_server_failure));
            return;
        }
        FollowListResponse followListResponse = (FollowListResponse) arg;
        if (followListResponse.followEntities == null
                || followListResponse.followEntities.size() <= 0) {
            Log.d("EntityInfoFragment", "Sync with server finish");
            return;
        }

        Log.d("EntityInfoFragment", "Sync with server and get data, start to save data");
        currentTask = new FollowSyncTask().execute(followListResponse);
    }

    /**
     * Saves one batch of follow records and their entities to the local database off the main
     * thread, then starts the next sync round. doInBackground, onProgressUpdate and onPostExecute
     * only forward to the sync-named methods.
     */
    private class FollowSyncTask extends AsyncTask<FollowListResponse, Void, Boolean> {
        protected void onSyncProgress(Void... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        protected Boolean syncInBackground(FollowListResponse... params) {
            FollowAdapter followDao = FollowAdapter.getInstance();
            EntityDao entityDao = EntityDao.getInstance();
            // followEntities and entityInfos are read with the same index, so the response must
            // hold matching lists with at least as many entity infos as follow entries. A cancel
            // seen between items stops the loop and returns false.
            int entityCount = params[0].followEntities.size();
            for (int i = 0; i < entityCount; i++) {
                if (isCancelled()) {
                    Log.d("EntityInfoFragment", "Save data was cancelled");
                    return false;
                }
                followDao.saveFollow(params[0].followEntities.get(i));
                entityDao.save(params[0].entityInfos.get(i));
            }
            return true;
        }

        @Override
        protected final Boolean doInBackground(FollowListResponse... params) {
            return syncInBackground(params);
        }

        @Override
        protected final void onProgressUpdate(Void... values) {
            onSyncProgress(values);
        }

        /**
         * Clears currentTask either way. Only a complete save leads to another syncFollowEntities
         * call, which asks for records newer than the latest saved version, so the loop stops once
         * the server has nothing new.
         */
        protected void onSyncSaved(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                currentTask = null;
                return;
            }
            Log.d("EntityInfoFragment", "Save data was finish, to get more sync data");
            currentTask = null;
            syncFollowEntities();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            onSyncSaved(result);
        }
    }

    /**
     * Asks the server for the logged-in account's follow entries newer than the highest version
     * stored locally, sent as a decimal string: a stored version of 42 sends "42".
     * getAccountInfo() must return an account here.
     */
    private void syncFollowEntities() {
        int since = FollowAdapter
                .getInstance()
                .getLatestVersionNo(
                        AppSession.getInstance().getAccountInfo().getAccountId());
        entityManager.queryFollowEntities(""
                + since, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * For any failed request, clears the loading overlay and shows the error code in a toast. A
     * failed entity update also shows an alert and reloads the detail by the Entity2 id, so the
     * page returns to the server's data.
     */
    @Override
    public void onError(String code, int errorCode) {
        if (isAttachedToActivity()) {
            Log.d("EntityInfoFragment", "didFailRequest " + code + " code = " + errorCode);
            pageStateView.setState(StateView.State.STATE_NULL);
            showToast(getString(R.string.server_error) + ", code:" + errorCode);
            if (code.equalsIgnoreCase(EntityManager.entitySelectUpdateKey)) {
                baseActivity.showAlert(getString(R.string.error), getString(R.string.error_update_entity));
                if (entityManager == null)
                    entityManager = new EntityManager(getManagerContext());
                entityManager.queryEntity(getEntityData().mEntityInfo.getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    /**
     * Background loader for latest items, run when onResume sees a pending message refresh. A
     * non-null result is applied on the main thread by applyLoadedMessages. A null result only
     * clears currentTask and leaves the refresh flag set.
     */
    private class PublicMessageLoadTask extends AsyncTask<Void, Void, ArrayList<LatestItem>> {
        protected void onLoadProgress(Void... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        protected ArrayList<LatestItem> loadInBackground(Void... params) {
            return null;
        }

        @Override
        protected final ArrayList<LatestItem> doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected final void onProgressUpdate(Void... values) {
            onLoadProgress(values);
        }

        protected void onMessagesLoaded(ArrayList<LatestItem> result) {
            super.onPostExecute(result);
            if (result == null) {
                currentTask = null;
                return;
            }
            Log.d("EntityInfoFragment", "Load message finish. count = " + result.size());
            currentTask = null;
            applyLoadedMessages(result);
        }

        /**
         * An existing list is cleared and refilled in place rather than replaced. The pager is
         * then rebuilt, and the flag is cleared so the next onResume does not load again.
         */
        private void applyLoadedMessages(ArrayList<LatestItem> result) {
            if (result != null) {
                if (getEntityData().wnLatestCategory == null) {
                    getEntityData().wnLatestCategory = result;
                } else {
                    getEntityData().wnLatestCategory.clear();
                    getEntityData().wnLatestCategory.addAll(result);
                }
                bindPublicMessages();
                getEntityData().mNeedRefreshPublicMessage = false;
            }
        }

        @Override
        protected final void onPostExecute(ArrayList<LatestItem> result) {
            onMessagesLoaded(result);
        }
    }

    /**
     * Acts only in test mode and once the detail is loaded. It picks the unfollow background when
     * followed and the follow background otherwise, then shows the panel that initViews hid.
     */
    private void refreshFollowButton() {
        if (!WNBaseApplication.getInstance().isTestMode())
            return;
        if (getEntityData().mEntityDetailInfo == null)
            return;

        if (getEntityData().mEntityDetailInfo.mFollowed) {
            followButton.setBackgroundResource(R.drawable.btn_unfollow);
            followButton.invalidate();
        } else {
            followButton.setBackgroundResource(R.drawable.btn_follow);
            followButton.invalidate();
        }
        followButtonPanel.setVisibility(View.VISIBLE);
    }

    //菜单栏改变
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Preview mode shows only a done action. Otherwise the menu depends on the session
        // entity's category, below 200 or not, the same split used for the goods and service
        // titles. The non-preview branch needs a session entity.
        if (previewMode)
            inflater.inflate(R.menu.menu_done, menu);
        else {
            if (AppSession.getInstance().getEntity().getEntity_category() < 200)
                inflater.inflate(R.menu.menu_my_business, menu);
            else
                inflater.inflate(R.menu.menu_my_business_, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens its management screen. Messages, public messages, members, seckill and
        // vouchers return true; the other items start their screen and fall through to false. The
        // spot-cart item reuses openCommodityList, so its result also comes back as request 400.
        if (item.getItemId() == R.id.menu_message_settings) {
            Intent intent = new Intent(getActivity(), PreMessageListActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_public_message) {
            Intent intent = new Intent(getActivity(), PublicMessageListActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_manage_members) {
            Intent intent = new Intent(getActivity(), EntityMemberActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_notification) {
            Intent intent = new Intent(baseActivity, AccountNotificationsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_qrcode) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CaptureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_seckill_list) {
            Intent intent = new Intent(getActivity(), MerchantSecKillCommodityActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_manage_vouchers) {
            Intent intent = new Intent(getActivity(), MerchantVouchersListActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_manage_book) {
            Intent intent = new Intent(getActivity(), MerchantBookListActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_manage_reservation) {
            Intent intent = new Intent(getActivity(), MerchantReservationListActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_sopt_cart_list) {
            openCommodityList();
        }
        return false;
    }

    @Subscribe
    public void dataChange(DataChange event) {
        // Only types 1 and 3 are acted on, and only while attached. Neither reloads at once: type
        // 1 flags the message list, type 3 flags the shop's map data, and onResume does the
        // reload.
        if (event.getType() != 1
                && event.getType() != 3) {
            Log.d("EntityInfoFragment", "event.getDataType() != Constants.PUBLIC_MESSAGE_DATA_TYPE" + event.getType());
            return;
        }

        if (!isAttachedToActivity()) {
            Log.d("EntityInfoFragment", "!isAttachedToActivity");
            return;
        }

        if (event.getType() == 1) {
            getEntityData().mNeedRefreshPublicMessage = true;
        } else if (event.getType() == 3) {
            getEntityData().mNeedRefreshEntityInfo = true;
        } else if (event.getType() == 4) {
            updateCurrentLocation();
        }
    }

    /**
     * Sends an edited entity to the server, and the answer arrives in onComplete or onError.
     */
    private void saveEntity(Entity2 userInfo) {
        entityManager.updateEntity(userInfo, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Carousel taps open the slide show at the tapped page.
     */
    @Override
    public void onImageClick(CommodityImage image, int position) {
        openSlideShow(position);
    }

    /**
     * State kept apart from the views: the two forms of the shop (either may be null), refresh
     * flags set by bus events, and lists loaded from the server.
     */
    private static class EntityData extends FragmentState {
        private boolean mNeedRefreshEntityInfo;
        private boolean mNeedRefreshPublicMessage;
        private Entity2 mEntityInfo;
        private EntityDetail mEntityDetailInfo;
        /**
         * Filled from PublicMessageList answers, keeping only messages with a nonzero status.
         */
        private ArrayList<PublicMessage> mPublicMessages;
        /**
         * Items shown in the latest-messages pager, null until loaded or restored.
         */
        private ArrayList<LatestItem> wnLatestCategory;
        private ProductInfo[] wnBookQuery;
    }

    private int[] modeTypes = {PRIMARY_TAB, SECONDARY_TAB};

    /**
     * Bus event for location becoming available. When attached, it redraws the location line and
     * may move the map.
     */
    @Subscribe
    public void locationInitialized(EmptyTagOne e) {
        if (isAttachedToActivity()) {
            refreshLocation();
        }
    }

    /**
     * Does nothing until the tracker is ready. Outside test mode, it writes the place name with
     * the my_address prefix. For a shop whose fixed flag is 0 or below, it moves the map to the
     * user's position with the mobile-business bubble. That check reads mEntityInfo, so a page
     * holding only an EntityDetail depends on test mode here.
     */
    public void refreshLocation() {
        if (LocationTracker.getInstance().isReady()) {
            if (WNBaseApplication.getInstance().isTestMode()) {
                Log.d("EntityInfoFragment", "refreshEntityInfo");
            } else {
                if (!TextUtils.isEmpty(LocationTracker.getInstance().getPlaceName()))
                    currentLocationText.setText(getString(R.string.my_address)
                            + LocationTracker.getInstance().getPlaceName());

                if (getEntityData().mEntityInfo.isEntity_is_fixed() <= 0)
                    moveCameraToZoom(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude(), R.drawable.ic_bubble_mobilebusiness);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The unregister is wrapped so an exception from the bus does not stop super.onDestroyView
        // from running.
        try {
            // 注销事件订阅
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

}
