/*
 * Shows a brand entity's ad slider and product grid, built from the "products" and "ads"
 * serializable arguments read in onCreate. Either section is skipped when its argument is null.
 * The slider is sized to the screen width and filled from ads that have at least one image. The
 * grid shows at full height, and its cells share one ImageLoader and one set of rounded-corner
 * options. Slide taps post the ad's title and action content to the event bus, grid taps open a
 * detail screen chosen by product type, and the enter-entity button asks the host activity to load
 * the entity detail.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerBrandEntityDetailActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.widgets.ExpandableHeightGridView;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import customer.namevalue.NameValue;
import customer.catalog.EntityAd;
import customer.catalog.ProductSummary;
import customer.config.AppConfig;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CustomerBrandEntityProductFragment extends BaseFragment {

	private ArrayList<ProductSummary> products;
	private ArrayList<EntityAd> ads;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either argument may be absent; bindSlider and bindProductGrid check for null.
		products = (ArrayList<ProductSummary>) getArguments()
				.getSerializable("products");
		ads = (ArrayList<EntityAd>) getArguments().getSerializable("ads");

		imageLoader = ImageLoader.getInstance();
		// Built once and reused by the slider and every grid cell. Corners are rounded with the
		// tiny_corner_radius dimension, the emptydate image shows while loading and on failure,
		// and images are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(
						getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_brand_entity_detail,
				container, false);

		bindSlider(rootView);
		// The enter_entity handler below casts the host to CustomerBrandEntityDetailActivity, so
		// this fragment must be hosted by that activity.
		bindProductGrid(rootView);

		((TextView) rootView.findViewById(R.id.enter_entity))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CustomerBrandEntityDetailActivity) getActivity())
								.requestEntityDetail();
					}
				});

		return rootView;
	}

	private void bindSlider(View rootView) {
		if (ads != null) {
			SlideAutoViewPager slidePager = (SlideAutoViewPager) rootView
					.findViewById(R.id.slide_pager);

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			ViewGroup.LayoutParams params = slidePager.getLayoutParams();
			params.width = dm.widthPixels;
			// The height keeps a 320:116 ratio to the screen width. A 1080 px width gives
			// 1080*116/320 = 391 px after integer division.
			params.height = dm.widthPixels * 116 / 320;
			slidePager.setLayoutParams(params);

			LinearLayout bottom_dotll = (LinearLayout) rootView
					.findViewById(R.id.bottompane);

			int totalPage = ads.size();

			List<String> images = new ArrayList<String>();
			final List<EntityAd> shownAds = new ArrayList<EntityAd>();

			// Only the first image of each ad is shown, and ads without images are dropped.
			// shownAds keeps the kept ads in the same order, so slide i maps to shownAds[i].
			for (EntityAd entityAd : ads) {
				if (entityAd.getAction_image() != null
						&& entityAd.getAction_image().length > 0) {
					images.add(entityAd.getAction_image()[0]);
					shownAds.add(entityAd);
				}
			}

			slidePager.setImages(imageLoader, imageOptions, images);

			// totalPage only sets the initial capacity of this list. The loop adds one view per
			// kept image, which can be fewer than the number of ads.
			List<View> listViews = new ArrayList<View>(totalPage);

			// One clickable view is made per slide image. A click looks up the ad by the same position and
			// posts its title and action content to the event bus.
			for (int i = 0; i < images.size(); i++) {
				final ImageView iv = new ImageView(getActivity());
				iv.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setClickable(true);
				final int position = i;
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EntityAd entityAd = shownAds.get(position);
						NameValue nameValue = new NameValue(entityAd
								.getTitle(), entityAd.getAction_content());
						WNBaseApplication.getBus().post(nameValue);
					}
				});

				listViews.add(iv);
			}

			// The 3000 value is passed to the pager together with the dot container, the dot item
			// layout and the focused and normal dot drawables.
			slidePager.init(getActivity(), listViews, 3000, bottom_dotll,
					R.layout.slide_bottom_items, R.id.bottom_dot,
					R.drawable.dot_focus, R.drawable.dot_normal);
		}
	}

	/**
	 * Reads the outer products list directly and is only attached when products is non-null.
	 */
	private class ProductAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getProduct(position);
		}

		@Override
		public int getCount() {
			return products.size();
		}

		public ProductSummary getProduct(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ProductViewHolder holder;

			// A recycled view carries its holder in its tag, so findViewById runs once per
			// inflated cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_brand_entity_product, null);
				holder = new ProductViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}

			holder.bind(getProduct(position));

			return convertView;
		}

	}

	private class ProductViewHolder {
		private final ImageView productImage;
		private final ImageView productTag;
		private final TextView productName;
		private final TextView purchasedAmount;
		private final TextView productPrice;

		public ProductViewHolder(View convertView) {
			productImage = (ImageView) convertView
					.findViewById(R.id.product_image);
			productTag = (ImageView) convertView.findViewById(R.id.product_tag);
			productName = (TextView) convertView.findViewById(R.id.product_name);
			purchasedAmount = (TextView) convertView
					.findViewById(R.id.product_purchased_amount);
			productPrice = (TextView) convertView
					.findViewById(R.id.product_price);
		}

		/**
		 * Shows the first product image, or the emptydate image when there is none. The type tag
		 * is hidden when AppConfig.getCategoryIcon returns 0. The sold count gets a fixed suffix
		 * and the price a currency prefix.
		 */
		private void bind(ProductSummary product) {
			if (product.getProduct_images() != null
					&& product.getProduct_images().length > 0) {
				imageLoader.displayImage(product.getProduct_images()[0],
						productImage, imageOptions);
			} else {
				productImage
						.setImageResource(R.drawable.emptydate);
			}

			int iconResourceId = AppConfig.getCategoryIcon(product.getProduct_type());

			if (iconResourceId != 0) {
				productTag.setVisibility(View.VISIBLE);
				productTag.setImageResource(iconResourceId);
			} else {
				productTag.setVisibility(View.GONE);
			}

			productName.setText(product.getProduct_name());
			purchasedAmount.setText(product.getProduct_purchased_amount()
					+ "件已售");
			productPrice.setText("￥" + product.getProduct_price());
		}
	}

	private void bindProductGrid(final View rootView) {
		if (products != null) {
			ExpandableHeightGridView productGrid = (ExpandableHeightGridView) rootView
					.findViewById(R.id.gv_product);
			productGrid.setExpanded(true);
			productGrid.setAdapter(new ProductAdapter());

			productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The product type picks the destination screen and extra. booking-service,
					// seckill, coupon and product parse product_id as an int, while spot-product
					// parses it as a long. Any other type does nothing. hostActivity is inherited
					// from BaseFragment.
					ProductSummary productSummary = products.get(position);

					if ("booking-service".equals(productSummary
							.getProduct_type())) {
						int reservationID = Integer.valueOf(productSummary
								.getProduct_id());
						Intent intent = new Intent(hostActivity,
								ReservationDetailsActivity.class);
						intent.putExtra("reservation_id", reservationID);
						startActivity(intent);
					} else if ("spot-product"
							.equals(productSummary.getProduct_type())) {
						long productID = Long.valueOf(productSummary
								.getProduct_id());
						Intent intent = new Intent(hostActivity,
								CashProductDetailsActivity.class);
						intent.putExtra("product_id", productID);
						startActivity(intent);
					} else if ("seckill".equals(productSummary
							.getProduct_type())) {
						int commodityID = Integer.valueOf(productSummary
								.getProduct_id());
						Intent intent = new Intent(hostActivity,
								CustomerSeckillCommodityActivity.class);
						intent.putExtra("seckill_commodity_id", commodityID);
						startActivity(intent);
					} else if ("coupon".equals(productSummary.getProduct_type())) {
						int couponID = Integer.valueOf(productSummary
								.getProduct_id());
						Intent intent = new Intent(hostActivity,
								CustomerCouponsDetailsActivity.class);
						intent.putExtra("coupons_id", couponID);
						startActivity(intent);
					} else if ("product".equals(productSummary.getProduct_type())) {
						int productID = Integer.valueOf(productSummary
								.getProduct_id());
						Intent intent = new Intent(hostActivity,
								CoustomerProductDetailsActivity.class);
						intent.putExtra("product_id", productID);
						startActivity(intent);
					}
				}
			});
		}
	}

}
