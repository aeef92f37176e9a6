/*
 * Shows the detail page for one reservable product. onCreate copies the ProductInfo from the
 * arguments into the fragment state. onCreateView builds the image slider and finds the views, and
 * every onResume fills in the text, star ratings, category icon and a nested hot-products
 * fragment. Clicks open the shop page, the dialer, a chat, the comments page or the order flow.
 * Actions that need an account are wrapped in requireLogin, so the same action runs once login
 * completes. Ordering is allowed only when the current time falls inside the booking window that
 * parseTime turns into epoch milliseconds.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.CategoryManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import customer.account.AppSession;
import customer.listener.OnCompleteListener;
import customer.entity.AccountInfo;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.model.EntityInfo;
import customer.model.ProductInfo;
import customer.order2.TradeStatusResult;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * @Description:  预约详情界面
 */
public class ReservationDetialFragment extends CustomLocationMapFragment implements View.OnClickListener, HttpDataManager.HttpCallback{
    /**
     * Text views for the product itself. initViews looks them up and bindData fills them.
     */
    private TextView nameView, descView, priceView, distributionModeView, deliveryTimeView,
            buyStartTimeView, locationView, purchaseInfoView, usageNotesView, commentView;
    public TextView itemTitle;
    private ImageView reservationStarOne, reservationStarTwo, reservationStarThree, reservationStarFour, reservationStarFive;
    /**
     * Views for the owning shop's card: its image, name, five rating stars, category icon and
     * distance.
     */
    public ImageView itemImage, starOne, starTwo, starThree, starFour, starFive, secImage,
            categoryImage, cardImage, attentionImage, disImage;
    private TextView scoreView;
    public TextView distanceView;

    // 前面五颗星
    ImageView[] reservationStars, starViews;

    /**
     * Tapping either icon is handled in onClick: the phone icon dials the shop and the letter icon
     * opens a chat with the shop's owner account.
     */
    private ImageView cellPhoneIcon, privateLetterIcon;
    public TextView keywordOne, keywordTwo, attentionCount;
    private Button buyButton;
    private LinearLayout productPanel;

    /**
     * Created in onCreate, and only when the state holds a product.
     */
    private CategoryManager mapManager;

    public LinearLayout feedbackPane;//反馈
    /**
     * Image carousel. initPager sizes it and gives it the product images, initViews starts it,
     * bindData starts auto-scroll and onPause and onDestroyView stop it.
     */
    private SlideAutoViewPager slidePager;
    /**
     * One indicator ImageView per carousel image, and at least one. They are handed to
     * slidePager.init together with bottomPane.
     */
    private List<View> dotViews;
    private LinearLayout bottomPane;
    /**
     * The loader and its options are built in onCreate only when a product exists. initPager and
     * bindData pass them on when they load images.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Cancelled with interruption in onStop and cleared so a later stop does nothing.
     */
    private AsyncTask asyncTask;

    /**
     * Puts the product into the arguments under "reservation_detial", which onCreate reads back,
     * along with map flags, the product coordinates and the shop's country. The product's entity
     * info is dereferenced here, so it must not be null.
     */
    public static ReservationDetialFragment newInstance(
            ProductInfo wnReservation,
            ReservationDetailsActivity activity) {
        ReservationDetialFragment fragment = new ReservationDetialFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("reservation_detial", wnReservation);
        fragment.setArguments(bundle);
        bundle.putSerializable("reservation_detial", wnReservation);
        bundle.putBoolean("mark", true);
        bundle.putDouble("lat", wnReservation.getProduct_lat());
        bundle.putDouble("lng", wnReservation.getProduct_lon());
        bundle.putBoolean("picking_location", false);
        bundle.putBoolean("header", false);
        bundle.putString("country", wnReservation.getReservationEntityInfo().getEntity_country());
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Casts the shared fragment state. This holds because createState always returns a
     * ReservationState.
     */
    public ReservationState getState() {
        return (ReservationState) getFragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product is read from the arguments only on a fresh creation. When a saved-state
        // bundle exists, the value already in the state object is kept.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                getState().wnReservation = (ProductInfo) getArguments().getSerializable("reservation_detial");
            }
        }

