/*
 * Serializable holder for home-screen data: a code string, two lists of CategoryItem and four
 * single CategoryItem sections. Each field is null until its setter runs.
 */
package customer.homedata;

import java.io.Serializable;
import java.util.List;

public class HomeResponse implements Serializable {

	private String code;
	private List<CategoryItem> adv_list;
	private List<CategoryItem> nav_list;
	/**
	 * Despite the "_list" names, these four fields each hold one CategoryItem, so a section's
	 * entries sit in that item's category_list.
	 */
	private CategoryItem       qiuzhu_list;
	private CategoryItem       booking_list;
	private CategoryItem       nearLife_list;
	private CategoryItem       merchant_list;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<CategoryItem> getAdv_list() {
		return adv_list;
	}

	public void setAdv_list(List<CategoryItem> adv_list) {
		this.adv_list = adv_list;
	}

	public List<CategoryItem> getNav_list() {
		return nav_list;
	}

	public void setNav_list(List<CategoryItem> nav_list) {
		this.nav_list = nav_list;
	}

	public CategoryItem getQiuzhu_list() {
		return qiuzhu_list;
	}

	public void setQiuzhu_list(CategoryItem qiuzhu_list) {
		this.qiuzhu_list = qiuzhu_list;
	}

	public CategoryItem getBooking_list() {
		return booking_list;
	}

	public void setBooking_list(CategoryItem booking_list) {
		this.booking_list = booking_list;
	}

	public CategoryItem getNearLife_list() {
		return nearLife_list;
	}

	public void setNearLife_list(CategoryItem nearLife_list) {
		this.nearLife_list = nearLife_list;
	}

	public CategoryItem getMerchant_list() {
		return merchant_list;
	}

	public void setMerchant_list(CategoryItem merchant_list) {
		this.merchant_list = merchant_list;
	}
}
