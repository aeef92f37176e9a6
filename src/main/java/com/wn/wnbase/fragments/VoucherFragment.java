/*
 * Shows one coupon as a card with its image, name, remaining stock, prices and end date, and opens
 * a detail screen when tapped. newInstance stores the Coupon in the arguments under
 * "wnVoucherses". onCreate builds the image-loading options, and onCreateView reads the coupon
 * back, binds the views and fills them.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;

import customer.coupon.model2.Coupon;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoucherFragment extends BaseFragment {

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private Coupon voucher;

	/**
	 * Coupon must be Serializable to travel in the arguments Bundle; the fragment reads it under
	 * the same key.
	 */
	public static VoucherFragment newInstance(Coupon voucher) {
		final VoucherFragment f = new VoucherFragment();
		final Bundle args = new Bundle();
		args.putSerializable("wnVoucherses", voucher);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Images get rounded corners of tiny_corner_radius and use the emptydate placeholder while
		// loading or when the URI is empty; results are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
						R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// With no arguments, voucher keeps its previous value, and the code below uses it without
		// a further check.
		if (null != args) {
			voucher = (Coupon) args.getSerializable("wnVoucherses");
		}

		View page = inflater.inflate(R.layout.item_coupon, container, false);
		itemPane = (LinearLayout) page.findViewById(R.id.pane_coupon_item);
		itemImage = (ImageView) page.findViewById(R.id.item_image);
		itemTitle = (TextView) page.findViewById(R.id.item_title);
		weibiIcon = (ImageView) page.findViewById(R.id.voucher_weibi);
		monetaryIcon = (ImageView) page.findViewById(R.id.voucher_monery);
		remainingText = (TextView) page.findViewById(R.id.voucher_sell);
		faceValueText = (TextView) page.findViewById(R.id.voucher_price);
		buyPriceText = (TextView) page.findViewById(R.id.voucher_buy_price);
		dateIcon = (ImageView) page.findViewById(R.id.voucher_date_img);
		validText = (TextView) page.findViewById(R.id.voucher_valid);
		validDateText = (TextView) page.findViewById(R.id.voucher_valid_date);

		itemTitle.setText(voucher.getCoupon_name());
		// Only the first image is shown, after ImageUrlHelper turns it into a full URL; a null or
		// empty array falls back to the placeholder.
		if (voucher.getCoupon_images() != null
				&& voucher.getCoupon_images().length > 0) {
			imageLoader.displayImage(ImageUrlHelper
					.toFullUrl(voucher.getCoupon_images()[0]), itemImage,
					displayOptions);
		} else {
			itemImage.setImageResource(R.drawable.emptydate);
		}
		// Remaining stock is total minus purchased; for example, 50 and 12 give "38件剩余".
		int remainAmount = voucher.getCoupon_amount()
				- voucher.getCoupon_purchased_amount();
		remainingText.setText(remainAmount + "件剩余");

		// Prices arrive as strings and are parsed to double, then shown with two decimals, so
		// "12.5" becomes "12.50"; non-numeric text makes parseDouble throw NumberFormatException.
		String buyString = String.format("%.2f", Double.parseDouble(voucher.getCoupon_present_price()));
		String jiashenString = String.format("%.2f", Double.parseDouble(voucher.getCoupon_cost_price()));
		buyPriceText.setText("￥" + buyString);
		faceValueText.setText("面值：￥" + jiashenString);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The end time is in seconds and is multiplied to milliseconds for Date; SimpleDateFormat
		// then prints it as yyyy-MM-dd in the device's default time zone.
		Long dateStr = voucher.getCoupon_end_time() * 1000L;
		String d = sdf.format(new Date(dateStr));
		validDateText.setText(d);

		itemPane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id string is parsed to int for the extra. The detail activity is named by
				// explicit component and launched only in the customer client; otherwise a tap
				// does nothing.
				int id = Integer.parseInt(voucher.getCoupon_id());
				if (WNBaseApplication.getInstance().isCustomerClient()) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.wn.customer",
							"com.wn.customer.activities.CustomerCouponsDetailsActivity"));
					intent.putExtra("coupons_id", id);
					baseActivity.startActivity(intent);
				}

			}
		});
		return page;
	}

	/**
	 * These view references are assigned in onCreateView on each view creation.
	 */
	private ImageView itemImage;
	private TextView itemTitle;
	private ImageView weibiIcon;
	private ImageView monetaryIcon;
	private ImageView dateIcon;
	private TextView remainingText;
	private TextView faceValueText;
	private TextView buyPriceText;
	private TextView validText;
	private TextView validDateText;
	private LinearLayout itemPane;
}
