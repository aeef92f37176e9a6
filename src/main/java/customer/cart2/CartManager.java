/*
 * Holds the cart screen's shared client-side state in one lazily created instance: edited
 * quantities keyed by cart id, a list of added cart ids, and selected cart ids grouped by entity
 * id. Mutators report changes to a single CartListener, which must be set before
 * setCartProductAmount, addCart, selectProduct or deselectProduct run, because they call it
 * without a null check. The count and price methods combine ShoppingCart product data with these
 * edits and selections, sum prices in BigDecimal and return two-decimal strings. setCartCount and
 * updateCartCount store a product count and announce it through a local broadcast.
 */
package customer.cart2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;

import com.wn.wnbase.application.WNBaseApplication;

import customer.cart.CartProduct;
import customer.cart.ShoppingCart;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CartManager {

    /**
     * Shared by every caller of getInstance and created on the first call.
     */
    private static CartManager instance;
    /**
     * Last count stored by setCartCount, either directly or through updateCartCount.
     */
    private int cartCount=0;

    private CartListener listener;
    /**
     * Cart id to a small map holding "cart_id" and the edited "cart_product_amount" string; an
     * entry here overrides the product's own amount in the quantity sums and in the non-seckill
     * price sums.
     */
    private Map<String, Map<String, String>> cartEntries = new ArrayMap<>();
    /**
     * Cart ids recorded by addCart, kept in insertion order without duplicates.
     */
    private List<String> cartIds = new ArrayList<>();
    /**
     * Entity id to the cart ids selected in that entity; deselectProduct drops an entity key once
     * its list empties, so while only selectProduct and deselectProduct change it, a present key
     * has at least one id.
     */
    private Map<String, List<String>> selectedIds = new ArrayMap<>();

    private CartManager() {}

    public static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    public void setListener(CartListener l) {
        listener = l;
    }

    /**
     * This getter and the next two return the live collections rather than copies, so a caller's
     * changes alter this shared state directly.
     */
    public List<String> getCartIds() {
        return cartIds;
    }

    public Map<String, Map<String, String>> getCartEntries() {
        return cartEntries;
    }

    public Map<String, List<String>> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Leaves selections untouched; call clearSelected as well to reset them.
     */
    public void clearCarts() {
        cartEntries.clear();
        cartIds.clear();
    }

    public void clearSelected() {
        selectedIds.clear();
    }

    /**
     * Returns null when no edit was recorded, which the price methods use to fall back to the
     * product's own amount.
     */
    public String getCartProductAmount(String cartId) {
        return cartEntries.containsKey(cartId)
                ? cartEntries.get(cartId).get("cart_product_amount")
                : null;
    }

    /**
     * Creates the entry on the first edit of a cart id; later calls overwrite only the amount.
     */
    public void setCartProductAmount(String cartId, String amount) {
        if (cartEntries.containsKey(cartId)) {
            cartEntries.get(cartId).put("cart_product_amount", amount);
        } else {
            Map<String, String> map = new ArrayMap<>();
            map.put("cart_id", cartId);
            map.put("cart_product_amount", amount);
            cartEntries.put(cartId, map);
        }
        // Both callbacks fire on every call, even when the amount is unchanged.
        listener.onCartAmountChanged();
        listener.onCartSelectionChanged();
    }

    public void removeCart(String cartId) {
        if (cartEntries.containsKey(cartId)) {
            cartEntries.remove(cartId);
        }
    }

    /**
     * Only the first call for a cart id has any effect: it records the id, discards any edited
     * amount, drops its selection under entityId and then notifies; a second addCart("e1", "c9")
     * is a no-op.
     */
    public void addCart(String entityId, String cartId) {
        if (!cartIds.contains(cartId)) {
            cartIds.add(cartId);
            removeCart(cartId);
            deselectProduct(entityId, cartId);
            listener.onCartAmountChanged();
        }
    }

    /**
     * A duplicate selection is ignored, but onCartAmountChanged still fires.
     */
    public void selectProduct(String entityId, String cartId) {
        if (selectedIds.containsKey(entityId)) {
            List<String> list = selectedIds.get(entityId);
            if (!list.contains(cartId)) {
                list.add(cartId);
            }
        } else {
            List<String> list = new ArrayList<>();
            list.add(cartId);
            selectedIds.put(entityId, list);
        }
        listener.onCartAmountChanged();
    }

    /**
     * Notifies only when the id was actually selected; an unknown entity or id is a silent no-op.
     */
    public void deselectProduct(String entityId, String cartId) {
        if (selectedIds.containsKey(entityId)) {
            List<String> list = selectedIds.get(entityId);
            if (list.contains(cartId)) {
                list.remove(cartId);
                if (list.size() == 0) {
                    selectedIds.remove(entityId);
                }
                listener.onCartAmountChanged();
            }
        }
    }

    public boolean isSelected(String entityId, String cartId) {
        return selectedIds.containsKey(entityId)
                && selectedIds.get(entityId).contains(cartId);
    }

    /**
     * Counts products whose online flag is 0, which isEntitySelectedAll leaves out of the
     * selectable total.
     */
    private int countOfflineProducts(ShoppingCart cart) {
        int nonEffective = 0;
        for (CartProduct product : cart.getCartProducts()) {
            if (product.getCart_product_online() == 0) {
                nonEffective+=1;
            }
        }
        return nonEffective;
    }

    /**
     * True when the entity's selected count equals its product count minus offline ones; for
     * example 5 products with 1 offline need 4 selections. Only counts are compared, not which ids
     * are selected.
     */
    public boolean isEntitySelectedAll(ShoppingCart cart) {
        return selectedIds.containsKey(cart.getCart_entity_id())
                && selectedIds.get(cart.getCart_entity_id()).size() == (cart.getCartProducts().size()-countOfflineProducts(cart));
    }

    /**
     * Compares the number of selected ids across all entities with the number of products whose
     * online flag is 1 across the given carts; with no carts and no selections both are 0, so it
     * returns true.
     */
    public boolean isAllSelected(List<ShoppingCart> carts) {
        int chosenProductsCount = 0;
        for (String key : selectedIds.keySet()) {
            chosenProductsCount += selectedIds.get(key).size();
        }

        int productCount = 0;
        for (ShoppingCart cart : carts) {
            for (CartProduct product : cart.getCartProducts()) {
                if (product.getCart_product_online() == 1) {
                    productCount++;
                }
            }
        }

        return chosenProductsCount == productCount;
    }

    /**
     * Returns the entity's selected products whose delivery flag string equals isDelivery, in the
     * cart's product order; an entity with no selection yields an empty list.
     */
    private List<CartProduct> getSelectedProducts(ShoppingCart cart, String isDelivery) {
        List<CartProduct> result = new ArrayList<>();
        List<String> list = selectedIds.get(cart.getCart_entity_id());
        if (list != null && list.size() > 0) {
            for (CartProduct product : cart.getCartProducts()) {
                if (product.getCart_product_is_delivery().equals(isDelivery)) {
                    if (list.contains(product.getCart_id())) {
                        result.add(product);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sums the quantities of selected products with delivery flag "1", preferring an edited amount
     * from cartEntries; amounts are parsed with Integer.valueOf, so a non-numeric string throws
     * NumberFormatException.
     */
    public int getEntityAmount(ShoppingCart cart) {
        int amount = 0;
        for (CartProduct product : getSelectedProducts(cart, "1")) {
            amount += cartEntries.containsKey(product.getCart_id())
                    ? Integer.valueOf(cartEntries.get(product.getCart_id()).get("cart_product_amount"))
                    : Integer.valueOf(product.getCart_product_amount());
        }
        return amount;
    }

    /**
     * Same sum as getEntityAmount but over selected products with delivery flag "0";
     * getTotalAmount adds the two.
     */
    public int getEntityQuantity(ShoppingCart cart) {
        int amount = 0;
        for (CartProduct product : getSelectedProducts(cart, "0")) {
            amount += cartEntries.containsKey(product.getCart_id())
                    ? Integer.valueOf(cartEntries.get(product.getCart_id()).get("cart_product_amount"))
                    : Integer.valueOf(product.getCart_product_amount());
        }
        return amount;
    }

    /**
     * Prices the selected products with delivery flag "1"; getEntityPriceSum does the same for
     * flag "0", and getTotalPrice adds both.
     */
    public String getEntityPrice(ShoppingCart cart) {
        BigDecimal price = new BigDecimal(0);
        for (CartProduct product : getSelectedProducts(cart, "1")) {
            // Seckill products are priced in up to three tiers from their own amounts, ignoring
            // any edited amount: special price times special amount, regular price times first
            // amount and twice price times twice amount, each added only when its amount is
            // positive.
            if (product.getCart_product_type().equals("seckill")) {
                if (product.getCart_product_special_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_special_price())
                            .multiply(new BigDecimal(product.getCart_product_special_amount())));
                }
                if (product.getCart_product_first_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_price())
                            .multiply(new BigDecimal(product.getCart_product_first_amount())));
                }
                if (product.getCart_product_twice_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_twice_price())
                            .multiply(new BigDecimal(product.getCart_product_twice_amount())));
                }
            } else {
                // Other products use price times the edited amount, or the product's own amount
                // when unedited; price "12.50" with edited amount "3" adds 37.50.
                String editedAmount = getCartProductAmount(product.getCart_id());
                price = price.add(new BigDecimal(product.getCart_product_price())
                            .multiply(new BigDecimal(editedAmount != null ? editedAmount : product.getCart_product_amount())));
            }
        }
        // Rounds half-up to two places before formatting, so a sum of 37.505 becomes "37.51".
        return formatPrice(price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }
    /**
     * Mirrors getEntityPrice for products with delivery flag "0".
     */
    public String getEntityPriceSum(ShoppingCart cart) {
        BigDecimal price = new BigDecimal(0);
        for (CartProduct product : getSelectedProducts(cart, "0")) {
            if (product.getCart_product_type().equals("seckill")) {
                if (product.getCart_product_special_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_special_price())
                            .multiply(new BigDecimal(product.getCart_product_special_amount())));
                }
                if (product.getCart_product_first_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_price())
                            .multiply(new BigDecimal(product.getCart_product_first_amount())));
                }
                if (product.getCart_product_twice_amount() > 0) {
                    price = price.add(new BigDecimal(product.getCart_product_twice_price())
                            .multiply(new BigDecimal(product.getCart_product_twice_amount())));
                }
            } else {
                String editedAmount = getCartProductAmount(product.getCart_id());
                price = price.add(new BigDecimal(product.getCart_product_price())
                            .multiply(new BigDecimal(editedAmount != null ? editedAmount : product.getCart_product_amount())));
            }
        }
        return formatPrice(price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }
    public String getTotalPrice(List<ShoppingCart> carts) {
        BigDecimal price = new BigDecimal(0);
        for (ShoppingCart cart : carts) {
            // Parses the formatted strings back into BigDecimal, which works because formatPrice
            // uses a dot separator and no grouping, e.g. "37.50" and "0.00".
            price = price.add(new BigDecimal(getEntityPrice(cart)).add(new BigDecimal(getEntityPriceSum(cart))));
        }
        return formatPrice(price.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    public int getTotalAmount(List<ShoppingCart> carts) {
        int amount = 0;
        for (ShoppingCart cart : carts) {
            amount += getEntityAmount(cart)+getEntityQuantity(cart);
        }
        return amount;
    }

    /**
     * Counts every product in every cart, selected or not and whatever its online flag, then
     * stores and broadcasts that count.
     */
    public void updateCartCount(List<ShoppingCart> carts) {
        int count = 0;
        for (ShoppingCart cart : carts) {
            count += cart.getCartProducts().size();
        }
        setCartCount(count);
    }

    private String formatPrice(double price) {
        // Locale.US fixes the decimal separator as a dot; the pattern gives at least one integer
        // digit and exactly two decimals, so 0 becomes "0.00".
        DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return df.format(price);
    }

    public int getCartCount() {
        return cartCount;
    }

    /**
     * Broadcasts on every call, even when the value is unchanged.
     */
    public void setCartCount(int cartCount) {
        this.cartCount = cartCount;
        broadcastCartChanged();
    }
    /**
     * Sends an in-process broadcast through LocalBroadcastManager with the event name in the
     * "chat_event_name" extra; receivers must register for the same action string to receive it.
     */
    private void broadcastCartChanged() {
        Context context = WNBaseApplication.getInstance().getApplicationContext();
        Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "cart_amount_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * onCartAmountChanged comes from edits, adds and selection changes; onCartSelectionChanged
     * comes only from setCartProductAmount.
     */
    public interface CartListener {
        void onCartAmountChanged();
        void onCartSelectionChanged();
    }
}
