/*
 * Binds one seckill commodity into a product cell. It shows the first image or a placeholder, a
 * title cut down to ten characters, the current or special price and the struck-through old price.
 * The timer panel is found here but starts invisible, and this class never sets it visible.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import com.wn.wnbase.util.StringUtils;

import customer.catalog.SeckillCommodity2;
import customer.parse.TextViewHelper;
import customer.state.ImageUrlHelper;

import java.util.ArrayList;

public class ProductItemHolder {

	private ImageView productImage;
	private TextView productTitle;
	private TextView productPrice;
	private TextView productCostPrice;

	private LinearLayout timePanel;
	private TextView timeHint;
	private TextView timeLabel;

	/**
	 * Leaves every view field null; subclasses built this way look up their own views instead.
	 */
	public ProductItemHolder() {
	}

	public ProductItemHolder(View itemView) {
		productImage = (ImageView) itemView.findViewById(R.id.product_image);
		productTitle = (TextView) itemView.findViewById(R.id.product_title);
		productPrice = (TextView) itemView.findViewById(R.id.product_price);
		productCostPrice = (TextView) itemView
				.findViewById(R.id.product_cost_price);

		timePanel = (LinearLayout) itemView
				.findViewById(R.id.product_time_panel);
		timeHint = (TextView) itemView.findViewById(R.id.product_time_hint);
		timeLabel = (TextView) itemView.findViewById(R.id.product_time_label);
		// INVISIBLE keeps the panel's space in the layout, so cells keep their height when a timer
		// is shown later.
		timePanel.setVisibility(View.INVISIBLE);
	}

	/**
	 * @param isSpecial
	 *            为true时显示特价秒杀价
	 */
	public void bindProduct(Context context, DisplayImageOptions options,
			SeckillCommodity2 item, boolean isSpecial) {

		// Only the first image of the list is displayed. A null or empty list falls back to the
		// placeholder drawable, which clears any image left over from an earlier bind of the same
		// cell.
		ArrayList<String> images = item.getSeckill_comm_image_list();
		if (images != null && images.size() > 0) {
			ImageLoader.getInstance().displayImage(ImageUrlHelper.toFullUrl(images.get(0)), productImage, options);
		} else {
			productImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.emptydate));
		}

		String title = item.getSeckill_comm_name();
		// A title of 12 characters goes to StringUtils.truncate with a limit of 10. A title of
		// exactly 10 characters is shown unchanged.
		if (title.length() > 10) {
			title = StringUtils.truncate(title, 10);
		}
		productTitle.setText(title);

		// isSpecial decides which value fills the same current price string. The special price is
		// read from the public field, and the current price is read through its getter.
		if (isSpecial) {
			productPrice.setText(context.getString(
					R.string.findout_seckill_item_current_price,
					(item.seckill_comm_special_seckill_price)));
		} else {
			productPrice.setText(context.getString(
					R.string.findout_seckill_item_current_price,
					item.getSeckill_comm_current_price()));
		}
		productCostPrice.setText(context.getString(
				R.string.findout_seckill_item_old_price,
				item.getSeckill_comm_old_price()));
		// The old price is struck through on every bind, whichever price was chosen above.
		TextViewHelper.strikeThrough(productCostPrice);
	}
}
