/*
 * Shows the detail page for one flash-sale commodity and lets the user buy it, add it to the cart,
 * call or chat with the shop, read comments or open the shop page. The commodity comes in through
 * the arguments bundle from newInstance and is kept in a SeckillDetailState. onCreateView finds
 * every view, and each onResume runs refreshDetail to fill them and starts countdownTask. Once a
 * second, countdownTask works out whether the sale is before, during or after today's purchase
 * window and switches the purchase and cart buttons to match. Most click actions first ask for
 * login and repeat the same action in the login callback. Cart-add and purchase results come back
 * through the HttpCallback methods onComplete and onError.
 */
package com.wn.customer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.activities.ShoppingCartActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.CustomLocationGaodeMapFragment;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.managers.CartManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.account.AppSession;
import customer.checkout.AddToCartResult;
import customer.catalog.EntityImage;
import customer.catalog.Entity;
import customer.catalog.SeckillCommodity;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;
import customer.listener.OnCompleteListener;
import customer.parse.TextViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment that draws the flash-sale detail page. It is also the HttpCallback for its own cart
 * requests, so responses to those requests arrive in onComplete and onError below.
 */
public class CustomerSeckillCommdityInfoFragment extends BaseFragment implements View.OnClickListener, HttpDataManager.HttpCallback {
    /**
     * Static, so every instance shares it. The most recent call to newInstance decides which
     * activity all of them use for showOrderFragment.
     */
    private static  CustomerSeckillCommodityActivity commodityActivity;
    /**
     * Static and volatile, so one flag is shared by every instance and seen across threads.
     * onResume sets it to true and onPause sets it to false.
     */
    private static volatile boolean resumed  = true;
    private SlideAutoViewPager slidePager;
    private LinearLayout bottomPane;
    private Button cartButton;
    /**
     * Placeholder ImageViews, one per slide image and at least one. setupSlidePager creates them
     * and bindViews hands them to slidePager.init.
     */
    private List<View> slideViews;
    private ImageView categoryImage;
    private TextView itemTitle;

    private TextView specialPrice;

    private ImageView itemImage;

    private ImageView itemStarOne;
    private ImageView itemStarTwo;
    private ImageView itemStarThree;
    private ImageView itemStarFour;
    private ImageView itemStarFive;
    private TextView totalScore;
    private TextView entityDistance;

    /**
     * Five shop-rating stars, filled by initShopperStars from the itemStar views. Their order in
     * the array is the order in which setStarRating lights them.
     */
    ImageView[] shopperStars;

    private CartManager cartManager;
    private SecKillManager commonManager;
    private RelativeLayout feedbackPane;
    private AsyncTask loadTask;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private TextView commodityName;
    private TextView commodityDesc;
    private TextView currentPrice;
    private TextView oldPrice;
    private Button purchaseButton;
    private TextView remainText;
    private TextView soldText;
    private TextView detailDistance;
    private TextView timeNotice;
    private TextView feedbackDetail;

    private TextView limitText;
    private TextView priceNote;
    
    private ImageView feedbackStar1;
    private ImageView feedbackStar2;
    private ImageView feedbackStar3;
    private ImageView feedbackStar4;
    private ImageView feedbackStar5;
    
    /**
     * Five comment-rating stars, filled by initFeedbackStars in the same way as shopperStars.
     */
    ImageView[] feedbackStars;
    
    private ImageView shopperStar1;
    private ImageView shopperStar2;
    private ImageView shopperStar3;
    private ImageView shopperStar4;
    private ImageView shopperStar5;
    
    private ImageView phoneButton;
    private ImageView talkButton;

    private TextView shopperName;
    private TextView shopperAddress;
    private TextView shopperDistance;
    private ImageView shopperImage;
    private TextView purchaseNotes;
    
    private LinearLayout entityPanel;

    /**
     * The "seckillCommodityInfo" key must match the one onCreate reads back. The commodity travels
     * as a Serializable, so it must stay serializable.
     */
    public static CustomerSeckillCommdityInfoFragment newInstance(SeckillCommodity seckillCommodityInfo, CustomerSeckillCommodityActivity activity) {
        CustomerSeckillCommdityInfoFragment fragment = new CustomerSeckillCommdityInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("seckillCommodityInfo", seckillCommodityInfo);
        fragment.setArguments(args);
        commodityActivity = activity;
        return fragment;
    }
    
