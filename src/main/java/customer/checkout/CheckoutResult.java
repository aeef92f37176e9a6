/*
 * Parsed checkout reply carrying the carts as ShoppingCart entries, a cash total as double and a
 * gold total as String; isSuccess needs a non-null code equal to "success" in any letter case.
 */
package customer.checkout;

import customer.cart.ShoppingCart;
import customer.parse.DataParser;

import java.io.Serializable;

public class CheckoutResult implements DataParser.JsonResult, Serializable
{
    public String code;
    public int is_select_delivery_addr;
    public String total_gold;
    public double total_cash;
    public ShoppingCart[] cart_products;
    public String error_message;

    @Override public boolean isSuccess()
    {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override public String getErrorMsg()
    {
        return error_message;
    }
}
