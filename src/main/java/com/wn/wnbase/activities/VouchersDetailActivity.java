/*
 * Shows one coupon and its merchant, loaded by the coupon id passed in the intent. onCreate builds
 * the views and image options, then on a fresh start asks VouchersManager for the coupon with the
 * current location, passing itself as a weakly held callback. onStart2 shows a loading state, and
 * onComplete stores the returned coupon in the VouchersState persistence object and calls
 * bindData, which fills the views, sets click handlers and adds a map fragment. Because the coupon
 * lives in that persistence object, a recreated activity can rebind without a new request.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.VouchersManager;

import customer.coupon.model2.Coupon;
import com.wn.customer.R;
import customer.coupon.response.CouponResponse;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VouchersDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private ImageView voucherImage;
    private TextView voucherName, favorablePrice, originalPrice, stockText;
    private TextView descText, validityText, noticeText;
    private RelativeLayout commentLayout;
    private TextView commentsNumText, scoreText;
    private RatingBar scoreBar;

    protected RelativeLayout merchantLayout;
    private ImageView merchantImage;
    private TextView merchantName;
    private LinearLayout merchantTags;
    private RatingBar merchantScoreBar;
    private TextView merchantScoreText;
    private LinearLayout merchantFeatures;
    private TextView distanceText;
    private ImageView categoryImage;
    private TextView favoritesText;

    /**
     * Created in onCreate with the lifecycle tracker; the coupon query it sends reports back
     * through onStart2, onComplete and onError on this activity.
     */
    private VouchersManager voucherManager;
    /**
     * Wraps the container layout and switches between STATE_LOADING while a request runs and
     * STATE_NULL once it ends, whether it succeeded or failed.
     */
    private StateView stateLayout;
    /**
     * Shared by the coupon image and the merchant image: rounded corners, the same placeholder
     * while loading or for an empty URI, and caching in memory and on disk.
     */
    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vouchers_detail);
        initActionBar();
        setTitle("代金券详情");
        initViews();

        voucherManager = new VouchersManager(getLifecycleTracker());
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
        // The request is sent only on a fresh start. On recreation this method sends nothing and
        // binds the coupon already kept in the persistence object, if any.
        if (savedInstanceState == null) {
            // Starts in the idle state; onStart2 switches to loading once the manager reports that
            // the request began.
            stateLayout.setState(StateView.State.STATE_NULL);
            // The launcher must supply coupon_id; the same value is later passed on to the
            // comments screen.
            String id = getIntent().getStringExtra("coupon_id");
            double lat = LocationTracker.getInstance().getLatitude();
            double lon = LocationTracker.getInstance().getLongitude();
            // Longitude is passed before latitude here, the reverse of the order in which they are
            // read above.
            voucherManager.verifyVouchers(id,lon,lat,  new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (getVouchers() != null) {
            bindData();
        }
    }

    /**
     * The cast holds because createPersistence returns a VouchersState.
     */
    protected VouchersState getVouchersState() {
        return (VouchersState) getPersistence();
    }

    /**
     * Returns null until a successful query has stored a coupon, which is why onCreate checks it
     * before rebinding.
     */
    protected Coupon getVouchers() {
        return getVouchersState().wnVouchers;
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new VouchersState();
    }

    private void initViews() {
        stateLayout = new StateView(this, (RelativeLayout) findViewById(R.id.container));

        voucherImage = (ImageView) findViewById(R.id.vouchers_image);
        // Sizes the coupon image to the full screen width at a 4:3 ratio; integer division
        // truncates, e.g. a 1080-pixel-wide screen gives 1080 × 810.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp = voucherImage.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = dm.widthPixels * 3 / 4;
        voucherImage.setLayoutParams(lp);

        voucherName = (TextView) findViewById(R.id.vouchers_name);
        favorablePrice = (TextView) findViewById(R.id.vouchers_favorable_price);
        originalPrice = (TextView) findViewById(R.id.vouchers_original_price);
        stockText = (TextView) findViewById(R.id.vouchers_stock);

        descText = (TextView) findViewById(R.id.vouchers_desc);
        validityText = (TextView) findViewById(R.id.vouchers_validity_period);
        noticeText = (TextView) findViewById(R.id.vouchers_notice);

        commentLayout = (RelativeLayout) findViewById(R.id.layout_comment);
        commentsNumText = (TextView) findViewById(R.id.vouchers_comments_num);
        scoreText = (TextView) findViewById(R.id.vouchers_score);

        scoreBar = (RatingBar) findViewById(R.id.vouchers_score_rb);

        merchantLayout = (RelativeLayout) findViewById(R.id.layout_merchant);
        merchantImage = (ImageView) findViewById(R.id.merchant_image);
        merchantName = (TextView) findViewById(R.id.merchant_name);
        merchantTags = (LinearLayout) findViewById(R.id.merchant_tags);
        merchantScoreBar = (RatingBar) findViewById(R.id.merchant_score_rb);
        merchantScoreText = (TextView) findViewById(R.id.merchant_score);
        merchantFeatures = (LinearLayout) findViewById(R.id.merchant_features);
        distanceText = (TextView) findViewById(R.id.merchant_distance);
        favoritesText = (TextView) findViewById(R.id.merchant_favorites);

        categoryImage = (ImageView) findViewById(R.id.category_image);
    }

    /**
     * Needs a loaded coupon with a non-null entity, since getCoupon_entity() is used without
     * checks. It is called after a successful "query_vouchers_id" response or on recreation with a
     * loaded coupon. A map fragment is added to map_container only if none is tagged "map" yet.
     */
    protected void bindData() {
        final Coupon voucher = getVouchersState().wnVouchers;
        // A null or empty image array falls back to the placeholder drawable; otherwise only the
        // first image is shown.
        if (voucher.getCoupon_images() == null || voucher.getCoupon_images().length == 0 ) {
            voucherImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
        } else {
            ImageLoader.getInstance().displayImage(ImageUrlHelper.getImageUrl(voucher.getCoupon_images()[0]), voucherImage, imageOptions);
        }
        voucherName.setText(voucher.getCoupon_name());
        // Prices arrive as strings and must parse as numbers, because formatPrice hands them to
        // Double.parseDouble.
        favorablePrice.setText(getString(
                R.string.placeholder_price,
                formatPrice(voucher.getCoupon_present_price())));
        originalPrice.setText(getString(
                R.string.placeholder_price,
                formatPrice(voucher.getCoupon_cost_price())));
        // setFlags replaces all paint flags, including anti-aliasing, so anti-aliasing is turned
        // back on right after the strike-through is set.
        originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPrice.getPaint().setAntiAlias(true);
        // Remaining stock is the total amount minus the amount bought, e.g. 100 − 37 shows 63.
        stockText.setText(
                getString(
                        R.string.placeholder_stock,
                        voucher.getCoupon_amount() - voucher.getCoupon_purchased_amount()));

        descText.setText(voucher.getCoupon_desc());
        setCategoryIcon(voucher.getCoupon_entity().getEntity_category_code());
        // The coupon times are in seconds while Date takes milliseconds; the long literal keeps
        // the product in long arithmetic so it cannot overflow int.
        long start = voucher.getCoupon_start_time() * 1000L;
        long end = voucher.getCoupon_end_time() * 1000L;
        // Formats in the device's default time zone, so the shown dates can shift by a day
        // depending on where the phone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String timeStr = getString(R.string.placeholder_validity_period, sdf.format(new Date(start)),
                sdf.format(new Date(end)));
        validityText.setText(timeStr);
        noticeText.setText(voucher.getCoupon_notice());
        commentsNumText.setText(getString(R.string.placeholder_comments_num, voucher.getCoupon_comment_count()));
        // The text and the bar use the same one-decimal rounding, so both show e.g. 3.5 for an
        // average of 3.46.
        scoreText.setText("" + scaleRating(voucher.getCoupon_avg_stars()));
        scoreBar.setRating(scaleRating(voucher.getCoupon_avg_stars()));

        // The comments screen can be opened only when there is at least one comment; with zero
        // comments the layout gets no click listener.
        if (voucher.getCoupon_comment_count() > 0) {
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(VouchersDetailActivity.this, TicketCommentsActivity.class);
                    intent.putExtra("coupon_id", voucher.getCoupon_id());
                    // The entity id is sent here as a string, while the merchant click below sends
                    // it in the type returned by getEntity_id.
                    intent.putExtra("entity_id", "" + voucher.getCoupon_entity().getEntity_id());
                    startActivity(intent);
                }
            });
        }
        // On recreation the fragment manager restores the tagged map, so the tag check keeps a
        // second map from being stacked when bindData runs again.
        if (getFragmentManager().findFragmentByTag("map") == null) {
            getFragmentManager().beginTransaction().add(
                    R.id.map_container,
                    createMapFragment(voucher.getCoupon_lat(), voucher.getCoupon_lon()),
                    "map").commit();
        }

        merchantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VouchersDetailActivity.this, EntityActivity.class);
                // Reads the coupon when the click happens, through getVouchers, rather than from
                // the local captured when the data was bound.
                intent.putExtra("entity_id", getVouchers().getCoupon_entity().getEntity_id());
                startActivity(intent);
            }
        });

        // The same empty-array fallback as the coupon image; otherwise the normal-size variant of
        // the first entity image is loaded.
        if (voucher.getCoupon_entity().getEntity_images() == null || voucher.getCoupon_entity().getEntity_images().length == 0) {
            merchantImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
        } else {
            ImageLoader.getInstance().displayImage(
                    ImageUrlHelper.getImageUrl(voucher.getCoupon_entity().getEntity_images()[0].getImg_normal()),
                    merchantImage, imageOptions);
        }
        merchantName.setText(voucher.getCoupon_entity().getEntity_name());
        merchantScoreBar.setRating(scaleRating(voucher.getCoupon_entity().getEntity_avg_stars()));
        merchantScoreText.setText("" + scaleRating(voucher.getCoupon_entity().getEntity_avg_stars()));

        distanceText.setText(voucher.getDistance());
    }

    /**
     * new BigDecimal(double) works on the exact binary value and HALF_UP then rounds to one
     * decimal, e.g. 4.25 becomes 4.3 and 3.46 becomes 3.5.
     */
    private float scaleRating(double stars) {
        BigDecimal bd = new BigDecimal(stars);
        return bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Prints at least one integer digit and exactly two decimals, e.g. "12.5" gives "12.50" and
     * ".5" gives "0.50"; the decimal separator follows the default locale.
     */
    private String formatPrice(String price) {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(Double.parseDouble(price));
    }

    //******************************
    // HttpCallback实现
    //******************************
    @Override
    public void onStart2(String reqKey) {
        // Called when the request begins; the idle state is restored in both onComplete and
        // onError.
        stateLayout.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String reqKey, Boolean successful, String msg, Object responseObject) {
        // The loading state is cleared before branching, so both success and failure leave the
        // view idle.
        stateLayout.setState(StateView.State.STATE_NULL);
        if (successful) {
            // Only the coupon query key is handled, compared without regard to case; a successful
            // response for any other key changes nothing.
            if (reqKey.equalsIgnoreCase("query_vouchers_id")) {
                CouponResponse cr_response = (CouponResponse) responseObject;

                // The coupon must be stored first, because bindData reads it from the state object
                // and not from the response.
                getVouchersState().wnVouchers = cr_response.coupon;

                bindData();
            }
        } else {
            // A failed result shows the message that came back with the response.
            showToast(msg);
        }
    }

    @Override
    public void onError(String reqKey, int statusCode) {
        stateLayout.setState(StateView.State.STATE_NULL);
        // The toast joins the server_error string with the HTTP status, e.g. ending in ",
        // code:500".
        showToast(getString(R.string.server_error) + ", code:" + statusCode);
    }

    /**
     * Each listed code gets its own drawable; any code without a branch, including the gaps
     * between the listed values, falls through to the final drawable.
     */
    private void setCategoryIcon(int code) {
        if (code == 102) {
            categoryImage.setImageResource(R.drawable.shop_cate);
        } else if (code == 103) {
            categoryImage.setImageResource(R.drawable.shop_recreation);
        } else if (code == 104) {
            categoryImage.setImageResource(R.drawable.shop_shopping);
        } else if (code == 105) {
            categoryImage.setImageResource(R.drawable.shop_housekeeping);
        } else if (code == 106) {
            categoryImage.setImageResource(R.drawable.shop_family_education);
        } else if (code == 108) {
            categoryImage.setImageResource(R.drawable.shop_service);
        } else if (code == 112) {
            categoryImage.setImageResource(R.drawable.shop_body_building);
        } else if (code == 113) {
            categoryImage.setImageResource(R.drawable.shop_else);
        } else if (code == 114) {
            categoryImage.setImageResource(R.drawable.shop_produce);
        } else if (code == 115) {
            categoryImage.setImageResource(R.drawable.shop_breakfast);
        } else if (code == 116) {
            categoryImage.setImageResource(R.drawable.shop_fruit);
        } else if (code == 117) {
            categoryImage.setImageResource(R.drawable.shop_vegetables);
        } else {
            categoryImage.setImageResource(R.drawable.shop_shengxian);
        }

    }

    /**
     * Extends the picker state type so that it can be returned from createPersistence as this
     * activity's persistence object.
     */
    protected static class VouchersState extends BaseImagePickingActivity.PickerState {
        /**
         * Set only in onComplete after a successful coupon query; null before that.
         */
        private Coupon wnVouchers;
    }

}