    /*
     * test cart button
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
	//Here we check if we are in testing mode;
	//if so, we display a button at top to go to shopping cart;
	WNBaseApplication app = WNBaseApplication.getInstance();
	// Only in test mode is the existing menu replaced by the single shopping-cart action.
	// Otherwise the menu is passed on unchanged.
	if(app.isTestMode()==true){
		//clear menu
		menu.clear();
		//add the shopping cart button to menu
		getActivity().getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);
	}
	super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only the cart action is handled here. Any other item returns false and is not passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	boolean handled = false;
	if (item.getItemId() == R.id.shopping_cart_action) {
	    startActivity(new Intent(activityContext, ShoppingCartActivity.class));
	    handled = true;
	}
	return handled;
    }

    /**
     * The cast holds because createState supplies a SeckillDetailState for this fragment.
     */
    public SeckillDetailState getDetailState() {
        return (SeckillDetailState) getFragmentState();
    }

    @Override
    protected BaseFragment.FragmentState createState() {
        return new SeckillDetailState();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only on a fresh creation. When saved state exists, the commodity is
        // whatever the fragment state object already holds.
        if (savedInstanceState == null && getArguments() != null) {
            getDetailState().seckillCommodityInfo = (SeckillCommodity) getArguments().getSerializable("seckillCommodityInfo");
        }
        
        // The managers, image loader and display options are created only when a commodity is
        // present. Without one they stay null, setupSlidePager skips the images, and the options
        // menu is never enabled.
        if(getDetailState().seckillCommodityInfo!=null){
        	cartManager = new CartManager(getManagerContext());
            commonManager = new SecKillManager(getManagerContext());
            imageLoader = ImageLoader.getInstance();
            // Images load with rounded corners of tiny_corner_radius and show the same placeholder
            // while loading and for an empty URI. They are cached both in memory and on disk.
            displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize
                    (R.dimen.tiny_corner_radius))).showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
            //make menu appears
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.seckill_commodity_detail_info, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This one post starts the countdown loop. countdownTask reposts itself every run, so it
        // keeps going until onPause removes it.
        resumed = true;
        handler.post(countdownTask);        
        // Views are rebound on every resume, and refreshDetail also restarts the slide pager's
        // auto-scroll.
        refreshDetail();
    }

    @Override
    public void onPause() {
    	// Stops auto-scroll and the countdown before the fragment leaves the foreground. Both
    	// restart together in onResume.
    	slidePager.stopAutoScroll();
        resumed = false;
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
        }
    }
    
    @Override
    public void onDestroyView() {
    	// Stops auto-scroll again as the view is torn down, so the pager does not keep scrolling a
    	// detached view.
    	slidePager.stopAutoScroll();
        super.onDestroyView();
    }

    /**
     * Sizes the pager to the full screen width with height at three quarters of it, and builds one
     * placeholder view per image. For example, a 1080-pixel-wide screen gives 1080 × 3 / 4 = 810
     * pixels of height.
     */
    private void setupSlidePager(View v)
    {
    	slidePager = (SlideAutoViewPager) v.findViewById(R.id.slide_pager);
        // This is the height numerator of the 3:4 ratio used below, not a width in pixels.
        int width = 3;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams layoutParams = slidePager.getLayoutParams();
        
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = layoutParams.width * width / 4;
        
        slidePager.setLayoutParams(layoutParams);
        bottomPane = (LinearLayout) v.findViewById(R.id.bottompane);
        
        // Defaults to one slide, so the pager gets at least one view even when the commodity has
        // no image list.
        int imgCnt = 1;  
        
        if (getDetailState().seckillCommodityInfo != null) 
        {
        	List<String> images = getDetailState().seckillCommodityInfo.getSeckill_comm_image_list();
        	
        	// The images are handed to the pager only when the list is non-empty. A null or empty
        	// list leaves the pager with just the single default placeholder.
        	if (images != null && images.size() > 0)
        	{
            	imgCnt = images.size();
            	
            	slidePager.setImages(imageLoader, displayOptions, images);
        	}
        }
        
        slideViews = new ArrayList<View>(imgCnt);
        
        for (int i = 0; i < imgCnt; ++i)
        {
			// FIT_XY stretches each slide to fill its view regardless of the image's aspect ratio.
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			slideViews.add(imageView);
        }
    }

    /**
     * Order matters here. setupSlidePager must run first because it creates slideViews and
     * bottomPane, which slidePager.init uses at the end. The star arrays are built after their
     * views are found because they copy the current view references.
     */
    private void bindViews(View v) {
    	setupSlidePager(v);
    	
    	phoneButton = (ImageView) v.findViewById(R.id.phone);
    	phoneButton.setOnClickListener(this);
    	talkButton = (ImageView) v.findViewById(R.id.talk);
    	talkButton.setOnClickListener(this);
    	
    	itemImage = (ImageView)v.findViewById(R.id.item_img);
    	itemTitle = (TextView)v.findViewById(R.id.item_title);
    	categoryImage = (ImageView)v.findViewById(R.id.category_image);
    	itemStarOne = (ImageView)v.findViewById(R.id.star_one);
    	itemStarTwo = (ImageView)v.findViewById(R.id.star_two);
    	itemStarThree = (ImageView)v.findViewById(R.id.star_three);
    	itemStarFour = (ImageView)v.findViewById(R.id.star_four);
    	itemStarFive = (ImageView)v.findViewById(R.id.star_five);
    	entityDistance = (TextView)v.findViewById(R.id.distance_tv);
    	
    	cartButton = (Button)v.findViewById(R.id.shopping_cart);
    	cartButton.setOnClickListener(this);
    	
        commodityName = (TextView) v.findViewById(R.id.second_kill_commodity_info_name);
        
        limitText = (TextView) v.findViewById(R.id.second_kill_item_limit);
        priceNote = (TextView) v.findViewById(R.id.secondprice_note);
        commodityDesc = (TextView) v.findViewById(R.id.second_kill_item_detail_desc);
        currentPrice = (TextView) v.findViewById(R.id.second_kill_item_detail_current_price);
        oldPrice = (TextView) v.findViewById(R.id.second_kill_item_detail_old_price);
        purchaseButton = (Button) v.findViewById(R.id.second_kill_item_detail_purchase_button);
        remainText = (TextView) v.findViewById(R.id.second_kill_item_detail_remain);
        soldText = (TextView) v.findViewById(R.id.second_kill_item_detail_sold);
        detailDistance = (TextView) v.findViewById(R.id.second_kill_item_detail_distance);
        timeNotice = (TextView) v.findViewById(R.id.second_kill_item_detail_time_notice);
        
        feedbackDetail = (TextView) v.findViewById(R.id.second_kill_item_detail_feedback_detail);
        feedbackStar1 = (ImageView) v.findViewById(R.id.second_kill_item_detail_feedback_star1);
        feedbackStar2 = (ImageView) v.findViewById(R.id.second_kill_item_detail_feedback_star2);
        feedbackStar3 = (ImageView) v.findViewById(R.id.second_kill_item_detail_feedback_star3);
        feedbackStar4 = (ImageView) v.findViewById(R.id.second_kill_item_detail_feedback_star4);
        feedbackStar5 = (ImageView) v.findViewById(R.id.second_kill_item_detail_feedback_star5);
        
        shopperStar1 = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_star1);
        shopperStar2 = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_star2);
        shopperStar3 = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_star3);
        shopperStar4 = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_star4);
        shopperStar5 = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_star5);
        
        shopperName = (TextView) v.findViewById(R.id.second_kill_item_detail_shopper_name);
        shopperAddress = (TextView) v.findViewById(R.id.second_kill_item_detail_shopper_address);
        shopperDistance = (TextView) v.findViewById(R.id.second_kill_item_detail_shopper_distance);
        shopperImage = (ImageView) v.findViewById(R.id.second_kill_item_detail_shopper_image);
        purchaseNotes = (TextView) v.findViewById(R.id.second_kill_item_detail_purchase_notes);       
        feedbackPane = (RelativeLayout) v.findViewById(R.id.second_kill_item_detail_feedback_pane);
        totalScore = (TextView) v.findViewById(R.id.total_score);
        entityPanel = (LinearLayout) v.findViewById(R.id.entity_penal);
        
        specialPrice = (TextView) v.findViewById(R.id.special_price);
        
        purchaseButton.setOnClickListener(this);
        feedbackPane.setOnClickListener(this);
        entityPanel.setOnClickListener(this);
        
        initFeedbackStars();
        initShopperStars();
        
        // Starts the pager with the placeholder views, a 3000 interval argument, the dot pane, its
        // item layout and dot id, and the focused and normal dot drawables.
        slidePager.init(getActivity(), slideViews, 3000, bottomPane,
        		R.layout.slide_bottom_items, R.id.bottom_dot, R.drawable.dot_focus, R.drawable.dot_normal);
        
    }

    /**
     * Fills every view from the commodity in the fragment state and adds the map and hot-product
     * child fragments. When there is no commodity, it only restarts auto-scroll.
     */
    private void refreshDetail() {
        SeckillCommodity commodity = getDetailState().seckillCommodityInfo;        
        if (commodity != null) {
            commodityName.setText(commodity.getSeckill_comm_name());
            commodityDesc.setText(commodity.getSeckill_comm_desc());
            // The special-price layout appears only when the commodity is flagged "1" as special
            // and the account's flag is "0". It shows the special price, a one-per-new-user
            // notice, and a note giving the regular price that applies beyond the limit.
            if(commodity.seckill_comm_is_special_seckill.equals("1") && commodity.account_has_special_seckill.equals("0"))
            {
            	String special_price = "首单超爆价:"+"<font color=\"#ff5300\">"+"￥" + commodity.seckill_comm_special_seckill_price+"</font>";
                currentPrice.setText(Html.fromHtml(special_price));
                limitText.setText("上述价格为新用户专享,每人仅限一件");
                priceNote.setVisibility(View.VISIBLE);
                String note = "超出限购数量价格:"+"<font color=\"#ff5300\">"+"￥" + commodity.getSeckill_comm_current_price()+"</font>";
                priceNote.setText(Html.fromHtml(note));
            }
            else
            {
            	priceNote.setVisibility(View.GONE);
            	String current_price = "爆款秒杀价:"+"<font color=\"#ff5300\">"+"￥" + commodity.getSeckill_comm_current_price()+"</font>";
            	currentPrice.setText(Html.fromHtml(current_price));
                // A limit of 0 hides the limit label. Any other number is formatted into it. A
                // non-numeric value makes parseInt throw NumberFormatException.
                if (Integer.parseInt(commodity.getSeckill_comm_limit()) == 0) {
                    limitText.setVisibility(View.GONE);
                } else {
                    limitText.setText(getString(R.string.findout_seckill_item_limit1, commodity.getSeckill_comm_limit()));
                }	
            }
           

            // The old price is drawn with a strike-through line so it reads as the price before
            // the sale.
            oldPrice.setText(getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_old_price()));
            TextViewHelper.strikeThrough(oldPrice);
            
            // Remaining stock is the total amount minus the sold amount. For example, 50 − 48
            // leaves 2 and the buttons stay enabled, while 50 − 50 leaves 0 and disables purchase
            // and cart with gray backgrounds.
            String remainStr = String.valueOf(Integer.valueOf(commodity.getSeckill_comm_amount())-Integer.valueOf(commodity.getSeckill_comm_sold_amount()));
            if(Integer.parseInt(remainStr) <= 0){
            	purchaseButton.setText(getString(R.string.order_sold_all));
            	purchaseButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
            	purchaseButton.setEnabled(false);
            	cartButton.setEnabled(false);
            	cartButton.setBackgroundResource(R.drawable.gouwuche_gray);
            }
            remainText.setText(getString(R.string.findout_seckill_item_remain, remainStr));
            soldText.setText(getString(R.string.findout_seckill_item_sold, commodity.getSeckill_comm_sold_amount()));
            detailDistance.setText(commodity.getDistance());
			feedbackDetail.setText(getString(R.string.findout_seckill_item_detaill_feedback_detail,
					commodity.getSeckill_comm_comment_count()));
			// The average-star string is parsed and rounded half up before lighting stars. For
			// example, "3.6" becomes 4 and "2.5" becomes 3. A non-numeric string makes
			// Double.valueOf throw.
			setStarRating((int) Math.round(Double.valueOf(commodity.getSeckill_comm_avg_stars())), feedbackStars);
            purchaseNotes.setText(commodity.getSeckill_comm_note());
            totalScore.setText(commodity.getSeckill_comm_avg_stars());
            
            // load cover map
            FragmentManager fragmentManager = getChildFragmentManager();
			// Arguments for the map child fragment: a marker at the commodity's coordinates, no
			// location picking and no header.
			Bundle bundle = new Bundle();
			bundle.putBoolean("mark", true);
			bundle.putBoolean("picking_location", false);
			bundle.putBoolean("header", false);
			bundle.putString("country", "cn");
			bundle.putDouble("lat", commodity.getSeckill_comm_lat());
			bundle.putDouble("lng", commodity.getSeckill_comm_lon());
			CustomLocationGaodeMapFragment customLocationMapFragment = CustomLocationGaodeMapFragment
					.newInstance(bundle);
			// The map is added into map_container through the child fragment manager, so its
			// lifecycle follows this fragment. A new instance is added each time refreshDetail
			// runs.
			fragmentManager.beginTransaction().add(R.id.map_container, customLocationMapFragment,
					"gaodemap").commit();
			
			// load hot product list
			CustomerEntityHotProductFragment entityHotProductFragment = new CustomerEntityHotProductFragment();
			// The hot-product list gets the coordinates as strings built by concatenation, and the
			// commodity id parsed to an int. A non-numeric id makes Integer.valueOf throw.
			Bundle bundle1 = new Bundle();
			bundle1.putString("entity_id", commodity.getWNSeckillEntityInfo().entity_id);
			bundle1.putString("lat", ""+commodity.getSeckill_comm_lat());
			bundle1.putString("lng", ""+commodity.getSeckill_comm_lon());
			bundle1.putInt("product_id", Integer.valueOf(commodity.getSeckill_comm_id()));
			bundle1.putInt("product_type", 0);
			entityHotProductFragment.setArguments(bundle1);
			fragmentManager.beginTransaction().add(R.id.hotProduct_container, entityHotProductFragment,
					"entity_hot_product").commit();
			
			// The shop header (name, distance, shop stars and first image) is filled only when
			// shop info is present. The category image is always hidden here.
			if(commodity.getWNSeckillEntityInfo()!=null){
				Entity entity = commodity.getWNSeckillEntityInfo();
				itemTitle.setText(entity.getEntity_name());
				entityDistance.setText(commodity.getDistance());
				categoryImage.setVisibility(View.GONE);
				setStarRating((int) Math.round(Double.valueOf(entity.getEntity_avg_stars())), shopperStars);
				
				// Only the first image of the shop's list is shown, using its normal-size URL
				// turned into a full URL.
				if(entity.getEntityImageList()!=null && entity.getEntityImageList().size()>0){
					EntityImage image = entity.getEntityImageList().get(0);
					String img_url = image.getImg_normal();
					imageLoader.displayImage(ImageUrlHelper.toFullUrl(img_url), itemImage, displayOptions);
				}
			}
        }
        // Pairs with stopAutoScroll in onPause and onDestroyView. It runs even without a
        // commodity.
        slidePager.startAutoScroll();
    }

    // indices into the countdown array returned by TimeUtil.timeDiff
    private static final int TIME_UNIT_DAY = 0;
    private static final int TIME_UNIT_HOUR = 1;
    private static final int TIME_UNIT_MINUTE = 2;
    private static final int TIME_UNIT_SECOND = 3;
    /**
     * Runs once a second on the handler. It sets the commodity's process state from the current
     * time and today's start and end times, then redraws the countdown and buttons.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
        	
            SeckillCommodity commodity = getDetailState().seckillCommodityInfo;
            if (commodity != null) {
                // Both times are "HH:mm" strings placed on today's date by parseTimeMillis.
                long purchase_start = parseTimeMillis(commodity.getSeckill_comm_purchase_start_time());
                long purchase_end = parseTimeMillis(commodity.getSeckill_comm_purchase_end_time());
                long now = DateUtil.toMillis(new Date());
                // 更新秒杀进行状态
                if (now < purchase_start) {
                    commodity.setProcessState(0);
                } else if (now > purchase_end) {
                    commodity.setProcessState(2);
                } else {
                    commodity.setProcessState(1);
                }
                // 根据秒杀状态更新界面
                int state = commodity.getProcessState();
                // State 0 counts down to the start and state 1 counts down to the end. State 2
                // passes null, which updateCountdown never reads for that state.
                switch (state) {
                    case 0:
                        updateCountdown(TimeUtil.timeDiff(now, purchase_start), state);
                        break;

                    case 1:
                        updateCountdown(TimeUtil.timeDiff(now, purchase_end), state);
                        break;

                    case 2:
                        updateCountdown(null, state);
                        break;
                }
            }
            // The task reposts itself even without a commodity, so the loop ticks every second
            // until onPause removes it.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * Turns "HH:mm" into today's date at that hour and minute with zero seconds, in the default
     * time zone. For example, "09:30" gives today at 09:30:00. An empty or null string gives 0, so
     * an empty end time puts the sale in state 2. A string without ':' or with non-digits throws.
     */
    private long parseTimeMillis(String timeString) {
        long time = 0;
        if (!TextUtils.isEmpty(timeString)) {
            Calendar currnetZeroCal = Calendar.getInstance();
            String[] timeArr = timeString.split(":");
            int hour = Integer.parseInt(timeArr[0]);
            int minute = Integer.parseInt(timeArr[1]);
            currnetZeroCal.set(currnetZeroCal.get(Calendar.YEAR), currnetZeroCal.get(Calendar.MONTH), currnetZeroCal.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
            time = currnetZeroCal.getTimeInMillis();
        } 
        return time;
    }

    /**
     * amounts holds days, hours, minutes and seconds at the indices above. States 0 and 1 pick a
     * format with days when days > 0 and an hour-only format otherwise. Each number is colored and
     * the whole string is rendered as HTML.
     */
    private void updateCountdown(int[] amounts, int seckillStatus) {
        switch (seckillStatus) {
            case 0: // not started yet
                int seconds = amounts[TIME_UNIT_SECOND];
                int minutes = amounts[TIME_UNIT_MINUTE];
                int hours = amounts[TIME_UNIT_HOUR];
                int days = amounts[TIME_UNIT_DAY];
                String hourday;
                if (days > 0) {
                	String day = StringUtils.colorText(String.valueOf(days), "#e65757");
                	String hour = StringUtils.colorText(String.valueOf(hours), "#e65757");
                	String minute = StringUtils.colorText(String.valueOf(minutes), "#e65757");
                	String second = StringUtils.colorText(String.valueOf(seconds), "#e65757");
                	hourday = getString(R.string.findout_seckill_item_detail_time_notice, day, hour, minute, second);
                } else {
                	String hour = StringUtils.colorText(String.valueOf(hours), "#e65757");
                	String minute = StringUtils.colorText(String.valueOf(minutes), "#e65757");
                	String second = StringUtils.colorText(String.valueOf(seconds), "#e65757");
                	hourday = getString(R.string.findout_seckill_item_detail_time_notice_hour, hour, minute, second);
                }
                timeNotice.setText(Html.fromHtml(hourday));
                
                // The isEnabled guard means the buttons and their backgrounds change only on the
                // tick where the state flips, not on every second.
                if (purchaseButton.isEnabled()) {
                    purchaseButton.setEnabled(false);
                    purchaseButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
                    
                    cartButton.setEnabled(false);
                    cartButton.setBackgroundResource(R.drawable.gouwuche_gray);
                }
                break;

            case 1: // in progress
                seconds = amounts[TIME_UNIT_SECOND];
                minutes = amounts[TIME_UNIT_MINUTE];
                hours = amounts[TIME_UNIT_HOUR];
                days = amounts[TIME_UNIT_DAY];
                String endhourday = "";
                if (days > 0) {
                	String day = StringUtils.colorText(String.valueOf(days), "#e65757");
                	String hour = StringUtils.colorText(String.valueOf(hours), "#e65757");
                	String minute = StringUtils.colorText(String.valueOf(minutes), "#e65757");
                	String second = StringUtils.colorText(String.valueOf(seconds), "#e65757");
                	endhourday = getString(R.string.findout_seckill_item_detail_time_end_notice,day, hour, minute, second);
                } else {
                	String hour = StringUtils.colorText(String.valueOf(hours), "#e65757");
                	String minute = StringUtils.colorText(String.valueOf(minutes), "#e65757");
                	String second = StringUtils.colorText(String.valueOf(seconds), "#e65757");
                	endhourday = getString(R.string.findout_seckill_item_detail_time_end_notice_hour, hour, minute, second);
                }
                timeNotice.setText(Html.fromHtml(endhourday));
                // Entering the sale window re-enables purchase and cart and restores their active
                // backgrounds, once per transition.
                if (!purchaseButton.isEnabled()) {
                    purchaseButton.setEnabled(true);
                    purchaseButton.setBackgroundResource(R.drawable.btn_flat_blue_4_corner);
                    
                    cartButton.setEnabled(true);
                    cartButton.setBackgroundResource(R.drawable.find_gouwuche);
                }
                break;

            case 2: // ended
                timeNotice.setText(getString(R.string.findout_seckill_item_end_seckill));
                if (purchaseButton.isEnabled()) {
                    purchaseButton.setEnabled(false);
                }
                // Unlike the other states, the ended state resets the gray backgrounds on every
                // tick, not only on the change.
                purchaseButton.setBackgroundResource(R.drawable.gray_roundcorner_rect);
                
                cartButton.setEnabled(false);
                cartButton.setBackgroundResource(R.drawable.gouwuche_gray);
                
                break;
        }
    }
    
    /**
     * Lights stars at indices up to startNum − 1 and grays the rest. For example, 3 lights indices
     * 0–2 and grays 3–4. A value of 0 or less leaves all stars gray, and 5 or more lights all of
     * them.
     */
    private void setStarRating(int startNum,ImageView[] starViews){
    	int rating = startNum - 1;
		for (int i = 0; i < starViews.length; i++) {
			if (i <= rating) {
				starViews[i].setImageResource(R.drawable.seckill_star);
			} else
				starViews[i].setImageResource(R.drawable.seckill_star_gray);
		}
    }
    
    /**
     * The array is allocated once and refilled on each bindViews, so after the view is recreated
     * it points at the new star views.
     */
    private void initFeedbackStars(){
    	if(feedbackStars==null)
    		feedbackStars = new ImageView[5];
    	feedbackStars[0] = feedbackStar1;
    	feedbackStars[1] = feedbackStar2;
    	feedbackStars[2] = feedbackStar3;
    	feedbackStars[3] = feedbackStar4;
    	feedbackStars[4] = feedbackStar5;
    }
    
    private void initShopperStars(){
    	if(shopperStars==null)
    		shopperStars = new ImageView[5];
    	shopperStars[0] = itemStarOne;
    	shopperStars[1] = itemStarTwo;
    	shopperStars[2] = itemStarThree;
    	shopperStars[3] = itemStarFour;
    	shopperStars[4] = itemStarFive;
    }
    
    /**
     * Each action that needs an account checks login first. If the user is not logged in, it
     * passes the same action to requireLogin as a callback and breaks out immediately.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.second_kill_item_detail_purchase_button:
            	// Without login, the same checks run in the login callback. That path calls
            	// showOrderFragment with true; the direct path calls it with false.
            	if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                        	// Blocks buying from your own shop by comparing the shop owner's
                        	// account id with the logged-in account id, both parsed as ints. It
                        	// then blocks the purchase when remaining stock is zero or less.
                        	if(Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_account_id())==
                        			Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()))
                        		showMessage(getString(R.string.order_purchase_invalid_self));
                        	else if (Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_amount())
                        			-Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_sold_amount())<=0)
                        		showMessage(getString(R.string.order_amount_zero));
                        	else
                        		commodityActivity.showOrderFragment(getDetailState().seckillCommodityInfo, true);
                        }
                    });
                    break;
            	}
            	if(Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_account_id())==
            			Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()))
            		showMessage(getString(R.string.order_purchase_invalid_self));
            	else if (Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_amount())
            			-Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_sold_amount())<=0)
            		showMessage(getString(R.string.order_amount_zero));
            	else
            		commodityActivity.showOrderFragment(getDetailState().seckillCommodityInfo, false);
                break;
            case R.id.phone:            	
            	// Dialing needs no login. An empty number shows an error instead of calling
            	// PhoneUtil.dial.
            	String mobile = getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_cellphone();
            	if (TextUtils.isEmpty(mobile)) {
            		showMessage(getString(R.string.invalid_phone_num));
            		break;
            	}
        		
            	PhoneUtil.dial(getActivity(), mobile);
            	break;
            case R.id.shopping_cart:	//add to cart
            	if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                        	// Only the self-purchase check applies to the cart. Unlike purchase,
                        	// adding to the cart does not check remaining stock here.
                        	if(Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_account_id())==
	                    			Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()))
	                    		showMessage(getString(R.string.order_purchase_invalid_self));
	                    	else{
	                    		String commodityId = getDetailState().seckillCommodityInfo.getSeckill_comm_id();
		                        String entityId = getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id();
		                        int pickUpMethod = NumberUtils.toInt(getDetailState().seckillCommodityInfo.getSeckill_comm_pickup_way());
		                        // Adds one unit of type "seckill". The pickup way is converted by
		                        // NumberUtils.toInt. The callback is held through a WeakReference,
		                        // so the pending request does not keep this fragment from being
		                        // collected, and the result arrives in onComplete as
		                        // "cart_create".
		                        cartManager.addToCart(commodityId, "seckill", entityId, "1", pickUpMethod, new WeakReference<HttpDataManager.HttpCallback>(CustomerSeckillCommdityInfoFragment.this));
	                    	}
                        }
                    });
                    break;
                }
            	if(Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_account_id())==
            			Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()))
            		showMessage(getString(R.string.order_purchase_invalid_self));
            	else{
            		String commodityId = getDetailState().seckillCommodityInfo.getSeckill_comm_id();
                    String entityId = getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id();
                    int pickUpMethod = NumberUtils.toInt(getDetailState().seckillCommodityInfo.getSeckill_comm_pickup_way());
                    cartManager.addToCart(commodityId, "seckill", entityId, "1", pickUpMethod, new WeakReference<HttpDataManager.HttpCallback>(CustomerSeckillCommdityInfoFragment.this));
            	}
            	break;
            case R.id.talk: {	//talk to entity
            	// The ids and name are read before the login branch and made final so the login
            	// callback can capture them. A non-numeric id throws here, before any login
            	// prompt.
            	final int remoteAccountId = Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_account_id());
		        final int entityId = Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id());
		        final String entityName = getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_name();
            	if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {     
                        	customer.entity.AccountInfo info = AppSession.getInstance().getAccountInfo();
                	        
                	        if (info != null) {
                	            // Enables automatic chat connection for this local, remote and
                	            // shop triple before opening the chat screen. Without account
                	            // info, nothing happens.
                	            XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(info.getAccountId()), remoteAccountId, entityId);
                	        
                	            Intent intent = new Intent(getActivity(), ChattingActivity.class);
                	            intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
                	            intent.putExtra("remote_account_id", remoteAccountId);
                	            intent.putExtra("entity_id", entityId);
                	            intent.putExtra("remote_name", entityName);
                	            startActivity(intent);
                	        }
                        }
                    });
                    break;
                }
            	customer.entity.AccountInfo info = AppSession.getInstance().getAccountInfo();
    	        
    	        if (info != null) {
    	            XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(info.getAccountId()), remoteAccountId, entityId);
    	        
    	            Intent intent = new Intent(getActivity(), ChattingActivity.class);
    	            intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
    	            intent.putExtra("remote_account_id", remoteAccountId);
    	            intent.putExtra("entity_id", entityId);
    	            intent.putExtra("remote_name", entityName);
    	            startActivity(intent);
    	        }
            	break;
            }
            case R.id.second_kill_item_detail_feedback_pane:
            	if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(activityContext, SeckillCommentListActivity.class);
                            // The comment list opens only when a commodity exists, with the shop
                            // id and commodity id passed as ints.
                            if (getDetailState().seckillCommodityInfo != null) {
                                int entityId = Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id());
                                int commodityId = Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_id());
                                intent.putExtra("entity_id", entityId);
                                intent.putExtra("seckill_comm_id", commodityId);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                }
            	Intent intent = new Intent(activityContext, SeckillCommentListActivity.class);
                if (getDetailState().seckillCommodityInfo != null) {
                    int entityId = Integer.valueOf(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id());
                    int commodityId = Integer.valueOf(getDetailState().seckillCommodityInfo.getSeckill_comm_id());
                    intent.putExtra("entity_id", entityId);
                    intent.putExtra("seckill_comm_id", commodityId);
                    startActivity(intent);
                }
                break;
            case R.id.entity_penal:
            	if (!AppSession.getInstance().hasLogined()) {
                    ((BaseActivity)getActivity()).requireLogin(new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(activityContext,CustomerEntityActivity.class);
                	        // The shop id is converted with NumberUtils.toInt here, not
                	        // Integer.valueOf as in the other cases.
                	        intent.putExtra("entity_id", NumberUtils.toInt(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id()));
                	        startActivity(intent);
                        }
                    });
                    break;
                }
            	Intent intent2 = new Intent(activityContext,CustomerEntityActivity.class);
    	        intent2.putExtra("entity_id", NumberUtils.toInt(getDetailState().seckillCommodityInfo.getWNSeckillEntityInfo().getEntity_id()));
    	        startActivity(intent2);
            	break;
        }
    }

    /**
     * Per-fragment state returned by createState. seckillCommodityInfo is the commodity that every
     * method in this fragment reads.
     */
    private static class SeckillDetailState extends BaseFragment.FragmentState {
        private boolean needRefreshSeckillCommodityInfo;
        private SeckillCommodity seckillCommodityInfo;
    }

    /**
     * Nothing is done when a request starts.
     */
    @Override
    public void onStart2(String api) {
    	
    }

    @Override
    public void onComplete(String api, Boolean success, String message, Object result) {
        // API names are matched ignoring case. Any other name is ignored.
        if (api.equalsIgnoreCase("seckill_purchase")) {
            if (!success) {
                // Shows the server's message when there is one, and a generic purchase-failure
                // string when it is null.
                if (message != null)
                    showMessage(message);
                else
                    showMessage(getString(R.string.seckill_purchase_failure));
            } else {
            	TradeStatusResult order = (TradeStatusResult) result;
            	// On a successful purchase the order screen opens through the static
            	// commodityActivity, passing false just as the direct purchase path does.
            	commodityActivity.showOrderFragment(getDetailState().seckillCommodityInfo, false);
            }
        } else if (api.equalsIgnoreCase("cart_create")) {
            if (!success) {
                // An empty or null message falls back to a default cart-failure text.
                showMessage(TextUtils.isEmpty(message) ? "加入购物车失败" : message);
            } else {
                showMessage("商品已添加到购物车");
                AddToCartResult result1 = (AddToCartResult) result;
                // The new cart count comes from the response and goes to the cart2 CartManager
                // singleton, a different class from the cartManager field used to send the
                // request.
                customer.cart2.CartManager.getInstance().setCartCount(result1.cart_product_amount);
            }
        }
    }

    @Override
    public void onError(String api, int error) {
        // Every error, for any API, shows the server-error string followed by the numeric code.
        showMessage(getString(R.string.server_error)+", code:"+error);
    }
    
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * fragment. countdownTask runs on that same thread, which is what lets it update the views.
     */
    private Handler handler = new Handler();
}
