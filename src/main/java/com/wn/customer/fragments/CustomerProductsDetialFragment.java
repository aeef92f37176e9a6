/*
 * Shows one product's detail screen: the product arrives serialized in the arguments, is kept in a
 * DetailState, and fillProductData copies it into the views on every resume. onCreate prepares the
 * image loader and display options before onCreateView binds the views and builds the photo
 * slider, so the slider can use them. Taps on the phone, message, buy, shop and comment controls
 * all go through onClick. The message, buy, shop and comment actions call requireLogin when no one
 * is signed in and repeat their work in its callback. Buying is allowed only inside the product's
 * start date and daily booking window; the buy button opens the order screen through the host
 * activity, and the HTTP callback opens it through the static activity reference.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.CustomLocationMapFragment;
import com.wn.wnbase.managers.CategoryManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.EntityInfo;
import customer.catalog.ProductInfo;
import customer.entity.AccountInfo;
import customer.listener.OnCompleteListener;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 商品详情
 */
public class CustomerProductsDetialFragment extends CustomLocationMapFragment implements View.OnClickListener,
		HttpDataManager.HttpCallback {
	/**
	 * Sized in initSlider to the screen width; auto-scroll starts at the end of fillProductData
	 * and stops in onPause and onDestroyView.
	 */
	private SlideAutoViewPager slidePager; // 滑动相册的ViewPager

	/**
	 * Row that receives the slider's indicator dots; it is handed to slidePager.init together with
	 * dotViews.
	 */
	private LinearLayout bottomPane;
	/**
	 * One ImageView per product image, and at least one; created in initSlider before
	 * slidePager.init receives the list.
	 */
	private List<View> dotViews;

	/**
	 * Rounded-corner options with a placeholder for loading and empty URLs, cached in memory and
	 * on disk; built in onCreate only when a product is present, then shared by the slider and the
	 * shop image.
	 */
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader; // 图片加载器

	private TextView productName;// 商品名称
	/**
	 * 标题部分控件
	 */
	public ImageView itemImage;
	public TextView titleText;
	public ImageView starOne;
	public ImageView starTwo;
	public ImageView starThree;
	public ImageView starFour;
	public ImageView starFive;
	public ImageView categoryImage;
	private TextView remainText; // 剩余
	public ImageView secondaryImage;
	public ImageView cardImage;
	public TextView keywordOne;
	public TextView keywordTwo;
	public ImageView attentionImage;
	public TextView attentionCount;
	public ImageView distanceImage;
	public TextView distanceText;

	public LinearLayout feedbackPane;
	/**
	 * The five product-rating stars in order, filled by initProductStars for setStarRating.
	 */
	ImageView[] productStarViews;
	/**
	 * The five shop-rating stars, starOne to starFive, filled by initEntityStars.
	 */
	ImageView[] entityStarViews;

	private TextView productDesc;// 商品描述
	private TextView priceText;// 商品价格

	private ImageView cellPhoneButton;// 拨打电话
	private ImageView privateLetterButton; // 发站内短信
	/**
	 * fillProductData gives this button sold-out text and disables it when no stock remains.
	 */
	private Button buyButton; // 立即购买
	private LinearLayout productPanel;
	private TextView locationText; // 商品展示位置
	private TextView commentText; // 商品评论
	private TextView purchaseInfo; // 购买须知
	private TextView usageNotes; // 使用说明
	private TextView deliveryTime;// 配送时间
	private TextView buyStartTime;// 预定开始时间
	private TextView distributionMode;// 配送方式

	private TextView scoreText;// 评分
	private ImageView productStar1;// 评分1
	private ImageView productStar2;// 评分2
	private ImageView productStar3;// 评分3
	private ImageView productStar4;// 评分4
	private ImageView productStar5;// 评分5

	/**
	 * Created in onCreate, and only when a product exists.
	 */
	private CategoryManager contextHelper;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private AsyncTask loadTask;

	/**
	 * Static, so it holds the activity from the most recent newInstance call in the process.
	 * onComplete calls showOrderFragment on it.
	 */
	private static CoustomerProductDetailsActivity productActivity;

	/**
	 * 创建一个CustomerProductsDetialFragment
	 */
	public static CustomerProductsDetialFragment newInstance(ProductInfo productInfo,
			CoustomerProductDetailsActivity cpdActivity) {
		CustomerProductsDetialFragment fragment = new CustomerProductsDetialFragment();
		Bundle args = new Bundle();
		args.putSerializable("products_detial", productInfo);
		// The same Bundle object is attached as the arguments, so keys put into args after this
		// call still reach the fragment.
		fragment.setArguments(args);
		productActivity = cpdActivity;
		args.putSerializable("products_detial", productInfo);
		// This class does not read the coordinates, country or these flags itself; onCreate reads
		// back only products_detial.
		args.putBoolean("mark", true);
		args.putDouble("lat", productInfo.getProduct_lat());
		args.putDouble("lng", productInfo.getProduct_lon());
		args.putBoolean("picking_location", false);
		args.putBoolean("header", false);
		// The product must carry shop info, since its country is read here and a null shop would
		// throw.
		args.putString("country", productInfo.getWnProductEntityInfo().getEntity_country());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Per-fragment state returned by getFragmentState; productDetailInfo is where every method
	 * reads the product from.
	 */
	private static class DetailState extends BaseFragment.FragmentState {
		private ProductInfo productDetailInfo;
		private boolean needRefreshCouponDetailInfo;

	}

	/**
	 * The cast holds because createFragmentState supplies a DetailState.
	 */
	public DetailState getDetailState() {
		return (DetailState) getFragmentState();
	}

	@Override
	protected BaseFragment.FragmentState createFragmentState() {
		return new DetailState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only on a fresh creation; on a restore the DetailState keeps whatever
		// getFragmentState already holds.
		if (savedInstanceState == null && getArguments() != null) {
			getDetailState().productDetailInfo = (ProductInfo) getArguments().getSerializable("products_detial");
		}

		// The loader, options and helper are set up only when a product exists, and initSlider and
		// fillProductData use them only in that same case.
		if (getDetailState().productDetailInfo != null) {
			imageLoader = ImageLoader.getInstance();

			displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(
					getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
					.showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
					.cacheOnDisk(true).build();

			contextHelper = new CategoryManager(getBaseActivity());

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are bound here, after onCreate, so initSlider can use imageLoader and
		// displayOptions.
		View view = inflater.inflate(R.layout.coustiner_products_details_item, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Runs on every resume, so the views are reset to the product data and auto-scroll
		// restarts each time.
		fillProductData();
	}

	@Override
	public void onPause() {
		// Pairs with startAutoScroll in fillProductData, so the slider scrolls only while the
		// fragment is resumed.
		slidePager.stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dropping the reference after cancelling keeps a later onStop from cancelling the same
		// task again.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Stops scrolling before the pager's view is torn down.
		slidePager.stopAutoScroll();
		super.onDestroyView();
	}

	private void bindViews(View container) {
		// The slider goes first because it builds dotViews, which slidePager.init at the end of
		// this method needs.
		initSlider(container);
		productName = (TextView) container.findViewById(R.id.products_name);

		itemImage = (ImageView) container.findViewById(R.id.item_img);
		titleText = (TextView) container.findViewById(R.id.item_title);
		starOne = (ImageView) container.findViewById(R.id.star_one);
		starTwo = (ImageView) container.findViewById(R.id.star_two);
		starThree = (ImageView) container.findViewById(R.id.star_three);
		starFour = (ImageView) container.findViewById(R.id.star_four);
		starFive = (ImageView) container.findViewById(R.id.star_five);
		categoryImage = (ImageView) container.findViewById(R.id.category_image);
		remainText = (TextView) container.findViewById(R.id.products_detail_remain);

		secondaryImage = (ImageView) container.findViewById(R.id.sec_image);
		cardImage = (ImageView) container.findViewById(R.id.card_image);
		keywordOne = (TextView) container.findViewById(R.id.keyword_one);
		keywordTwo = (TextView) container.findViewById(R.id.keyword_two);
		attentionImage = (ImageView) container.findViewById(R.id.attention_image);
		attentionCount = (TextView) container.findViewById(R.id.attention_count);
		distanceImage = (ImageView) container.findViewById(R.id.dis_image);
		distanceText = (TextView) container.findViewById(R.id.distance_tv);

		productDesc = (TextView) container.findViewById(R.id.products_detail_desc);
		priceText = (TextView) container.findViewById(R.id.purchase_products_price);
		cellPhoneButton = (ImageView) container.findViewById(R.id.cell_phone);
		privateLetterButton = (ImageView) container.findViewById(R.id.private_letter);
		buyButton = (Button) container.findViewById(R.id.buy_immediately);
		locationText = (TextView) container.findViewById(R.id.products_location);
		commentText = (TextView) container.findViewById(R.id.products_comment);
		purchaseInfo = (TextView) container.findViewById(R.id.purchase_info);

		feedbackPane = (LinearLayout) container.findViewById(R.id.products_item_detail_feedback_pane);

		productStar1 = (ImageView) container.findViewById(R.id.products_star1);
		productStar2 = (ImageView) container.findViewById(R.id.products_star2);
		productStar3 = (ImageView) container.findViewById(R.id.products_star3);
		productStar4 = (ImageView) container.findViewById(R.id.products_star4);
		productStar5 = (ImageView) container.findViewById(R.id.products_star5);

		usageNotes = (TextView) container.findViewById(R.id.usage_notes);
		productPanel = (LinearLayout) container.findViewById(R.id.product_penal);
		deliveryTime = (TextView) container.findViewById(R.id.delivery_time);
		buyStartTime = (TextView) container.findViewById(R.id.buy_start_time);
		distributionMode = (TextView) container.findViewById(R.id.distribution_mode);

		scoreText = (TextView) container.findViewById(R.id.score);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// All five click targets share onClick, which dispatches on the view id.
		productPanel.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		privateLetterButton.setOnClickListener(this);
		cellPhoneButton.setOnClickListener(this);

		feedbackPane.setOnClickListener(this);

		// The star arrays are filled only after every star view has been found; run earlier, they
		// would hold nulls.
		initProductStars();
		initEntityStars();
		// Gives the pager the dot views, the pane that holds them, the dot item layout and id, and
		// the focused and normal dot drawables.
		slidePager.init(getActivity(), dotViews, 3000, bottomPane,
				R.layout.slide_bottom_items, R.id.bottom_dot, R.drawable.dot_focus,
				R.drawable.dot_normal);
	}

	private void fillProductData() {

		// With no product every view keeps its layout default, but the slider still starts
		// scrolling at the end.
		ProductInfo productInfo = getDetailState().productDetailInfo;
		if (productInfo != null) {
			// After the description, the price string is parsed as a double and printed with two
			// decimals, e.g. "12.5" becomes ￥12.50; a non-numeric price throws
			// NumberFormatException.
			productDesc.setText(productInfo.getProduct_desc());

			// 价格
			String formatPrice = String.format("%.2f",
					Double.parseDouble(productInfo.getProduct_price()));
			// 只取小数2位
			priceText.setText("￥" + formatPrice);

			productName.setText(productInfo.getProduct_name());

			// Remaining stock is the total amount minus the purchased amount, e.g. 10 and 7 give
			// 3; at 0 or below, the buy button turns gray, shows sold-out text and is disabled.
			// Both values must be integer strings.
			int b = Integer.valueOf(productInfo.getProduct_amount())
					- Integer.valueOf(productInfo.getProduct_purchased_amount());
			String surplus = String.valueOf(b);
			remainText.setText(getString(R.string.findout_seckill_item_remain, surplus));
			int intsurplus = Integer.parseInt(surplus);
			if (intsurplus <= 0) {
				buyButton.setText(getString(R.string.order_sold_all));
				buyButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
				buyButton.setEnabled(false);
			}

			commentText.setText("评论（" + productInfo.getProduct_comment_count() + ")");
			// Any non-zero shipping flag shows home delivery; 0 shows pick-up in store.
			int delivery = Integer.parseInt(productInfo.getProduct_is_shipping());
			if (delivery != 0) {
				distributionMode.setText("配送方式：送货上门");
			} else {
				distributionMode.setText("配送方式：到店自提");
			}
			// Flag 0 shows today, 1 the second working day, and any other value the third working
			// day.
			int receiveTime = Integer.parseInt(productInfo.getProduct_receive_time_flag());
			if (receiveTime == 0) {
				deliveryTime.setText("配送起止时间：今天 " + productInfo.getProduct_receive_start_time() + "~"
						+ productInfo.getProduct_receive_end_time());
			} else if (receiveTime == 1) {
				deliveryTime.setText("配送起止时间：第二个工作日 "
						+ productInfo.getProduct_receive_start_time() + "~"
						+ productInfo.getProduct_receive_end_time());
			} else {
				deliveryTime.setText("配送起止时间：第三个工作日 "
						+ productInfo.getProduct_receive_start_time() + "~"
						+ productInfo.getProduct_receive_end_time());
			}

			buyStartTime.setText("预订起止时间："
					+ productInfo.getProduct_book_start_time() + "~"
					+ productInfo.getProduct_book_end_time());

			// The score is shown only when the comment count string is not "0"; e.g. "4.5" prints
			// 4.5 and draws four full stars and a half. Otherwise all five product stars are set
			// to empty.
			if (!productInfo.getProduct_comment_count().equals("0")) {
				scoreText.setText("" + Double.valueOf(productInfo.getProduct_avg_stars()));
				setStarRating(Double.valueOf(productInfo.getProduct_avg_stars()), productStarViews);
			} else {
				scoreText.setText("未评价");

				productStar1.setImageResource(R.drawable.ic_star_empty);
				productStar2.setImageResource(R.drawable.ic_star_empty);
				productStar3.setImageResource(R.drawable.ic_star_empty);
				productStar4.setImageResource(R.drawable.ic_star_empty);
				productStar5.setImageResource(R.drawable.ic_star_empty);

			}
			// Fragment hotproduct fagment
			FragmentManager fm = getChildFragmentManager();
			// A new child fragment is built on every resume but added only when none is tagged
			// entity_hot_product yet, so repeated resumes don't stack duplicates.
			CustomerEntityHotProductFragment fragment = new CustomerEntityHotProductFragment();
			Bundle args = new Bundle();
			args.putString("entity_id", productInfo.getWnProductEntityInfo().getEntity_id());
			args.putString("lat", "" + productInfo.getProduct_lat());
			args.putString("lng", "" + productInfo.getProduct_lon());
			// The product id must be an integer string, or this throws NumberFormatException.
			args.putInt("product_id",
					Integer.valueOf(productInfo.getProduct_id()));
			args.putInt("product_type", 3);

			fragment.setArguments(args);

			if (fm.findFragmentByTag("entity_hot_product") == null) {
				fm.beginTransaction().add(R.id.hotProduct_container, fragment, "entity_hot_product")
						.commit();
			}


			// Fills the shop header: name, usage notes, shop stars, distance, category icon and
			// the first shop image.
			if (productInfo.getWnProductEntityInfo() != null) {
				EntityInfo entityInfo = productInfo.getWnProductEntityInfo();
				titleText.setText(entityInfo.getEntity_name());

				usageNotes.setText(productInfo.getProduct_note());

				setStarRating(Double.valueOf(entityInfo.getEntity_avg_stars()), entityStarViews);// 商家评级了

				distanceText.setText(productInfo.getDistance());

				setCategoryIcon(entityInfo.getEntity_category_code());
				

				// Only the first image's normal URL is used, made absolute by ImageUrlHelper; with
				// no images the placeholder is shown instead.
				if (entityInfo.getEntityImageList() != null && entityInfo.getEntityImageList().size() > 0) {
					String url = entityInfo.getEntityImageList().get(0).getImg_normal();// normal
					Log.d("DetialFragment", "image url is : " + url);
					imageLoader.displayImage(ImageUrlHelper.toFullUrl(url), itemImage, displayOptions);

				} else {
					itemImage.setImageResource(R.drawable.emptydate);// 默认图片
				}
			}

		}
		// Sits outside the null check, so the slider scrolls even when there is no product.
		slidePager.startAutoScroll();

	}

	/**
	 * Maps a shop category code to its icon; any code not listed, such as 107 or 109 to 111, gets
	 * shop_shengxian.
	 */
	private void setCategoryIcon(int category) {
		if (category == 102) {
			categoryImage.setImageResource(R.drawable.shop_cate);
		} else if (category == 103) {// 休闲
			categoryImage.setImageResource(R.drawable.shop_recreation);
		} else if (category == 104) {// 购物
			categoryImage.setImageResource(R.drawable.shop_shopping);
		} else if (category == 105) {// 家政
			categoryImage.setImageResource(R.drawable.shop_housekeeping);
		} else if (category == 106) {// 教育
			categoryImage.setImageResource(R.drawable.shop_family_education);
		} else if (category == 108) {// 服务
			categoryImage.setImageResource(R.drawable.shop_service);
		} else if (category == 112) {
			categoryImage.setImageResource(R.drawable.shop_body_building);
		} else if (category == 113) {// 其他
			categoryImage.setImageResource(R.drawable.shop_else);
		} else if (category == 114) {
			categoryImage.setImageResource(R.drawable.shop_produce);
		} else if (category == 115) {
			categoryImage.setImageResource(R.drawable.shop_breakfast);
		} else if (category == 116) {
			categoryImage.setImageResource(R.drawable.shop_fruit);
		} else if (category == 117) {
			categoryImage.setImageResource(R.drawable.shop_vegetables);
		} else {
			categoryImage.setImageResource(R.drawable.shop_shengxian);
		}
	}

	private void initSlider(View container) {
		// Pager height is three quarters of the screen width, e.g. 1080 px wide gives 810 px tall.
		slidePager = (SlideAutoViewPager) container.findViewById(R.id.slide_pager);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams layoutParams = slidePager.getLayoutParams();
		layoutParams.width = dm.widthPixels;
		layoutParams.height = dm.widthPixels * 3 / 4;
		slidePager.setLayoutParams(layoutParams);

		bottomPane = (LinearLayout) container.findViewById(R.id.bottompane);

		// Defaults to one dot when there is no product or no images.
		int count = 1;
		if (getDetailState().productDetailInfo != null) {
			// 添加图片集
			String[] co = getDetailState().productDetailInfo.getProduct_images();

			// Arrays.asList wraps the array without copying it; an empty array leaves count at 1
			// and sets no images.
			List<String> imageList = Arrays.asList(co);
			if (imageList != null && imageList.size() > 0) {
				count = imageList.size();
				slidePager.setImages(imageLoader, displayOptions, imageList);
			}
		}

		// Each dot is a plain wrap-content ImageView; slidePager.init receives the list and places
		// the dots.
		dotViews = new ArrayList<View>(count);
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			dotViews.add(imageView);
		}

	}

	/**
	 * floor gives the number of full stars and round decides one half star: 3.5 gives floor 3 and
	 * round 4, so three full, one half, one empty; 3.4 rounds to 3, so no half. Clearing half
	 * after its first use draws at most one half star.
	 */
	private void setStarRating(double rating, ImageView[] starViews) {
		int integer = (int) Math.floor(rating);
		int fiint = (int) Math.round(rating);

		boolean half = false;
		if (fiint > integer) {
			half = true;
		}

		for (int i = 0; i < starViews.length; i++) {
			if (i < integer) {
				starViews[i].setImageResource(R.drawable.ic_star_full);
			} else if (half) {
				starViews[i].setImageResource(R.drawable.ic_star_half);
				half = false;
			} else {
				starViews[i].setImageResource(R.drawable.ic_star_empty);
			}
		}

	}

	/**
	 * The array is allocated once and refilled each time the views are bound, so it points at the
	 * current view's stars.
	 */
	private void initProductStars() {
		if (productStarViews == null) {
			productStarViews = new ImageView[5];
		}

		productStarViews[0] = productStar1;
		productStarViews[1] = productStar2;
		productStarViews[2] = productStar3;
		productStarViews[3] = productStar4;
		productStarViews[4] = productStar5;
	}

	private void initEntityStars() {
		if (entityStarViews == null) {
			entityStarViews = new ImageView[5];
		}

		entityStarViews[0] = starOne;
		entityStarViews[1] = starTwo;
		entityStarViews[2] = starThree;
		entityStarViews[3] = starFour;
		entityStarViews[4] = starFive;
	}

	@Override
	public void onStart2(String tag) {

	}

	@Override
	public void onComplete(String tag, Boolean result, String errorMessage, Object returnObj) {
		// Only the coupons_query_with_id tag, matched ignoring case, is handled; other tags are
		// ignored.
		if (tag.equalsIgnoreCase("coupons_query_with_id")) {
			if (!result) {
				if (errorMessage != null) {
					// Shows the server's message when there is one, otherwise the generic
					// purchase-failure text.
					showMessage(errorMessage);
				} else {
					showMessage(getString(R.string.seckill_purchase_failure));
				}
			} else {
				TradeStatusResult tradeStatus = (TradeStatusResult) returnObj;
				// Opens the order screen through the static activity stored by newInstance, not
				// through getActivity().
				productActivity.showOrderFragment(getDetailState().productDetailInfo, false);
			}
		}
	}

	@Override
	public void onError(String tag, int error) {
		// Appends the numeric code to the server-error text, e.g. ", code:500".
		showMessage(getString(R.string.server_error) + ", code:" + error);
	}

	@Override
	public void onClick(View v) {// 拨打电话直接使用PhoneUtil一个公共方法

		switch (v.getId()) {
		case R.id.cell_phone:
			// A null or empty number shows an invalid-phone message instead of dialing.
			final String cellnum = getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_cellphone();
			if (!TextUtils.isEmpty(cellnum)) {
				PhoneUtil.dial(getActivity(), cellnum);
			} else {
				showMessage(getString(R.string.invalid_phone_num));
			}
			break;

		case R.id.private_letter:

			// The ids and name are read before the login check and kept as finals so the login
			// callback can use them; both ids must be integer strings.
			final int entity_account_id = Integer
					.valueOf(getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_account_id());
			final int entity_id2 = Integer
					.valueOf(getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_id());
			final String entity_name = getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_name();
			if (!AppSession.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requireLogin(
						new OnCompleteListener() {

							@Override
							public void onComplete() {
								// If no account is available after login, nothing opens.
								AccountInfo account = AppSession.getInstance().getAccountInfo();
								if (account != null) {
									int id = Integer.parseInt(account.getAccountId());
									// Auto-connect for this local and remote pair is turned on
									// before the chat screen opens.
									XMPPChatManager.getInstance().enableAutoConnect(id, entity_account_id,
											entity_id2);
									Intent intent1 = new Intent(getActivity(), ChattingActivity.class);
									intent1.putExtra("local_account_id", id);
									intent1.putExtra("remote_account_id", entity_account_id);
									intent1.putExtra("entity_id", entity_id2);
									intent1.putExtra("remote_name", entity_name);
									startActivity(intent1);
								}
							}
						});

				// Returns here; on this path the chat opens only from the login callback.
				return;
			}
			AccountInfo account = AppSession.getInstance().getAccountInfo();
			if (account != null) {
				int id = Integer.parseInt(account.getAccountId());
				XMPPChatManager.getInstance().enableAutoConnect(id, entity_account_id, entity_id2);
				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				intent.putExtra("local_account_id", id);
				intent.putExtra("remote_account_id", entity_account_id);
				intent.putExtra("entity_id", entity_id2);
				intent.putExtra("remote_name", entity_name);
				startActivity(intent);
			}
			break;

		case R.id.buy_immediately:
			// 判断当前时间是否在购买
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
			// The product start time is in seconds and is scaled to milliseconds for the date
			// comparison.
			long timeStamp = Long.valueOf(getDetailState().productDetailInfo.getProduct_start_time()) * 1000L;
			String book_start = getDetailState().productDetailInfo.getProduct_book_start_time();
			String book_end = getDetailState().productDetailInfo.getProduct_book_end_time();
			long buyStartTime = 0;
			long buyEndTime = 0;
			long currentTime = new Date().getTime();

			// Booking times are "HH:mm" strings turned into that clock time today; an empty string
			// gives 0.
			buyStartTime = parseBookTime(book_start, false);
			buyEndTime = parseBookTime(book_end, false);

			boolean canPurchase = false;// 是否可购买

			// Day strings in yyyy-MM-dd sort by date, so the check asks whether today is on or
			// after the product's start date.
			String cDate = dateFormat2.format(new Date());
			String sDate = dateFormat2.format(new Date(timeStamp));
			// On the start date itself, the booking start must have passed; if start is textually
			// before end, the end must not have been reached yet; otherwise only the start
			// matters.
			if (cDate.compareTo(sDate) == 0) {// 当前等于当天
				if ((buyStartTime < currentTime)) {// 在开始预定时间之后
					if (book_start.compareTo(book_end) < 0) {// 在结束预定时间之前
						if (currentTime < buyEndTime) {
							canPurchase = true;
						}
					} else {
						canPurchase = true;
					}
				}

			} else if (cDate.compareTo(sDate) > 0) {
				// 预订时间段跨越午夜
				if (book_start.compareTo(book_end) > 0) {
					// The window spans midnight, so it is open after the start or before the end,
					// e.g. 22:00 to 02:00 allows 23:00 and 01:00 but not 12:00.
					if (currentTime < buyEndTime || buyStartTime < currentTime) {
						canPurchase = true;
					}
				} else {
					// An ordinary window is open strictly between start and end, e.g. 09:00 to
					// 18:00 allows 12:00.
					if ((buyStartTime < currentTime) && (currentTime < buyEndTime)) {
						canPurchase = true;
					}
				}
			}

			// Days before the product's start date never set canPurchase, so they also end up at
			// the message below.
			if (canPurchase == true) {
			} else {
				showMessage("商品不在购买时间段");
				return;
			}

			// After login, this callback checks the own-shop and sold-out cases and shows a
			// message; otherwise it opens the order screen.
			if (!AppSession.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requireLogin(
						new OnCompleteListener() {

							@Override
							public void onComplete() {
								int entity_account_id = Integer.valueOf(getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_account_id());
								int account_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
								if (entity_account_id == account_id) {
									showMessage(getString(R.string.order_purchase_invalid_self));
								} else if (Integer.valueOf(getDetailState().productDetailInfo.getProduct_amount()) - Integer.valueOf(getDetailState().productDetailInfo.getProduct_purchased_amount()) <= 0) {
									showMessage(getString(R.string.order_product_zero));
								} else {
									((CoustomerProductDetailsActivity) getActivity()).showOrderFragment(getDetailState().productDetailInfo, false);
								}

							}
						});
				break;
			}

			// Signed-in path: buying from one's own shop is refused first, then the stock is
			// checked again.
			int entity_account_id1 = Integer
					.valueOf(getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_account_id());
			int account_id1 = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
			if (entity_account_id1 == account_id1) {
				showMessage(getString(R.string.order_purchase_invalid_self));
				break;
			} else {
				int remain_count = Integer.valueOf(getDetailState().productDetailInfo.getProduct_amount())
						- Integer.valueOf(getDetailState().productDetailInfo.getProduct_purchased_amount());
				// Opens the order screen through the host activity, which must be a
				// CoustomerProductDetailsActivity or the cast throws.
				if (remain_count > 0) {
					((CoustomerProductDetailsActivity) getActivity()).showOrderFragment(getDetailState().productDetailInfo, false);
				} else {
					showMessage(getString(R.string.order_product_zero));
					break;
				}

			}
			break;
		case R.id.product_penal:
			// Both paths open the shop screen with the shop id converted by NumberUtils.parseInt.
			if (!AppSession.getInstance().hasLogined()) {// 没有登录
				((BaseActivity) getActivity()).requireLogin(// 需要登录
						new OnCompleteListener() {// 完成以后执行该回调

							@Override
							public void onComplete() {// 回调的执行方法里面

								// 跳转
								Intent appIntent = new Intent(context, CustomerEntityActivity.class);
								appIntent.putExtra("entity_id", NumberUtils.parseInt(getDetailState().productDetailInfo
										.getWnProductEntityInfo().getEntity_id()));
								startActivity(appIntent);
							}
						});
				break;

			}

			Intent appIntent = new Intent(context, CustomerEntityActivity.class);
			appIntent.putExtra("entity_id",
					NumberUtils.parseInt(getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_id()));
			startActivity(appIntent);
			break;
		case R.id.products_item_detail_feedback_pane:
			// The comments screen gets the shop and product ids as given plus comment type 0;
			// nothing opens if the product is missing.
			if (!AppSession.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requireLogin(
						new OnCompleteListener() {

							@Override
							public void onComplete() {
								Intent appIntent1 = new Intent(context, CommentsActivity.class);
								if (getDetailState().productDetailInfo != null) {
									appIntent1.putExtra("entity_id",
											getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_id());
									appIntent1.putExtra(
											"product_id", getDetailState().productDetailInfo.getProduct_id());
									appIntent1.putExtra("comment_type", 0);
									startActivity(appIntent1);
								}
							}
						});
				// Returns rather than breaks; the effect is the same because nothing follows the
				// switch.
				return;
			}
			Intent appIntent1 = new Intent(context, CommentsActivity.class);
			if (getDetailState().productDetailInfo != null) {
				appIntent1.putExtra("entity_id", getDetailState().productDetailInfo.getWnProductEntityInfo().getEntity_id());
				appIntent1.putExtra("product_id", getDetailState().productDetailInfo.getProduct_id());
				appIntent1.putExtra("comment_type", 0);
				startActivity(appIntent1);
			}
			break;

		}
	}
	
	
	/**
	 * Builds a time from an "HH:mm" string on today, or tomorrow when plus1day is set: "21:30"
	 * gives today at 21:30:00. Seconds are zeroed, but the millisecond field keeps its current
	 * value. A string without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
	 * NumberFormatException.
	 */
	private long parseBookTime(String bookTime, boolean plus1day) {
		if (TextUtils.isEmpty(bookTime)) {
			return 0;
		}

		Calendar todayDate = Calendar.getInstance();
		String[] book_start_HHmm = bookTime.split(":");

		int book_start_HH = Integer.parseInt(book_start_HHmm[0]);
		int book_start_mm = Integer.parseInt(book_start_HHmm[1]);

		// Calendar is lenient by default, so adding one to the last day of a month rolls over to
		// the first of the next month.
		todayDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH),
				todayDate.get(Calendar.DAY_OF_MONTH) + (plus1day ? 1 : 0),
				book_start_HH, book_start_mm, 0);
		long time = todayDate.getTimeInMillis();

		return time;
	}
}
