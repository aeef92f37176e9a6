/*
 * Shows the detail of one trade order and offers the one action that fits its order type. onCreate
 * copies order_type, trade_no and invoke_source from the launching Intent into TradeDetailState,
 * then asks OrderQueryManager for the order, using the QR-code query when invoke_source is 1. The
 * manager reports back through onStart2, onComplete and onError, and the replies are told apart by
 * their tag. A successful detail reply is stored in TradeDetailState.orderDetail, and
 * bindOrderDetail fills the layout, product rows and bottom buttons from that field. The handlers
 * wired there read the order from the same field, and most confirmed actions end by returning a
 * key_operate result and closing the screen.
 */
package com.wn.wnbase.activities.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.OrderQueryManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import com.google.zxing.common.BitMatrix;
import customer.config.AppConfig;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.entity.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.order.TradeDetail;
import customer.order.TradeProduct;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wn.customer.R;
import customer.response.OrderDetailResponse;
import customer.response.PayResponse;
import customer.state.StateView;
import customer.trade.view.OrderProductView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * The activity is its own HttpCallback. Every OrderQueryManager request passes a WeakReference to
 * this activity, so all replies arrive at onStart2, onComplete or onError and are distinguished
 * only by their tag string.
 */
public class AccountTradeDetailActivity extends BaseActivity implements HttpCallback {
    private LinearLayout bottomOperationLayout;
    private LinearLayout operateLayout;
    private ImageView phoneButton;
    private ImageView messageButton;
    private TextView otherButton;

    private LinearLayout waitPayLayout;
    private TextView leftPayTimeView;

    private TextView tradeDateView;

    private TextView tradeNoView;

    private LinearLayout bizNoLayout;

    private TextView bizNoView;

    private LinearLayout deliveryAddressLayout;

    private View splitView;

    private LinearLayout nameLayout;

    private TextView labelNameView;

    private TextView entityNameView;

    private LinearLayout addressLayout;

    private TextView labelAddressView;

    private TextView entityAddressView;

    private TextView labelPhoneView;

    private TextView entityPhoneView;

    private LinearLayout customerAddressLayout;

    private TextView consigneeNameView;

    private TextView consigneePhoneView;

    private TextView consigneeAddressView;

    private TextView entityNameSecondView;

    private LinearLayout deliveryLayout;

    private TextView deliveryView;

    private LinearLayout productLayout;

    private LinearLayout countDeliveryLayout;

    private TextView countDeliveryAmountView;

    private TextView countDeliveryCashView;

    private TextView countDeliveryChargeView;

    private LinearLayout countPickupLayout;

    private TextView countPickupAmountView;

    private TextView countPickupCashView;

    private LinearLayout countCouponLayout;

    private TextView countCouponAmountView;

    private TextView countCouponCashView;

    private TextView orderTotalAmountView;

    private TextView orderPayCashView;

    private TextView orderPayGoldView;

    private LinearLayout secondBizNoLayout;

    private TextView secondBizNoView;

    private LinearLayout qrCodeLayout;

    private ImageView qrCodeView;

    private OrderQueryManager orderQueryManager;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    private LinearLayout countPriceLayout;

    /**
     * Drives the payment countdown, which runs once per second. onDestroy clears all of its
     * pending callbacks, so the countdown stops when the screen goes away.
     */
    private Handler handler = new Handler();

    /**
     * Overlays the loading state while a request runs. onComplete and onError both set it back to
     * STATE_NULL.
     */
    private StateView stateView;

    /**
     * Read once in onCreate from the application. bindOrderDetail uses it to choose between
     * merchant and buyer labels, to decide which QR code appears and to decide which bottom
     * buttons are visible.
     */
    private boolean testMode;

    /**
     * Per-screen state is kept in this persistence object rather than in activity fields.
     * getTradeState reads it back, and createPersistence supplies this subclass.
     */
    private static class TradeDetailState extends ActivityPersistence {
        private int order_type;

        private String trade_no;

        private int invoke_source;

        /**
         * Set to true by the countdown once the payment deadline has passed. The confirm-payment
         * button checks it and shows a toast instead of opening the confirmation dialog.
         */
        private boolean timeout = false;

        /**
         * Null until a detail reply arrives. It is filled from trade_order for the customer and
         * merchant queries and from trade_detail for the QR-code query.
         */
        private TradeDetail orderDetail;
    }

    private TradeDetailState getTradeState() {
        // The cast depends on createPersistence below returning a TradeDetailState.
        return (TradeDetailState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new TradeDetailState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_detail);

        initActionBar();

        setTitle("订单详情");

        // Missing extras default to 0 for the two ints and to null for trade_no. bindOrderDetail
        // treats order_type 1 as awaiting payment. invoke_source chooses the query used and also
        // which set of order and product fields every later step reads.
        getTradeState().order_type = getIntent().getIntExtra("order_type", 0);
        getTradeState().trade_no = getIntent().getStringExtra("trade_no");
        getTradeState().invoke_source = getIntent().getIntExtra("invoke_source", 0);

        orderQueryManager = new OrderQueryManager(getLifecycleTracker());

        imageLoader = ImageLoader.getInstance();
        // These options are shared by every product row. Images get rounded corners of
        // tiny_corner_radius, the emptydate drawable is shown while loading or for an empty URI,
        // and images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        initViews();

        testMode = WNBaseApplication.getInstance().isTestMode();

        // invoke_source 1 uses the QR-code detail query, whose reply is tagged
        // order_qrcode_query_detail and carries trade_detail. Any other value uses the ordinary
        // query keyed by trade_no and order_type.
        if(getTradeState().invoke_source == 1) {
            orderQueryManager.queryQrcodeOrderDetail(getTradeState().trade_no, new WeakReference<HttpCallback>(this));
        } else {
            orderQueryManager.queryOrderDetail(getTradeState().trade_no, getTradeState().order_type, new WeakReference<HttpCallback>(this));
        }
    }

