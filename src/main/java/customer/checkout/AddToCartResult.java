/*
 * Parsed add-to-cart reply with the new cart id and product count; isSuccess accepts "success" in
 * any letter case and treats a null code as failure.
 */
package customer.checkout;

import customer.parse.DataParser;

import java.io.Serializable;

public class AddToCartResult implements DataParser.JsonResult, Serializable
{
    public String code;
    public String cart_id;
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
