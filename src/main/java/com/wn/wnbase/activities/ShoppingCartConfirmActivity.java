/*
 * Shows an order-confirmation screen for either the whole shopping cart or a single product passed
 * in the launching intent, lets the user choose a delivery address and submits the purchase.
 * onCreate reads the intent into the persisted CartState, then asks CartManager to confirm either
 * that one product or the cart; every server reply comes back through onComplete, which dispatches
 * on the callback tag. A cart confirmation fills the state's cart list and, when an address is
 * required, starts a default-address lookup, which in turn runs delivery-range checks that can
 * disable the submit button. Submitting routes by purchaseAloneType to one of five purchase calls,
 * and each successful purchase opens the payment screen with request code 1001, whose result shows
 * a dialog that leads to order history.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.managers.CartManager;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.DeliveryRangeChecker;

import customer.cart.CartProduct;
import customer.cart.EntityProduct;
import customer.cart.ShoppingCart;
import customer.checkout.CheckoutResult;
import customer.checkout.PaymentResult;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeStatusResult;
import com.wn.customer.R;
import customer.state.StateView;
import customer.widget2.ConfirmProductView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements HttpCallback so that every manager it calls reports onStart2, onComplete and onError
 * here; each request is handed a WeakReference to this activity rather than a strong one.
 */
public class ShoppingCartConfirmActivity extends BaseActivity implements HttpCallback {

    private RelativeLayout addressLayout;
    private Button submitButton;
    private ListView productList;
    private TextView consigneeNameView;
    private TextView consigneePhoneView;
    private TextView consigneeAddressView;
    private TextView totalCashView;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private CartProductAdapter productAdapter;
    /**
     * Used only to fetch the user's saved delivery addresses once the confirm result says an
     * address is required.
     */
    private CommonAccountManager deliveryAddressManager;

    /**
     * Created lazily in submitOrder on the first submit of its purchase type, then reused on later
     * submits.
     */
    CashCommodityManager spotPurchaser;
    SecKillManager seckillPurchaser;
    CouponsManager couponPurchaser;
    PublicWelfareManager publicWelfarePurchaser;
    private CartManager cartManager;
    private StateView stateView;
    /**
     * Single product taken from the intent; when it is non-null onCreate confirms only this
     * product, and submitOrder cases 1 to 4 read its ids and amount.
     */
    private EntityProduct productOrder;
    /**
     * Set in onCreate and used by the adapter to build the per-product views.
     */
    private Context context;

    /**
     * Casts the object built by createPersistence, so the cast holds as long as createPersistence
     * keeps returning a CartState.
     */
    public CartState getCartState(){
        return (CartState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        CartState state = new CartState();
        // Starting with an empty list lets the adapter, the range check and the type scans iterate
        // before any confirm result arrives.
        state.cartProducts = new ArrayList<>();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra productOrder stays null and the screen confirms the whole cart
            // instead.
            if (intent.hasExtra("prodcut_order_alone")) {
                productOrder = (EntityProduct) intent.getSerializableExtra("prodcut_order_alone");
            }
            if (intent.hasExtra("product_type")) {
                // Maps the product type to the submit route, case-insensitively: spot-product 1,
                // seckill 2, coupon 3, public-welfare 4; any other string keeps 0, which
                // submitOrder sends to the cart purchase.
                getCartState().purchaseAloneType = 0;
                String product_type = intent.getStringExtra("product_type");
                if (product_type.equalsIgnoreCase("spot-product")) {
                    getCartState().purchaseAloneType = 1;
                } else if (product_type.equalsIgnoreCase("seckill")) {
                    getCartState().purchaseAloneType = 2;
                } else if (product_type.equalsIgnoreCase("coupon")) {
                    getCartState().purchaseAloneType = 3;
                } else if (product_type.equalsIgnoreCase("public-welfare")) {
                    getCartState().purchaseAloneType = 4;
                }

            }
        }
        // The layout must be set before initViews, because initViews looks up views with
        // findViewById.
        setContentView(R.layout.activity_order_confirm);
        initActionBar();
        setTitle("确认订单");
        initViews();

        context = this;
        deliveryAddressManager = new CommonAccountManager(getLifecycleTracker());
        cartManager = new CartManager(getLifecycleTracker());
        imageLoader = ImageLoader.getInstance();
        // One set of options shared by every product image: rounded corners, a placeholder while
        // loading and for empty URIs, and caching in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The managers are built just above because this request is sent at once, and its reply
        // lands in onComplete.
        if (productOrder != null) {
            cartManager.confirmSeckillPurchase(productOrder,new WeakReference<HttpCallback>(this));
        }else{
            cartManager.confirmCart(new WeakReference<HttpCallback>(this));
        }
    }