    private void initViews() {
        // StateView wraps the container layout. It starts in STATE_NULL so nothing is overlaid
        // before the first request begins.
        stateView = new StateView(this, (RelativeLayout)findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);

        bottomOperationLayout = (LinearLayout)findViewById(R.id.bottom_operation);
        operateLayout = (LinearLayout)findViewById(R.id.layout_operate);
        phoneButton = (ImageView)findViewById(R.id.operate_phone);
        messageButton = (ImageView)findViewById(R.id.operate_message);
        otherButton = (TextView)findViewById(R.id.operate_other);
        waitPayLayout = (LinearLayout)findViewById(R.id.layout_waitPay);
        leftPayTimeView = (TextView)findViewById(R.id.left_pay_time);
        tradeDateView = (TextView)findViewById(R.id.trade_date);
        tradeNoView = (TextView)findViewById(R.id.trade_no);
        bizNoLayout = (LinearLayout)findViewById(R.id.layout_bizNo);
        bizNoView = (TextView)findViewById(R.id.biz_no);
        deliveryAddressLayout = (LinearLayout)findViewById(R.id.delivery_address);
        splitView = (View)findViewById(R.id.split);
        nameLayout = (LinearLayout)findViewById(R.id.layout_name);
        labelNameView = (TextView)findViewById(R.id.label_name);
        entityNameView = (TextView)findViewById(R.id.entity_name);
        addressLayout = (LinearLayout)findViewById(R.id.layout_address);
        labelAddressView = (TextView)findViewById(R.id.label_address);
        entityAddressView = (TextView)findViewById(R.id.entity_address);
        labelPhoneView = (TextView)findViewById(R.id.label_phone);
        entityPhoneView = (TextView)findViewById(R.id.entity_phone);
        customerAddressLayout = (LinearLayout)findViewById(R.id.layout_customer_address);
        consigneeNameView = (TextView)findViewById(R.id.consignee_name);
        consigneePhoneView = (TextView)findViewById(R.id.consignee_phone);
        consigneeAddressView = (TextView)findViewById(R.id.consignee_address);
        // entity_name_, layout_bizNo_ and biz_no_ are second places for the entity name and
        // business number. bindOrderDetail shows the second business number row only when
        // order_type is not 1.
        entityNameSecondView = (TextView)findViewById(R.id.entity_name_);
        deliveryLayout = (LinearLayout)findViewById(R.id.layout_delivery);
        deliveryView = (TextView)findViewById(R.id.entity_delivery);
        productLayout = (LinearLayout)findViewById(R.id.layout_product);
        countDeliveryLayout = (LinearLayout)findViewById(R.id.layout_count_delivery);
        countDeliveryAmountView = (TextView)findViewById(R.id.count_delivery_amount);
        countDeliveryCashView = (TextView)findViewById(R.id.count_delivery_cash);
        countDeliveryChargeView = (TextView)findViewById(R.id.count_delivery_charge);
        countPickupLayout = (LinearLayout)findViewById(R.id.layout_count_pickup);
        countPickupAmountView = (TextView)findViewById(R.id.count_pickup_amount);
        countPickupCashView = (TextView)findViewById(R.id.count_pickup_cash);
        countCouponLayout = (LinearLayout)findViewById(R.id.layout_count_coupon);
        countCouponAmountView = (TextView)findViewById(R.id.count_coupon_amount);
        countCouponCashView = (TextView)findViewById(R.id.count_coupon_cash);
        orderTotalAmountView = (TextView)findViewById(R.id.order_total_amount);
        orderPayCashView = (TextView)findViewById(R.id.order_pay_cash);
        orderPayGoldView = (TextView)findViewById(R.id.order_pay_weibi);
        secondBizNoLayout = (LinearLayout)findViewById(R.id.layout_bizNo_);
        secondBizNoView = (TextView)findViewById(R.id.biz_no_);
        qrCodeLayout = (LinearLayout)findViewById(R.id.layout_qr_code);
        qrCodeView = (ImageView)findViewById(R.id.qr_code);
        countPriceLayout = (LinearLayout)findViewById(R.id.count_price);
    }