        // Image options: rounded corners of the tiny corner radius, the emptydate drawable while
        // loading and on failure, and caching in memory and on disk.
        if (getState().wnReservation != null) {
            imageLoader = ImageLoader.getInstance();
            displayOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
                    .cacheInMemory(true).cacheOnDisk(true).build();
            mapManager = new CategoryManager(getAppContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs here, after onCreate, so initPager can read the product and the image
        // loader that onCreate prepared.
        View view = inflater.inflate(R.layout.reservation_details_item, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on every resume refreshes the texts, replaces the hot-products child fragment
        // and restarts the carousel each time the page returns to the foreground.
        bindData();
    }

    @Override
    public void onPause() {
        // Stops the auto-scroll before the fragment pauses. It is paired with the startAutoScroll
        // call at the end of bindData.
        slidePager.stopAutoScroll();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != asyncTask) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        slidePager.stopAutoScroll();
        super.onDestroyView();
    }

    /**
     * initPager must come first, because it assigns slidePager, bottomPane and dotViews, which
     * slidePager.init uses at the end of this method. The star arrays are filled only after the
     * star views have been found.
     */
    private void initViews(View layout) {
        initPager(layout);
        nameView = (TextView) layout.findViewById(R.id.reservation_name);
        itemImage = (ImageView) layout.findViewById(R.id.item_img);
        itemTitle = (TextView) layout.findViewById(R.id.item_title);
        starOne = (ImageView) layout.findViewById(R.id.star_one);
        starTwo = (ImageView) layout.findViewById(R.id.star_two);
        starThree = (ImageView) layout.findViewById(R.id.star_three);
        starFour = (ImageView) layout.findViewById(R.id.star_four);
        starFive = (ImageView) layout.findViewById(R.id.star_five);
        categoryImage = (ImageView) layout.findViewById(R.id.category_image);
        secImage = (ImageView) layout.findViewById(R.id.sec_image);
        cardImage = (ImageView) layout.findViewById(R.id.card_image);
        keywordOne = (TextView) layout.findViewById(R.id.keyword_one);
        keywordTwo = (TextView) layout.findViewById(R.id.keyword_two);
        attentionImage = (ImageView) layout.findViewById(R.id.attention_image);
        attentionCount = (TextView) layout.findViewById(R.id.attention_count);
        disImage = (ImageView) layout.findViewById(R.id.dis_image);
        distanceView = (TextView) layout.findViewById(R.id.distance_tv);
        descView = (TextView) layout.findViewById(R.id.reservation_detail_desc);
        priceView = (TextView) layout.findViewById(R.id.purchase_reservation_price);
        cellPhoneIcon = (ImageView) layout.findViewById(R.id.cell_phone);
        privateLetterIcon = (ImageView) layout.findViewById(R.id.private_letter);
        buyButton = (Button) layout.findViewById(R.id.buy_immediately);
        locationView = (TextView) layout.findViewById(R.id.reservation_location);
        commentView = (TextView) layout.findViewById(R.id.reservation_comment);
        purchaseInfoView = (TextView) layout.findViewById(R.id.purchase_info);
        feedbackPane = (LinearLayout) layout.findViewById(R.id.reservation_item_detail_feedback_pane);
        reservationStarOne = (ImageView) layout.findViewById(R.id.reservation_star1);
        reservationStarTwo = (ImageView) layout.findViewById(R.id.reservation_star2);
        reservationStarThree = (ImageView) layout.findViewById(R.id.reservation_star3);
        reservationStarFour = (ImageView) layout.findViewById(R.id.reservation_star4);
        reservationStarFive = (ImageView) layout.findViewById(R.id.reservation_star5);
        usageNotesView = (TextView) layout.findViewById(R.id.usage_notes);
        productPanel = (LinearLayout) layout.findViewById(R.id.product_penal);
        deliveryTimeView = (TextView) layout.findViewById(R.id.delivery_time);
        buyStartTimeView = (TextView) layout.findViewById(R.id.buy_start_time);
        distributionModeView = (TextView) layout.findViewById(R.id.distribution_mode);
        scoreView = (TextView) layout.findViewById(R.id.score);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Every listener points to this fragment, and onClick tells the sources apart by view id.
        productPanel.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        privateLetterIcon.setOnClickListener(this);
        cellPhoneIcon.setOnClickListener(this);
        feedbackPane.setOnClickListener(this);
        fillReservationStars();
        fillStarViews();

        // Hands the dots, the bottom pane, the item layout, the dot id and the focused and normal
        // dot drawables to the carousel.
        slidePager.init(getActivity(), dotViews, 3000, bottomPane,
                R.layout.slide_bottom_items, R.id.bottom_dot,
                R.drawable.dot_focus, R.drawable.dot_normal);
    }

    /**
     * Does nothing beyond restarting the carousel when the state holds no product.
     */
    private void bindData() {
        ProductInfo wnReservation = getState().wnReservation;
        if (wnReservation != null) {
            descView.setText(wnReservation.getProduct_desc());

            // The price string is parsed as a double and shown with two decimals, for example
            // "12.5" becomes "￥12.50". A non-numeric price throws NumberFormatException.
            String price = String.format("%.2f",Double.parseDouble(wnReservation.getProduct_price()));
            priceView.setText("￥"+price);

            nameView.setText(wnReservation.getProduct_name());

            commentView.setText("评论（" + wnReservation.getProduct_comment_count() + ")");
            // Any nonzero home-service flag selects the home-service label, and zero selects the
            // in-store label.
            if (wnReservation.getProduct_is_home_service() != 0) {
                distributionModeView.setText("服务方式：上门服务");
            } else {
                distributionModeView.setText("服务方式：到店服务");
            }

            // A service-time flag of 0 labels the window as today, 1 as the second working day,
            // and any other value as the third working day. Each label is followed by the start
            // and end times joined by "~".
            if (wnReservation.getBooking_service_time_flag() == 0) {
                deliveryTimeView.setText("服务起止时间段：今天 " + wnReservation.getBooking_service_start_time() + "~" + wnReservation.getBooking_service_end_time());
            } else if (wnReservation.getBooking_service_time_flag() == 1) {
                deliveryTimeView.setText("服务起止时间段：第二个工作日 " + wnReservation.getBooking_service_start_time() + "~" + wnReservation.getBooking_service_end_time());
            } else {
                deliveryTimeView.setText("服务起止时间段：第三个工作日 " + wnReservation.getBooking_service_start_time() + "~" + wnReservation.getBooking_service_end_time());
            }

            buyStartTimeView.setText("服务预约时间：" + wnReservation.getBooking_start_time() + "~" + wnReservation.getBooking_end_time());

            // The comment count is compared as the string "0". With no comments, the score reads
            // "未评价" and all five stars are empty. Otherwise the average-stars string is shown and
            // parsed with Double.valueOf to draw the stars.
            if (!wnReservation.getProduct_comment_count().equals("0")) {
                scoreView.setText(wnReservation.getProduct_avg_stars());
                // 设置星
                setStars(Double.valueOf(wnReservation.getProduct_avg_stars()), reservationStars);
            } else {
                scoreView.setText("未评价");
                reservationStarOne.setImageResource(R.drawable.ic_star_empty);
                reservationStarTwo.setImageResource(R.drawable.ic_star_empty);
                reservationStarThree.setImageResource(R.drawable.ic_star_empty);
                reservationStarFour.setImageResource(R.drawable.ic_star_empty);
                reservationStarFive.setImageResource(R.drawable.ic_star_empty);
            }
            // The hot-products child fragment gets the shop id, the coordinates as strings, the
            // product id parsed to an int and product type 2. Using replace with a fixed tag means
            // repeated resumes swap the fragment instead of stacking copies.
            FragmentManager fm = getChildFragmentManager();
            EntityHotProductFragment fragment = new EntityHotProductFragment();
            Bundle bundle = new Bundle();
            bundle.putString("entity_id", wnReservation.getReservationEntityInfo().entity_id + "");
            bundle.putString("lat", wnReservation.getProduct_lat() + "");
            bundle.putString("lng", wnReservation.getProduct_lon() + "");
            bundle.putInt("product_id", Integer.valueOf(wnReservation.getProduct_id()));
            bundle.putInt("product_type", 2);
            fragment.setArguments(bundle);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.hotProduct_container, fragment, "entity_hot_product");
            ft.commit();

            // Fills the shop card: its name, the product's usage notes, the shop's average stars,
            // the distance and the category icon.
            if (wnReservation.getReservationEntityInfo() != null) {
                EntityInfo info = wnReservation.getReservationEntityInfo();
                itemTitle.setText(info.getEntity_name());
                usageNotesView.setText(wnReservation.getProduct_note());
                // 设置五个星
                setStars(Double.valueOf(info.getEntity_avg_stars()), starViews);

                distanceView.setText(wnReservation.getDistance());
                setCategoryIcon(info.getEntity_category_code());

                // Loads the first shop image's normal-size URL, expanded by
                // ImageUrlHelper.toFullUrl. With no images, the emptydate placeholder is shown
                // instead.
                if (info.getEntityImageList() != null && info.getEntityImageList().size() > 0) {
                    String url = info.getEntityImageList().get(0).getImg_normal();
                    Log.d("DetialFragment", "image url is : " + url);
                    imageLoader.displayImage(ImageUrlHelper.toFullUrl(url), itemImage, displayOptions);
                } else {
                    itemImage.setImageResource(R.drawable.emptydate);
                }
            }
        }

        // Runs whether or not a product was bound, and balances the stopAutoScroll in onPause.
        slidePager.startAutoScroll();
    }