    private void initViews() {
        // The state view starts in STATE_NULL; onStart2 switches it to loading and each reply or
        // error sets it back.
        stateView = new StateView(this, (RelativeLayout)this.findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);
        addressLayout = (RelativeLayout) findViewById(R.id.layout_address);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShoppingCartConfirmActivity.this, AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                // Request code 100 is matched in onActivityResult, which only takes the pick when
                // the result code is 102.
                startActivityForResult(intent, 100);
            }
        });
        consigneeNameView = (TextView) findViewById(R.id.consignee_name);
        consigneePhoneView = (TextView) findViewById(R.id.consignee_phone);
        consigneeAddressView = (TextView) findViewById(R.id.consignee_address);


        productList = (ListView) findViewById(R.id.product_list);
        productAdapter = new CartProductAdapter();
        productList.setAdapter(productAdapter);


        submitButton = (Button) findViewById(R.id.confirm_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An address is needed only when the confirm result set is_select_delivery_addr to
                // 1; then an empty addressId blocks submission with a toast, otherwise the literal
                // id "0" is sent, e.g. is_select_delivery_addr 0 submits ("0", purchaseAloneType).
                if (getCartState().is_select_delivery_addr == 1) {
                    if (TextUtils.isEmpty(getCartState().addressId)) {
                        showToast("请选择收货地址");
                    } else {
                        submitOrder(getCartState().addressId,getCartState().purchaseAloneType);
                    }
                } else {
                    submitOrder("0",getCartState().purchaseAloneType);
                }
            }
        });

        totalCashView = (TextView) findViewById(R.id.count_total_cash);
        // Shows a zero total until the cart_confirm reply sets the real amount.
        totalCashView.setText(Html.fromHtml("合计:" + "<font color=\"#ff0000\">￥0.00</font>"));
    }

    /**
     * Re-checks every cart that ships at least one product against the current delivery address.
     * Each cart gets its own checker, built from the address held in the state. A cart with no
     * deliverable product is skipped and keeps whatever in-range flag it already had.
     */
    private void refreshDeliveryRange(){
        // Re-enabling first means a cart that was out of range for the previous address does not
        // keep the button disabled; any checker callback that reports out of range disables it
        // again.
        submitButton.setEnabled(true);
        for(final ShoppingCart cp : getCartState().cartProducts){
            if(isDeliverable(cp)){
                DeliveryRangeChecker checker = new DeliveryRangeChecker(this, getCartState().address);
                checker.setCallback(new DeliveryRangeChecker.DeliveryCheckCallback() {
                    @Override
                    public void onResult(boolean inRange, String message){
                        // This stored flag is what the adapter's bind reads to show or hide the
                        // out-of-range tip for the cart.
                        cp.setInRang(inRange);
                        if(!inRange) submitButton.setEnabled(false);
                        productAdapter.notifyDataSetChanged();
                    }
                });
                // Each cart is checked against its own entity coordinates and delivery range.
                checker.checkRange(cp.getCartEntityLat(), cp.getCartEntityLon(), cp.getCart_entity_delivery_range());
            }
        }
    }

    /**
     * Types 1 and 2 pass the address id with the product, types 3 and 4 omit it, and 0 or any
     * other value purchases the whole cart with only the address id; each manager answers in
     * onComplete under its own tag.
     */
    private void submitOrder(String addressId,int purchaseType) {
        switch (purchaseType) {
            case 1:
                if (spotPurchaser == null) {
                    spotPurchaser = new CashCommodityManager(getLifecycleTracker());
                }
                spotPurchaser.purchaseCashCommodity(productOrder.getProduct_id(), productOrder.getEntity_id(), productOrder.getEntity_account_id(), productOrder.getTotalProductAmount(), addressId, new WeakReference<HttpCallback>(this));
                break;
            case 2:
                if (seckillPurchaser == null) {
                    seckillPurchaser = new SecKillManager(getLifecycleTracker());
                }
                seckillPurchaser.purchaseSeckill(productOrder.getProduct_id(), productOrder.getEntity_id(), productOrder.getEntity_account_id(), productOrder.getTotalProductAmount(), addressId, new WeakReference<HttpCallback>(this));
                break;
            case 3:
                if (couponPurchaser == null) {
                    couponPurchaser = new CouponsManager(getLifecycleTracker());
                }
                couponPurchaser.purchaseCoupon(productOrder.getProduct_id(), productOrder.getEntity_id(), productOrder.getEntity_account_id(), productOrder.getTotalProductAmount(), new WeakReference<HttpCallback>(this));
                break;
            case 4:
                if (publicWelfarePurchaser == null) {
                    publicWelfarePurchaser = new PublicWelfareManager(getLifecycleTracker());
                }
                publicWelfarePurchaser.purchaseWelfare(productOrder.getProduct_id(), productOrder.getEntity_id(), productOrder.getEntity_account_id(), productOrder.getTotalProductAmount(), new WeakReference<HttpCallback>(this));
                break;
            default:
                cartManager.purchaseCart(addressId, new WeakReference<HttpCallback>(this));
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as leaving the picker without choosing, leaves the current
        // address and labels as they were.
        if (requestCode == 100 && resultCode == 102) {
            // The state keeps both the id, sent on submit, and the address text, which the range
            // check works from.
            getCartState().addressId = data.getStringExtra("choosed_address_id");
            getCartState().address = data.getStringExtra("choosed_address");
            consigneeNameView.setText("收货人:" + data.getStringExtra("choosed_address_name"));
            consigneePhoneView.setText(data.getStringExtra("choosed_address_phone"));
            consigneeAddressView.setText("收货地址:" + data.getStringExtra("choosed_address"));
            // The new address can change which carts are in range, so every deliverable cart is
            // checked again.
            refreshDeliveryRange();
        }
        if (requestCode == 1001) {//从支付界面返回
            // Both outcomes open the same dialog, with data passed through so the order-history
            // button can read the delivery flag.
            if (resultCode == Activity.RESULT_OK) {
                showResultDialog(true, "付款成功", "您已成功完成付款,如需查看订单请到我的订单", data);
            } else {
                showResultDialog(false, "付款失败", "订单支付失败,如需查看订单请到我的订单", data);
            }
        }
    }

    /**
     * Builds a two-button dialog from the coupon-confirm layout: the first button closes the
     * dialog and finishes this screen, the second opens order history on a tab picked from the
     * purchase outcome.
     */
    private void showResultDialog(final boolean success, String title, String message, final Intent data) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
        titleView.setText(title);
        TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText(message);

        final TextView b1 = (TextView) dialog.findViewById(R.id.button1);
        b1.setText("取消");
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        final TextView b2 = (TextView) dialog.findViewById(R.id.button2);
        b2.setText("我的订单");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ShoppingCartConfirmActivity.this, AccountOrderHistoryActivity.class);
                // Tab choice: a failed payment opens 0; a success checks coupon first (1), then
                // public welfare (3), then booking service (2), and otherwise uses the payment
                // result's key_delivery flag, missing data or 0 giving 2 and any other value 1.
                // For example, carts holding both a coupon and a booking service open tab 1.
                if (success) {
                    if (hasCoupon()) {
                        intent.putExtra("jumpTo", 1);
                    } else if (hasPublicWelfare()) {
                        intent.putExtra("jumpTo", 3);
                    } else if (hasBookingService()) {
                        intent.putExtra("jumpTo", 2);
                    } else {
                        if (data == null || data.getIntExtra("key_delivery", 0) == 0) {
                            intent.putExtra("jumpTo", 2);
                        } else {
                            intent.putExtra("jumpTo", 1);
                        }
                    }
                } else {
                    intent.putExtra("jumpTo", 0);
                }
                startActivity(intent);
                finish();
            }
        });
        dialog.show();

    }


    /**
     * True when any product in any cart has exactly the type "public-welfare"; unlike onCreate
     * this comparison is case-sensitive.
     */
    private boolean hasPublicWelfare() {
        boolean hasPublicWelfare = false;
        for (ShoppingCart cp : getCartState().cartProducts) {
            for (CartProduct cartProduct : cp.getCart_products()) {
                if (cartProduct.getCart_product_type().equals("public-welfare")) {
                    hasPublicWelfare = true;
                    break;
                }
            }
        }
        return hasPublicWelfare;
    }

    /**
     * True when any product in any cart has exactly the type "coupon", compared case-sensitively.
     */
    private boolean hasCoupon() {
        boolean hasCoupon = false;
        for (ShoppingCart cp : getCartState().cartProducts) {
            for (CartProduct cartProduct : cp.getCart_products()) {
                if (cartProduct.getCart_product_type().equals("coupon")) {
                    hasCoupon = true;
                    break;
                }
            }
        }
        return hasCoupon;
    }

    /**
     * True when any product in any cart has exactly the type "booking-service", compared
     * case-sensitively.
     */
    private boolean hasBookingService() {
        boolean hasCoupon = false;
        for (ShoppingCart cp : getCartState().cartProducts) {
            for (CartProduct cartProduct : cp.getCart_products()) {
                if (cartProduct.getCart_product_type().equals("booking-service")) {
                    hasCoupon = true;
                    break;
                }
            }
        }
        return hasCoupon;
    }

    /**
     * A cart counts as deliverable when at least one product's delivery flag is the string "1"; an
     * empty product array gives false, so that cart is never range-checked.
     */
    private boolean isDeliverable(ShoppingCart cp){
        CartProduct[] cartProducts = cp.getCart_products();
        boolean deliverable = false;
        for (CartProduct cartProduct : cartProducts) {
            if(cartProduct.getCart_product_is_delivery().equals("1"))
                deliverable = true;
        }
        return deliverable;
    }

    /**
     * Shows one row per ShoppingCart and reads the state list live, so every change to the list or
     * to its in-range flags needs notifyDataSetChanged to reach the screen.
     */
    private class CartProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getCartState().cartProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return getCartProduct(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public ShoppingCart getCartProduct(int position) {
            return getCartState().cartProducts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CartItemHolder item;
            // Each row view is inflated once and its holder kept in the tag, so recycled rows skip
            // the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShoppingCartConfirmActivity.this).inflate(R.layout.item_shopping_cart_confirm, null);
                item = new CartItemHolder(convertView);
                convertView.setTag(item);
            } else {
                item = (CartItemHolder) convertView.getTag();
            }

            item.bind(position);
            return convertView;
        }

        /**
         * Caches the views of one cart row so bind can fill them for whatever position the
         * recycled row now shows.
         */
        public class CartItemHolder {

            private final TextView entityNameView;
            private final LinearLayout deliveryLayout;
            private final TextView deliveryView;
            private final LinearLayout entityAddressLayout;
            private final TextView entityAddressView;
            private final LinearLayout productLayout;

            private final LinearLayout countDeliveryLayout;
            private final TextView countDeliveryAmountView;
            private final TextView countDeliveryCashView;
            private final TextView countDeliveryChargeView;

            private final LinearLayout countPickupLayout;
            private final TextView countPickupAmountView;
            private final TextView countPickupCashView;

            private final LinearLayout countCouponLayout;
            private final TextView countCouponAmountView;
            private final TextView countCouponCashView;


            private final TextView countAmountView;
            private final TextView countCashView;
            private final TextView rangeTipsView;


            public CartItemHolder(View view) {

                entityNameView = (TextView) view.findViewById(R.id.entity_name);
                deliveryLayout = (LinearLayout) view.findViewById(R.id.layout_delivery);
                deliveryView = (TextView) view.findViewById(R.id.entity_delivery);
                entityAddressLayout = (LinearLayout) view.findViewById(R.id.layout_entity_address);
                entityAddressView = (TextView) view.findViewById(R.id.entity_address);
                productLayout = (LinearLayout) view.findViewById(R.id.layout_product);

                countDeliveryLayout = (LinearLayout) view.findViewById(R.id.layout_count_delivery);
                countDeliveryAmountView = (TextView) view.findViewById(R.id.count_delivery_amount);
                countDeliveryCashView = (TextView) view.findViewById(R.id.count_delivery_cash);
                countDeliveryChargeView = (TextView) view.findViewById(R.id.count_delivery_charge);

                countPickupLayout = (LinearLayout) view.findViewById(R.id.layout_count_pickup);
                countPickupAmountView = (TextView) view.findViewById(R.id.count_pickup_amount);
                countPickupCashView = (TextView) view.findViewById(R.id.count_pickup_cash);

                countCouponLayout = (LinearLayout) view.findViewById(R.id.layout_count_coupon);
                countCouponAmountView = (TextView) view.findViewById(R.id.count_coupon_amount);
                countCouponCashView = (TextView) view.findViewById(R.id.count_coupon_cash);

                countAmountView = (TextView) view.findViewById(R.id.count_amount);
                countCashView = (TextView) view.findViewById(R.id.count_cash);
                rangeTipsView = (TextView) view.findViewById(R.id.rang_tips);
            }

            private void bind(int position) {

                ShoppingCart cartProduct = getCartProduct(position);
                entityNameView.setText(cartProduct.getCart_entity_name());
                entityAddressView.setText(cartProduct.getCart_entity_addr());
                // The delivery banner, with the threshold amount for free delivery, appears only
                // when the entity's service flag is "1".
                if (cartProduct.getCart_entity_is_service().equals("1")) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    String cart_entity_delivery_charge_threshold = cartProduct.getCart_entity_delivery_charge_threshold();
                    deliveryView.setText(Html.fromHtml("购买送货上门商品满" + "<font color=\"#ff0000\">" + cart_entity_delivery_charge_threshold + "元</font>" + "免配送费"));
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                }
                // Rows are recycled, so the product views of the previous cart must be cleared
                // before this cart's products are added.
                productLayout.removeAllViews();
                for (CartProduct prod : cartProduct.getCartProducts()) {
                    ConfirmProductView productView = new ConfirmProductView(context);
                    productView.setParams(prod);
                    productView.setImageLoader(imageLoader, imageOptions);
                    productView.bindData();
                    productLayout.addView(productView);
                }

                int deliveryAmount = cartProduct.getCart_delivery_amount();
                int collectAmount = cartProduct.getCart_collect_amount();
                int couponAmount = cartProduct.getCart_coupon_amount();

                // Each of the delivery, pickup and coupon blocks shows only when its count is
                // above zero; for example, a delivery count of 2 shows "x2" with the delivery
                // total and charge, while 0 hides the block without updating its texts.
                countDeliveryLayout.setVisibility(deliveryAmount > 0 ? View.VISIBLE : View.GONE);
                if (deliveryAmount > 0) {
                    countDeliveryAmountView.setText("x" + deliveryAmount);
                    countDeliveryCashView.setText(Html.fromHtml("总计:" + "<font color=\"#ff0000\">￥" + formatPrice(cartProduct.getCart_delivery_total_cash()) + "</font>"));
                    countDeliveryChargeView.setText(Html.fromHtml("配送费:" + "<font color=\"#ff0000\">￥" + formatPrice(cartProduct.getCart_delivery_chargeCash()) + "</font>"));

                }

                countPickupLayout.setVisibility(collectAmount > 0 ? View.VISIBLE : View.GONE);
                if (collectAmount > 0) {
                    countPickupAmountView.setText("x" + collectAmount);
                    countPickupCashView.setText(Html.fromHtml("总计:" + "<font color=\"#ff0000\">￥" + formatPrice(cartProduct.getCart_collect_total_cash()) + "</font>"));

                }

                countCouponLayout.setVisibility(couponAmount > 0 ? View.VISIBLE : View.GONE);
                if (couponAmount > 0) {
                    countCouponAmountView.setText("x" + couponAmount);
                    countCouponCashView.setText(Html.fromHtml("总计:" + "<font color=\"#ff0000\">￥" + formatPrice(cartProduct.getCart_coupon_total_cash()) + "</font>"));
                }

                // The cart's overall item count and total cash are always shown, whatever the
                // per-block counts are.
                countAmountView.setText("共计" + cartProduct.getCart_product_amount() + "件商品");
                countCashView.setText(Html.fromHtml("合计:" + "<font color=\"#ff0000\">￥" + formatPrice(cartProduct.getCart_product_total_cash()) + "</font>"));
                // The out-of-range tip is visible whenever the cart's stored in-range flag is
                // false.
                if(cartProduct.isInRang()){
                    rangeTipsView.setVisibility(View.GONE);
                }else{
                    rangeTipsView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onStart2(String tag) {
        // Any request start, whatever its tag, shows the loading state.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String callbackTag, Boolean success, String status, Object data) {
        // Cleared before the tag checks, so the loading state ends even for replies no branch
        // handles.
        stateView.setState(StateView.State.STATE_NULL);
        if (callbackTag.equalsIgnoreCase("cart_confirm")) {
            if (!success) {
                // On failure the server's status text is shown when present, otherwise a generic
                // message.
                showToast(TextUtils.isEmpty(status) ? "获取数据失败" : status);
                return;
            }
            CheckoutResult result = (CheckoutResult) data;
            // Carts are appended to the existing list rather than replacing it, and only when the
            // result holds at least one cart; the total label below is set from the result either
            // way.
            if (result.cart_products != null && result.cart_products.length > 0) {
                getCartState().total_cash = result.total_cash;
                getCartState().total_gold = result.total_gold;
                Collections.addAll(getCartState().cartProducts, result.cart_products);
                productAdapter.notifyDataSetChanged();
            }
            totalCashView.setText(Html.fromHtml("合计:" + "<font color=\"#ff0000\">￥" + formatPrice(result.total_cash) + "</font>"));
            getCartState().is_select_delivery_addr = result.is_select_delivery_addr;
            // When an address is required the address section is shown and saved addresses are
            // fetched so a default can be preselected.
            if (result.is_select_delivery_addr == 1) {
                addressLayout.setVisibility(View.VISIBLE);
                deliveryAddressManager.queryDeliveryAddress(new WeakReference<HttpCallback>(this));
            } else {
                addressLayout.setVisibility(View.GONE);
            }
        }
        if (callbackTag.equalsIgnoreCase("cart_purchase")) {
            if (!success) {
                showToast(TextUtils.isEmpty(status) ? "获取数据失败" : status);
                return;
            }
            PaymentResult result = (PaymentResult) data;
            // After a successful cart purchase the selected items are cleared in the cart2
            // singleton before moving on to payment.
            customer.cart2.CartManager.getInstance().clearSelected();
            Intent intent = new Intent(this, CommonOrderPayActivity.class);
            intent.putExtra("key_is_delivery", getCartState().is_select_delivery_addr);
            // Pay tag 0 marks a cart purchase with possibly several trade numbers; the totals come
            // from the confirm result stored in the state and are passed as strings.
            intent.putExtra("key_pay_tag", 0);
            intent.putExtra("key_trade_no", result.trade_nos);
            intent.putExtra("key_deadline", result.payment_deadline);
            intent.putExtra("key_total_cash", "" + getCartState().total_cash);
            intent.putExtra("key_total_gold", "" + getCartState().total_gold);
            startActivityForResult(intent, 1001);
        }
        // The four single-product purchase tags share one path to the payment screen.
        if (callbackTag.equalsIgnoreCase("CashCommodity_purchase")
                || callbackTag.equalsIgnoreCase("seckill_purchase")
                || callbackTag.equalsIgnoreCase("purchase_voucher")
                || callbackTag.equalsIgnoreCase("PublicWelfarePurchase")) {
            if (!success) {
                showToast(TextUtils.isEmpty(status) ? "获取数据失败" : status);
                return;
            }
            TradeStatusResult result = (TradeStatusResult) data;
            Intent intent = new Intent(this, CommonOrderPayActivity.class);
            intent.putExtra("key_is_delivery", getCartState().is_select_delivery_addr);
            // Pay tag 1 marks a single-product purchase; its one trade number is wrapped in an
            // array and its deadline parsed to a Long, matching the extras the cart path sends.
            intent.putExtra("key_pay_tag", 1);
            intent.putExtra("key_trade_no", new String[]{result.getTrade_no()});
            intent.putExtra("key_deadline", Long.valueOf(result.getPayment_deadline()));
            intent.putExtra("key_total_cash", "" + getCartState().total_cash);
            intent.putExtra("key_total_gold", "" + getCartState().total_gold);
            startActivityForResult(intent, 1001);
        }
        // Preselects the first saved address whose default flag is "1"; if none has it, no address
        // is set and submitting asks the user to choose one.
        if (callbackTag.equalsIgnoreCase("query_delivery_address")) {
            if (!success) {
                showToast(TextUtils.isEmpty(status) ? "获取数据失败" : status);
                return;
            }
            DeliveryAddressList deliveryAddress = (DeliveryAddressList) data;
            if (deliveryAddress.getDelivery_addrs() != null && deliveryAddress.getDelivery_addrs().length > 0) {
                for (DeliveryAddress address : deliveryAddress.getDelivery_addrs()) {
                    if (address.getIsDefault().equals("1")) {
                        getCartState().addressId = address.getId();
                        getCartState().address = address.getAddress();
                        consigneeNameView.setText("收货人:" + address.getConsignee());
                        consigneePhoneView.setText(address.getPhone());
                        consigneeAddressView.setText("收货地址:" + address.getAddress());
                        // Runs the range check for the default address just as a manual pick from
                        // the address screen does.
                        refreshDeliveryRange();
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void onError(String status, int errCode) {
        // Clears the loading state and shows the server-error text followed by the status and
        // error code.
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", " + status + "  code:" + errCode);
    }

    /**
     * Pattern "#0.00" keeps at least one integer digit and exactly two decimals: 5 becomes "5.00",
     * 12.5 becomes "12.50" and 0.456 rounds to "0.46".
     */
    private String formatPrice(double f) {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(f);
    }

    /**
     * 确认订单页面的状态数据
     */
    protected static class CartState extends ActivityPersistence{
        /**
         * Filled by the cart_confirm reply and read by the adapter, the range check and the
         * product-type scans.
         */
        private List<ShoppingCart> cartProducts;
        /**
         * Submit route chosen in onCreate: 0 for the cart, 1 to 4 for the single product types.
         */
        private int purchaseAloneType;
        /**
         * Set by the address picker or the default-address lookup; addressId is sent on submit and
         * address is the text the range checker works from.
         */
        private String addressId,address;
        /**
         * Totals from the confirm result, passed on to the payment screen as strings.
         */
        private double total_cash;
        private String total_gold;
        /**
         * 1 means the user must pick a delivery address before submitting; it is also passed to
         * the payment screen as key_is_delivery.
         */
        private int is_select_delivery_addr;
    }
}