    @Override
    public void onStart2(String tag) {
        // Called at the start of every request regardless of tag, so any request switches the
        // screen to loading.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean succ, String msg, Object result) {
        // The overlay is cleared before the tag checks, so it goes away on success and failure
        // alike. The tag blocks below are separate ifs, and the tag decides which one handles the
        // reply.
        stateView.setState(StateView.State.STATE_NULL);
        
        if(tag.equalsIgnoreCase("order_customer_query_detail")
                || tag.equalsIgnoreCase("order_merchant_query_detail")) {
            // The customer and merchant detail replies both carry the order in trade_order. A
            // reply without it leaves the screen unbound and shows no message.
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "数据获取失败" : msg);
            } else {
                OrderDetailResponse response = (OrderDetailResponse)result;
                if(response.trade_order != null) {
                    getTradeState().orderDetail = response.trade_order;
                    bindOrderDetail();
                }
            }
        }

        if(tag.equalsIgnoreCase("order_qrcode_query_detail")) {
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "数据获取失败" : msg);
            } else {
                OrderDetailResponse response = (OrderDetailResponse)result;
                if(response.trade_detail != null) {
                    getTradeState().orderDetail = response.trade_detail;

                    if(getTradeState().invoke_source == 1) {
                        // Only the QR-code path checks ownership. The session entity id is
                        // compared with the order's trade entity id after Integer.valueOf. For
                        // example, session entity 12 against an order entity of "15" shows the
                        // alert and returns before bindOrderDetail, so that order is never
                        // displayed.
                        int entity_id = AppSession.getInstance().getEntity().getEntity_id();
                        //不是当前商家的二维码则提示不能查看
                        if(entity_id != Integer.valueOf(getTradeState().orderDetail.getTrade_entity_id())) {
                            // The alert cannot be cancelled, so its only exit is the button, which
                            // dismisses it and closes the activity.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setTitle("提示");
                            dialog.setMessage("不能查看其它商家的订单!");
                            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            });
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                    }

                    bindOrderDetail();
                }
            }
        }

        if(tag.equalsIgnoreCase("order_customer_receive")) {
            // A confirmed receipt returns key_operate 3 to the caller and closes the screen. On
            // failure the screen stays open and shows the server message, or a default toast when
            // the message is empty.
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "收货失败" : msg);
            } else {
                Intent data = new Intent();
                data.putExtra("key_operate", 3);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

        if(tag.equalsIgnoreCase("order_customer_comment")) {
            // A new comment only produces a toast. The product rows are not rebuilt here, so they
            // keep the state they were bound with.
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
            } else {
                showToast("评价成功");
            }
        }

        if(tag.equalsIgnoreCase("order_merchant_delivery")) {
            // A successful delivery returns key_operate 2 and closes the screen.
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "发货失败" : msg);
            } else {
                Intent data = new Intent();
                data.putExtra("key_operate", 2);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

        if(tag.equalsIgnoreCase("order_merchant_collect")) {
            // A successful collection does not close the screen directly. trade_pay_flag from the
            // PayResponse goes to the success dialog, which chooses an account screen and then
            // returns key_operate 4.
            if(!succ) {
                showToast(TextUtils.isEmpty(msg) ? "收款失败" : msg);
            } else {
                PayResponse response = (PayResponse)result;
                showCollectSuccessDialog(response.trade_pay_flag);
            }
        }
    }

    @Override
    public void onError(String tag, int key) {
        // Transport errors only show the server_error text followed by the tag. No retry is made,
        // and orderDetail keeps whatever it held.
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", " + tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is the payment screen started from the confirm-payment dialog. On RESULT_OK
        // the Intent it returned is passed upward with the order's trade_note_type added, and this
        // screen closes. Any other result leaves the screen open.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 1001) {
                data.putExtra("trade_note_type", getTradeState().orderDetail.getTrade_note_type());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Fills every section from TradeDetailState.orderDetail, so it must run only after a detail
     * has been stored. Sections that do not apply are hidden rather than added, so the layout is
     * expected to start with them visible. The choice depends on order_type, invoke_source,
     * testMode, the note type and the delivery flag.
     */
    private void bindOrderDetail() {
        //待付款
        if(getTradeState().order_type == 1) {
            // Awaiting payment (order_type 1) keeps the first business number row and starts the
            // countdown. Every other type hides the countdown and the first row and writes the
            // number into the second row instead.
            startPaymentCountdown();
            bizNoView.setText(getTradeState().orderDetail.getTrade_biz_no());
        } else {
            waitPayLayout.setVisibility(View.GONE);
            bizNoLayout.setVisibility(View.GONE);
            secondBizNoLayout.setVisibility(View.VISIBLE);
            secondBizNoView.setText(getTradeState().orderDetail.getTrade_biz_no());
        }

        //显示支付二维码
        if((getTradeState().order_type == 2 || getTradeState().order_type == 5) && testMode) {
            // Reached for order types 2 and 5 in testMode, and note types containing coupon get no
            // code. The code holds a small JSON object; for example, trade_no T1 gives
            // {"function":"payImmediately","trade_no":"T1"}.
            if(!getTradeState().orderDetail.getTrade_note_type().contains("coupon")){
                qrCodeLayout.setVisibility(View.VISIBLE);
                String content = "{\"function\":\"payImmediately\"" + ",\"trade_no\":\"" + getTradeState().orderDetail.getTrade_no() + "\"}";
                qrCodeView.setImageBitmap(createQrBitmap(content));
            }
        }

        //显示核销二维码
        if(getTradeState().order_type == 3 && testMode && getTradeState().orderDetail.getTrade_note_type().contains("public-welfare")) {
            // Type 3 in testMode, with a note type containing public-welfare, shows a code that
            // carries the business number under spotproduct_scanqrcode.
            qrCodeLayout.setVisibility(View.VISIBLE);
            String content = "{\"function\":\"spotproduct_scanqrcode\"" + ",\"biz_no\":\"" + getTradeState().orderDetail.getTrade_biz_no() + "\"}";
            qrCodeView.setImageBitmap(createQrBitmap(content));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // invoke_source 0 reads trade_date and otherwise reads trade_purchase_date. Both are in
        // seconds, so the value is multiplied by 1000 before Date is built, and the pattern prints
        // year.month.day hour:minute:second.
        long trade_date = getTradeState().invoke_source == 0 ? getTradeState().orderDetail.getTrade_date() : getTradeState().orderDetail.getTrade_purchase_date();
        tradeDateView.setText(sdf.format(new Date(trade_date * 1000)));

        tradeNoView.setText(getTradeState().orderDetail.getTrade_no());

        // Only the exact note type public-welfare hides the name row, the address row and the
        // price summary, leaving just a phone row labelled as a welfare phone. This is an equals
        // test, unlike the contains tests above.
        if("public-welfare".equals(getTradeState().orderDetail.getTrade_note_type())) {
            nameLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            labelPhoneView.setText("公益电话");
            entityPhoneView.setText(getTradeState().orderDetail.getTrade_entity_cellphone());
            countPriceLayout.setVisibility(View.GONE);
        } else if(testMode) {
            // In testMode the three rows describe the merchant: its name, address and phone.
            labelNameView.setText("商家信息");
            labelAddressView.setText("商家地址");
            labelPhoneView.setText("商家电话");
            entityNameView.setText(getTradeState().orderDetail.getTrade_entity_name());
            entityPhoneView.setText(getTradeState().orderDetail.getTrade_entity_cellphone());
            entityAddressView.setText(getTradeState().orderDetail.getTrade_entity_address());
            // The second name view is written only when it exists and the name is non-empty. An
            // empty name leaves the text from the layout.
            if(entityNameSecondView != null && !StringUtils.isEmpty(getTradeState().orderDetail.getTrade_entity_name())) {
                entityNameSecondView.setText(getTradeState().orderDetail.getTrade_entity_name());
            }
        } else {
            // Outside testMode the rows describe the buyer. Delivery orders show the delivery
            // address. For invoke_source 0 the recipient's name and phone are shown with no
            // address row. For the QR-code path the whole address block and its divider are
            // hidden, and the second name shows the merchant entity.
            labelNameView.setText("买家信息");
            labelAddressView.setText("买家地址");
            labelPhoneView.setText("买家电话");
            //配送单据的买家信息
            if(getTradeState().orderDetail.getTrade_is_delivery() == 1){
                entityNameView.setText(getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
                entityPhoneView.setText(getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_contact());
                entityAddressView.setText(getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_full_addr());
                entityNameSecondView.setText(getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
            } else {
                if(getTradeState().invoke_source == 0) {
                    entityNameView.setText(getTradeState().orderDetail.getTrade_to_user_name());
                    entityPhoneView.setText(getTradeState().orderDetail.getTrade_to_cell_phone());
                    addressLayout.setVisibility(View.GONE);
                    entityNameSecondView.setText(getTradeState().orderDetail.getTrade_to_user_name());
                } else {
                    deliveryAddressLayout.setVisibility(View.GONE);
                    splitView.setVisibility(View.GONE);
                    entityNameSecondView.setText(getTradeState().orderDetail.getTrade_entity_name());
                }
            }
        }

        //配送单据显示收货人信息
        if(testMode && getTradeState().orderDetail.getTrade_is_delivery() == 1) {
            // The consignee block is filled only in testMode for delivery orders and is hidden in
            // every other case.
            consigneeNameView.setText("收货人:" + getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_consignee());
            consigneePhoneView.setText("联系电话:" + getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_contact());
            consigneeAddressView.setText("收货地址:" + getTradeState().orderDetail.getTrade_delivery_addr().getDelivery_full_addr());
        } else {
            customerAddressLayout.setVisibility(View.GONE);
        }

        if(getTradeState().orderDetail.getTrade_is_delivery() == 1) {
            // For delivery orders the threshold string replaces %1$s inside a coloured font tag,
            // and Html.fromHtml renders it. For example, a threshold of "30" reads as free
            // delivery once delivered goods reach 30 yuan. Non-delivery orders hide the row.
            String freeDelivery = getTradeState().orderDetail.getTrade_delivery_charge_threshold();
            String deliveryHint = "购买送货上门商品满<font color=\"#f6693c\">%1$s元</font>免配送费";
            deliveryView.setText(Html.fromHtml(String.format(deliveryHint, freeDelivery)));
        } else {
            deliveryLayout.setVisibility(View.GONE);
        }

        // Rows are cleared first so that binding again does not duplicate products. Each
        // OrderProductView receives order_type, the shared loader and options, and invoke_source
        // before refresh. Its evaluation callbacks come back to the listener below.
        productLayout.removeAllViews();
        for(TradeProduct orderGoods : getTradeState().orderDetail.getTrade_products()) {
            OrderProductView productView = new OrderProductView(this);
            productView.bind(getTradeState().order_type,orderGoods, imageLoader, displayOptions);
            productView.setInvoke_source(getTradeState().invoke_source);
            productView.setProductEvaluationListener(new OrderProductView.ProductEvaluationListener() {
                @Override
                public void onImmediateEvaluation(TradeProduct product) {
                    // Writing a review opens the rating dialog for this product; the request it
                    // sends is answered under the order_customer_comment tag.
                    showCommentDialog(product);
                }

                @Override
                public void onViewEvaluation(TradeProduct product) {
                    // Seckill products open the seckill comment list, with the product id passed
                    // through Integer.valueOf. Every other type opens CommentsActivity with the id
                    // as given. Both use the session's entity id, not the order's.
                    if("seckill".equals(product.getTrade_product_type())) {
                        Intent intent = new Intent(AccountTradeDetailActivity.this, SeckillCommentListActivity.class);
                        intent.putExtra("entity_id", AppSession.getInstance().getEntity().getEntity_id());
                        intent.putExtra("seckill_comm_id", Integer.valueOf(product.getTrade_product_id()));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AccountTradeDetailActivity.this, CommentsActivity.class);
                        intent.putExtra("entity_id", AppSession.getInstance().getEntity().getEntity_id());
                        intent.putExtra("product_id", product.getTrade_product_id());
                        // comment_type is 3 for spot-product, 0 for pre-product and 1 for
                        // booking-service. Any other product type is sent with no comment_type
                        // extra.
                        if("spot-product".equals(product.getTrade_product_type())) {
                            intent.putExtra("comment_type", 3);
                        } else if("pre-product".equals(product.getTrade_product_type())) {
                            intent.putExtra("comment_type", 0);
                        }else if("booking-service".equals(product.getTrade_product_type())) {
                            intent.putExtra("comment_type", 1);
                        }
                        startActivity(intent);
                    }

                }
            });
            productView.refresh();
            productLayout.addView(productView);
        }

        // The three counts decide which summary rows appear, and a count of 0 hides its row and
        // skips its total. For example, an order with only coupon products shows just the coupon
        // row.
        int deliveryCount = countDeliveryAmount(getTradeState().orderDetail.getTrade_products());
        int pickupCount = countPickupAmount(getTradeState().orderDetail.getTrade_products());
        int couponCount = countCouponAmount(getTradeState().orderDetail.getTrade_products());
        countDeliveryLayout.setVisibility(deliveryCount > 0 ? View.VISIBLE : View.GONE);
        if(deliveryCount > 0) {
            countDeliveryAmountView.setText("x" + deliveryCount);
            String countDeliveryCash = "总计:<font color=\"#f6693c\">￥%1$s</font>";
            countDeliveryCashView.setText(Html.fromHtml(String.format(countDeliveryCash, formatPrice(sumDeliveryCash(getTradeState().orderDetail.getTrade_products())))));

            // The delivery charge is trade_delivery_charge_cash on invoke_source 0 and
            // trade_delivery_charge otherwise. It passes through BigDecimal and formatPrice, so it
            // always shows two decimals.
            BigDecimal tradeDeliveryCharge = new BigDecimal(
                    getTradeState().invoke_source == 0 ? getTradeState().orderDetail.getTrade_delivery_charge_cash() : getTradeState().orderDetail.getTrade_delivery_charge());

            String temp = "配送费:<font color=\"#f6693c\">￥%1$s</font>";
            countDeliveryChargeView.setText(Html.fromHtml(String.format(temp, formatPrice(tradeDeliveryCharge.doubleValue()))));
        }

        countPickupLayout.setVisibility(pickupCount > 0 ? View.VISIBLE : View.GONE);
        if(pickupCount > 0) {
            countPickupAmountView.setText("x" + pickupCount);

            String countPickupCash = "总计:<font color=\"#f6693c\">￥%1$s</font>";
            countPickupCashView.setText(Html.fromHtml(String.format(countPickupCash, formatPrice(sumPickupCash(getTradeState().orderDetail.getTrade_products())))));
        }

        countCouponLayout.setVisibility(couponCount > 0 ? View.VISIBLE : View.GONE);
        if(couponCount > 0) {
            countCouponAmountView.setText("x" + couponCount);

            String countCouponCash = "总计:<font color=\"#f6693c\">￥%1$s</font>";
            countCouponCashView.setText(Html.fromHtml(String.format(countCouponCash, formatPrice(sumCouponCash(getTradeState().orderDetail.getTrade_products())))));
        }

        // trade_amount is shown as the order's total number of items, independent of the three
        // per-kind counts above.
        orderTotalAmountView.setText("共" + getTradeState().orderDetail.getTrade_amount() + "件商品");

        // On invoke_source 0, awaiting payment shows both cash and gold. Other types show cash
        // when trade_pay_flag is "1" and otherwise put the gold total into the paid line. The
        // QR-code path always shows cash_total and gold_total.
        if(getTradeState().invoke_source == 0) {
            if(getTradeState().order_type == 1) {
                orderPayCashView.setVisibility(View.VISIBLE);
                orderPayGoldView.setVisibility(View.VISIBLE);
                String orderCash = "实付:<font color=\"#f6693c\">￥%1$s</font>";
                orderPayCashView.setText(Html.fromHtml(String.format(orderCash, formatPrice(getTradeState().orderDetail.getTrade_total_cash()))));
                orderPayGoldView.setText(getTradeState().orderDetail.getTrade_total_gold() + "");
            } else {
                if(getTradeState().orderDetail.getTrade_pay_flag().equals("1")) {
                    orderPayCashView.setVisibility(View.VISIBLE);
                    orderPayGoldView.setVisibility(View.GONE);
                    String orderCash = "实付:<font color=\"#f6693c\">￥%1$s</font>";
                    orderPayCashView.setText(Html.fromHtml(String.format(orderCash, formatPrice(getTradeState().orderDetail.getTrade_total_cash()))));
                } else {
                    orderPayCashView.setVisibility(View.GONE);
                    orderPayGoldView.setVisibility(View.VISIBLE);
                    String orderCash = "实付:<font color=\"#f6693c\">%1$s</font>";
                    orderPayGoldView.setText(Html.fromHtml(String.format(orderCash, getTradeState().orderDetail.getTrade_total_gold() + "")));
                }
            }
        } else {
            orderPayCashView.setVisibility(View.VISIBLE);
            orderPayGoldView.setVisibility(View.VISIBLE);
            String orderCash = "实付:<font color=\"#f6693c\">￥%1$s</font>";
            orderPayCashView.setText(Html.fromHtml(String.format(orderCash, formatPrice(getTradeState().orderDetail.getTrade_cash_total()))));
            orderPayGoldView.setText(getTradeState().orderDetail.getTrade_gold_total() + "");
        }

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // testMode dials the merchant's cellphone, and otherwise the recipient's phone.
                String phone = testMode ? getTradeState().orderDetail.getTrade_entity_cellphone()
                        : getTradeState().orderDetail.getTrade_to_cell_phone();
                PhoneUtil.callPhone(AccountTradeDetailActivity.this, phone);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both remote ids go through Integer.valueOf and the local account id through
                // Integer.parseInt. Auto-connect is enabled for this local and remote pair before
                // ChattingActivity opens, with the same ids passed as extras.
                int remote_account_id = Integer.valueOf(getTradeState().orderDetail.getTrade_to_account_id());
                int remote_entity_id = Integer.valueOf(getTradeState().orderDetail.getTrade_to_entity_id());
                AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),
                        remote_account_id, remote_entity_id);
                Intent intent = new Intent(AccountTradeDetailActivity.this, ChattingActivity.class);
                intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                intent.putExtra("remote_account_id", remote_account_id);
                intent.putExtra("entity_id", remote_entity_id);
                intent.putExtra("remote_name", getTradeState().orderDetail.getTrade_to_user_name());
                startActivity(intent);
            }
        });

        // The bottom button depends on order_type. Types 1, 2, 3 and 5 each get their own label
        // and operation, types 3 and 4 can hide the whole bar, and any other value leaves the bar
        // as laid out.
        if(getTradeState().order_type == 1) {
            // The confirm-payment button is visible only in testMode.
            otherButton.setVisibility(testMode ? View.VISIBLE : View.GONE);
            otherButton.setText("确认付款");
            otherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Once the countdown has set timeout, the button only shows a toast asking for
                    // a new order and never opens the payment dialog.
                    if(getTradeState().timeout) {
                        showToast("支付已超时,请重新下单");
                    }else {
                        showActionDialog(1, "确认付款给商家?");
                    }
                }
            });
        } else if(getTradeState().order_type == 2) {
            // Type 2 shows the delivery button only outside testMode, and coupon note types hide
            // it even then.
            otherButton.setVisibility(testMode ? View.GONE : View.VISIBLE);

            //券订单不用发货
            boolean isCouponOrder = getTradeState().orderDetail.getTrade_note_type().contains("coupon");
            if(!isCouponOrder) {
                otherButton.setText("确认发货");
                otherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showActionDialog(2, "确认给买家发货?");
                    }
                });
            }else{
                otherButton.setVisibility(View.GONE);
            }
        } else if(getTradeState().order_type == 5) {
            otherButton.setVisibility(testMode ? View.VISIBLE : View.GONE);

            // The label says confirm service for booking-service orders and confirm receipt
            // otherwise. The click handler reads the note type again, so the prompt follows the
            // order stored at the time of the click.
            boolean isBookingServiceOrder = getTradeState().orderDetail.getTrade_note_type().equals("booking-service");
            otherButton.setText(isBookingServiceOrder ? "确认服务" : "确认收货");
            otherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isBookingServiceOrder = getTradeState().orderDetail.getTrade_note_type().equals("booking-service");
                    showActionDialog(5, isBookingServiceOrder ? "确认商家已完成本次服务?" : "确认收货?");
                }
            });
        } else if(getTradeState().order_type == 3) {
            // For type 3, testMode hides the whole bottom bar. Otherwise only the phone and
            // message buttons are hidden, and the button confirms collection.
            if(testMode) {
                bottomOperationLayout.setVisibility(View.GONE);
            } else {
                operateLayout.setVisibility(View.GONE);
                otherButton.setVisibility(View.VISIBLE);
                otherButton.setText("确认收款");
                otherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showActionDialog(3, "确认收款?");
                    }
                });
            }
        } else if(getTradeState().order_type == 4) {
            // Type 4 never shows the bottom bar.
            bottomOperationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 确认对话框,确定后执行对应操作
     *
     * @param operateType
     *          1 付款
     *          2 发货
     *          3 收款
     *          5 确认收货
     * @param text
     */
    private void showActionDialog(final int operateType, String text) {
        // Uses the two-button register_coupon_confirm_layout. Both buttons dismiss the dialog
        // first, and only OK runs the operation for operateType. A value other than 1, 2, 3 or 5
        // only closes the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        TextView textView = (TextView)dialog.findViewById(R.id.text_title);
        textView.setText(text);

        TextView cancel = (TextView)dialog.findViewById(R.id.button1);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView ok = (TextView)dialog.findViewById(R.id.button2);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch(operateType) {
                case 1:
                    Intent intent = new Intent(AccountTradeDetailActivity.this, CommonOrderPayActivity.class);
                    //取第一个产品的配送类型
                    intent.putExtra("key_is_delivery", getTradeState().orderDetail.getTrade_products()[0].getTrade_product_is_delivery());
                    // The payment screen receives a one-element trade_no array, the payment
                    // deadline, and the cash and gold totals as strings. Request code 1001 routes
                    // its result to onActivityResult.
                    intent.putExtra("key_trade_no", new String[] {getTradeState().orderDetail.getTrade_no()});
                    intent.putExtra("key_deadline", getTradeState().orderDetail.getTrade_payment_deadline());
                    intent.putExtra("key_total_cash", getTradeState().orderDetail.getTrade_total_cash() + "");
                    intent.putExtra("key_total_gold", getTradeState().orderDetail.getTrade_total_gold() + "");
                    startActivityForResult(intent, 1001);
                    break;
                case 2:
                    // Delivery and receipt both send the business number. Their replies are
                    // handled in onComplete by tag.
                    orderQueryManager.deliverOrder(getTradeState().orderDetail.getTrade_biz_no(), new WeakReference<HttpCallback>(AccountTradeDetailActivity.this));
                    break;
                case 3:
                    // The category code comes from trade_note_type on invoke_source 0 and from
                    // trade_type otherwise. The third argument is the string "0" or "1", matching
                    // invoke_source.
                    orderQueryManager.collectOrder(getTradeState().orderDetail.getTrade_biz_no(),
                            AppConfig.toCategoryCode(getTradeState().invoke_source == 0 ? getTradeState().orderDetail.getTrade_note_type() : getTradeState().orderDetail.getTrade_type()),
                            getTradeState().invoke_source == 0 ? "0" : "1",
                            new WeakReference<HttpCallback>(AccountTradeDetailActivity.this));
                    break;
                case 5:
                    orderQueryManager.receiveOrder(getTradeState().orderDetail.getTrade_biz_no(), new WeakReference<HttpCallback>(AccountTradeDetailActivity.this));
                    break;
                }
            }
        });
        
        dialog.show();
    }

    private void showCommentDialog(final TradeProduct product) {
        // Builds a rating dialog for one product in the createCommentDialog style. Cancel only
        // dismisses it, while the sure button sends the comment.
        final Dialog dialog = new Dialog(this, R.style.createCommentDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ticket_comment, null);
        final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.comment_starts);
        final EditText commentText = (EditText)view.findViewById(R.id.comment_content);
        TextView cancel = (TextView)view.findViewById(R.id.btn_cancel);
        TextView sure = (TextView)view.findViewById(R.id.btn_sure);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text keeps the dialog open with a toast, so no comment request is sent
                // without content.
                if(TextUtils.isEmpty(commentText.getText().toString())) {
                    showToast("评价内容不能为空");
                } else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS closes the soft keyboard that the text field opened before
                    // the dialog goes away.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    // The rating is sent as the RatingBar's float value, for example 4.5 stars,
                    // together with the product's id and type.
                    orderQueryManager.createComment(product.getTrade_product_id(), product.getTrade_product_type(),
                            ratingBar.getRating(), commentText.getText().toString(), new WeakReference<HttpCallback>(AccountTradeDetailActivity.this));
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    private void showCollectSuccessDialog(final String payFlag) {
        // Reuses the confirmation layout and also fills its body text. Both buttons end the same
        // way, returning key_operate 4 and closing this screen.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView textView = (TextView)dialog.findViewById(R.id.text_title);
        textView.setText("收款成功");
        TextView textView1 = (TextView)dialog.findViewById(R.id.text);
        textView1.setText("您已成功完成收款,如需查询余额请到我的账户.");

        TextView cancel = (TextView)dialog.findViewById(R.id.button1);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the screen and returns result 4, since collection has already
                // succeeded.
                dialog.dismiss();
                Intent data = new Intent();
                data.putExtra("key_operate", 4);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        TextView ok = (TextView)dialog.findViewById(R.id.button2);
        ok.setText("我的账户");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // A pay flag of "1" opens the cash history. Anything else, including null or
                // empty, opens the pay history for the session's account id.
                if(!TextUtils.isEmpty(payFlag) && payFlag.equals("1")) {
                    startActivity(new Intent(AccountTradeDetailActivity.this, AccountCashHistoryActivity.class));
                } else {
                    String accountId = AppSession.getInstance().getAccountInfo().getAccountId();
                    Intent intent = new Intent(AccountTradeDetailActivity.this, AccountPayHistoryAcitivty.class);
                    intent.putExtra("account_id", accountId);
                    startActivity(intent);
                }

                Intent data = new Intent();
                data.putExtra("key_operate", 4);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending countdown tick, so no tick touches views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The first tick runs one second after binding, so the label keeps its layout text for that
     * first second. Each tick schedules the next one only while time remains, so the loop stops by
     * itself once the deadline passes.
     */
    private void startPaymentCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //剩余时间,毫秒数
                long timeLeft = getTradeState().orderDetail.getTrade_payment_deadline() * 1000L - new Date().getTime();
                if(timeLeft < 0) {
                    // The expiry message differs by mode, and timeout is set in both cases so the
                    // payment button is blocked.
                    if(testMode) {
                        leftPayTimeView.setText("支付已超时,请重新下单");
                    } else {
                        leftPayTimeView.setText("支付已超时,无效订单");
                    }
                    getTradeState().timeout = true;
                } else {
                    // For example, 3,725,000 ms left gives hour 1, minute 62 % 60 = 2 and second
                    // 3725 % 60 = 5, so the label reads 1 hour 2 minutes 5 seconds.
                    long hour = timeLeft / 3600000;
                    long minute = timeLeft / 60000 % 60;
                    long second = timeLeft / 1000 % 60;
                    StringBuilder sb = new StringBuilder();
                    sb.append("支付剩余时间: ");
                    // Zero parts are left out. Exactly one hour left shows only the hour part, and
                    // less than one second left shows only the prefix.
                    if(hour > 0) {
                        sb.append(hour).append("小时");
                    }
                    if(minute > 0) {
                        sb.append(minute).append("分钟");
                    }
                    if(second > 0) {
                        sb.append(second).append("秒");
                    }
                    leftPayTimeView.setText(sb.toString());
                    // Re-posting the same Runnable keeps a single chain of ticks going until the
                    // deadline passes or onDestroy clears the handler.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Rounds half up to two places and always prints two decimals and at least one integer digit.
     * For example, 3.456 becomes "3.46" and 5 becomes "5.00".
     */
    private String formatPrice(double price) {
        DecimalFormat df = new DecimalFormat("#0.00");
        BigDecimal originalPrice = new BigDecimal(price);
        BigDecimal roundPrice = originalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
        return df.format(roundPrice.doubleValue());
    }

    private Bitmap createQrBitmap(String content) {
        Bitmap bitmap;
        try {
              // Both sides are 150 dp, converted to pixels so the code is the same physical size
              // on every screen density.
              int width = dpToPx(150);
              int height = dpToPx(150);
              BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);

              Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
              hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

              //逐列逐行填充黑白像素
              int[] pixels = new int[width * height];
              // Each matrix cell becomes one pixel, stored row by row at index y * width + x. Set
              // cells become opaque black and clear cells opaque white.
              for(int x = 0; x < width; x++) {
                  for(int y = 0; y < height; y++) {
                        if(matrix.get(x, y)) {
                              pixels[y * width + x] = 0xff000000;
                        } else {
                              pixels[y * width + x] = 0xffffffff;
                        }
                  }
              }

            // RGB_565 stores no alpha, which is enough for a code that uses only black and white
            // pixels.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch(WriterException e) {
            // An encoding failure returns null instead of throwing, and the caller passes that
            // value straight to the image view.
            bitmap = null;
        }
        return bitmap;
    }

    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 150 dp at
        // density 2.75 gives 412.5 + 0.5 = 413.
        return (int)(dp * density + 0.5f);
    }

    /**
     * 统计总的送货上门商品件数
     */
    private int countDeliveryAmount(TradeProduct[] products) {
        // Counts units of delivered products and skips every coupon. The amount comes from
        // trade_product_amount on invoke_source 0 and from trade_amount otherwise.
        int count = 0;
        for(TradeProduct product : products) {
            if(!"coupon".equals(product.getTrade_product_type())) {    // 电子券不计算
                    if(product.getTrade_product_is_delivery() == 1) {
                    count += Integer.valueOf(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount());
                }
            }
        }
        return count;
    }

    /**
     * 统计总的送货上门商品总价
     */
    private double sumDeliveryCash(TradeProduct[] products) {
        // Adds unit price times amount for delivered non-coupon products, using BigDecimal while
        // summing. For example, 2.5 × 3 plus 10 × 1 gives 17.5, which formatPrice shows as 17.50.
        BigDecimal temp = new BigDecimal(0);
        for(TradeProduct product : products) {
            if(!"coupon".equals(product.getTrade_product_type())) {
                if(product.getTrade_product_is_delivery() == 1) {
                    temp = temp.add(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_unit_price() : product.getTrade_unit_price()
                            ).multiply(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount())));
                }
            }
        }
        return temp.doubleValue();
    }

    /**
     * 统计总的自提商品件数
     */
    private int countPickupAmount(TradeProduct[] products) {
        // The same count as for delivery, but for non-coupon products whose delivery flag is 0.
        int count = 0;
        for(TradeProduct product : products) {
            if(!"coupon".equals(product.getTrade_product_type())) {    //电子券不计算
                if(product.getTrade_product_is_delivery() == 0) {
                    count += Integer.valueOf(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount());
                }
            }
        }

        return count;
    }

    /**
     * 统计总的自提商品总价
     */
    private double sumPickupCash(TradeProduct[] products) {
        // The same sum as for delivery, for non-coupon products whose delivery flag is 0, with the
        // fields chosen by invoke_source.
        BigDecimal temp = new BigDecimal(0);
        for(TradeProduct product : products) {
            if(!"coupon".equals(product.getTrade_product_type())) {    //电子券不计算
                if(product.getTrade_product_is_delivery() == 0) {
                    temp = temp.add(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_unit_price() : product.getTrade_unit_price()
                            ).multiply(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount())));
                }
            }
        }

        return temp.doubleValue();
    }

    /**
     * 统计总的电子券数量
     */
    private int countCouponAmount(TradeProduct[] products) {
        // Counts every coupon product, whatever its delivery flag, with the amount field chosen by
        // invoke_source.
        int count = 0;
        for(TradeProduct product : products) {
            if("coupon".equals(product.getTrade_product_type())) {
                count += Integer.valueOf(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount());
            }
        }
        return count;
    }

    /**
     * 统计总的电子券总价
     */
    private double sumCouponCash(TradeProduct[] products) {
        // Only coupon products whose delivery flag is 0 add to this total, each as unit price
        // times amount.
        BigDecimal temp = new BigDecimal(0);
        for(TradeProduct product : products) {
            if(product.getTrade_product_is_delivery() == 0) {
                if("coupon".equals(product.getTrade_product_type())) {
                    temp = temp.add(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_unit_price() : product.getTrade_unit_price()
                            ).multiply(new BigDecimal(getTradeState().invoke_source == 0 ? product.getTrade_product_amount() : product.getTrade_amount())));
                }
            }
        }
        return temp.doubleValue();
    }
}
