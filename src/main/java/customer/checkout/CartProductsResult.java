/*
 * Parsed reply to a cart listing: carts arrive as ShoppingCart entries with a product count, and
 * success means code equals "success" ignoring case, with a null code counting as failure.
 */
package customer.checkout;

import customer.cart.ShoppingCart;
import customer.parse.DataParser;

import java.io.Serializable;

public class CartProductsResult implements DataParser.JsonResult, Serializable
{
    public String code;
    public String account_is_special_skill;
    public ShoppingCart[] cart_products;
    public int cart_product_amount;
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
