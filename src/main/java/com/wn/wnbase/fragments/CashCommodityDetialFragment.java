/*
 * Shows the detail page of one cash product: its prices, stock, rating, merchant, image slider and
 * a child list of the merchant's hot products, plus actions to call, message, buy, add to cart,
 * read comments or open the merchant. newInstance packs the ProductInfo into the arguments, and
 * onCreate copies it into CashCommodityState on first creation and builds the image loader and
 * managers from it. onCreateView binds views and the slider, onResume fills them through bindData
 * and starts auto-scrolling, and onPause and onDestroyView stop it. Taps go through onClick, where
 * login-gated actions are deferred through requireLogin, and network results come back through the
 * HttpCallback methods.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CategoryManager;
import com.wn.wnbase.managers.CartManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.account.AppSession;
import customer.entity.AccountInfo;
import customer.checkout.AddToCartResult;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;
import customer.listener.OnCompleteListener;
import com.wn.customer.R;
import customer.catalog.ProductInfo;
import customer.catalog.EntityDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CashCommodityDetialFragment extends CustomLocationMapFragment implements View.OnClickListener, HttpDataManager.HttpCallback {
	

	/**
	 * Placeholder image views for the slider, one per product image or a single one when there are
	 * none; built in setupSlider and handed to slidePager.init at the end of bindViews.
	 */
	private List<View> itemViews;

	public ImageView itemImage, categoryImage, starOne,starTwo,starThree,starFour,starFive,secondaryImage,cardImage,attentionImage,distanceImage;
	private ImageView cellPhoneIcon,privateLetterIcon;
	/**
	 * Five-slot arrays that showStars fills; entityStars holds the merchant rating views and
	 * cashStars the product rating views, refilled on every bindViews.
	 */
	ImageView[] entityStars,cashStars;
	private Button buyButton, cartButton;
	public TextView titleText, keywordOne,keywordTwo,attentionCount,distanceText;
	private TextView locationText, commentText, purchaseInfoText, usageNotesText,
			remainText,distributionText,descText,presentPriceText,originalPriceText,nameText,scoreText;
	private LinearLayout penalPane;
	public LinearLayout feedbackPane;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	// data
	private CategoryManager dataLoader;
	/**
	 * Cancelled and cleared in onStop when non-null.
	 */
	private AsyncTask asyncTask;
	/**
	 * Created in onCreate only when a product is present, so it stays null otherwise; used by the
	 * add-to-cart branches of onClick.
	 */
	private CartManager cartManager;
	// ui
	private SlideAutoViewPager slidePager;
	/**
	 * Dot indicator container for the slider, found in setupSlider and passed to slidePager.init.
	 */
	private LinearLayout bottompane;
	private ImageView cashStar1,cashStar2,cashStar3,cashStar4,cashStar5;
	/**
	 * Calls setArguments twice, and the second bundle replaces the first, so the arguments in
	 * effect carry "cash_detial" plus map keys: position, marker flag, picking and header switches
	 * and the merchant's country. The country lookup dereferences getCashCommodityEntityInfo(), so
	 * the product must carry merchant info or this throws.
	 */
	public static CashCommodityDetialFragment newInstance(ProductInfo wnCashCommodity,
			CashProductDetailsActivity paccountActivity) {
		CashCommodityDetialFragment fragment = new CashCommodityDetialFragment();
		Bundle args = new Bundle();
		args.putSerializable("cash_detial", wnCashCommodity);
		fragment.setArguments(args);

		Bundle bundle = new Bundle();
		bundle.putSerializable("cash_detial", wnCashCommodity);
		bundle.putBoolean("mark", true);
		bundle.putDouble("lat", wnCashCommodity.getProduct_lat());
		bundle.putDouble("lng", wnCashCommodity.getProduct_lon());
		bundle.putBoolean("picking_location", false);
		bundle.putBoolean("header", false);
		bundle.putString("country", wnCashCommodity.getCashCommodityEntityInfo().getEntity_country());
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * Only in the customer app the inherited menu is cleared and replaced by the shopping cart
	 * menu; other builds keep the menu unchanged.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (WNBaseApplication.getInstance().isCustomerApp()){
			menu.clear();
			getActivity().getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the cart screen through an explicit package and class name rather than a class
	 * reference; any other item returns false without calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.shopping_cart_action){
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.ShoppingCartActivity"));
			startActivity(intent);
			return true;
		}

		return false;
	}
	
	/* 创建保存、恢复当前fragment状态的FragmentState对象 */
	@Override
	protected BaseFragment.FragmentState createFragmentState() {
		return new CashCommodityState();
	}
	
	/* 获取保存当前fragment的FragmentState对象 */
	public CashCommodityState getState() {
		return (CashCommodityState) getFragmentState();
	}
	
	/* 保存当前fragment的状态 */
	private static class CashCommodityState extends FragmentState {
		
		/**
		 * The product shown by this fragment; null means the page stays unfilled and the managers
		 * and image loader are never created.
		 */
		private ProductInfo wnCashCommodity;
	}

	/* 初始化图片加载、数据管理器和菜单 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The product is read from the arguments only on first creation; after recreation it comes
		// from whatever getFragmentState already holds.
		if (savedInstanceState == null && getArguments() != null) {
			CashCommodityState state = getState();
			state.wnCashCommodity = (ProductInfo) getArguments().getSerializable("cash_detial");
		}

		// The image options give rounded corners, a placeholder while loading or on failure, and
		// memory plus disk caching; setupSlider and bindData both rely on imageLoader and
		// displayOptions being set here first.
		if(getState().wnCashCommodity != null){
			
			imageLoader = ImageLoader.getInstance();
			displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(
					this.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
					.showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
					.cacheInMemory(true).cacheOnDisk(true).build();

			dataLoader = new CategoryManager(getManagerHost());
			cartManager = new CartManager(getManagerHost());
			setHasOptionsMenu(true);
		}
	}
	
	/**
	 * Only inflates and binds views; data is filled later in onResume, so every return to the page
	 * re-reads the product.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.cash_commodity_details_item, container, false);
		bindViews(rootView);
		
		return rootView;
	}
	
	/* fragment进入活动状态*/
	@Override
	public void onResume() {
		// bindData runs on every resume and ends by starting the slider, balancing the
		// stopAutoScroll in onPause.
		super.onResume();
		bindData();
	}
	@Override
	public void onPause(){
		// Stops the slider before the fragment leaves the foreground; the slider is restarted by
		// bindData in onResume.
		slidePager.stopAutoScroll();
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
		
		// The task is cancelled with interruption allowed, and the reference is cleared so a later
		// stop does not cancel it again.
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}
	@Override
	public void onDestroyView() {
		// Stops scrolling again before the view hierarchy is torn down, since slidePager belongs
		// to the view being destroyed.
		slidePager.stopAutoScroll();
		super.onDestroyView();
	}

	/**
	 * Must run after onCreate because setupSlider uses the image loader and options created there.
	 */
	private void bindViews(View view) {
		
		// Runs first because it sets slidePager, bottompane and itemViews, which the init call at
		// the end of this method needs.
		setupSlider(view);

		nameText = (TextView) view.findViewById(R.id.cash_name);
		
		itemImage = (ImageView) view.findViewById(R.id.item_img);
		titleText = (TextView) view.findViewById(R.id.item_title);
		starOne = (ImageView) view.findViewById(R.id.star_one);
		starTwo = (ImageView) view.findViewById(R.id.star_two);
		starThree = (ImageView) view.findViewById(R.id.star_three);
		starFour = (ImageView) view.findViewById(R.id.star_four);
		starFive = (ImageView) view.findViewById(R.id.star_five);
		
		categoryImage = (ImageView) view.findViewById(R.id.category_image);
		
		remainText = (TextView) view.findViewById(R.id.cash_detail_remain);
		
		secondaryImage = (ImageView) view.findViewById(R.id.sec_image);
		
		cardImage = (ImageView) view.findViewById(R.id.card_image);
		
		keywordOne = (TextView) view.findViewById(R.id.keyword_one);
		keywordTwo = (TextView) view.findViewById(R.id.keyword_two);
		
		attentionImage = (ImageView) view.findViewById(R.id.attention_image);
		attentionCount = (TextView) view.findViewById(R.id.attention_count);
		
		distanceImage = (ImageView) view.findViewById(R.id.dis_image);
		distanceText = (TextView) view.findViewById(R.id.distance_tv);
		
		descText = (TextView) view.findViewById(R.id.cash_detail_desc);
		presentPriceText = (TextView) view.findViewById(R.id.cash_present_price);
		originalPriceText = (TextView) view.findViewById(R.id.cash_original_price);
		
		cellPhoneIcon=(ImageView) view.findViewById(R.id.cell_phone);
		privateLetterIcon=(ImageView) view.findViewById(R.id.private_letter);
		
		buyButton = (Button) view.findViewById(R.id.buy_immediately);
		cartButton = (Button) view.findViewById(R.id.shopping_cart);

		locationText = (TextView) view.findViewById(R.id.cash_location);
		commentText = (TextView) view.findViewById(R.id.cash_comment);
		purchaseInfoText = (TextView) view.findViewById(R.id.purchase_info);
		feedbackPane = (LinearLayout) view.findViewById(R.id.cash_item_detail_feedback_pane);
		cashStar1 = (ImageView) view.findViewById(R.id.cash_star1);
		cashStar2 = (ImageView) view.findViewById(R.id.cash_star2);
		cashStar3 = (ImageView) view.findViewById(R.id.cash_star3);
		cashStar4 = (ImageView) view.findViewById(R.id.cash_star4);
		cashStar5 = (ImageView) view.findViewById(R.id.cash_star5);
		usageNotesText = (TextView) view.findViewById(R.id.usage_notes);
		
		penalPane = (LinearLayout) view.findViewById(R.id.cash_penal);
		
		distributionText = (TextView) view.findViewById(R.id.distribution_mode);
		scoreText = (TextView) view.findViewById(R.id.score);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		penalPane.setOnClickListener(this);
		
		buyButton.setOnClickListener(this);
		cartButton.setOnClickListener(this);
		
		privateLetterIcon.setOnClickListener(this);
		cellPhoneIcon.setOnClickListener(this);
		
		feedbackPane.setOnClickListener(this);
		// The star arrays can only be filled after the star views have been found above.
		initCashStars();
		initEntityStars();
		// Starts a slider over itemViews with a 3000 value as its interval argument, using the
		// given layout, dot id and focused and normal dot drawables for the indicator.
		slidePager.init(getActivity(), itemViews, 3000, bottompane, R.layout.slide_bottom_items,
				R.id.bottom_dot, R.drawable.dot_focus, R.drawable.dot_normal);
	}

	/**
	 * Fills every view from the state's product; when the product is null, only the slider is
	 * started.
	 */
	private void bindData() {
		
		ProductInfo wnCashCommodity = getState().wnCashCommodity;
		
		if (wnCashCommodity != null) {
			
			descText.setText(wnCashCommodity.getProduct_desc());
			
			// Both prices arrive as strings and are reformatted to two decimals, for example
			// "12.5" becomes "12.50"; a non-numeric string throws here.
			String product_price = wnCashCommodity.getProduct_price();
			double price = Double.parseDouble(product_price);
			product_price = String.format("%.2f", price);
			
			String product_special_price = wnCashCommodity.getProduct_special_price();
			double special_price = Double.parseDouble(product_special_price);
			product_special_price = String.format("%.2f", special_price);
			
			// Shows the special price as the current price and the regular price as the original
			// one, each prefixed with the full-width currency sign U+FFE5.
			presentPriceText.setText("\uffe5" +product_special_price);
			originalPriceText.setText("\uffe5" +product_price);
			// setFlags replaces all paint flags with strike-through alone, so anti-aliasing has to
			// be switched back on afterwards.
			originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			originalPriceText.getPaint().setAntiAlias(true);
			
			nameText.setText(wnCashCommodity.getProduct_name());
			
			// The local named sold actually holds the remaining stock, total minus purchased, for
			// example 50 − 47 = 3.
			String product_amount = wnCashCommodity.getProduct_amount();
			String purchased_amount = wnCashCommodity.getProduct_purchased_amount();
			int sold = Integer.valueOf(product_amount) - Integer.valueOf(purchased_amount);
			String remain = String.valueOf(sold);
			remainText.setText(getString(R.string.findout_seckill_item_remain, remain));
			
			// With nothing left, for example 20 − 20 = 0, the buy button is relabelled, greyed and
			// disabled.
			if (Integer.parseInt(remain) <= 0) {
				buyButton.setText(getString(R.string.order_sold_all));
				buyButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
				buyButton.setEnabled(false);
			}
			
			// Builds the comment label as "评论（N)", meaning comments with their count.
			commentText.setText("评论（"+wnCashCommodity.getProduct_comment_count()+")");
			
			// A non-zero shipping flag shows home delivery as the delivery method, and zero shows
			// in-store pickup.
			if(com.wn.wnbase.util.NumberUtils.toInt(wnCashCommodity.getProduct_is_shipping()) !=0 ){
				distributionText.setText("配送方式：送货上门");
			}else{
				distributionText.setText("配送方式：到店自提");
			}
			
			// The comment count is compared as the literal string "0"; any other value shows the
			// average rating as stars and text, while zero shows "未评价" (not rated) with five empty
			// stars.
			if (!wnCashCommodity.getProduct_comment_count().equals("0")) {
				showStars(Double.valueOf(wnCashCommodity.getProduct_avg_stars()), cashStars);
				
				scoreText.setText(wnCashCommodity.getProduct_avg_stars());
			} else {
				scoreText.setText("未评价");
				cashStar1.setImageResource(R.drawable.ic_star_empty);
				cashStar2.setImageResource(R.drawable.ic_star_empty);
				cashStar3.setImageResource(R.drawable.ic_star_empty);
				cashStar4.setImageResource(R.drawable.ic_star_empty);
				cashStar5.setImageResource(R.drawable.ic_star_empty);
			}

			// A new hot-product fragment is built with the merchant id, position as strings, this
			// product's id parsed to int and product type 4.
			FragmentManager fm = getChildFragmentManager();
			EntityHotProductFragment myFragment = new EntityHotProductFragment();
			Bundle bundle = new Bundle();
			bundle.putString("entity_id", wnCashCommodity.getCashCommodityEntityInfo().entity_id);
			bundle.putString("lat", wnCashCommodity.getProduct_lat() + "");
			bundle.putString("lng", wnCashCommodity.getProduct_lon() + "");
			bundle.putInt("product_id", Integer.valueOf(wnCashCommodity.getProduct_id()));
			bundle.putInt("product_type", 4);
			myFragment.setArguments(bundle);
			// The tag check keeps repeated resumes from stacking extra copies of the child
			// fragment.
			if (fm.findFragmentByTag("entity_hot_product") == null) {
				fm.beginTransaction().add(R.id.hotProduct_container, myFragment, "entity_hot_product").commit();
			}

			EntityDetail entityInfo = wnCashCommodity.getCashCommodityEntityInfo();
			
			// The merchant block covers the title, usage notes, merchant stars, distance, category
			// icon and main image.
			if (entityInfo != null) {
				
				titleText.setText(entityInfo.getEntity_name());
				
				usageNotesText.setText(wnCashCommodity.getProduct_note());
				
				showStars(Double.valueOf(entityInfo.getEntity_avg_stars()), entityStars);
				
				distanceText.setText(wnCashCommodity.getDistance());

				setCategoryIcon(entityInfo.getEntity_category_code());
				
				// Loads the first merchant image's normal-size URL after ImageUrlHelper turns it
				// into a full URL, and shows the empty placeholder when there are no images.
				if (entityInfo.getEntityImages() != null && entityInfo.getEntityImages().length > 0) {
					
					String img_normal = entityInfo.getEntityImageList().get(0).getImg_normal();
					Log.d("DetialFragment", "image url is : " + img_normal);
					imageLoader.displayImage(ImageUrlHelper.toFullUrl(img_normal), itemImage, displayOptions);
					
				} else {
					itemImage.setImageResource(R.drawable.emptydate);
				}
				
			}
		}
		
		// 开始轮播图动画
		slidePager.startAutoScroll();
	}

	/**
	 * Maps merchant category codes to icons; any code not listed, for example 107 or 110, falls
	 * through to the final default icon.
	 */
	private void setCategoryIcon(int entity_category_code) {
		
		if (entity_category_code == 102) {
			categoryImage.setImageResource(R.drawable.shop_cate);
		} else if (entity_category_code == 103) {
			categoryImage.setImageResource(R.drawable.shop_recreation);
		} else if (entity_category_code == 104) {
			categoryImage.setImageResource(R.drawable.shop_shopping);
		} else if (entity_category_code == 105) {
			categoryImage.setImageResource(R.drawable.shop_housekeeping);
		} else if (entity_category_code == 106) {
			categoryImage.setImageResource(R.drawable.shop_family_education);
		} else if (entity_category_code == 108) {
			categoryImage.setImageResource(R.drawable.shop_service);
		} else if (entity_category_code == 112) {
			categoryImage.setImageResource(R.drawable.shop_body_building);
		} else if (entity_category_code == 113) {
			categoryImage.setImageResource(R.drawable.shop_else);
		} else if (entity_category_code == 114) {
			categoryImage.setImageResource(R.drawable.shop_produce);
		} else if (entity_category_code == 115) {
			categoryImage.setImageResource(R.drawable.shop_breakfast);
		} else if (entity_category_code == 116) {
			categoryImage.setImageResource(R.drawable.shop_fruit);
		} else if (entity_category_code == 117) {
			categoryImage.setImageResource(R.drawable.shop_vegetables);
		} else {
			categoryImage.setImageResource(R.drawable.shop_shengxian);
		}
	}

	/*
	 * 轮播图宽度为屏幕宽度，高度为宽度的3/4
	 */
	private void setupSlider(View view) {
		
		slidePager = (SlideAutoViewPager) view.findViewById(R.id.slide_pager);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		ViewGroup.LayoutParams layoutParams = slidePager.getLayoutParams();
		layoutParams.width = outMetrics.widthPixels;
		// Height is three quarters of the screen width in integer pixels, for example 1080 wide
		// gives 810 high.
		layoutParams.height = outMetrics.widthPixels * 3 / 4;
		
		slidePager.setLayoutParams(layoutParams);
		bottompane = (LinearLayout) view.findViewById(R.id.bottompane);

		// 没有商品图片时保留一个视图
		int psize = 1;
		
		// With product images, the slider gets the URL list and the view count equals the number
		// of images; otherwise one placeholder view is kept.
		if (getState().wnCashCommodity != null) {
			
			List<String> urls = Arrays.asList(getState().wnCashCommodity.getProduct_images());
			
			if (urls != null && urls.size() > 0) {
				psize = urls.size();
				slidePager.setImages(imageLoader, displayOptions, urls);
			}
		}
		
		// These views are only placeholders sized to wrap content and stretched with FIT_XY; the
		// image URLs go to the slider through setImages.
		itemViews = new ArrayList<>(psize);

		for (int i = 0; i < psize; i++) {
			
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			itemViews.add(imageView);
		}
		
	}

	/**
	 * Fills stars from the left: floor(avg) full stars, then at most one half star when rounding
	 * goes up, then empty ones. For 3.6, floor is 3 and round is 4, giving three full, one half
	 * and one empty; for 3.4 both are 3, giving three full and two empty; 3.5 rounds to 4 and so
	 * shows a half.
	 */
	private void showStars(double avg_stars, ImageView[] stars) {
		
		int starsFull = R.drawable.ic_star_full;
		int starsEmpty = R.drawable.ic_star_empty;
		int startHalf = R.drawable.ic_star_half;

		int start_number = (int) Math.floor(avg_stars);
		int round = (int) Math.round(avg_stars);

		// half is true only when the fractional part rounds up, meaning it is at least .5.
		boolean half = round > start_number;

		for (int i = 0; i < stars.length; i++) {

			if (i < start_number) {
				stars[i].setImageResource(starsFull);
			} else {
				if (half) {
					stars[i].setImageResource(startHalf);
					// Cleared so that only the first non-full slot can become a half star.
					half = false;
				} else {
					stars[i].setImageResource(starsEmpty);
				}
			}
		}

	}

	/**
	 * The array is allocated once but refilled on each call, so after the view is recreated it
	 * points at the new layout's star views.
	 */
	private void initCashStars() {
		if (cashStars == null) {
			cashStars = new ImageView[5];
		}
		
		cashStars[0] = cashStar1;
		cashStars[1] = cashStar2;
		cashStars[2] = cashStar3;
		cashStars[3] = cashStar4;
		cashStars[4] = cashStar5;
	}
	// 初始化商户星星数组
	private void initEntityStars() {
		// Same pattern as initCashStars: allocate once, then rebind to the current view's star
		// views.
		if (entityStars == null) {
			entityStars = new ImageView[5];
		}
		
		entityStars[0] = starOne;
		entityStars[1] = starTwo;
		entityStars[2] = starThree;
		entityStars[3] = starFour;
		entityStars[4] = starFive;
	}

	/**
	 * Dispatches on the tapped view's id. Gated actions run at once when logged in; otherwise
	 * requireLogin is given a callback that repeats the same action after login, so the two copies
	 * of each branch must be changed together.
	 */
	@Override
	public void onClick(View view) {
		
		if (view.getId() == R.id.cash_bottom) {
			
			// Opens the merchant page with the entity id converted through NumberUtils.toInt.
			if (!AppSession.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					
					@Override
					public void onComplete() {
						Intent intent = new Intent(activity, EntityActivity.class);
						intent.putExtra("entity_id", NumberUtils.toInt(getState().wnCashCommodity
								.getCashCommodityEntityInfo().getEntity_id()));
						startActivity(intent);
					}
				});
				return;
			}
			
			Intent intent = new Intent(activity, EntityActivity.class);
			intent.putExtra("entity_id", NumberUtils.toInt(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id()));
			startActivity(intent);
		}//拨打电话
		else if (view.getId() == R.id.cell_phone) {
			// An empty or null phone number shows an invalid-number toast instead of calling.
			String cellphone = getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_cellphone();
				if(TextUtils.isEmpty(cellphone)){
					showToast(getString(R.string.invalid_phone_num));
				}else{
					PhoneUtil.call(getActivity(), cellphone);
				}
		}//私信
		else if (view.getId() == R.id.private_letter) {
			// The ids are parsed before the login check and captured as finals for the callback; a
			// non-numeric id throws here, even when the user is not logged in.
			final int remoteAccountId = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_account_id());
			final int entityId = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id());
			final String remote_name = getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_name();
			
			if (!AppSession.getInstance().hasLogined()) {
				
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
						if (accountInfo != null) {
							// Auto-connect for this account, merchant account and entity is
							// enabled before the chat screen opens; if no account info exists
							// after login, nothing happens.
							XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remoteAccountId, entityId);
							Intent intent = new Intent(getActivity(), ChattingActivity.class);
							intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
							intent.putExtra("remote_account_id", remoteAccountId);
							intent.putExtra("entity_id",entityId);
							intent.putExtra("remote_name", remote_name);
							startActivity(intent);
						}
					}
				});
				
			} else {
			
				AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
				if (accountInfo != null) {
					
					// Same sequence as the callback above: enable auto-connect, then open the chat
					// with the local and remote account ids, the entity id and the merchant name.
					XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()), remoteAccountId, entityId);
					Intent intent = new Intent(getActivity(), ChattingActivity.class);
					intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
					intent.putExtra("remote_account_id", remoteAccountId);
					intent.putExtra("entity_id",entityId);
					intent.putExtra("remote_name", remote_name);
					startActivity(intent);
					
				}
				
			}
			
		}// 立即购买
		else if (view.getId() == R.id.buy_immediately) {
			
			if (!AppSession.getInstance().hasLogined()) {
				
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						// After login the merchant's account id is compared with the user's own id
						// so users cannot buy from themselves; otherwise the remaining stock is
						// recomputed before showing the order screen.
						int orderer_id = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo()
								.getEntity_account_id());
						int myself_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
						if (orderer_id == myself_id) {
							showToast(getString(R.string.order_purchase_invalid_self));
						} else {
							String product_amount = getState().wnCashCommodity.getProduct_amount();
							String purchased_amount = getState().wnCashCommodity.getProduct_purchased_amount();
							int sold = Integer.valueOf(product_amount) - Integer.valueOf(purchased_amount);
							// Stock is checked again at tap time, so zero or negative remaining
							// shows a toast instead of the order form.
							if (sold <= 0) {
								showToast(getString(R.string.order_product_zero));
							} else {
								((CashProductDetailsActivity) getActivity()).showOrderFragment(getState().wnCashCommodity, false);
							}

						}
					}
				});
			} else {
				// getAccountInfo() is dereferenced directly here, so a logged-in session is
				// assumed to always have account info.
				int purchaser_id = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo()
						.getEntity_account_id());
				int myself_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
				if (purchaser_id == myself_id) {
					showToast(getString(R.string.order_purchase_invalid_self));
				} else {
					String product_amount = getState().wnCashCommodity.getProduct_amount();
					String purchased_amount = getState().wnCashCommodity.getProduct_purchased_amount();
					int sold = Integer.valueOf(product_amount) - Integer.valueOf(purchased_amount);
					if (sold <= 0) {
						showToast(getString(R.string.order_product_zero));
					} else {
						((CashProductDetailsActivity) getActivity()).showOrderFragment(getState().wnCashCommodity, false);
					}

				}
			}
		}//加入购物车
		else if (view.getId() == R.id.shopping_cart) {

			if (!AppSession.getInstance().hasLogined()) {
				
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						int orderer_id = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo()
								.getEntity_account_id());
						int myself_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
						if (orderer_id == myself_id) {
							showToast(getString(R.string.order_purchase_invalid_self));
						} else {
							String product_id = getState().wnCashCommodity.getProduct_id();
							String entity_id = getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id();
							int carrierType  = com.wn.wnbase.util.NumberUtils.toInt(getState().wnCashCommodity.getProduct_is_shipping());
							
							// Adds one unit of the product of type "spot-product", using the
							// shipping flag as the carrier type; the weak reference lets the
							// fragment be collected even while the request is pending.
							cartManager.addToCart(product_id, "spot-product", entity_id, "1",carrierType,
									new WeakReference<HttpDataManager.HttpCallback>(CashCommodityDetialFragment.this));
						}
					}
				});
				
			} else {
				int orderer_id = Integer.valueOf(getState().wnCashCommodity.getCashCommodityEntityInfo()
						.getEntity_account_id());
				int myself_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
				if (orderer_id == myself_id) {
					showToast(getString(R.string.order_purchase_invalid_self));
				} else {
					
					String product_id = getState().wnCashCommodity.getProduct_id();
					String entity_id = getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id();
					int carrierType  = com.wn.wnbase.util.NumberUtils.toInt(getState().wnCashCommodity.getProduct_is_shipping());
					
					// Same request as in the login callback; the outcome is handled in onComplete.
					cartManager.addToCart(product_id, "spot-product", entity_id, "1", carrierType,
							new WeakReference<HttpDataManager.HttpCallback>(CashCommodityDetialFragment.this));
				}
			}

		}// 商品评论
		else if (view.getId() == R.id.cash_item_detail_feedback_pane) {
			if (!AppSession.getInstance().hasLogined()) {
				
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						Intent intent = new Intent(activity, CommentsActivity.class);
						// Opens the comments for this product with comment type 3 and the entity
						// id as an int, while product_id stays a string; nothing opens when the
						// product is null.
						if (getState().wnCashCommodity != null) {
							intent.putExtra("entity_id", NumberUtils.toInt(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id()));
							intent.putExtra("product_id",getState().wnCashCommodity.getProduct_id());
							intent.putExtra("comment_type", 3);
							startActivity(intent);
						}

					}
				});
			} else {
				Intent intent = new Intent(activity, CommentsActivity.class);
				if (getState().wnCashCommodity != null) {
					intent.putExtra("entity_id", NumberUtils.toInt(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id()));
					intent.putExtra("product_id", getState().wnCashCommodity.getProduct_id());
					intent.putExtra("comment_type", 3);
					startActivity(intent);
				}
			}

		}else if (view.getId() == R.id.cash_penal) {
			
			// The merchant panel behaves like the cash_bottom branch and opens the merchant page
			// for the product's entity id.
			if (!AppSession.getInstance().hasLogined()) {
				((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						Intent intent = new Intent(activity, EntityActivity.class);
						intent.putExtra("entity_id", NumberUtils
								.toInt(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id()));
						startActivity(intent);
					}
				});

			} else {
				Intent intent = new Intent(activity, EntityActivity.class);
				intent.putExtra("entity_id",
						NumberUtils.toInt(getState().wnCashCommodity.getCashCommodityEntityInfo().getEntity_id()));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onStart2(String tag) {
	}

	/**
	 * Tags are matched case-insensitively, and tags other than the two below are ignored.
	 */
	@Override
	public void onComplete(String tag, Boolean result, String error, Object extra) {

		// On failure the server's error text is shown when present, otherwise a generic
		// purchase-failure string.
		if (tag.equalsIgnoreCase("coupons_query_with_id")) {
			
			if (!result) {
				
				if (error != null) {
					
					showToast(error);
				} else {
					
					showToast(getString(R.string.seckill_purchase_failure));
				}
				
			} else {
				
				TradeStatusResult tradeStatusResult = (TradeStatusResult) extra;
			}
		}
		else if (tag.equalsIgnoreCase("cart_create")) {
			// Failure shows the server error or "加入购物车失败" (failed to add to cart) when it is
			// empty; success shows "商品已添加到购物车" (added to cart).
			if(!result){
				String msg = TextUtils.isEmpty(error)?"加入购物车失败":error;
				showToast(msg);
			}else{
				showToast("商品已添加到购物车");
				AddToCartResult addToCartResult = (AddToCartResult)extra;
				// The cart badge count lives in the customer.cart2 CartManager singleton, a
				// different class from the cartManager field that sent the request.
				customer.cart2.CartManager.getInstance().setCartCount(addToCartResult.cart_product_amount);
			}
		}
	}

	/**
	 * Shows the server-error string followed by the code, for example ", code:500", for every tag.
	 */
	@Override
	public void onError(String tag, int errCode) {
		
		showToast(getString(R.string.server_error) + ", code:" + errCode);
	}
}