    /**
     * Maps a shop category code to its icon through an if-else chain. Any code not listed, such as
     * 107, falls through to the final branch and its icon.
     */
    private void setCategoryIcon(int category) {
        if (category == 102) { // 餐饮
            categoryImage.setImageResource(R.drawable.shop_cate);
        } else if (category == 103) { // 休闲娱乐
            categoryImage.setImageResource(R.drawable.shop_recreation);
        } else if (category == 104) { // 购物
            categoryImage.setImageResource(R.drawable.shop_shopping);
        } else if (category == 105) { // 家政服务
            categoryImage.setImageResource(R.drawable.shop_housekeeping);
        } else if (category == 106) { // 家庭教育
            categoryImage.setImageResource(R.drawable.shop_family_education);
        } else if (category == 108) { // 服务
            categoryImage.setImageResource(R.drawable.shop_service);
        } else if (category == 112) { // 健身
            categoryImage.setImageResource(R.drawable.shop_body_building);
        } else if (category == 113) { // 其他
            categoryImage.setImageResource(R.drawable.shop_else);
        } else if (category == 114) { // 特产
            categoryImage.setImageResource(R.drawable.shop_produce);
        } else if (category == 115) { // 早点
            categoryImage.setImageResource(R.drawable.shop_breakfast);
        } else if (category == 116) { // 水果
            categoryImage.setImageResource(R.drawable.shop_fruit);
        } else if (category == 117) { // 蔬菜
            categoryImage.setImageResource(R.drawable.shop_vegetables);
        } else if (category == 118) { // 生鲜
            categoryImage.setImageResource(R.drawable.shop_shengxian);
        } else if (category == 201) { // 家教
            categoryImage.setImageResource(R.drawable.shop_jiajiao);
        } else if (category == 202) { // 美甲
            categoryImage.setImageResource(R.drawable.shop_meijia);
        } else if (category == 203) { // 按摩
            categoryImage.setImageResource(R.drawable.shop_anmo);
        } else if (category == 204) { // K歌
            categoryImage.setImageResource(R.drawable.shop_kge);
        } else if (category == 205) { // 运动
            categoryImage.setImageResource(R.drawable.shop_yundong);
        } else if (category == 206) {
            categoryImage.setImageResource(R.drawable.shop_banwan);
        } else {// 电工
            categoryImage.setImageResource(R.drawable.shop_diangong);
        }
    }

