/*
 * Read-only holder of one product's fields; the class has no setters, and every value except the
 * image list is a string.
 */
package customer.catalog;

import java.io.Serializable;

/**
 * A product on a brand page.
 */
public class ProductSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String product_id;
	private String product_name;
	private String product_price;
	private String[] product_images;
	private String product_purchased_amount;
	private String product_type;

	public String getProduct_id() {
		return product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public String getProduct_price() {
		return product_price;
	}

	/**
	 * Returns the array itself, not a copy, so changes through it reach this object.
	 */
	public String[] getProduct_images() {
		return product_images;
	}

	public String getProduct_purchased_amount() {
		return product_purchased_amount;
	}

	public String getProduct_type() {
		return product_type;
	}

}
