/*
 * Plain serializable record tying an entity and entity account to a product id, with delivery
 * support, total amount and product type. Every field is a String kept through getters and setters
 * with no checks.
 */
package customer.cart;

import java.io.Serializable;

public class EntityProduct implements Serializable
{

    private String entity_id;

    private String entity_account_id;

    private String product_id;

    /**
     * Delivery support is text, not boolean, so callers compare its value; it is null until set.
     */
    private String isSupportDelivery;

    /**
     * Total amount is text too, so any arithmetic needs the caller to parse it first.
     */
    private String totalProductAmount;

    private String productType;

    public String getEntity_account_id()
    {
        return entity_account_id;
    }

    public void setEntity_account_id(String entity_account_id)
    {
        this.entity_account_id = entity_account_id;
    }

    public String getProduct_id()
    {
        return product_id;
    }

    public void setProduct_id(String product_id)
    {
        this.product_id = product_id;
    }

    public String getEntity_id()
    {
        return entity_id;
    }

    public void setEntity_id(String entity_id)
    {
        this.entity_id = entity_id;
    }

    public String getIsSupportDelivery()
    {
        return isSupportDelivery;
    }

    public void setIsSupportDelivery(String isSupportDelivery)
    {
        this.isSupportDelivery = isSupportDelivery;
    }

    public String getTotalProductAmount()
    {
        return totalProductAmount;
    }

    public void setTotalProductAmount(String totalProductAmount)
    {
        this.totalProductAmount = totalProductAmount;
    }

    public String getProductType()
    {
        return productType;
    }

    public void setProductType(String productType)
    {
        this.productType = productType;
    }
}
