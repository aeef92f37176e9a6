/*
 * Shows the user's shopping cart grouped by shop, lets them choose products and quantities, and
 * opens the checkout confirmation screen for the chosen items. Two cart managers work together.
 * The singleton from customer.cart2 holds local selection and amount state and reports changes
 * through a CartListener. The wnbase CartManager sends the cart_query and cart_update requests,
 * whose replies come back here as HttpCallback events. onResume clears local state and queries the
 * cart; a cart_query reply fills CartState.cartProducts, and each cart_update reply clears it and
 * queries again. The listener's selection callback sends cart_update, and its amount callback
 * refreshes the rows, the choose-all box, the totals and the cart count.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.NumberUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.cart.CartProduct;
import customer.cart.ShoppingCart;
import customer.cart2.CartManager;
import customer.checkout.CartProductsResult;
import com.wn.customer.R;
import customer.state.StateView;
import customer.widget2.CartProductView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShoppingCartFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    private StateView stateView;
    private ListView cartListView;
    private CartAdapter cartAdapter;
    private CartManager.CartListener cartListener;
    /**
     * The network-side manager, written with its full name because the singleton CartManager from
     * customer.cart2 shares its simple name.
     */
    private com.wn.wnbase.managers.CartManager cartManager;
    private CheckBox chooseAllBox;
    private Button settlementButton;
    private TextView totalPriceView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        cartManager = new com.wn.wnbase.managers.CartManager(getManagerContext());
        imageLoader = ImageLoader.getInstance();
        // Shared image options for product thumbnails: rounded corners, a placeholder while
        // loading or for an empty URI, and caching in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public CartState getCartState() {
        return (CartState) getState();
    }

    @Override
    protected FragmentState createState() {
        // The list starts empty and non-null, so the adapter's count and the clear calls in
        // onResume work before the first reply.
        CartState state = new CartState();
        state.cartProducts = new ArrayList<ShoppingCart>();
        return state;
    }

    /**
     * Returned by getState() instead of being held as fragment fields; isChooseAll is true only
     * while the choose-all click loops over the products.
     */
    protected static class CartState extends FragmentState {
        private List<ShoppingCart> cartProducts;
        private String account_is_special_skill;

        private boolean isChooseAll = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        stateView = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);
        chooseAllBox = (CheckBox) view.findViewById(R.id.choose_all);
        chooseAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While isChooseAll is true, onCartAmountChanged leaves the choose-all box alone,
                // so an amount callback fired during this loop does not reset the box from a
                // partial selection.
                getCartState().isChooseAll = true;
                for (ShoppingCart cart : getCartState().cartProducts) {
                    for (CartProduct product : cart.getCartProducts()) {
                        if (chooseAllBox.isChecked()) {
                            // Checking selects only products whose online flag is 1; unchecking
                            // deselects every product.
                            if (product.getCart_product_online() == 1) {
                                CartManager.getInstance().selectProduct(cart.getCart_entity_id(),
                                        product.getCart_id());
                            }
                        } else {
                            CartManager.getInstance().deselectProduct(cart.getCart_entity_id(),
                                    product.getCart_id());
                        }
                    }
                }
                getCartState().isChooseAll = false;
            }
        });
        settlementButton = (Button) view.findViewById(R.id.settlement);
        settlementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirmation screen only when the singleton's total amount for the
                // list is above zero; otherwise it shows a prompt message.
                if (CartManager.getInstance().getTotalAmount(getCartState().cartProducts) > 0) {
                    startActivity(new Intent(getActivity(), ShoppingCartConfirmActivity.class));
                } else {
                    showMessage("请选择要结算的商品");
                }
            }
        });
        totalPriceView = (TextView) view.findViewById(R.id.total_price);
        // Shows a zero total until refreshTotal runs after the first reply.
        totalPriceView.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥0.00</font>"));
        cartListView = (ListView) view.findViewById(R.id.cart_list);
        cartAdapter = new CartAdapter();
        cartListView.setAdapter(cartAdapter);


        // The amount callback refreshes the rows, the totals and the shared cart count; the
        // selection callback sends the change to the server with cart_update.
        cartListener = new CartManager.CartListener() {
            @Override
            public void onCartAmountChanged() {
                cartAdapter.notifyDataSetChanged();
                if (!getCartState().isChooseAll) {
                    chooseAllBox.setChecked(CartManager.getInstance().isAllSelected(getCartState().cartProducts));
                }
                refreshTotal();
                CartManager.getInstance().updateCartCount(getCartState().cartProducts);
            }

            @Override
            public void onCartSelectionChanged() {
                cartManager.updateCart(new WeakReference<HttpDataManager.HttpCallback>(ShoppingCartFragment.this));
            }
        };
        CartManager.getInstance().setListener(cartListener);
        return view;
    }

    /**
     * One list row per shop (ShoppingCart); each row holds that shop's product views, which bind
     * builds.
     */
    private class CartAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getCartState().cartProducts.size();
        }

        public ShoppingCart getCartProduct(int position) {
            return getCartState().cartProducts.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getCartProduct(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * View holder cached in the row's tag, so the findViewById lookups run only when a row is
         * first inflated.
         */
        private class CartItemHolder {

            private final CheckBox shopCheckBox;
            private final TextView entityNameView;
            private final LinearLayout deliveryLayout;
            private final TextView deliveryView;
            private final LinearLayout productLayout;
            private final LinearLayout countLayout;
            private final RelativeLayout countDeliveryLayout;
            private final TextView countDeliveryAmountView;
            private final TextView countDeliveryCashView;
            private final RelativeLayout countPickupLayout;
            private final TextView countPickupAmountView;
            private final TextView countPickupCashView;

            public CartItemHolder(View convertView) {
                shopCheckBox = (CheckBox) convertView.findViewById(R.id.shop_check);
                entityNameView = (TextView) convertView.findViewById(R.id.entity_name);
                deliveryLayout = (LinearLayout) convertView.findViewById(R.id.layout_delivery);
                deliveryView = (TextView) convertView.findViewById(R.id.entity_delivery);
                productLayout = (LinearLayout) convertView.findViewById(R.id.layout_product);
                countLayout = (LinearLayout) convertView.findViewById(R.id.layout_count);
                countDeliveryLayout = (RelativeLayout) convertView.findViewById(R.id.layout_count_delivery);
                countDeliveryAmountView = (TextView) convertView.findViewById(R.id.count_delivery_amount);
                countDeliveryCashView = (TextView) convertView.findViewById(R.id.count_delivery_cash);
                countPickupLayout = (RelativeLayout) convertView.findViewById(R.id.layout_count_pickup);
                countPickupAmountView = (TextView) convertView.findViewById(R.id.count_pickup_amount);
                countPickupCashView = (TextView) convertView.findViewById(R.id.count_pickup_cash);
            }

            private void bind(int position) {
                final ShoppingCart cart = getCartProduct(position);
                // The shop box shows whether every product of this shop is selected, and its click
                // uses the same online-only selection rule as choose-all.
                shopCheckBox.setChecked(CartManager.getInstance().isEntitySelectedAll(cart));
                shopCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (CartProduct product : cart.getCartProducts()) {
                            if (shopCheckBox.isChecked()) {
                                if (product.getCart_product_online() == 1) {
                                    CartManager.getInstance().selectProduct(cart.getCart_entity_id(),
                                            product.getCart_id());
                                }
                            } else {
                                CartManager.getInstance().deselectProduct(cart.getCart_entity_id(),
                                        product.getCart_id());
                            }
                        }
                    }
                });
                entityNameView.setText(cart.getCart_entity_name());
                entityNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(baseActivity, EntityActivity.class);
                        intent.putExtra("entity_id", NumberUtils.parseNumber(cart.getCart_entity_id()));
                        startActivity(intent);
                    }
                });
                // Shops whose service flag is the string "1" show the free-delivery threshold
                // line; any other value hides it.
                if (cart.getCart_entity_is_service().equals("1")) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    String delThreshold = cart.getCart_entity_delivery_charge_threshold();

                    deliveryView.setText(
                            Html.fromHtml("购买送货上门商品满<font color=\"#ff0000\">" + delThreshold + "元</font>免配送费"));
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                }
                // Rows are recycled, so old product views are removed before this shop's products
                // are added.
                productLayout.removeAllViews();
                for (CartProduct product : cart.getCartProducts()) {
                    CartProductView cartProductView = new CartProductView(getActivity());
                    cartProductView.setData(getCartState().cartProducts, cart, product);
                    cartProductView.setImageLoader(imageLoader, displayOptions);
                    cartProductView.setProductActionListener(new CartProductView.ProductActionListener() {
                        @Override
                        public void onAmountChanged(String cartId, String amount) {
                            CartManager.getInstance().setCartProductAmount(cartId, amount);
                        }

                        @Override
                        public void onDelete(String cartId, String productId) {
                            // The item is passed to the singleton's addCart, then the user is
                            // asked to confirm; confirming sends cart_update, and its reply
                            // reloads the list.
                            CartManager.getInstance().addCart(cartId, productId);
                            showDeleteDialog();
                        }
                    });
                    productLayout.addView(cartProductView);
                }
                // The two counts drive the footer: it is hidden when both are zero, and each
                // sub-row shows only when its own count is above zero; e.g. 2 and 0 show the first
                // row as x2 with its price and hide the second.
                int deliveryAmount = CartManager.getInstance().getEntityAmount(cart);
                int pickupAmount = CartManager.getInstance().getEntityQuantity(cart);
                if (deliveryAmount + pickupAmount > 0) {
                    countLayout.setVisibility(View.VISIBLE);
                    countDeliveryLayout.setVisibility(deliveryAmount > 0 ? View.VISIBLE : View.GONE);
                    if (deliveryAmount > 0) {
                        countDeliveryAmountView.setText("x" + deliveryAmount);
                        countDeliveryCashView.setText(
                                Html.fromHtml("总计:<font color=\"#ff0000\">￥" + CartManager.getInstance().getEntityPrice(cart) + "</font>"));
                    }
                    countPickupLayout.setVisibility(pickupAmount > 0 ? View.VISIBLE : View.GONE);
                    if (pickupAmount > 0) {
                        countPickupAmountView.setText("x" + pickupAmount);
                        countPickupCashView
                                .setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥" + CartManager.getInstance().getEntityPriceSum(cart) + "</font>"));
                    }
                } else {
                    countLayout.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void notifyDataSetChanged() {
            // Hides choose-all when there is nothing to choose; the null check skips this when the
            // box has not been bound.
            if (chooseAllBox != null) {
                if (getCartState().cartProducts == null ||
                        getCartState().cartProducts.size() <= 0) {
                    chooseAllBox.setVisibility(View.GONE);
                } else {
                    chooseAllBox.setVisibility(View.VISIBLE);
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            CartItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_shopping_cart, null);
                holder = new CartItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CartItemHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }
    }

    /**
     * Title-less confirmation dialog: cancel only closes it, and confirm calls updateCart and then
     * closes it.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_confirm, null);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText("确认删除选中的商品吗?");
        Button cancelBtn = (Button) view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button confirmBtn = (Button) view.findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartManager.updateCart(new WeakReference<HttpDataManager.HttpCallback>(ShoppingCartFragment.this));
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another cart screen may have set its own listener since; the cart shown takes it back.
        CartManager.getInstance().setListener(cartListener);
        // Local state is reset before the query because a cart_query reply appends to
        // cartProducts; without the clear, rows would repeat on every resume.
        CartManager.getInstance().clearCarts();
        chooseAllBox.setChecked(false);
        getCartState().cartProducts.clear();
        cartAdapter.notifyDataSetChanged();
        cartManager.queryCart(new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String command) {
        // Any request start shows the loading state; onComplete and onError return it to the null
        // state.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String command, Boolean ok, String message, Object data) {
        stateView.setState(StateView.State.STATE_NULL);
        if (command.equalsIgnoreCase("cart_query")) {
            if (ok) {
                CartProductsResult result = (CartProductsResult) data;
                getCartState().account_is_special_skill = result.account_is_special_skill;
                // The reply's product count goes to the singleton before the list is filled.
                CartManager.getInstance().setCartCount(result.cart_product_amount);
                if (result.cart_products.length > 0) {
                    Collections.addAll(getCartState().cartProducts, result.cart_products);
                }
                // If the fragment is detached, getActivity() is null and the UI refresh is
                // skipped, while the data stays stored in state.
                if (getActivity() == null) {
                    return;
                }
                // The adapter refresh and the totals are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cartAdapter.notifyDataSetChanged();
                        refreshTotal();
                    }
                });
            } else {
                // An empty server message is replaced by a default failure text.
                if (TextUtils.isEmpty(message)) {
                    message = "获取数据失败";
                }
                showMessage(message);
            }
        }
        if (command.equalsIgnoreCase("cart_update")) {
            if (!ok) {
                if (TextUtils.isEmpty(message)) {
                    message = "数据同步失败";
                }
                showMessage(message);
            }
            // Whatever the outcome, the list and the singleton are cleared and the cart is queried
            // again, so the screen shows the server's cart after each update.
            getCartState().cartProducts.clear();
            cartAdapter.notifyDataSetChanged();
            CartManager.getInstance().clearCarts();
            cartManager.queryCart(new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * The button text adds the selected count when it is above zero, e.g. 3 gives the label
     * followed by (3); the price string from the singleton is shown as it is in the red total.
     */
    private void refreshTotal() {
        int amount = CartManager.getInstance().getTotalAmount(getCartState().cartProducts);
        if (amount > 0) {
            settlementButton.setText("结算(" + amount + ")");
        } else {
            settlementButton.setText("结算");
        }
        String price = CartManager.getInstance().getTotalPrice(getCartState().cartProducts);
        totalPriceView.setText(Html.fromHtml("总计:<font color=\"#ff0000\">￥" + price + "</font>"));
    }

    @Override
    public void onError(String command, int code) {
        // Any failed request clears the loading state and shows the server error with the command
        // name and code.
        stateView.setState(StateView.State.STATE_NULL);
        showMessage(getString(R.string.server_error) + ", " + command + "  code:" + code);
    }

}
