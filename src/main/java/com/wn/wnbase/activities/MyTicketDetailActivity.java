/*
 * Shows the details of one purchased voucher. On first creation it copies the trade number, detail
 * id and image path from the launching Intent into the persisted state. It then asks TicketManager
 * for the detail, passing this activity as a weakly held callback. The callbacks drive the
 * StateView: onStart2 shows loading, and onComplete or onError clear it. A successful
 * "my_ticket_query_id" response stores the CouponDetail in state, and bindTicket then fills the
 * views and wires the detail link, call button and message button; until that happens those
 * controls have no listeners.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TicketManager;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.MomentsManager;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.coupon.model.CouponDetail;
import customer.coupon2.MyCouponDetailResponse;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我的代金券详情
 */
public class MyTicketDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    // 代金券照片
    private ImageView couponImage;
    // 代金券名称
    private TextView couponName;
    // 代金券描述
    private TextView couponDesc;
    // 成本价
    private TextView costPrice;
    // 现价
    private TextView presentPrice;
    // 购买数量
    private TextView ticketNum;
    // 订单总价
    private TextView totalPrice;
    // 购买时间
    private TextView purchaseTime;
    // 有效期
    private TextView validityPeriod;
    // 查看代金券详情
    private TextView ticketToDetail;
    // 电话
    private ImageButton phoneButton;
    // 发消息
    private ImageButton msgButton;

    // 图片相关
    private ImageLoader imageLoader;
    /**
     * Images get rounded corners of tiny_corner_radius pixels and a placeholder both while loading
     * and for an empty URI. They are cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions;

    // 代金券详情
    private TicketManager ticketQuery;

    /**
     * Overlay on the container that shows loading while a request runs; it is set to STATE_NULL
     * when idle.
     */
    private StateView stateView;

    private void bindViews() {
        couponImage = (ImageView) findViewById(R.id.ticket_image);
        couponName = (TextView) findViewById(R.id.ticket_name);
        couponDesc = (TextView) findViewById(R.id.ticket_desc);
        costPrice = (TextView) findViewById(R.id.ticket_cost_price);
        presentPrice = (TextView) findViewById(R.id.ticket_present_price);
        ticketNum = (TextView) findViewById(R.id.ticket_num);
        totalPrice = (TextView) findViewById(R.id.ticket_total_price);
        purchaseTime = (TextView) findViewById(R.id.ticket_purchase_time);
        validityPeriod = (TextView) findViewById(R.id.ticket_period_validity);
        ticketToDetail = (TextView) findViewById(R.id.ticket_to_detail);
        phoneButton = (ImageButton) findViewById(R.id.comm_phone);
        msgButton = (ImageButton) findViewById(R.id.comm_msg);

        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);
    }

    /**
     * Screen data kept by ActivityPersistence. getState casts the base persistence object to this
     * type, which holds because createPersistence returns it.
     */
    protected static class MyTicketDetailState extends ActivityPersistence {
        // 代金券详情
        private CouponDetail ticket;
        // 代金券订单编号
        private String coupon_trade_no;
        private String coupon_trade_detail_id;
        private String coupon_image;
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new MyTicketDetailState();
    }

    public MyTicketDetailState getState() {
        return (MyTicketDetailState) getPersistence();
    }

    /**
     * Null until onComplete stores a successful response, so bindTicket and the click listeners
     * may only run after that.
     */
    private CouponDetail getCouponTicket() {
        return getState().ticket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_ticket_detail);

        bindViews();
        setTitle("代金券详情");

        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // 代金券查询
        ticketQuery = new TicketManager(new TaskState());

        // The Intent extras are copied and the query sent only on first creation; on recreation
        // neither step runs here.
        if (savedInstanceState == null) {
            getState().coupon_trade_no = getIntent().getStringExtra("coupon_trade_no");
            getState().coupon_image = getIntent().getStringExtra("coupon_image");
            getState().coupon_trade_detail_id = getIntent().getStringExtra("coupon_trade_detail_id");
            // The callback is wrapped in a WeakReference, so the pending request does not hold
            // this activity strongly.
            ticketQuery.queryTicketDetail(getState().coupon_trade_no, getState().coupon_trade_detail_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void bindTicket() {
        // 显示代金券照片
        String image = getState().coupon_image;
        // A null or empty image path shows the placeholder drawable. Any other path is expanded to
        // a full URL by ImageUrlHelper before loading.
        if (TextUtils.isEmpty(image)) {
            couponImage.setImageResource(R.drawable.emptydate);
        } else {
            imageLoader.displayImage(ImageUrlHelper.toFullUrl(getState().coupon_image), couponImage, displayOptions);
        }
        // 设置代金券名称 描述
        couponName.setText(getCouponTicket().getCoupon_name());
        couponDesc.setText(getCouponTicket().getCoupon_desc());
        // 设置成本价
        costPrice.setText(getString(R.string.placeholder_pric_1, formatPrice(getCouponTicket().getCoupon_cost_price())));
        // 设置现价
        presentPrice.setText(getString(R.string.placeholder_price_2, formatPrice(getCouponTicket().getCoupon_present_price())));
        // 设置购买数量
        ticketNum.setText(getCouponTicket().getCoupon_purchase_amount());
        // 设置订单总价
        totalPrice.setText(getString(R.string.placeholder_price, formatPrice(getCouponTicket().getCoupon_present_price())));
        // 设置购买时间
        purchaseTime.setText(getCouponTicket().getCoupon_purchase_time());
        // 设置 有效期
        long startTime = getCouponTicket().getCoupon_start_time() * 1000L;
        // Start and end times come in seconds and are multiplied by 1000L because Date takes
        // milliseconds; the long literal keeps the product in long arithmetic. Example: 86400
        // seconds becomes 86,400,000 ms, one day after the epoch.
        long endTime = getCouponTicket().getCoupon_end_time() * 1000L;
        // Both dates are printed as year.month.day in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String timeStr = getString(R.string.placeholder_validity_period2, sdf.format(new Date(startTime)), sdf.format(new Date(endTime)));
        validityPeriod.setText(timeStr);
        // 查看代金券详情
        ticketToDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyTicketDetailActivity.this, VouchersDetailActivity.class);
                // The coupon is read from state when the link is clicked, not when the listener is
                // set.
                intent.putExtra("coupon_id", getCouponTicket().getCoupon_id());
                startActivity(intent);
            }
        });
        // 打电话
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a "tel:" URI from the seller's phone number. ACTION_CALL places the call
                // directly instead of opening the dialler, and Android requires the CALL_PHONE
                // permission for it.
                Uri uri = Uri.parse("tel:" + getCouponTicket().getCoupon_entity_phone());
                Intent it = new Intent(Intent.ACTION_CALL, uri);
                startActivity(it);
            }
        });
        // 给商家发消息
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到聊天界面，同时自动建立聊天连接
                AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
                // The local account id is held as a string and parsed to int here and again below;
                // a non-numeric id throws NumberFormatException. Auto-connect is enabled for this
                // account, seller account and entity before the chat screen opens, and the same
                // three ids are passed to it.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), getCouponTicket().getCoupon_entity_account_id(), getCouponTicket().getCoupon_entity_id());
                Intent intent = new Intent(MyTicketDetailActivity.this, ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id", getCouponTicket().getCoupon_entity_account_id());
                intent.putExtra("entity_id", getCouponTicket().getCoupon_entity_id());
                intent.putExtra("remote_name", getCouponTicket().getCoupon_entity_name());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart2(String tag) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean isOk, String errMsg, Object body) {
        // The overlay is cleared for every result, whether it succeeded or failed.
        stateView.setState(StateView.State.STATE_NULL);
        if (!isOk) {
            // A failed request shows the server's message, or a fixed fallback text when that
            // message is null or empty.
            errMsg = TextUtils.isEmpty(errMsg) ? "获取代金券详情失败" : errMsg;
            showToast(errMsg);
            return;
        }
        // Only the detail query's tag is handled. A null body leaves the views unbound and the
        // buttons without listeners.
        if (tag.equalsIgnoreCase("my_ticket_query_id")) {
            MyCouponDetailResponse res = (MyCouponDetailResponse) body;
            if (res != null) {
                getState().ticket = res.my_coupon_detail;
                // 在确保存在代金券详情之后，就可以对数据进行绑定
                bindTicket();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // The request tag is appended to the generic server error text.
        showToast(getString(R.string.server_error) + ", " + tag);
    }

    /**
     * Turns a numeric string into two decimals: "12.5" gives "12.50" and "3" gives "3.00". Null or
     * empty input returns the literal "NULL", and text parseDouble cannot read throws
     * NumberFormatException.
     */
    private String formatPrice(String price) {
        if (TextUtils.isEmpty(price)) {
            return "NULL";
        }
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(Double.parseDouble(price));
    }
}
