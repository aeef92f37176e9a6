/*
 * Shows one coupon's detail screen on top of a map fragment that is set up from the coupon's
 * coordinates. The screen shows prices, remaining stock, validity dates, star ratings for the
 * coupon and its shop, a 4:3 cover image and a child list of the shop's products. newInstance
 * packs the coupon into the arguments, onCreate copies it into the fragment state, onCreateView
 * binds the widgets, and onResume fills them from that shared state each time the fragment
 * resumes. Clicks for calling, messaging, the cart, buying, comments and the shop panel all go
 * through one onClick, where an action that needs an account first runs the host's login flow and
 * then repeats the same steps. Cart and query results and server errors come back through the HTTP
 * callback methods and are reported with showMessage.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.ShoppingCartActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.TicketCommentsActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.CustomLocationMapFragment;
import com.wn.wnbase.managers.CartManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.PhoneUtil;

import customer.account.AppSession;
import customer.catalog.Coupon;
import customer.catalog.EntityDetail;
import customer.checkout.AddToCartResult;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.entity.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.listener.OnCompleteListener;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fragment is both the click listener for its own widgets and the HTTP callback it hands to
 * the cart manager, so both flows end in methods of this class.
 */
public class CustomerCouponDetialFragment extends
		CustomLocationMapFragment implements View.OnClickListener, HttpDataManager.HttpCallback {
	

    private TextView usageNotesView;
	private TextView couponNameView;
	private TextView dateView;
	private CartManager couponRequestManager;
	private ImageView itemImageView;
	private ImageView categoryImageView;
	private TextView itemTitleView;
	private ImageView itemStar1;
	private ImageView itemStar2;
	private ImageView itemStar3;
	private ImageView itemStar4;
	private ImageView itemStar5;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView remainView;
	private ImageView secImageView;
	private ImageView cardImageView;
	private TextView keywordOneView;
	private TextView keywordTwoView;
	private ImageView attentionImageView;
	private ImageView voucherStar1;
	private ImageView voucherStar2;
	private ImageView voucherStar3;
	private ImageView voucherStar4;
	private ImageView voucherStar5;
	/**
	 * The five voucher star views in rating order, filled by initVoucherStars and read by
	 * setStarRating, so index 0 is the first star to light.
	 */
	ImageView[] voucherStars;
	private TextView attentionCountView;
	private ImageView distanceImageView;
	private LinearLayout feedbackPane;
	private TextView distanceView;
	private LinearLayout penalLayout;
	private ImageView couponImageView;
	private TextView descriptionView;
	private TextView presentPriceView;
	private TextView vouchersParView;
	private TextView costPriceView;
	private ImageView cellPhoneIcon;
	private ImageView privateLetterIcon;
	private Button buyButton;
	private AsyncTask pendingTask;
	private TextView locationView;
	private TextView commentCountView;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * The five shop star views, filled by initItemStars and shown by setStarRating in the same
	 * order as voucherStars.
	 */
	ImageView[] itemStars;
	private TextView purchaseInfoView;
	private Button shoppingCartButton;
	/**
	 * The state object holds the coupon shown on this screen, and every method reads the coupon
	 * from here rather than from the arguments.
	 */
	private static class CouponDetailState extends BaseFragment.FragmentState {
		private boolean needRefreshCouponDetailInfo;
        private Coupon couponDetailsInfo;
	}


    
	/**
	 * The cast holds because createFragmentState always returns a CouponDetailState.
	 */
	public CouponDetailState getDetailState() {
        return (CouponDetailState) getFragmentState();
	}

    /**
     * The second setArguments call replaces the first bundle, so only bundleExtras is kept; it
     * repeats the "coupons_detial" key that onCreate reads. The coupon must carry entity info,
     * because its country is read without a null check. show_current_position is put only outside
     * preview mode, so in preview mode that key is absent, not false.
     */
    public static CustomerCouponDetialFragment newInstance(Coupon couponInfo,
			boolean previewMode, CustomerCouponsDetailsActivity customerCouponsActivity) {
    	CustomerCouponDetialFragment customerCoupon = new CustomerCouponDetialFragment();
        Bundle args = new Bundle();
        args.putSerializable("coupons_detial", couponInfo);
        customerCoupon.setArguments(args);
        Bundle bundleExtras = new Bundle(10);
        bundleExtras.putSerializable("coupons_detial", couponInfo);
        bundleExtras.putBoolean("previewMode", previewMode);
        bundleExtras.putBoolean("mark", true);
        bundleExtras.putDouble("lat", couponInfo.getCoupon_lat());
        bundleExtras.putDouble("lng", couponInfo.getCoupon_lon());
        bundleExtras.putBoolean("picking_location", false);
        bundleExtras.putBoolean("header", false);
        if(!previewMode)
        	bundleExtras.putBoolean("show_current_position", true);
        bundleExtras.putString("country", couponInfo.getWnCouponsEntityInfo().getEntity_country());
        customerCoupon.setArguments(bundleExtras);
        return customerCoupon;
    }
    
    /**
     * In test mode the menu is cleared and replaced with the shopping-cart menu; outside test mode
     * it is left as it is.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (WNBaseApplication.getInstance().isTestMode()) {
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the cart action is handled here, and it opens the cart screen; any other item returns
     * false without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.shopping_cart_action) {
            startActivity(new Intent(context, ShoppingCartActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected BaseFragment.FragmentState createFragmentState() {
        return new CouponDetailState();
    }
	
    /**
     * On a fresh creation the coupon is copied from the arguments. On a re-creation
     * savedInstanceState is non-null, so the coupon is read from the existing state object
     * instead. The cart manager, image loader and rounded-corner image options are built only when
     * a coupon is present, and loadCouponImage and the cart click both use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
        	if(getArguments() != null) 
        		 getDetailState().couponDetailsInfo = (Coupon) getArguments().getSerializable("coupons_detial");
        }
        if(getDetailState().couponDetailsInfo != null) {
        	couponRequestManager = new CartManager(getManagerContext());
            imageLoader = ImageLoader.getInstance();
            displayOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.emptydate)
                    .showImageForEmptyUri(R.drawable.emptydate)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            setHasOptionsMenu(true);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Widgets and the cover image are set up here, but the text, prices and ratings are filled
		// later by bindCouponData in onResume.
		View root = inflater.inflate(R.layout.voucher_details, container,false);
		initViews(root);	

    	return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The widgets are rebound on every resume, so any change to the stored coupon shows once
		// the fragment is back in front.
		bindCouponData();
	}

    @Override
    public void onPause() {
        super.onPause();
    }


	@Override
	public void onStop() {
		super.onStop();
		if(pendingTask!= null){
			pendingTask.cancel(true);
			pendingTask = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	 
	    /**
	     * Shows only the first entry of the coupon's image array, turned into a full URL by
	     * ImageUrlHelper.toFullUrl and drawn with the rounded corners and placeholder from
	     * displayOptions. A null or empty array shows the placeholder drawable directly. It relies
	     * on imageLoader, which onCreate builds only when a coupon exists.
	     */
	    private void loadCouponImage() {
	    	if(getDetailState().couponDetailsInfo.getCoupon_images() != null 
					&& getDetailState().couponDetailsInfo.getCoupon_images().length > 0) {
				imageLoader.displayImage(ImageUrlHelper.toFullUrl(getDetailState().couponDetailsInfo.getCoupon_images()[0]), couponImageView, displayOptions);
			} else {
				couponImageView.setImageResource(R.drawable.emptydate);
			}
	    }
	    /**
	     * Binds every widget field, sizes and loads the cover image, and registers this fragment
	     * as the click listener for six views: cart, shop panel, buy, message, phone and comments.
	     * It must run before bindCouponData, which reads these fields and the star arrays built at
	     * the end.
	     */
	    private void initViews(View root) {
	    	couponNameView = (TextView)root.findViewById(R.id.coupon_name);
	    	itemImageView = (ImageView) root.findViewById(R.id.item_img);
	    	itemTitleView = (TextView)root.findViewById(R.id.item_title);
	    	itemStar1 = (ImageView) root.findViewById(R.id.star_one);
	    	itemStar2 = (ImageView) root.findViewById(R.id.star_two);
	    	itemStar3 = (ImageView) root.findViewById(R.id.star_three);
	    	itemStar4 = (ImageView) root.findViewById(R.id.star_four);
	    	itemStar5 = (ImageView) root.findViewById(R.id.star_five);
	    	categoryImageView = (ImageView) root.findViewById(R.id.category_image);
	    	remainView = (TextView) root.findViewById(R.id.voucher_detail_remain);
	    	dateView = (TextView) root.findViewById(R.id.date);
	    	endTimeView = (TextView) root.findViewById(R.id.effective_end_time);
	    	startTimeView = (TextView) root.findViewById(R.id.effective_star_time);
	    	secImageView = (ImageView) root.findViewById(R.id.sec_image);
	    	cardImageView = (ImageView) root.findViewById(R.id.card_image);
	    	keywordOneView = (TextView) root.findViewById(R.id.keyword_one);
	    	keywordTwoView = (TextView) root.findViewById(R.id.keyword_two);
	    	attentionImageView = (ImageView) root.findViewById(R.id.attention_image);
	    	attentionCountView = (TextView) root.findViewById(R.id.attention_count);
	    	distanceImageView = (ImageView) root.findViewById(R.id.dis_image);
	    	distanceView = (TextView) root.findViewById(R.id.distance_tv);
	    	descriptionView = (TextView) root.findViewById(R.id.coupon_detail_desc);
	    	presentPriceView = (TextView) root.findViewById(R.id.purchase_vouchers_price);
	    	vouchersParView = (TextView) root.findViewById(R.id.voucher_par);
	    	costPriceView = (TextView)root.findViewById(R.id.voucher_par_price);
	    	cellPhoneIcon = (ImageView) root.findViewById(R.id.cell_phone);
	    	privateLetterIcon = (ImageView) root.findViewById(R.id.private_letter);
	    	buyButton = (Button)root.findViewById(R.id.buy_immediately);
	    	locationView = (TextView)root.findViewById(R.id.voucher_location);
	    	commentCountView = (TextView) root.findViewById(R.id.voucher_comment);
	    	purchaseInfoView = (TextView)root.findViewById(R.id.purchase_info);
	    	penalLayout = (LinearLayout) root.findViewById(R.id.voucher_penal);
	    	feedbackPane = (LinearLayout) root.findViewById(R.id.coupon_item_detail_feedback_pane);
	    	voucherStar1 = (ImageView) root.findViewById(R.id.voucher_star1);
	    	voucherStar2 = (ImageView) root.findViewById(R.id.voucher_star2);
	    	voucherStar3 = (ImageView) root.findViewById(R.id.voucher_star3);
	    	voucherStar4 = (ImageView) root.findViewById(R.id.voucher_star4);
	    	voucherStar5 = (ImageView) root.findViewById(R.id.voucher_star5);
	    	usageNotesView = (TextView)root.findViewById(R.id.usage_notes);
	    	couponImageView = (ImageView)root.findViewById(R.id.empty_pager_image);
	    	// The coupon image spans the screen width with a 4:3 aspect ratio
	    	DisplayMetrics dm = new DisplayMetrics();  
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			ViewGroup.LayoutParams lp = couponImageView.getLayoutParams();
			lp.width = dm.widthPixels;
			// Integer math rounds down, so a screen 1080 px wide gives a height of 1080*3/4 = 810
			// px.
			lp.height = dm.widthPixels*3/4;
			couponImageView.setLayoutParams(lp);
			loadCouponImage();
			shoppingCartButton = (Button)root.findViewById(R.id.shopping_cart);
			shoppingCartButton.setOnClickListener(this);
			penalLayout.setOnClickListener(this);
			buyButton.setOnClickListener(this);
			privateLetterIcon.setOnClickListener(this);
			cellPhoneIcon.setOnClickListener(this);
			feedbackPane.setOnClickListener(this);
			initVoucherStars();
			initItemStars();
	    }
	    
	    /**
	     * Fills the widgets from the stored coupon and does nothing when there is none. Prices,
	     * counts, times and ids arrive as strings and are parsed here, so a non-numeric value
	     * throws NumberFormatException during onResume.
	     */
	    private void bindCouponData() {
	    	Coupon couponInfo = getDetailState().couponDetailsInfo;
	    	if(couponInfo != null) {
	    		descriptionView.setText(couponInfo.getCoupon_desc());
	    		// The present price goes to presentPriceView and the cost price goes to
	    		// costPriceView, each with two decimals, so "12.5" is shown as "￥12.50".
	    		double cost_price = Double.parseDouble(couponInfo.getCoupon_present_price());
	    		String price = String.format("%.2f", cost_price);
	    		double par_price = Double.parseDouble(couponInfo.getCoupon_cost_price());
	    		String parPrice = String.format("%.2f", par_price);
	    		presentPriceView.setText("￥" + price);
	    		costPriceView.setText("￥" + parPrice);
	    		couponNameView.setText(couponInfo.getCoupon_name());
	    		// Remaining stock is total minus purchased, for example 100 - 97 = 3. At 0 or
	    		// below, the buy button is relabelled, greyed and disabled, and nothing in this
	    		// method turns it back on.
	    		int countInt = Integer.valueOf(couponInfo.getCoupon_amount()) - Integer.valueOf(couponInfo.getCoupon_purchased_amount());
	        	String countContent = String.valueOf(countInt);
	        	remainView.setText(getString(R.string.findout_seckill_item_remain, countContent));
	        	
	        	if(Integer.parseInt(countContent) <= 0) {
	        		buyButton.setText(getString(R.string.order_sold_all));
	        		buyButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
	        		buyButton.setEnabled(false);
	        	}
	        	// The comment count is placed inside a fixed label.
	        	commentCountView.setText("评论（" + couponInfo.getCoupon_comment_count() + ")");
	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
	    		// The stored times are in seconds and are multiplied by 1000 to get the
	    		// milliseconds that Date expects. They are then formatted as yyyy.MM.dd in the
	    		// device's default time zone.
	    		Long startTimeStamp = Long.parseLong(couponInfo.getCoupon_start_time())*1000;
	    		Long endTimeStamp = Long.parseLong(couponInfo.getCoupon_end_time())*1000;
	    		Date startDateTime = new Date(startTimeStamp);
	    		Date endDateTime = new Date(endTimeStamp);
	    		String startDate = simpleDateFormat.format(startDateTime);
	    		String endDate = simpleDateFormat.format(endDateTime);
	    		
	    		// The start text gets a trailing dash so the two views read as a range.
	    		startTimeView.setText(startDate+"-");
	    		endTimeView.setText(endDate);
	    		// Math.round rounds halves up, so an average of "3.5" becomes 4 and lights four of
	    		// the five voucher stars.
	    		int avg_stars = (int)Math.round(Double.valueOf(couponInfo.getCoupon_avg_stars()));
	    		setStarRating(avg_stars, voucherStars);
	    		// The child product list gets the shop's entity id, the coordinates as strings,
	    		// the coupon id as an int and product type 1.
	    		FragmentManager fragmentManager =  getChildFragmentManager();
	    		CustomerEntityHotProductFragment customerEntityHotProductFragment = new CustomerEntityHotProductFragment();
	    		Bundle bundle = new Bundle();
	    		bundle.putString("entity_id", couponInfo.getWnCouponsEntityInfo().entity_id);
	    		bundle.putString("lat", "" + couponInfo.getCoupon_lat());
	    		bundle.putString("lng","" + couponInfo.getCoupon_lon());
	    		bundle.putInt("product_id", Integer.valueOf(couponInfo.getCoupon_id()));
	    		bundle.putInt("product_type", 1);
	    		customerEntityHotProductFragment.setArguments(bundle);
	    		// This method runs on every resume, so the tag check keeps the child list from
	    		// being added more than once. A fresh instance is built each time but is added
	    		// only when no child with this tag exists yet.
	    		if (fragmentManager.findFragmentByTag("entity_hot_product") == null) {
	    		FragmentTransaction transaction = fragmentManager.beginTransaction();
	    		transaction.add(R.id.hotProduct_container, customerEntityHotProductFragment,
						"entity_hot_product");
	    		transaction.commit();
	    		}
	    		// The shop name, usage notes, shop rating, distance, category icon and a reload of
	    		// the cover image are set only when the coupon carries entity info.
	    		if(couponInfo.getWnCouponsEntityInfo() != null) {
	    			EntityDetail entityDetail = couponInfo.getWnCouponsEntityInfo();
	    			itemTitleView.setText(entityDetail.getEntity_name());
	    			usageNotesView.setText(couponInfo.getCoupon_note());
	    			int star_avg = (int)Math.round(Double.valueOf(entityDetail.getEntity_avg_stars()));
	    			setStarRating(star_avg, itemStars);
	    			distanceView.setText(couponInfo.getDistance());
	    			int categoryCode = entityDetail.getEntity_category_code();
	    			setCategoryIcon(categoryCode);
	    			loadCouponImage();
	    		}
	    	}
	    }
	    
	    /**
	     * Each category code listed here picks its own drawable, and any other code, including 0,
	     * gets the fallback icon in the final else.
	     */
	    private void setCategoryIcon(int categoryCode) {
			if(categoryCode == 102) {
				categoryImageView.setImageResource(R.drawable.shop_cate);				
			} else if(categoryCode == 103) {
				categoryImageView.setImageResource(R.drawable.shop_recreation);
			} else if(categoryCode == 104) {
				categoryImageView.setImageResource(R.drawable.shop_shopping);
			} else if(categoryCode == 105) {
				categoryImageView.setImageResource(R.drawable.shop_housekeeping);
			} else if(categoryCode == 106) {
				categoryImageView.setImageResource(R.drawable.shop_family_education);
			} else if(categoryCode == 108) {
				categoryImageView.setImageResource(R.drawable.shop_service);
			} else if(categoryCode == 112) {
				categoryImageView.setImageResource(R.drawable.shop_body_building);
			} else if(categoryCode == 113) {
				categoryImageView.setImageResource(R.drawable.shop_else);
			} else if(categoryCode == 114) {
				categoryImageView.setImageResource(R.drawable.shop_produce);
			} else if(categoryCode == 115) {
				categoryImageView.setImageResource(R.drawable.shop_breakfast);
			} else if(categoryCode == 116) {
				categoryImageView.setImageResource(R.drawable.shop_fruit);
			} else if(categoryCode == 117) {
				categoryImageView.setImageResource(R.drawable.shop_vegetables);
			} else {
				categoryImageView.setImageResource(R.drawable.shop_shengxian);
			}
		}
	    
	    // Lights the first avg_star stars and greys out the rest
	    private void setStarRating(int avg_star,ImageView[] star) {
			int rating = avg_star;
			for (int i = 0; i < star.length; i++) {
				// The check i <= rating - 1 is the same as i < rating. A rating of 0 or below
				// greys every star, and a rating above the array length lights every star.
				if (i <= rating - 1) {
					star[i].setImageResource(R.drawable.seckill_star);
				} else {
					star[i].setImageResource(R.drawable.seckill_star_gray);
				}
			}
		}
	    /**
	     * The array is allocated once per fragment instance but refilled every time initViews
	     * runs. After the view is recreated it therefore points at the new star views, not the old
	     * ones.
	     */
	    private void initVoucherStars() {
	    	if(voucherStars == null) {
	    		voucherStars = new ImageView[5];
	    	}
	    	voucherStars[0] = voucherStar1;
	    	voucherStars[1] = voucherStar2;
	    	voucherStars[2] = voucherStar3;
	    	voucherStars[3] = voucherStar4;
	    	voucherStars[4] = voucherStar5;
	    }
	    /**
	     * Works the same way as initVoucherStars, for the shop rating stars.
	     */
	    private void initItemStars() {
	    	if(itemStars == null) {
	    		itemStars = new ImageView[5];
	    	}
	    	itemStars[0] = itemStar1;
	    	itemStars[1] = itemStar2;
	    	itemStars[2] = itemStar3;
	    	itemStars[3] = itemStar4;
	    	itemStars[4] = itemStar5;
	    }
	    
	    
	    @Override
		public void onClick(View view) {
			// Every case reads the coupon's entity info from the state. In each case that needs an
			// account, a user who is not logged in goes through requireLogin, and its onComplete
			// listener repeats the logged-in branch step by step.
			switch (view.getId()) {
			case R.id.cell_phone:
				String cellphone = getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_cellphone();
				// A null or empty phone number shows a message and stops; otherwise PhoneUtil.dial
				// is handed the number.
				if (TextUtils.isEmpty(cellphone)) {
					showMessage(getString(R.string.invalid_phone_num));
					return;
				}
				PhoneUtil.dial(getActivity(), cellphone);
				break;
			case R.id.private_letter:
				// The remote ids are parsed before any login prompt so the listener can capture
				// them as finals, which means a non-numeric id throws at once. Both branches
				// enable chat auto-connect for the local account, remote account and entity, then
				// open ChattingActivity with the same ids and the shop name. Nothing happens if
				// the session has no account info.
				final int remoteAccountId = Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_account_id());
				final int remoteEntityId = Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id());
				final String remoteName = getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_name();
				
				if (!AppSession.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
						@Override
						public void onComplete() {
							AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
							if (accountInfo != null) {
								XMPPChatManager.getInstance().enableAutoConnect(
										Integer.parseInt(accountInfo.getAccountId()), remoteAccountId,
										remoteEntityId);
								Intent intent = new Intent(getActivity(), ChattingActivity.class);
								intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
								intent.putExtra("remote_account_id", remoteAccountId);
								intent.putExtra("entity_id", remoteEntityId);
								intent.putExtra("remote_name", remoteName);
								startActivity(intent);
							}
						}
					});
				} else {
					AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
					if (accountInfo != null) {
						XMPPChatManager.getInstance().enableAutoConnect(
								Integer.parseInt(accountInfo.getAccountId()), remoteAccountId,
								remoteEntityId);
						Intent intent = new Intent(getActivity(), ChattingActivity.class);
						intent.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
						intent.putExtra("remote_account_id", remoteAccountId);
						intent.putExtra("entity_id", remoteEntityId);
						intent.putExtra("remote_name", remoteName);
						startActivity(intent);
					}
				}
				break;
			case R.id.shopping_cart:
				// Refuses when the logged-in account id equals the shop's account id. Otherwise it
				// adds one unit ("1") of the coupon as type "coupon" to the cart.
				if (!AppSession.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
						@Override
						public void onComplete() {
							if(Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_account_id()) ==
									Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())){
								showMessage(getString(R.string.order_coupon_shop_self));
								return;
							}
							String coupon_id = getDetailState().couponDetailsInfo.getCoupon_id();
							String entity_id = getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id();
			                // The callback is wrapped in a WeakReference, so this reference alone
			                // does not keep the fragment reachable while the request runs.
			                couponRequestManager.addToCart(coupon_id, "coupon", entity_id, "1", 0, new WeakReference<HttpDataManager.HttpCallback>(CustomerCouponDetialFragment.this));

						}
					});
				} else {
					
					if(Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_account_id()) ==
							Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())){
						showMessage(getString(R.string.order_coupon_shop_self));
						return;
					}
					
					String coupon_id = getDetailState().couponDetailsInfo.getCoupon_id();
					String entity_id = getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id();
	                couponRequestManager.addToCart(coupon_id, "coupon", entity_id, "1", 0,new WeakReference<HttpDataManager.HttpCallback>(this));
				}
				break;
			case R.id.buy_immediately:
				// Runs the same own-shop check, then recomputes the remaining stock before opening
				// the order screen through the host activity, whose cast requires
				// CustomerCouponsDetailsActivity. The flag passed is true after a login and false
				// when the user was already logged in. The zero-stock message also differs between
				// the two branches.
				if (!AppSession.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
						@Override
						public void onComplete() {
							if(Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_account_id()) ==
									Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())){
								showMessage(getString(R.string.order_coupon_shop_self));
								return;
							}
							
							int remainCouponAmount = (Integer.valueOf(getDetailState().couponDetailsInfo.getCoupon_amount()) - 
								Integer.valueOf(getDetailState().couponDetailsInfo.getCoupon_purchased_amount()));
							
							if(remainCouponAmount<=0){
								showMessage(getString(R.string.order_coupon_zero));
								return;
							}
							
							((CustomerCouponsDetailsActivity) getActivity()).showVouchersOrder(getDetailState().couponDetailsInfo,true);
						}
					});
				}else {
					if(Integer.valueOf(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_account_id()) ==
							Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId())){
						showMessage(getString(R.string.order_coupon_shop_self));
						return;
					}
					
					int remainCouponAmount = (Integer.valueOf(getDetailState().couponDetailsInfo.getCoupon_amount()) - 
							Integer.valueOf(getDetailState().couponDetailsInfo.getCoupon_purchased_amount()));
						
					if(remainCouponAmount<=0){
						showMessage(getString(R.string.order_amount_zero));
						return;
					}
					
					((CustomerCouponsDetailsActivity) getActivity()).showVouchersOrder(getDetailState().couponDetailsInfo,false);
				}

				break;
			case R.id.coupon_item_detail_feedback_pane:
				// Opens the comments screen with the entity id and coupon id, but only when a
				// coupon is stored.
				if (!AppSession.getInstance().hasLogined()) {
					((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
						@Override
						public void onComplete() {
							Intent intent = new Intent(context, TicketCommentsActivity.class);
							if (getDetailState().couponDetailsInfo != null) {
								intent.putExtra("entity_id", getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id());
								intent.putExtra("coupon_id", getDetailState().couponDetailsInfo.getCoupon_id());
								startActivity(intent);
							}
						}
					});
				} else {
					Intent intent = new Intent(context, TicketCommentsActivity.class);
					if (getDetailState().couponDetailsInfo != null) {
						intent.putExtra("entity_id", getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id());
						intent.putExtra("coupon_id", getDetailState().couponDetailsInfo.getCoupon_id());
						startActivity(intent);
					}
				}
				break;
			case R.id.voucher_penal:
				// Opens the shop page, passing the entity id after converting it with
				// NumberUtils.parseNumber.
				if(!AppSession.getInstance().hasLogined()){
					((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
						@Override
						public void onComplete() {
							Intent intent = new Intent(context, CustomerEntityActivity.class);
							intent.putExtra("entity_id", NumberUtils.parseNumber(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id()));
							startActivity(intent);
						}
					});
				}else{
					Intent intent = new Intent(context,CustomerEntityActivity.class);
					intent.putExtra("entity_id", NumberUtils.parseNumber(getDetailState().couponDetailsInfo.getWnCouponsEntityInfo().getEntity_id()));
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
		
        /**
         * Nothing is done when a request starts.
         */
        @Override
        public void onStart2(String tag) {
        }
        
        @Override
        public void onComplete(String tag, Boolean success, String message, Object result) {
            if (tag.equalsIgnoreCase("coupons_query_with_id")) {
                // A failed query shows the server message, or a fallback string when the message
                // is null. A successful one opens the order screen with false, and the cast result
                // is not used further.
                if (success == false) {
                	if (message != null) {
						showMessage(message);
					} else {
						showMessage(getString(R.string.seckill_purchase_failure));
					}
                } else {
                    TradeStatusResult tradeResult = (TradeStatusResult) result;
                    ((CustomerCouponsDetailsActivity) getActivity()).showVouchersOrder(getDetailState().couponDetailsInfo,false);
                }
            }else if (tag.equalsIgnoreCase("cart_create")) {
                // On failure, the server message is shown, or a fixed fallback text when the
                // message is empty.
                if (!success) {
                    showMessage(TextUtils.isEmpty(message) ? "加入购物车失败" : message);
                } else {
                    showMessage("商品已添加到购物车");
                    AddToCartResult addToCartResult = (AddToCartResult) result;
                    // The returned product count is stored in the cart2 CartManager singleton, a
                    // different class from couponRequestManager.
                    customer.cart2.CartManager.getInstance().setCartCount(addToCartResult.cart_product_amount);
                }
            }
        }
        
        @Override
        public void onError(String tag, int errorCode) {
            // The error code is appended to the server-error text, so code 500 gives "<text>,
            // code:500".
            this.showMessage(getString(R.string.server_error) + ", code:" + errorCode);
        }
}
