/*
 * Groups the cart products of one entity with its name, address, service flag, delivery settings,
 * coordinates and several totals, mostly as plain getter and setter pairs. Products arrive as an
 * array and are also exposed as a list, which getCartProducts builds once and then caches. A few
 * getters turn stored text into numbers: the delivery charge goes through BigDecimal, and
 * longitude and latitude fall back to 0.0 when blank. A range flag starts true and is changed only
 * from outside, through setInRang.
 */
package customer.cart;

import android.text.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShoppingCart implements Serializable
{
    private String cart_entity_id;

    private String cart_entity_name;

    private String cart_entity_addr;

    private String cart_entity_is_service;

    private String cart_entity_delivery_charge_threshold;

    /**
     * Source for the cached list; replacing it with setCart_products leaves any already built
     * cartProducts list unchanged.
     */
    private CartProduct[] cart_products;

    /**
     * Null until the first getCartProducts call, then a separate ArrayList: adding to or removing
     * from it does not change cart_products, though both share the same CartProduct objects.
     */
    private List<CartProduct> cartProducts;

    /**
     * Each group (delivery, collect, coupon, product) keeps a cash total as double, a gold total
     * as String and a count as int; nothing in this class recomputes them from the products.
     */
    private double cart_delivery_total_cash;

    private String cart_delivery_total_gold;

    private int cart_delivery_amount;

    /**
     * The delivery charge in cash is kept as text; getCart_delivery_chargeCash parses it on each
     * call.
     */
    private String cart_delivery_charge_cash;

    private String cart_delivery_charge_gold;

    private double cart_collect_total_cash;

    private String cart_collect_total_gold;

    private int cart_collect_amount;

    private double cart_coupon_total_cash;

    private String cart_coupon_total_gold;

    private int cart_coupon_amount;

    private double cart_product_total_cash;

    private String cart_product_total_gold;

    private int cart_product_amount;

    /**
     * Range and coordinates are text; the coordinates are parsed by getCartEntityLon and
     * getCartEntityLat.
     */
    private String cart_entity_delivery_range;

    private String cart_entity_lon;

    private String cart_entity_lat;

    public List<CartProduct> getCartProducts()
    {
        // Builds the list only once; later calls return the same instance even if the array has
        // since been replaced.
        if (cartProducts == null)
        {
            cartProducts = new ArrayList<>();
            // Copies the array elements in order. A null array makes Collections.addAll throw
            // NullPointerException after cartProducts is already assigned, so the field stays an
            // empty list and later calls return it without retrying.
            Collections.addAll(cartProducts, cart_products);
        }
        return cartProducts;
    }

    //标记是否在配送范围内
    private boolean inRang = true;

    public String getCart_entity_id()
    {
        return cart_entity_id;
    }

    public void setCart_entity_id(String cart_entity_id)
    {
        this.cart_entity_id = cart_entity_id;
    }

    public String getCart_entity_name()
    {
        return cart_entity_name;
    }

    public void setCart_entity_name(String cart_entity_name)
    {
        this.cart_entity_name = cart_entity_name;
    }

    public String getCart_entity_addr()
    {
        return cart_entity_addr;
    }

    public void setCart_entity_addr(String cart_entity_addr)
    {
        this.cart_entity_addr = cart_entity_addr;
    }

    public String getCart_entity_is_service()
    {
        return cart_entity_is_service;
    }

    public void setCart_entity_is_service(String cart_entity_is_service)
    {
        this.cart_entity_is_service = cart_entity_is_service;
    }

    public String getCart_entity_delivery_charge_threshold()
    {
        return cart_entity_delivery_charge_threshold;
    }

    public void setCart_entity_delivery_charge_threshold(String cart_entity_delivery_charge_threshold)
    {
        this.cart_entity_delivery_charge_threshold = cart_entity_delivery_charge_threshold;
    }

    public CartProduct[] getCart_products()
    {
        return cart_products;
    }

    public void setCart_products(CartProduct[] cart_products)
    {
        this.cart_products = cart_products;
    }

    public double getCart_delivery_total_cash()
    {
        return cart_delivery_total_cash;
    }

    public void setCart_delivery_total_cash(double cart_delivery_total_cash)
    {
        this.cart_delivery_total_cash = cart_delivery_total_cash;
    }

    public String getCart_delivery_total_gold()
    {
        return cart_delivery_total_gold;
    }

    public void setCart_delivery_total_gold(String cart_delivery_total_gold)
    {
        this.cart_delivery_total_gold = cart_delivery_total_gold;
    }

    public int getCart_delivery_amount()
    {
        return cart_delivery_amount;
    }

    public void setCart_delivery_amount(int cart_delivery_amount)
    {
        this.cart_delivery_amount = cart_delivery_amount;
    }

    public String getCart_delivery_charge_cash()
    {
        return cart_delivery_charge_cash;
    }

    public void setCart_delivery_charge_cash(String cart_delivery_charge_cash)
    {
        this.cart_delivery_charge_cash = cart_delivery_charge_cash;
    }

    /**
     * Parses the stored text exactly through BigDecimal before converting, e.g. "12.50" gives
     * 12.5. Null throws NullPointerException and empty or non-numeric text throws
     * NumberFormatException; unlike the coordinate getters, there is no fallback.
     */
    public double getCart_delivery_chargeCash()
    {
        return new BigDecimal(cart_delivery_charge_cash).doubleValue();
    }

    public String getCart_delivery_charge_gold()
    {
        return cart_delivery_charge_gold;
    }

    public void setCart_delivery_charge_gold(String cart_delivery_charge_gold)
    {
        this.cart_delivery_charge_gold = cart_delivery_charge_gold;
    }

    public double getCart_collect_total_cash()
    {
        return cart_collect_total_cash;
    }

    public void setCart_collect_total_cash(double cart_collect_total_cash)
    {
        this.cart_collect_total_cash = cart_collect_total_cash;
    }

    public String getCart_collect_total_gold()
    {
        return cart_collect_total_gold;
    }

    public void setCart_collect_total_gold(String cart_collect_total_gold)
    {
        this.cart_collect_total_gold = cart_collect_total_gold;
    }

    public int getCart_collect_amount()
    {
        return cart_collect_amount;
    }

    public void setCart_collect_amount(int cart_collect_amount)
    {
        this.cart_collect_amount = cart_collect_amount;
    }

    public double getCart_coupon_total_cash()
    {
        return cart_coupon_total_cash;
    }

    public void setCart_coupon_total_cash(double cart_coupon_total_cash)
    {
        this.cart_coupon_total_cash = cart_coupon_total_cash;
    }

    public String getCart_coupon_total_gold()
    {
        return cart_coupon_total_gold;
    }

    public void setCart_coupon_total_gold(String cart_coupon_total_gold)
    {
        this.cart_coupon_total_gold = cart_coupon_total_gold;
    }

    public int getCart_coupon_amount()
    {
        return cart_coupon_amount;
    }

    public void setCart_coupon_amount(int cart_coupon_amount)
    {
        this.cart_coupon_amount = cart_coupon_amount;
    }

    public double getCart_product_total_cash()
    {
        return cart_product_total_cash;
    }

    public void setCart_product_total_cash(double cart_product_total_cash)
    {
        this.cart_product_total_cash = cart_product_total_cash;
    }

    public String getCart_product_total_gold()
    {
        return cart_product_total_gold;
    }

    public void setCart_product_total_gold(String cart_product_total_gold)
    {
        this.cart_product_total_gold = cart_product_total_gold;
    }

    public int getCart_product_amount()
    {
        return cart_product_amount;
    }

    public void setCart_product_amount(int cart_product_amount)
    {
        this.cart_product_amount = cart_product_amount;
    }

    public String getCart_entity_delivery_range()
    {
        return cart_entity_delivery_range;
    }

    public void setCart_entity_delivery_range(String cart_entity_delivery_range)
    {
        this.cart_entity_delivery_range = cart_entity_delivery_range;
    }

    public String getCart_entity_lon()
    {
        return cart_entity_lon;
    }

    public double getCartEntityLon()
    {
        // TextUtils.isEmpty treats null and "" alike, so both yield 0.0; otherwise the text is
        // parsed, e.g. "116.40" gives 116.4, and unparseable text throws NumberFormatException.
        return !TextUtils.isEmpty(cart_entity_lon) ? Double.valueOf(cart_entity_lon) : 0.0;
    }

    public void setCart_entity_lon(String cart_entity_lon)
    {
        this.cart_entity_lon = cart_entity_lon;
    }

    public String getCart_entity_lat()
    {
        return cart_entity_lat;
    }

    public double getCartEntityLat()
    {
        // Same rule as the longitude getter: blank gives 0.0, and "39.90" gives 39.9.
        return !TextUtils.isEmpty(cart_entity_lat) ? Double.valueOf(cart_entity_lat) : 0.0;
    }

    public void setCart_entity_lat(String cart_entity_lat)
    {
        this.cart_entity_lat = cart_entity_lat;
    }

    /**
     * Nothing in this class derives the flag from the range or coordinates; it reads true until
     * setInRang stores false.
     */
    public boolean isInRang()
    {
        return inRang;
    }

    public void setInRang(boolean inRang)
    {
        this.inRang = inRang;
    }
}
