/*
 * Shows one charity product, read from the serializable fragment argument "WNPublicWelfare", as an
 * image slider, text fields, a comment count and star rating, and call, comment, buy and share
 * actions. onCreate reads the product and builds the shared image-loading options. onCreateView
 * inflates the layout, binds every widget through bindViews and then runs populateData, which
 * sizes and fills the slider before setting the texts and click listeners. Every listener reads
 * the same product field. The comment and buy actions first pass through BaseActivity.requireLogin
 * when no user is logged in.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.SlideAutoViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.account.MomentsManager;
import customer.catalog.ProductDetail;
import com.wn.customer.R;
import customer.listener.OnCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PublicWelfareDetailFragment extends BaseFragment {
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	// 产品的图片
	private SlideAutoViewPager slidePager;
	private ImageView emptyImage;
	private LinearLayout bottomPane;
	private TextView productName; // 产品的名称
	private TextView productDesc;// 产品的描述
	private TextView productPrice;//产品价格
	private TextView purchasedAmount;

	// 商家的评论数、评分、电话
	private RelativeLayout checkMessage;// 查看评论

	private TextView messageNum;
	private TextView ratingNum;
	private RatingBar ratingBar;
	
	
	private TextView productDetail;

	private ImageView cellPhone;// 打电话

	private ImageView buyButton, shareButton;

	private ProductDetail product;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// populateData and the click listeners read this field without checking it, so the
		// arguments must carry a product under this key.
		product = (ProductDetail) getArguments().getSerializable(
				"WNPublicWelfare");

		imageLoader = ImageLoader.getInstance();

		// Corners are rounded with the tiny_corner_radius dimension, the emptydate drawable is
		// shown while loading and on failure, and loaded images are cached both in memory and on
		// disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_public_welfare_detail,
				container, false);
		// bindViews has to run before populateData, because populateData writes into the widget
		// fields that bindViews assigns.
		bindViews(contentView);
		populateData();

		return contentView;
	}

	private void bindViews(View contentView) {
		slidePager = (SlideAutoViewPager) contentView
				.findViewById(R.id.slide_pager);
		emptyImage = (ImageView) contentView
				.findViewById(R.id.empty_pager_image);
		bottomPane = (LinearLayout) contentView.findViewById(R.id.bottompane);
		productName = (TextView) contentView.findViewById(R.id.product_name);
		productDesc = (TextView) contentView.findViewById(R.id.product_desc);
		productPrice=(TextView) contentView.findViewById(R.id.product_price);
		// The price label is hidden as soon as it is bound, though populateData still sets its
		// text.
		productPrice.setVisibility(View.GONE);
		purchasedAmount=(TextView) contentView.findViewById(R.id.product_purchased_amount);

		checkMessage = (RelativeLayout) contentView
				.findViewById(R.id.check_message);
		messageNum = (TextView) contentView.findViewById(R.id.message_num);
		ratingNum = (TextView) contentView.findViewById(R.id.rating_num);
		ratingBar = (RatingBar) contentView.findViewById(R.id.rating);

		productDetail = (TextView) contentView
				.findViewById(R.id.product_detail);

		cellPhone = (ImageView) contentView.findViewById(R.id.cell_phone);

		buyButton = (ImageView) contentView.findViewById(R.id.pw_buy);
		shareButton = (ImageView) contentView.findViewById(R.id.pw_share);
	}

	private void initSlider() {
		DisplayMetrics dMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(dMetrics);
		ViewGroup.LayoutParams lp = slidePager.getLayoutParams();
		lp.width = dMetrics.widthPixels;
		// The slider fills the screen width at a 4:3 ratio. For example, a 1080 px wide display
		// gives 1080 * 3 / 4 = 810 px of height.
		lp.height = dMetrics.widthPixels * 3 / 4;
		slidePager.setLayoutParams(lp);
		// When the image array is null or empty, the slider and its dot pane are hidden and a
		// static placeholder image is shown in their place.
		if (product.getProduct_images() != null
				&& product.getProduct_images().length > 0) {
			List<String> productImages = Arrays.asList(product
					.getProduct_images());
			slidePager.setImages(imageLoader, displayOptions, productImages);

			// One blank FIT_XY ImageView is built per image URL, so the page count matches the URL
			// list passed to setImages.
			List<View> pageViews = new ArrayList<View>();
			for (int i = 0; i < productImages.size(); i++) {

				ImageView pageView = new ImageView(getActivity());

				pageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				pageView.setScaleType(ImageView.ScaleType.FIT_XY);
				pageViews.add(pageView);

			}
			// Passes the page views, 3000 and the bottom pane with the dot layout, dot id and
			// focused and normal dot drawables, so the pager can build one indicator per page.
			slidePager.init(getActivity(), pageViews, 3000, bottomPane,
					R.layout.slide_bottom_items, R.id.bottom_dot,
					R.drawable.dot_focus, R.drawable.dot_normal);

			slidePager.startAutoScroll();

		} else {
			slidePager.setVisibility(View.GONE);
			bottomPane.setVisibility(View.GONE);
			emptyImage.setVisibility(View.VISIBLE);
			emptyImage.setImageResource(R.drawable.emptydate);
		}
	}

	private void populateData() {
		// The slider is set up first, because its empty-image branch decides which views are
		// visible.
		initSlider();
		

		productName.setText(product.getProduct_name());

		productDesc.setText(product.getProduct_desc());
		// Html.fromHtml turns the font tag into a colored span, so only the amount and its unit
		// appear in the highlight color.
		productPrice.setText(Html.fromHtml("捐赠金额:"+"<font color=\"#ff5300\">" + product.getProduct_price() +  "元"+"</font>"));
		purchasedAmount.setText(Html.fromHtml("已累积 <font color=\"#ff5300\">" + product.getProduct_purchased_amount()+ "</font> 份爱心"));

		productDetail.setText(product.getProduct_note());

		messageNum.setText("爱心祝福(" +product.getProduct_comment_count() + ")");
		// Concatenating with an empty string turns the average star value into display text.
		ratingNum.setText("" + product.getProduct_avg_stars());
		ratingBar.setRating(product.getProduct_avg_stars());
		
		
		checkMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a login, the intent is built in the requireLogin callback, so it only
				// runs once login completes. Both branches send entity_id, product_id and
				// comment_type 4 to CommentsActivity.
				if (!MomentsManager.getInstance().hasLogined()) {
					// user needs to login if he or she enters
					// reviews page
					((BaseActivity) getActivity())
							.requireLogin(new OnCompleteListener() {

								@Override
								public void onComplete() {
									Intent intent = new Intent(context,
											CommentsActivity.class);
									if (product != null) {
										intent.putExtra(
												"entity_id",
												product.getProduct_entity().getEntity_id());
										 intent.putExtra("product_id", product.getProduct_id());
										intent.putExtra("comment_type", 4);
										startActivity(intent);
									}

								}
							});
				} else {
					Intent intent = new Intent(context, CommentsActivity.class);
					if (product != null) {
						intent.putExtra(
								"entity_id",
								product.getProduct_entity().getEntity_id());
						intent.putExtra("product_id", product.getProduct_id());
						intent.putExtra("comment_type", 4);
						startActivity(intent);
					}
				}
				
			}
		});
		
		// call the product phone.
		cellPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNum = product.getProduct_entity()
						.getEntity_cellphone();
				// A null or empty cellphone number shows a toast instead of dialing.
				if (TextUtils.isEmpty(phoneNum)) {
					showToast(getString(R.string.invalid_phone_num));
				} else {
					PhoneUtil.call(getActivity(), phoneNum);
				}
			}
		});
		
		// deal with buy button event
				buyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both branches end in logoutAndRestart(false) on the host, which is cast
						// to PublicWelfareDetailActivity, so this fragment must be hosted by that
						// activity. The login branch defers the call until login completes.
						if (!MomentsManager.getInstance().hasLogined()) {

							((BaseActivity) getActivity())
									.requireLogin(new OnCompleteListener() {

										@Override
										public void onComplete() {
											((PublicWelfareDetailActivity) getActivity())
													.logoutAndRestart(false);
										}
									});

						} else {
							((PublicWelfareDetailActivity) getActivity())
							.logoutAndRestart(false);
						}
					}
				});
				
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The share dialog gets fixed title, name, text and link strings, and nothing from
				// the product.
				showShareDialog("邀请朋友捐", "示例公益", "【查看有惊喜】慈善不是钱，是心，我因参与而快乐，期待有你! ", "http://www.welfare-app.example/charity/");
			}
		});
	}
	
	


}
