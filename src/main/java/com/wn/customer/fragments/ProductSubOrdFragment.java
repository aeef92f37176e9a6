/*
 * Builds a one-product order screen. It shows the product, lets the user change the quantity, and
 * prices the order with a delivery charge that is waived above a threshold. It picks a delivery
 * address, either the server's default or one chosen in the address activity, and checks it is
 * within range. Then it submits the purchase. onCreate fills OrderState from the arguments,
 * onCreateView binds the views, and onResume calls refreshPriceViews, which may start an address
 * query. Replies to the address and purchase requests arrive through the HttpCallback methods,
 * keyed by tag. A successful purchase hands off to the trade activity and closes this one.
 */
package com.wn.customer.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DeliveryRangeChecker;
import com.wn.wnbase.util.NumberUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.ProductInfo;
import customer.catalog.ProductsManager;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Receives both request types through one callback interface and tells them apart by tag in
 * onComplete. Each request gets this fragment wrapped in a WeakReference.
 */
public class ProductSubOrdFragment extends BaseFragment implements
        HttpDataManager.HttpCallback{
    private TextView purchaseGoods, productName, productDesc, purchasePrice,
            purchaseQuantity, pickupSelfText, deliveryAddressType, chargeText, totalPriceText;
    private Button orderAmountButton, addButton, subButton, submitButton;
    private ImageView picture;
    private LinearLayout payMoneyPanel;
    private LinearLayout addressLayout;
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private CommonAccountManager addressManager;
    private ProductsManager orderService;
    private StateView stateView;

    /**
     * Puts the product into the arguments under "productOrder". onCreate reads it back under the
     * same key, so the two must match.
     */
    public static ProductSubOrdFragment newInstance(ProductInfo productInfo) {
        ProductSubOrdFragment f = new ProductSubOrdFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("productOrder", productInfo);
        f.setArguments(bundle);
        return f;
    }

    public OrderState getOrderState() {
        return (OrderState) getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        return new OrderState();
    }

    /**
     * Per-screen order data. type is 0 for self-pickup and 1 for home delivery, and is also used
     * as an index into the label array in bindViews. totalPrice includes the delivery charge when
     * one applies. addressID stays null until an address is picked or a default is found.
     */
    private static class OrderState extends FragmentState {
        private ProductInfo productDetailInfo;
        private int orderAmount;
        private BigDecimal totalPrice;
        private String addressID;
        private String address;
        private int type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        addressManager = new CommonAccountManager(getBaseActivity());
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius))).showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
                .cacheOnDisk(true).build();
        orderService = new ProductsManager(new TaskState());
        if (savedInstanceState == null) {
            if(getArguments() != null) {
                getOrderState().productDetailInfo = (ProductInfo) getArguments().getSerializable("productOrder");
            }
            // The product's shipping flag becomes the order type, so it must parse to 0 or 1 to
            // index the pickup/delivery labels.
            getOrderState().type = NumberUtils.toInt(getOrderState().productDetailInfo.getProduct_is_shipping());
            // The quantity starts at 1 only on first creation. When savedInstanceState exists, the
            // quantity and product are left as they are.
            getOrderState().orderAmount = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_commodity_order,
                container, false);
        // Wraps the content area so the network callbacks can switch between the loading and
        // normal states. It starts in STATE_NULL, with no loading shown.
        stateView = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.content_view));
        stateView.setState(StateView.State.STATE_NULL);
        bindViews(view);
        return view;
    }

    /**
     * At zero only the minus button turns grey. Any positive amount sets both buttons to blue, so
     * the add button is never greyed here.
     */
    private void updateAmountButtons(int amount) {
        if (amount <= 0) {
            //灰色"-"
            Drawable subDrawable = getResources().getDrawable(
                    R.drawable.find_sub_grey);
            subButton.setBackgroundDrawable(subDrawable);
        } else {
            //蓝色"-"
            Resources res = getResources();

            Drawable subDrawable = res.getDrawable(R.drawable.find_sub_blue);
            subButton.setBackgroundDrawable(subDrawable);
            Drawable addDrawable = res.getDrawable(R.drawable.find_add_blue);
            addButton.setBackgroundDrawable(addDrawable);
        }
    }

    private void bindViews(View contentView) {
        purchaseGoods = (TextView) contentView.findViewById(R.id.purchase_goods);
        productName = (TextView) contentView.findViewById(R.id.product_name);
        productDesc = (TextView) contentView.findViewById(R.id.product_desc);
        purchasePrice = (TextView) contentView.findViewById(R.id.purchase_price);
        picture = (ImageView) contentView.findViewById(R.id.picture);
        purchaseQuantity = (TextView) contentView.findViewById(R.id.purchase_quantity);
        orderAmountButton = (Button) contentView.findViewById(R.id.product_order_amount);
        addButton = (Button) contentView.findViewById(R.id.product_order_account_add);
        subButton = (Button) contentView.findViewById(R.id.product_order_account_sub);
        chargeText = (TextView) contentView.findViewById(R.id.charge);
        payMoneyPanel = (LinearLayout) contentView.findViewById(R.id.pay_money_penal);
        totalPriceText = (TextView) contentView.findViewById(R.id.total_price);
        pickupSelfText = (TextView) contentView.findViewById(R.id.tv_pickup_self);
        // Indexed by OrderState.type: 0 shows the self-pickup label and 1 the home-delivery label.
        String[] types = new String[]{
                "上门自提",
                "送货上门"};
        pickupSelfText.setText(types[getOrderState().type]);
        // The delivery charge panel only makes sense for home delivery, so pickup orders hide it.
        if (getOrderState().type == 1) {
            payMoneyPanel.setVisibility(View.VISIBLE);
        } else {
            payMoneyPanel.setVisibility(View.GONE);
        }
        deliveryAddressType = (TextView) contentView.findViewById(R.id.delivery_address_type);
        submitButton = (Button) contentView.findViewById(R.id.product_order_submit);
        addressLayout = (LinearLayout) contentView.findViewById(R.id.address);
        loadProductImage();
        // Opens the address picker in choose mode with request code 100. The chosen address comes
        // back through onActivityResult.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(intent, 100);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stock limit is parsed from a string on each tap, so a non-numeric amount
                // throws NumberFormatException. Example: with max 3 and a quantity of 3, the tap
                // only rewrites "3" and shows the out-of-stock toast.
                int max = Integer.valueOf(getOrderState().productDetailInfo
                        .getProduct_amount());
                if (getOrderState().orderAmount < max) {
                    getOrderState().orderAmount++;
                    refreshPriceViews();
                } else {
                    orderAmountButton.setText(max + "");
                    showToast(getString(R.string.order_product_zero));
                }
            }
        });
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is clamped at zero: 0 becomes -1, then is reset to 0.
                // refreshPriceViews then disables submit because the amount is no longer positive.
                getOrderState().orderAmount--;
                if (getOrderState().orderAmount < 0) {
                    getOrderState().orderAmount = 0;
                }
                refreshPriceViews();
            }
        });
        deliveryAddressType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(intent, 100);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // home delivery needs a chosen address
                if (getOrderState().type == 1 && TextUtils.isEmpty(getOrderState().addressID)) {
                    showToast("请选择服务地址");
                } else {
                    // Disabled to stop duplicate submissions while the request runs. onComplete
                    // re-enables it only when the purchase fails.
                    submitButton.setEnabled(false);
                    // The count and the total, with any delivery charge, are written into the
                    // product object. The success branch of onComplete passes this object to the
                    // trade activity.
                    getOrderState().productDetailInfo.setProduct_total_count(getOrderState().orderAmount);
                    getOrderState().productDetailInfo.setProduct_total_price(getOrderState().totalPrice);
                    // Pickup orders send "0" as the address id. Delivery orders send the chosen
                    // addressID, which the check above guarantees is not empty.
                    orderService.purchaseProduct(getOrderState().productDetailInfo.getProduct_id(),
                            getOrderState().productDetailInfo.getWnProductEntityInfo().getEntity_id(),
                            getOrderState().productDetailInfo.getWnProductEntityInfo().getEntity_account_id(),
                            String.valueOf(getOrderState().orderAmount),
                            getOrderState().type == 0 ? "0" : getOrderState().addressID,
                            new WeakReference<HttpDataManager.HttpCallback>(ProductSubOrdFragment.this));
                }
            }
        });
    }

    /**
     * Checks the chosen address against the product's coordinates and delivery range. The callback
     * enables submit only when the address can be served, and shows the checker's error text
     * otherwise.
     */
    private void checkDelivery() {
        DeliveryRangeChecker rangeChecker = new DeliveryRangeChecker(getActivity(), getOrderState().address);
        rangeChecker.setProductLocation(getOrderState().productDetailInfo.getProduct_lat().doubleValue(),
                getOrderState().productDetailInfo.getProduct_lon().doubleValue(),
                getOrderState().productDetailInfo.getProduct_delivery_range());
        rangeChecker.check(new DeliveryRangeChecker.DeliveryCheckCallback() {
            @Override
            public void onResult(boolean deliverable, String errorMsg) {
                if (!deliverable) {
                    showToast(errorMsg);
                }
                submitButton.setEnabled(deliverable);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 102 is handled and requestCode is not checked. A 102 without data hides
        // the address row. With data, the row shows the address, the id is stored and the range
        // check runs again.
        if (resultCode == 102) {
            if (data == null) {
                addressLayout.setVisibility(View.GONE);
            } else {
                String address = data
                        .getStringExtra("choosed_address");
                getOrderState().address = address;
                getOrderState().addressID = data.getStringExtra("choosed_address_id");
                addressLayout.setVisibility(View.VISIBLE);
                deliveryAddressType.setText(address);
                checkDelivery();
            }
        }
    }

    /**
     * Shows the first product image, resolved to a full URL, with the rounded, cached options
     * built in onCreate. With no images it shows the placeholder.
     */
    private void loadProductImage() {
        if (getOrderState().productDetailInfo.getProduct_images() != null && getOrderState().productDetailInfo.getProduct_images().length > 0) {
            imageLoader.displayImage(
                    ImageUrlHelper.toFullUrl(getOrderState().productDetailInfo
                            .getProduct_images()[0]),
                    picture,
                    imageOptions);

        } else {
            picture.setImageResource(R.drawable.emptydate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the prices each time the screen returns, for example after the address picker
        // closes.
        refreshPriceViews();
    }

    /**
     * Empty or null strings become 0. Other strings are rounded half-up to two decimals, so
     * "12.345" gives 12.35. A string that is not a number makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal parsePrice(String priceString){
        return TextUtils.isEmpty(priceString) ? new BigDecimal(0) :
                new BigDecimal(priceString).setScale(2, BigDecimal.ROUND_HALF_UP); //format price
    }

    private BigDecimal calculateTotal(ProductInfo info){
        int amount = getOrderState().orderAmount;
        // Unit price times quantity. For example, "9.99" with a quantity of 3 gives 29.97. An
        // empty price gives 0 whatever the quantity.
        return TextUtils.isEmpty(info.getProduct_price()) ? new BigDecimal(0) : parsePrice(info.getProduct_price()).multiply(new BigDecimal(amount));
    }

    private void refreshPriceViews() {
        ProductInfo productInfo = getOrderState().productDetailInfo;
        if (productInfo != null) {
            productName.setText(productInfo.getProduct_name());
            productDesc.setText(productInfo.getProduct_desc());
            orderAmountButton.setText(getOrderState().orderAmount + "");
            purchasePrice.setText("￥" + parsePrice(productInfo.getProduct_price()).toString());
            getOrderState().totalPrice = calculateTotal(productInfo);
            //check charge
            BigDecimal threshold = parsePrice(getOrderState().productDetailInfo.getProduct_delivery_charge_threshold());
            BigDecimal charge = parsePrice(productInfo.getProduct_delivery_charge());
            if (getOrderState().type == 1) {
                // Asks for the saved addresses only while none is selected. Every refresh before
                // one arrives sends another query.
                if (getOrderState().addressID == null) {
                    addressManager
                            .queryDeliveryAddress(new WeakReference<HttpDataManager.HttpCallback>(
                                    ProductSubOrdFragment.this));
                }
                //如果大于等于免配送阈值
                if (getOrderState().totalPrice.compareTo(threshold) != -1) {
                    // Reached when the goods total is at or above the threshold (compareTo does
                    // not return -1). For example, with a threshold of 50, a total of 59.94 is
                    // shown unchanged with "free delivery".
                    totalPriceText.setText("合计：" + getOrderState().totalPrice.toString() + "元");
                    chargeText.setText("免配送费");
                } else {
                    chargeText.setText("￥" + charge.toString());
                    // Below the threshold the charge is added to the stored total. With a charge
                    // of 5, 29.97 becomes 34.97, and that is the value later saved on the product.
                    getOrderState().totalPrice =
                            getOrderState().totalPrice.add(charge);
                    totalPriceText.setText("合计：" + getOrderState().totalPrice.toString() + "元");
                }
            } else {
                totalPriceText.setText("合计：" + getOrderState().totalPrice.toString() + "元");
            }
            updateAmountButtons(getOrderState().orderAmount);

            // Submit is available only for a positive quantity. This runs on every refresh, after
            // any earlier enable or disable.
            if (getOrderState().orderAmount > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows the loading state while a request is in flight. stateView is null-checked because it
     * exists only after onCreateView.
     */
    @Override
    public void onStart2(String tag) {
        Log.d("ProductSubOrdFragment", "didStartRequest" + tag);
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    @Override
    public void onComplete(String tag, Boolean success, String errorMessage,
                           Object result) {
        Log.d("ProductSubOrdFragment", "didStartRequest " + tag);
        // Loading is cleared for every reply before the tag is inspected.
        stateView.setState(StateView.State.STATE_NULL);
        if (tag.equalsIgnoreCase("query_delivery_address")) {
            if (!success) {
                if (errorMessage != null) {
                    showToast(errorMessage);
                } else {
                    showToast(getString(R.string.delivery_address_failure));
                }
            } else {
                DeliveryAddress[] deliveryAddresses = null;
                // Stays true when the list is missing or empty, and then the row prompts the user
                // to pick an address. A non-empty list with no default sets neither branch, so
                // addressID stays null.
                boolean showSelectAddressPanel = true;
                if (((DeliveryAddressList) result).getDelivery_addrs() != null) {
                    deliveryAddresses = ((DeliveryAddressList) result)
                            .getDelivery_addrs();
                    if (deliveryAddresses.length > 0) {
                        showSelectAddressPanel = false;
                        for (DeliveryAddress adress : deliveryAddresses) {
                            // The first address flagged "1" wins. It fills the row and the state,
                            // then runs the range check, and break stops any later defaults from
                            // overriding it.
                            if (adress.getIsDefault().equals("1")) {
                                addressLayout.setVisibility(View.VISIBLE);
                                deliveryAddressType.setText(adress.getAddress());
                                getOrderState().addressID = adress.getId();
                                getOrderState().address = adress.getAddress();
                                checkDelivery();
                                break;
                            }
                        }
                    }
                }
                if (showSelectAddressPanel) {
                    addressLayout.setVisibility(View.VISIBLE);
                    deliveryAddressType
                            .setText(getString(R.string.findout_prduct_order_pick_merchant));
                }
            }
        }
        // On failure submit is re-enabled for a retry. A server message opens the blocking dialog,
        // and otherwise a generic toast is shown.
        if (tag.equalsIgnoreCase("purchase_product")) {
            if (!success) {
                submitButton.setEnabled(true);
                if (!TextUtils.isEmpty(errorMessage))
                    showSubmitErrorDialog(errorMessage);
                else
                    showToast("订单提交失败");
            } else {
                TradeStatusResult payment = (TradeStatusResult) result;
                Intent intent = new Intent(getActivity(), CommonTradeActivity.class);
                intent.putExtra("trade_no", payment.getTrade_no());
                intent.putExtra("object", getOrderState().productDetailInfo);
                intent.putExtra("invoke_source", 1003);
                // The payment deadline arrives as a string and is parsed into a long for the trade
                // screen.
                intent.putExtra("trade_end", Long.valueOf(payment.getPayment_deadline()));
                startActivity(intent);
                // Closes the order screen so going back from the trade screen does not return to a
                // submitted form.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        Log.d("ProductSubOrdFragment", "didFailRequest " + tag + " code = "
                + errorCode);
        // Transport errors clear the loading state and show a toast with the error code.
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    /**
     * Shows the server's failure message in a dialog with the cancel button hidden. The only
     * remaining button dismisses the dialog and closes the whole activity.
     */
    private void showSubmitErrorDialog(String message){
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text_title)).setText("提交订单失败");
        ((TextView) dialog.findViewById(R.id.text)).setText(message);
        TextView cancleButton = (TextView) dialog.findViewById(R.id.button1);
        cancleButton.setText("取消");
        cancleButton.setVisibility(View.GONE);
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancleButton.setVisibility(View.GONE);

        TextView okButton = (TextView) dialog.findViewById(R.id.button2);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.show();
    }

}
