/*
 * Extends the shared hot-product list so a tapped entry also opens the customer detail screen for
 * its commodity kind. The kinds are checked in order: seckill, then voucher, then product, with
 * type codes 0, 1 and 3 compared respectively. The base handler always runs first.
 */
package com.wn.customer.fragments;

import android.content.Intent;

import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.wnbase.fragments.EntityHotProductFragment;

import customer.catalog.Entity2;

public class CustomerEntityHotProductFragment extends EntityHotProductFragment {


	@Override
	protected void openProductDetails(Entity2 entity) {
		super.openProductDetails(entity);
		
		if (entity.hasSeckillCommodity()) {

			// No screen opens when both the entry's id and kind equal the inherited productId and
			// productType; a difference in either one opens it.
			if (productId != entity.getCommodityID() || productType != 0) {
				int commodity_ID = entity.getCommodityID();
				Intent intent = new Intent(activity,
						CustomerSeckillCommodityActivity.class);
				intent.putExtra("seckill_commodity_id", commodity_ID);
			
				startActivity(intent);
			}

		} else if (entity.hasVoucherCommodity()) {

			if (productId != entity.getCommodityID() || productType != 1) {

				int commodity_ID = entity.getCommodityID();
				Intent intent = new Intent(activity,
						CustomerCouponsDetailsActivity.class);

				intent.putExtra("coupons_id", commodity_ID);
				startActivity(intent);
			}

		} else if (entity.hasProducts()) {

			if (productId != entity.getCommodityID() || productType != 3) {
				int commodity_ID = entity.getCommodityID();
				Intent intent = new Intent(activity,
						CoustomerProductDetailsActivity.class);
				intent.putExtra("product_id", commodity_ID);
				startActivity(intent);
			}

		}
	}
}
