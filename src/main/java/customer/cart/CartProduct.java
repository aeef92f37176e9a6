/*
 * Holds one product line of a cart as a plain serializable bean: each field is private and reached
 * only through a matching getter and setter that store and return the value with no checks or
 * conversion. The value types are mixed: some prices and amounts are Strings, while others are int
 * or double. Callers must therefore parse the text fields before doing arithmetic. ShoppingCart
 * keeps these objects both in an array and in a list built from it.
 */
package customer.cart;

import java.io.Serializable;

public class CartProduct implements Serializable
{
    /**
     * Every String field stays null and every numeric field stays zero until its setter is called,
     * because no constructor or initializer sets defaults.
     */
    private String cart_id;
    private String cart_product_name;
    private String cart_product_desc;
    /**
     * The accessors store and hand back the same array reference, so a caller editing the returned
     * array changes this product's images too; the array may be null.
     */
    private String[] cart_product_images;
    private String cart_product_type;
    /**
     * Amount and price are kept as text, so any sum or comparison needs the caller to parse them
     * first, whereas the special, first and twice amounts further down are int.
     */
    private String cart_product_amount;
    private String cart_product_price;
    /**
     * The delivery flag is a String rather than a boolean, so callers have to test its text.
     */
    private String cart_product_is_delivery;
    /**
     * Held as an int, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private int cart_product_online;

    /**
     * 秒杀商品判定字段
     */
    private String cart_product_is_special_seckill;
    /**
     * Cash totals are doubles while the matching gold totals are Strings, so cash and gold values
     * need different handling when combined.
     */
    private double cart_product_total_cash;
    private String cart_product_total_gold;
    /**
     * The special cash total follows the same split: it is a double here, while its gold
     * counterpart below is text.
     */
    private double cart_product_total_cash_special;
    private String cart_product_total_cash_gold_special;
    /**
     * Special and twice prices are text while their amounts are int, so pairing a price with its
     * amount needs a parse first.
     */
    private String cart_product_special_price;
    private int cart_product_special_amount;
    /**
     * The first amount, like the special and twice amounts, reads 0 when never set.
     */
    private int cart_product_first_amount;
    private String cart_product_twice_price;
    private int cart_product_twice_amount;

    public String getCart_id()
    {
        return cart_id;
    }

    public void setCart_id(String cart_id)
    {
        this.cart_id = cart_id;
    }

    public String getCart_product_name()
    {
        return cart_product_name;
    }

    public void setCart_product_name(String cart_product_name)
    {
        this.cart_product_name = cart_product_name;
    }

    public String getCart_product_desc()
    {
        return cart_product_desc;
    }

    public void setCart_product_desc(String cart_product_desc)
    {
        this.cart_product_desc = cart_product_desc;
    }

    public String[] getCart_product_images()
    {
        return cart_product_images;
    }

    public void setCart_product_images(String[] cart_product_images)
    {
        this.cart_product_images = cart_product_images;
    }

    public String getCart_product_type()
    {
        return cart_product_type;
    }

    public void setCart_product_type(String cart_product_type)
    {
        this.cart_product_type = cart_product_type;
    }

    public String getCart_product_amount()
    {
        return cart_product_amount;
    }

    public void setCart_product_amount(String cart_product_amount)
    {
        this.cart_product_amount = cart_product_amount;
    }

    public String getCart_product_price()
    {
        return cart_product_price;
    }

    public void setCart_product_price(String cart_product_price)
    {
        this.cart_product_price = cart_product_price;
    }

    public String getCart_product_is_delivery()
    {
        return cart_product_is_delivery;
    }

    public void setCart_product_is_delivery(String cart_product_is_delivery)
    {
        this.cart_product_is_delivery = cart_product_is_delivery;
    }

    public int getCart_product_online()
    {
        return cart_product_online;
    }

    public void setCart_product_online(int cart_product_online)
    {
        this.cart_product_online = cart_product_online;
    }

    public String getCart_product_is_special_seckill()
    {
        return cart_product_is_special_seckill;
    }

    public void setCart_product_is_special_seckill(String cart_product_is_special_seckill)
    {
        this.cart_product_is_special_seckill = cart_product_is_special_seckill;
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

    public double getCart_product_total_cash_special()
    {
        return cart_product_total_cash_special;
    }

    public void setCart_product_total_cash_special(double cart_product_total_cash_special)
    {
        this.cart_product_total_cash_special = cart_product_total_cash_special;
    }

    public String getCart_product_total_cash_gold_special()
    {
        return cart_product_total_cash_gold_special;
    }

    public void setCart_product_total_cash_gold_special(String cart_product_total_cash_gold_special)
    {
        this.cart_product_total_cash_gold_special = cart_product_total_cash_gold_special;
    }

    public String getCart_product_special_price()
    {
        return cart_product_special_price;
    }

    public void setCart_product_special_price(String cart_product_special_price)
    {
        this.cart_product_special_price = cart_product_special_price;
    }

    public int getCart_product_special_amount()
    {
        return cart_product_special_amount;
    }

    public void setCart_product_special_amount(int cart_product_special_amount)
    {
        this.cart_product_special_amount = cart_product_special_amount;
    }

    public int getCart_product_first_amount()
    {
        return cart_product_first_amount;
    }

    public void setCart_product_first_amount(int cart_product_first_amount)
    {
        this.cart_product_first_amount = cart_product_first_amount;
    }

    public String getCart_product_twice_price()
    {
        return cart_product_twice_price;
    }

    public void setCart_product_twice_price(String cart_product_twice_price)
    {
        this.cart_product_twice_price = cart_product_twice_price;
    }

    public int getCart_product_twice_amount()
    {
        return cart_product_twice_amount;
    }

    public void setCart_product_twice_amount(int cart_product_twice_amount)
    {
        this.cart_product_twice_amount = cart_product_twice_amount;
    }
}
