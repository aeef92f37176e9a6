/*
 * Runs checkout for a single seckill commodity. The commodity arrives as a serialized fragment
 * argument and is copied, with a starting quantity of 1, into a retained state object. Each
 * refresh then recomputes the price lines, total, coin total and panel visibility from that state.
 * The plus and minus buttons change the quantity, and the address rows open a chooser whose result
 * returns through onActivityResult. The next button checks the per-person limit, writes the
 * quantity and total onto the commodity and hands a one-item order to the cart confirmation
 * screen. Request callbacks tagged query_delivery_address and seckill_purchase either fill the
 * address pane or open the trade screen.
 */
package com.wn.customer.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.NumberUtils;

import customer.cart.EntityProduct;
import customer.catalog.Entity;
import customer.catalog.SeckillCommodity;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeStatusResult;
import customer.state.StateView;

import java.text.DecimalFormat;

/**
 * 秒杀处理的结算
 */
public class CustomerCommodityOrderFragment extends BaseFragment implements
        HttpDataManager.HttpCallback {
    /**
     * Bound once in bindViews; none of these views holds order data, since refreshView rewrites
     * them all from the state object.
     */
    private TextView itemNameText, itemDescText, addressText, phoneText, priceText,
            totalPriceText, cutoffPriceText;

    /**
     * getState casts the base state to SeckillOrderState, so this factory must return that type or
     * every getState call throws ClassCastException.
     */
    @Override
    protected FragmentState createState() {
        return new SeckillOrderState();
    }

    /**
     * Created in onCreate with the base fragment's request callback; onStop cancels pending
     * requests through this manager.
     */
    private CommonAccountManager dataManager;
    private SecKillManager orderManager;

    /**
     * Two fixed decimals with at least one integer digit, e.g. 12.5 prints as 12.50 and 0.3 as
     * 0.30.
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    private Button priceAddButton, priceSubButton;
    private Button amountButton;
    private RelativeLayout shopperPane;
    private ImageView pickupWayImage;
    private Button nextButton;
    private TextView totalCoinText;
    private View gapOperateAmountView, cutoffGapView;
    private RelativeLayout cutoffPricesPane,
            //限购数量
            limitCountPane,
            // 秒杀价格
            seckillPricePane,
            // 加减 控制面板
            operateAmountPane;
    private TextView addressTypeText, limitText, seckillPriceText;
    private StateView stateLayout;
    private TextView addressDetailText;
    private LinearLayout addressPane;
    private RelativeLayout specialPricePane;
    private TextView specialPriceText, pickupSelfText;

    /**
     * Fragments need a public no-argument constructor for the framework to recreate them; pass the
     * commodity through newInstance instead.
     */
    public CustomerCommodityOrderFragment() {
    }

    /**
     * Stores the commodity under the key seckillCommodityInfo, which onCreate reads back only on
     * first creation.
     */
    public static CustomerCommodityOrderFragment newInstance(
            SeckillCommodity info) {
        CustomerCommodityOrderFragment fragment = new CustomerCommodityOrderFragment();
        Bundle args = new Bundle();
        args.putSerializable("seckillCommodityInfo", info);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the loading state while a request runs; the null check covers a request started before
     * onCreateView has built stateLayout.
     */
    @Override
    public void onStart2(String tag) {
        Log.d("CustomerCommodityOrderFragment", "didStartRequest" + tag);
        if (stateLayout != null) {
            stateLayout.setState(StateView.State.STATE_LOADING);
        }
    }

    /**
     * Clears the loading state first, then dispatches on the request tag; a tag other than the two
     * handled below only clears the state.
     */
    @Override
    public void onComplete(String tag, Boolean success, String reason, Object object) {

        Log.d("CustomerCommodityOrderFragment", "didStartRequest " + tag);

        stateLayout.setState(StateView.State.STATE_NULL);
        // The first address whose isDefault is "1" is shown and its id stored, and the method
        // returns at once. A null or empty list makes the pane say the goods are picked up from
        // the merchant. If addresses exist but none is default, neither branch runs and the pane
        // keeps what it showed before.
        if (tag.equalsIgnoreCase("query_delivery_address")) {

            boolean bPickFromMerchant = false;

            if (success) {
                if (((DeliveryAddressList) object).getDelivery_addrs() != null) {
                    DeliveryAddress[] addrs = ((DeliveryAddressList) object)
                            .getDelivery_addrs();

                    if (addrs.length > 0) {
                        for (DeliveryAddress deliveryAddress : addrs) {

                            if (deliveryAddress.getIsDefault().equals("1")) {

                                addressPane.setVisibility(View.VISIBLE);
                                addressDetailText.setText(deliveryAddress
                                        .getAddress());

                                getState().addressID = deliveryAddress.getId();
                                return;
                            }
                        }
                    } else {
                        bPickFromMerchant = true;
                    }

                } else {
                    bPickFromMerchant = true;
                }

                if (bPickFromMerchant) {

                    addressPane.setVisibility(View.VISIBLE);
                    addressDetailText
                            .setText(getString(R.string.findout_seckill_order_pick_merchant));
                }

            } else {
                // A reason from the server takes precedence; otherwise the generic address-failure
                // string is shown.
                if (reason != null) {
                    showMessage(reason);
                } else {
                    showMessage(getString(R.string.delivery_address_failure));
                }
            }
        }
        // On failure the next button, disabled by its click handler, is enabled again and the
        // reason appears in a dialog. On success the trade number, the commodity, a source code
        // and the payment deadline go to the trade screen, and this activity finishes so back does
        // not return to checkout.
        if (tag.equalsIgnoreCase("seckill_purchase")) {
            if (!success) {
                nextButton.setEnabled(true);
                if (reason != null) {
                    showCommitFailDialog(reason);
                } else {
                    showMessage("订单提交失败");
                }
            } else {
                TradeStatusResult result = (TradeStatusResult) object;
                Intent intent = new Intent(getActivity(),
                        CommonTradeActivity.class);
                intent.putExtra("trade_no", result.getTrade_no());
                intent.putExtra("object", getState().seckillCommodityInfo);
                intent.putExtra("invoke_source", 1001);
                intent.putExtra("trade_end", Long.valueOf(result.getPayment_deadline()));
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Transport-level failures clear the loading state and show the server-error string with the
     * numeric code appended.
     */
    @Override
    public void onError(String tag, int errCode) {
        Log.d("CustomerCommodityOrderFragment", "didFailRequest " + tag
                + " code = " + errCode);
        stateLayout.setState(StateView.State.STATE_NULL);
        showMessage(getString(R.string.server_error) + ", code:" + errCode);
    }

    /**
     * Builds an untitled dialog whose cancel button is wired but hidden, so confirm is the only
     * action; confirm dismisses the dialog and finishes the host activity.
     */
    private void showCommitFailDialog(String reason) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();

        // A window feature must be requested before content is added, otherwise Android throws
        // AndroidRuntimeException, so this call has to precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        title.setText("提交订单失败");
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(reason);

        TextView cancel = (TextView) dialog.findViewById(R.id.button1);
        cancel.setText("取消");
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancel.setVisibility(View.GONE);

        TextView confirm = (TextView) dialog.findViewById(R.id.button2);
        confirm.setText("确定");
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CustomerCommodityOrderFragment.this.getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * This cast is valid only because createState returns a SeckillOrderState.
     */
    public SeckillOrderState getState() {
        return (SeckillOrderState) super.getFragmentState();
    }

    /**
     * On first creation this copies the commodity and its original sold amount from the arguments
     * and sets the quantity to 1. When savedInstanceState is non-null, those state fields are left
     * untouched. The managers are rebuilt on every creation because they are not part of the
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            if (getArguments() != null) {
                getState().seckillCommodityInfo = (SeckillCommodity) getArguments()
                        .getSerializable("seckillCommodityInfo");
                // Captured here, before the next button can overwrite the commodity's sold amount.
                getState().soldAmount = getState().seckillCommodityInfo.getSeckill_comm_sold_amount();
            }

            // Set even when there are no arguments; refreshView's null check on the commodity then
            // keeps the screen empty.
            getState().orderAmount = 1;
        }
        dataManager = new CommonAccountManager(getRequestCallback());
        orderManager = new SecKillManager(getRequestCallback());
    }

    /**
     * Wraps the content area in a StateView for the loading indicator; the data itself is drawn
     * later by refreshView in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.seckill_commodity_order,
                container, false);
        stateLayout = new StateView(getActivity(),
                (RelativeLayout) view.findViewById(R.id.content_view));
        stateLayout.setState(StateView.State.STATE_NULL);
        bindViews(view);
        return view;
    }

    /**
     * Looks up every view and attaches all click handlers; the limit row and its count text start
     * hidden.
     */
    private void bindViews(View view) {
        itemNameText = (TextView) view
                .findViewById(R.id.second_kill_order_item_name);
        itemDescText = (TextView) view
                .findViewById(R.id.second_kill_order_item_desc);
        addressText = (TextView) view
                .findViewById(R.id.second_kill_order_shopper_address);
        phoneText = (TextView) view
                .findViewById(R.id.second_kill_order_shopper_phone);
        pickupWayImage = (ImageView) view
                .findViewById(R.id.second_kill_order_pickup_way);
        shopperPane = (RelativeLayout) view
                .findViewById(R.id.second_kill_order_shopper_pane);
        priceText = (TextView) view.findViewById(R.id.second_kill_order_price);
        amountButton = (Button) view
                .findViewById(R.id.second_kill_order_amount);
        priceAddButton = (Button) view
                .findViewById(R.id.second_kill_order_price_add);
        priceSubButton = (Button) view
                .findViewById(R.id.second_kill_order_price_sub);
        totalPriceText = (TextView) view
                .findViewById(R.id.second_kill_order_total_price);
        totalCoinText = (TextView) view
                .findViewById(R.id.second_kill_order_total_coin);
        nextButton = (Button) view.findViewById(R.id.second_kill_order_next);
        addressDetailText = (TextView) view
                .findViewById(R.id.tv_order_address_detail);

        addressPane = (LinearLayout) view
                .findViewById(R.id.pane_order_address_detail);

        addressTypeText = (TextView) view
                .findViewById(R.id.address_type);

        gapOperateAmountView = view
                .findViewById(R.id.view_gap_operate_amount);
        operateAmountPane = (RelativeLayout) view
                .findViewById(R.id.pane_operateamount);
        seckillPricePane = (RelativeLayout) view
                .findViewById(R.id.pane_seckill_price);

        // 限购
        limitCountPane = (RelativeLayout) view.findViewById(R.id.limit_count);
        limitCountPane.setVisibility(View.GONE);
        seckillPriceText = (TextView) view
                .findViewById(R.id.seckill_price);
        limitText = (TextView) view.findViewById(R.id.order_limit);
        limitText.setVisibility(View.GONE);

        // 特价
        specialPricePane = (RelativeLayout) view.findViewById(R.id.special_price_panel);
        specialPriceText = (TextView) view
                .findViewById(R.id.special_price);

        // Both this pane and the address-type label open the address chooser with request code
        // 100; onActivityResult accepts the answer by result code.
        addressPane.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),
                        AccountDeliveryAddressActivity.class);
                i.putExtra("choose_address", 1);
                startActivityForResult(i, 100);

            }
        });

        cutoffGapView = view.findViewById(R.id.gap_cutoff_price);
        cutoffPricesPane = (RelativeLayout) view.findViewById(R.id.pane_cutoff_prices);
        cutoffPriceText = (TextView) view.findViewById(R.id.second_kill_order_cutoff_price);

        pickupSelfText = (TextView) view.findViewById(R.id.tv_pickup_self);

        // Allows an increase only while the quantity is below stock, which is total amount minus
        // the sold amount captured in onCreate. Example: amount 10 and sold 7 give a remain of 3,
        // so quantities 1 to 3 are reachable and a fourth tap shows the order_amount_zero message.
        // The per-person limit is enforced by the next button, not here.
        priceAddButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int remain = Integer.valueOf(getState().seckillCommodityInfo.getSeckill_comm_amount())
                        - Integer.valueOf(getState().soldAmount);
                if (getState().orderAmount < remain) {
                    getState().orderAmount++;
                    refreshView();
                } else {
                    showMessage(getString(R.string.order_amount_zero));
                }

            }
        });

        // Decrements with a floor of 0; at 0, refreshView disables the next button so an empty
        // order cannot proceed.
        priceSubButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getState().orderAmount--;
                if (getState().orderAmount < 0) {
                    getState().orderAmount = 0;
                }
                refreshView();
            }
        });

        // Opens the merchant's entity page, converting the entity id string with
        // NumberUtils.toInt.
        shopperPane.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CustomerEntityActivity.class);
                intent.putExtra("entity_id", NumberUtils
                        .toInt(getState().seckillCommodityInfo
                                .getWNSeckillEntityInfo().getEntity_id()));
                startActivity(intent);
            }
        });

        // Blocks the order when already purchased plus this quantity exceeds the per-person limit.
        // Example: limit 5 and purchased 3 with quantity 3 give 6 > 5 and block; quantity 2 gives
        // 5 and passes.
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Integer.parseInt(getState().seckillCommodityInfo.getSeckill_comm_personal_purchased_amount()) + getState().orderAmount > Integer.parseInt(getState().seckillCommodityInfo.getSeckill_comm_limit())) {
                    showMessage("您的购买数量已超过每人限购数");
                    return;
                }

                // Disabled to stop repeated submits; refreshView on the next resume, or a failed
                // seckill_purchase, turns it back on.
                nextButton.setEnabled(false);
                // This writes the order quantity into the sold-amount field of the state's
                // commodity. The add button's stock check reads the sold amount kept in state.
                getState().seckillCommodityInfo
                        .setSeckill_comm_sold_amount(String
                                .valueOf(getState().orderAmount));
                // Stores the formatted total on the commodity held in state; getTotalPrice reads
                // the quantity, limit and prices, not the sold amount just overwritten.
                getState().seckillCommodityInfo
                        .setSeckill_total_price(getTotalPrice(getState().seckillCommodityInfo));

                String shipping_method;
                // A pickup way above 0 maps to shipping method "1", and 0 or below maps to "0";
                // the result goes into isSupportDelivery.
                if (Integer.valueOf(getState().seckillCommodityInfo.getSeckill_comm_pickup_way()) > 0) {

                    shipping_method = "1";
                } else {
                    shipping_method = "0";
                }
                // The single-item order carries the entity, the account, the product id, type
                // seckill and the quantity as a string. It is passed under the key
                // prodcut_order_alone, which must match the reading side exactly.
                EntityProduct productOrder = new EntityProduct();
                productOrder.setEntity_id(getState().seckillCommodityInfo.getWNSeckillEntityInfo().entity_id);
                productOrder.setEntity_account_id(getState().seckillCommodityInfo.getWNSeckillEntityInfo().entity_account_id);
                productOrder.setIsSupportDelivery(shipping_method);
                productOrder.setProduct_id(getState().seckillCommodityInfo.getSeckill_comm_id());
                productOrder.setProductType("seckill");
                productOrder.setTotalProductAmount(String.valueOf(getState().orderAmount));
                Bundle bundle = new Bundle();
                bundle.putSerializable("prodcut_order_alone", productOrder);
                bundle.putString("product_type", "seckill");
                Intent intent = new Intent(getActivity(), ShoppingCartConfirmActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        addressTypeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(),
                        AccountDeliveryAddressActivity.class);
                i.putExtra("choose_address", 1);
                startActivityForResult(i, 100);
            }
        });

    }

    /**
     * Checks only the result code, not the request code. A null intent hides the address pane;
     * otherwise the chosen address text and id replace whatever the address query set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 0x66) {//地址返回

            if (data == null) {
                addressPane.setVisibility(View.GONE);

            } else {

                String straddress = data.getStringExtra("choosed_address");// 返回数据
                getState().addressID = data.getStringExtra("choosed_address_id");

                addressPane.setVisibility(View.VISIBLE);
                addressDetailText.setText(straddress);
            }
        }
    }

    /**
     * Redraws on every resume, so quantity and prices are current after returning from the chooser
     * or the confirm screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * When the special seckill is unused by this account, one unit is taken out of amount and
     * charged at the special price. If the entity's twice flag is positive, units up to the
     * remaining personal limit cost the current price and the rest cost the twice price. Example:
     * current 10, twice 15, limit 5, purchased 3 and quantity 4 give 2×10 + 2×15 = 50.00.
     */
    private String getTotalPrice(SeckillCommodity seckillCommodity) {
        int amount = getState().orderAmount;
        double specialPrice = 0;

        // With the special case active the quantity controls are hidden, so amount is normally 1
        // and drops to 0 here. The total is then just the special price, e.g. 1.00.
        if (seckillCommodity.seckill_comm_is_special_seckill.equals("1")
                && seckillCommodity.account_has_special_seckill.equals("0")) {
            amount--;
            specialPrice = NumberUtils.toDouble(seckillCommodity.seckill_comm_special_seckill_price);
        }
        //判断是否支持二价
        if (seckillCommodity.getWNSeckillEntityInfo().getEntity_twice_flag() != null && Integer.parseInt(seckillCommodity.getWNSeckillEntityInfo().getEntity_twice_flag()) > 0) {//如果支持二价
            //限购数量减去已购买数量
            int residue_total = Integer.parseInt(seckillCommodity.getSeckill_comm_limit());
            int residue = Integer.parseInt(seckillCommodity.getSeckill_comm_personal_purchased_amount());
            // Leaves residue as the units still allowed at the current price, floored at 0 once
            // purchases meet or exceed the limit.
            if (residue_total - residue > 0) {
                residue = residue_total - residue;
            } else {
                residue = 0;
            }
            if (amount <= residue) {
                return String.valueOf(priceFormat.format(specialPrice + (Double.valueOf(seckillCommodity.getSeckill_comm_current_price()) * amount)));
            } else {
                // Only the units beyond residue use the twice price, e.g. amount 4 and residue 2
                // give surplus 2.
                double price = residue * Double.valueOf(seckillCommodity.getSeckill_comm_current_price());
                int surplus = amount - residue;
                double cutoff_price = surplus * Double.valueOf(seckillCommodity.getSeckill_comm_twice_price());
                return priceFormat.format(specialPrice + (cutoff_price + price));
            }
        } else {
            return String.valueOf(priceFormat.format(specialPrice + (Double.valueOf(seckillCommodity.getSeckill_comm_current_price()) * amount)));
        }


    }

    /**
     * Limit minus purchased, floored at 0: limit 5 with 3 purchased gives 2, and with 6 purchased
     * gives 0.
     */
    private int remainingLimit(int limit, int purchased) {

        if (limit <= purchased) {
            return 0;
        }

        return limit - purchased;
    }

    /**
     * Does nothing until a commodity is present. The price lines split the quantity like
     * getTotalPrice, with the remaining limit at the current price and the rest at the twice
     * price. That text is written whatever the twice flag says; the flag only controls whether the
     * twice-price row is visible.
     */
    private void refreshView() {
        SeckillCommodity info = getState().seckillCommodityInfo;
        if (info != null) {
            Entity entity = info.getWNSeckillEntityInfo();

            itemNameText.setText(info.getSeckill_comm_name());
            itemDescText.setText(info.getSeckill_comm_desc());

            // The label shows the remaining personal allowance, e.g. limit 5 with 3 purchased
            // reads (限购2个).
            seckillPriceText.setText("优惠价" + "(限购" +
                    remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()),
                            Integer.parseInt(info.getSeckill_comm_personal_purchased_amount())) + "个)");
            // 特价处理
            if (info.seckill_comm_is_special_seckill.equals("1")) {
                // An unused special price swaps the quantity controls and the seckill price row
                // for the special-price panel, so the quantity stays as state holds it.
                if (info.account_has_special_seckill.equals("0")) {
                    specialPricePane.setVisibility(View.VISIBLE);
                    specialPriceText.setText("￥" + info.seckill_comm_special_seckill_price + "元");
                    operateAmountPane.setVisibility(View.GONE);
                    seckillPricePane.setVisibility(View.GONE);
                    gapOperateAmountView.setVisibility(View.GONE);
                } else {
                    specialPricePane.setVisibility(View.GONE);

                    // Example: quantity 4 with 2 remaining shows the current price ×2 and the
                    // twice price ×2; quantity 1 shows the current price ×1 and the twice price
                    // ×0.
                    if (getState().orderAmount <= remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()), Integer.parseInt(info.getSeckill_comm_personal_purchased_amount()))) {

                        priceText.setText("￥" + info.getSeckill_comm_current_price() + "元x" + getState().orderAmount + "个");
                        cutoffPriceText.setText("￥" + info.getSeckill_comm_twice_price() + "元x0个");

                    } else {
                        priceText.setText("￥" + info.getSeckill_comm_current_price() + "元x" +
                                remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()),
                                        Integer.parseInt(info.getSeckill_comm_personal_purchased_amount())) +
                                "个");
                        cutoffPriceText.setText("￥" + info.getSeckill_comm_twice_price() + "元x" +
                                String.valueOf(getState().orderAmount - remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()),
                                        Integer.parseInt(info.getSeckill_comm_personal_purchased_amount()))) + "个");
                    }
                }
            } else {
                specialPricePane.setVisibility(View.GONE);

                if (getState().orderAmount <= remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()), Integer.parseInt(info.getSeckill_comm_personal_purchased_amount()))) {

                    priceText.setText("￥" + info.getSeckill_comm_current_price() + "元x" + getState().orderAmount + "个");
                    cutoffPriceText.setText("￥" + info.getSeckill_comm_twice_price() + "元x0个");

                } else {
                    priceText.setText("￥" + info.getSeckill_comm_current_price() + "元x" +
                            remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()),
                                    Integer.parseInt(info.getSeckill_comm_personal_purchased_amount())) +
                            "个");
                    cutoffPriceText.setText("￥" + info.getSeckill_comm_twice_price() + "元x" +
                            String.valueOf(getState().orderAmount - remainingLimit(Integer.parseInt(info.getSeckill_comm_limit()),
                                    Integer.parseInt(info.getSeckill_comm_personal_purchased_amount()))) + "个");
                }
            }


            amountButton.setText("" + getState().orderAmount);
            totalPriceText.setText(getString(

                    R.string.findout_seckill_order_price_detail,

                    getTotalPrice(info)

            ));


            // The coin total is per-unit gold times quantity in two decimals; unlike the price, it
            // ignores the limit split and the special unit.
            totalCoinText.setText(getString(

                    R.string.findout_seckill_order_account_coin_detail,

                    String.valueOf(priceFormat.format(Double.valueOf(info.getSeckill_comm_gold()) * getState().orderAmount))
            ));

            // The shop address, phone and twice-price panel are updated only when entity info
            // exists. The twice-price panel shows only with a positive twice flag and no unused
            // special price.
            if (entity != null) {
                addressText.setText(getString(
                        R.string.findout_seckill_order_shopper_address,
                        entity.getEntity_address()));
                phoneText.setText(getString(
                        R.string.findout_seckill_order_shopper_phone,
                        entity.getEntity_cellphone()));

                //如果支持分价处理
                if (entity.getEntity_twice_flag() != null && (Integer.parseInt(entity.getEntity_twice_flag()) > 0)) {

                    if (info.seckill_comm_is_special_seckill.equals("1")
                            && info.account_has_special_seckill.equals("0")) {
                        cutoffGapView.setVisibility(View.GONE);
                        cutoffPricesPane.setVisibility(View.GONE);
                    } else {
                        cutoffGapView.setVisibility(View.VISIBLE);
                        cutoffPricesPane.setVisibility(View.VISIBLE);
                    }

                } else {
                    cutoffGapView.setVisibility(View.GONE);
                    cutoffPricesPane.setVisibility(View.GONE);
                }

            }

            // Enables next only for a positive quantity, which also re-enables it after a submit
            // once the screen resumes.
            if (getState().orderAmount > 0) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }

            // The count is 1 for an unused special price, otherwise the remaining personal
            // allowance.
            if (info.seckill_comm_is_special_seckill.equals("1")
                    && info.account_has_special_seckill.equals("0")) {
                limitText.setText("1");
            } else {
                limitText.setText("" + remainingLimit(
                        Integer.parseInt(info.getSeckill_comm_limit()),
                        Integer.parseInt(info.getSeckill_comm_personal_purchased_amount())));
            }
        }
    }


    /**
     * Cancels dataManager's pending requests before the base class stops.
     */
    @Override
    public void onStop() {
        if (dataManager != null) {
            dataManager.cancelRequests();
        }
        super.onStop();
    }

    /**
     * Holds what must outlive view recreation: the chosen address id, the commodity, its
     * original sold amount, and the quantity.
     */
    private static class SeckillOrderState extends FragmentState {
        private String addressID;
        /**
         * The sold amount as it was at first creation; the add button's stock ceiling uses it.
         */
        private String soldAmount;
        private SeckillCommodity seckillCommodityInfo;
        /**
         * The chosen quantity; the minus button floors it at 0 and the add button caps it below
         * remaining stock.
         */
        private int orderAmount;
    }
}
