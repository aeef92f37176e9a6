/*
 * Read-only holder of one order line: it has getters but no setters, so each field keeps its
 * default (null or 0) unless it is set by means other than the methods shown.
 */
package customer.order;

import java.io.Serializable;

/**
 * One product line of an order (trade_products of TradeOrder and TradeDetail).
 */
public class TradeProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	private String trade_product_id;
	private String trade_product_name;
	private String trade_product_desc;
	private String trade_product_type;
	/**
	 * Prices and amounts are kept as strings, and nothing here converts or checks them.
	 */
	private String trade_product_unit_price;
	private String trade_product_amount;
	/**
	 * The getter returns this same array, or null when no images were set.
	 */
	private String[] trade_product_images;
	/**
	 * An int flag, unlike the string fields around it.
	 */
	private int trade_product_is_delivery;
	private String trade_amount;
	private String trade_unit_price;

	public String getTrade_product_id() {
		return trade_product_id;
	}

	public String getTrade_product_name() {
		return trade_product_name;
	}

	public String getTrade_product_desc() {
		return trade_product_desc;
	}

	public String getTrade_product_type() {
		return trade_product_type;
	}

	public String getTrade_product_unit_price() {
		return trade_product_unit_price;
	}

	public String getTrade_product_amount() {
		return trade_product_amount;
	}

	public String[] getTrade_product_images() {
		return trade_product_images;
	}

	public int getTrade_product_is_delivery() {
		return trade_product_is_delivery;
	}

	public String getTrade_amount() {
		return trade_amount;
	}

	public String getTrade_unit_price() {
		return trade_unit_price;
	}

}