    /**
     * The carousel is sized to the full screen width and three quarters of that as its height, for
     * example 1080 px wide gives 3 * 1080 / 4 = 810 px high. Integer division applies after the
     * multiplication.
     */
    private void initPager(View layout) {
        slidePager = (SlideAutoViewPager) layout.findViewById(R.id.slide_pager);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = slidePager.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = 3 * dm.widthPixels / 4;
        slidePager.setLayoutParams(params);

        bottomPane = (LinearLayout) layout.findViewById(R.id.bottompane);
        List<String> imageUrls = null;
        // Starts at 1 so one dot exists even when there is no product or no image. With images, it
        // becomes the image count.
        int count = 1;
        if (null != getState().wnReservation) {
            String[] images = getState().wnReservation.getProduct_images();
            // Arrays.asList wraps the product's image array, and the carousel receives those URLs
            // only when the list is non-empty.
            imageUrls = Arrays.asList(images);
            if (imageUrls != null && imageUrls.size() > 0) {
                count = imageUrls.size();
                slidePager.setImages(imageLoader, displayOptions, imageUrls);
            }
        }

        // 小点点
        dotViews = new ArrayList<View>(count);
        // Each dot is a wrap-content ImageView scaled FIT_XY. The carousel receives them through
        // init and sets their drawables.
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(getActivity());
            LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            image.setLayoutParams(la);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            dotViews.add(image);
        }
    }

    /**
     * Converts a rating into full, half and empty star icons. floor gives the number of full
     * stars, and a half star is added when rounding goes above that. For example, 3.6 gives floor
     * 3 and round 4, so three full, one half and one empty star. 3.4 gives three full and two
     * empty. Values of 5 or more fill all five.
     */
    private void setStars(double stars, ImageView[] views) {
        // 获取实心星星数量
        int filledStars = 0;
        boolean hasEmpty = false;
        int starFilled = R.drawable.ic_star_full;
        int starEmpty = R.drawable.ic_star_empty;
        int starHalfFilled = R.drawable.ic_star_half;

        double temp = stars;
        filledStars = (int) Math.floor(temp);
        if ((int) Math.round(temp) > filledStars) {
            hasEmpty = true;
        }

        for (int i = 0; i < views.length; i++) {
            if (i < filledStars) {
                views[i].setImageResource(starFilled);
            } else if (hasEmpty) {
                views[i].setImageResource(starHalfFilled);
                // Clearing the flag after the first half star keeps it to at most one half star.
                hasEmpty = false;
            } else {
                views[i].setImageResource(starEmpty);
            }
        }
    }

    // 将前5颗星加入到数组中
    private void fillReservationStars() {
        // The array is allocated once but refilled on every initViews, so after the view is
        // rebuilt it points at the current star views and not at views from the old layout.
        if (reservationStars == null) {
            reservationStars = new ImageView[5];
        }
        reservationStars[0] = reservationStarOne;
        reservationStars[1] = reservationStarTwo;
        reservationStars[2] = reservationStarThree;
        reservationStars[3] = reservationStarFour;
        reservationStars[4] = reservationStarFive;
    }

    private void fillStarViews() {
        if (starViews == null) {
            starViews = new ImageView[5];
        }
        starViews[0] = starOne;
        starViews[1] = starTwo;
        starViews[2] = starThree;
        starViews[3] = starFour;
        starViews[4] = starFive;
    }

    /**
     * canOrder is used only by the buy button branch and stays false for every other click.
     */
    @Override
    public void onClick(View v) {
        boolean canOrder = false;

        // Opens the shop page for the product's entity. A logged-out user first goes through
        // requireLogin, and the same intent is started from its completion callback.
        if (v.getId() == R.id.product_penal) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent(context, EntityActivity.class);
                        intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
                        startActivity(intent);
                    }
                });
            } else {
                Intent intent = new Intent(context, EntityActivity.class);
                intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
                startActivity(intent);
            }
        } else if (v.getId() == R.id.cell_phone) {
            // Dials only a non-empty shop phone number and shows the invalid-number toast
            // otherwise.
            String phone = getState().wnReservation.getReservationEntityInfo().getEntity_cellphone();
            if (!TextUtils.isEmpty(phone)) {
                PhoneUtil.dial(getActivity(), phone);
            } else {
                showToast(getString(R.string.invalid_phone_num));
            }
        } else if (v.getId() == R.id.private_letter) {

            // The remote account id, shop id and name are computed before the login check and held
            // in finals, so the login callback and the direct path use the same values. Both parse
            // the ids with Integer.valueOf.
            final int remoteAccountId = Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id());
            final int entityId = Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_id());
            final String remoteName = getState().wnReservation.getReservationEntityInfo().getEntity_name();
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        AccountInfo account = AppSession.getInstance().getAccountInfo();
                        if (account != null) {
                            // Auto-connect is enabled for the local and remote accounts before
                            // ChattingActivity starts. Nothing happens when the session has no
                            // account info.
                            XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(account.getAccountId()), remoteAccountId, entityId);
                            Intent intent = new Intent(getActivity(), ChattingActivity.class);
                            intent.putExtra("local_account_id", Integer.parseInt(account.getAccountId()));
                            intent.putExtra("remote_account_id", remoteAccountId);
                            intent.putExtra("entity_id", entityId);
                            intent.putExtra("remote_name", remoteName);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                AccountInfo account = AppSession.getInstance().getAccountInfo();
                if (account != null) {
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(account.getAccountId()), remoteAccountId, entityId);
                    Intent intent = new Intent(getActivity(), ChattingActivity.class);
                    intent.putExtra("local_account_id", Integer.parseInt(account.getAccountId()));
                    intent.putExtra("remote_account_id", remoteAccountId);
                    intent.putExtra("entity_id", entityId);
                    intent.putExtra("remote_name", remoteName);
                    startActivity(intent);
                }
            }
        } else if (v.getId() == R.id.buy_immediately) {
            // Compares today's date with the product's start date as "yyyy-MM-dd" strings. The
            // start time is stored in seconds, so it is multiplied by 1000 to get milliseconds.
            SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
            long start = Long.valueOf(getState().wnReservation.getProduct_start_time()) * 1000;
            String beginTime = dff.format(new Date());
            //预定开始与结束时间
            String bookingBeginTime = getState().wnReservation.getBooking_start_time();
            String bookingEndTime = getState().wnReservation.getBooking_end_time();
            //从1970 1月1日到现在的毫秒数
            long nowTime = new Date().getTime();

            //开始预约的起始时间与结束时间
            long bookingBegin = parseTime(bookingBeginTime, false);
            // Both booking bounds become today's epoch milliseconds at the given "HH:mm". An empty
            // string becomes 0.
            long bookingEnd = parseTime(bookingEndTime, false);

            String endTime = dff.format(new Date(start));

            // On the product's start date the current time must be past the booking start. When
            // the start string sorts before the end string, the time must also be before the end,
            // for example 09:00–18:00 allows 10:00 and rejects 19:00. Otherwise any time after the
            // start is accepted.
            if (beginTime.compareTo(endTime) == 0) {//当天
                if (bookingBegin < nowTime) {
                    if (bookingBeginTime.compareTo(bookingEndTime) < 0) {
                        if (nowTime < bookingEnd) {
                            canOrder = true;
                        } else {
                            canOrder = false;
                        }
                    } else {
                        canOrder = true;
                    }
                } else {
                    canOrder = false;
                }
            } else {
                // On other days a start string that sorts after the end is treated as a window
                // crossing midnight, for example 22:00–02:00. It accepts times before the end or
                // after the start, so 23:00 is allowed and 12:00 is rejected. A normal window
                // needs the time strictly between its bounds.
                if (bookingBeginTime.compareTo(bookingEndTime) > 0) {
                    if (nowTime < bookingEnd || bookingBegin < nowTime) {
                        canOrder = true;
                    } else {
                        canOrder = false;
                    }
                } else {
                    if (bookingBegin < nowTime && nowTime < bookingEnd) {
                        canOrder = true;
                    } else {
                        canOrder = false;
                    }
                }
            }

            // Ordering needs a login and is refused when the shop's owner account id equals the
            // buyer's own account id. Otherwise the host, which must be a
            // ReservationDetailsActivity, shows the sub-order fragment without its second option.
            if (canOrder) {
                if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            int entityAccountid = Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id());
                            if (entityAccountid == Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())) {
                                showToast(getString(R.string.order_purchase_invalid_self));
                            } else
                                ((ReservationDetailsActivity) getActivity()).showSubOrderFragment(getState().wnReservation, false);
                        }
                    });
                } else {
                    int entityAccountid = Integer.valueOf(getState().wnReservation.getReservationEntityInfo().getEntity_account_id());
                    if (entityAccountid == Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())) {
                        showToast(getString(R.string.order_purchase_invalid_self));
                    } else
                        ((ReservationDetailsActivity) getActivity()).showSubOrderFragment(getState().wnReservation, false);
                }
            } else {
                // Shown whenever the time checks above leave canOrder false.
                showToast("服务不在预约时间段");
            }
        } else if (v.getId() == R.id.reservation_item_detail_feedback_pane) {
            // Opens the comments page with the shop id, the product id and comment type 1. It
            // needs a login and starts nothing when the state holds no product.
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent(context, CommentsActivity.class);
                        if (getState().wnReservation != null) {
                            intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
                            intent.putExtra("product_id", getState().wnReservation.getProduct_id());
                            intent.putExtra("comment_type", 1);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                Intent intent = new Intent(context, CommentsActivity.class);
                if (getState().wnReservation != null) {
                    intent.putExtra("entity_id", getState().wnReservation.getReservationEntityInfo().getEntity_id());
                    intent.putExtra("product_id", getState().wnReservation.getProduct_id());
                    intent.putExtra("comment_type", 1);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Turns an "HH:mm" string into epoch milliseconds for that time today, with seconds set to 0,
     * for example "08:30" gives today at 08:30:00. isNextDay adds one to the day of month, and
     * Calendar's lenient mode rolls that over into the next month when needed. An empty or null
     * string returns 0.
     */
    private long parseTime(String time, boolean isNextDay) {
        long timeInMilli = 0;
        if (TextUtils.isEmpty(time))
            return timeInMilli;

        Calendar calendar = Calendar.getInstance();
        String[] args = time.split(":");
        int hour = Integer.parseInt(args[0]);
        int minute = Integer.parseInt(args[1]);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), (isNextDay ? 1 : 0) + calendar.get(Calendar.DATE), hour, minute, 0);
        timeInMilli = calendar.getTimeInMillis();
        return timeInMilli;
    }

    /**
     * Fragment state that holds the product shown by this page. It is filled from the arguments in
     * onCreate.
     */
    private static class ReservationState extends FragmentState {
        private ProductInfo wnReservation;
    }

    /**
     * Supplies the state subclass that getState casts to.
     */
    @Override
    protected FragmentState createState() {
        return new ReservationState();
    }

    /**
     * Nothing needs to happen when a request starts.
     */
    @Override
    public void onStart2(String key) {

    }

    /**
     * Reacts only to the "coupons_query_with_id" key, compared without regard to case. On failure
     * it shows the server's message, or the purchase-failure string when that message is null. On
     * success it opens the sub-order fragment in the host activity.
     */
    @Override
    public void onComplete(String key, Boolean isNetworkOk, String message, Object result) {
        if (key.equalsIgnoreCase("coupons_query_with_id")) {
            if (!isNetworkOk) {
                if (null != message) {
                    showToast(message);
                } else {
                    showToast(getString(R.string.seckill_purchase_failure));
                }
            } else {
                TradeStatusResult result1 = (TradeStatusResult) result;
                ((ReservationDetailsActivity) getActivity()).showSubOrderFragment(getState().wnReservation, false);
            }
        }
    }

    @Override
    public void onError(String key, int errorCode) {
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }
}
