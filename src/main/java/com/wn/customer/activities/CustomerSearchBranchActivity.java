/*
 * Lists the branches of one merchant, named by the entity_id extra, and shows its ads in a banner.
 * On create it takes coordinates and city from the session's current address, or from
 * LocationTracker when none is set, and sends one searchBranch request. The response appends
 * branches to the list behind BranchAdapter and feeds ads to the banner. Tapping a row opens
 * CustomerEntityActivity. Tapping a banner posts a NameValue on the app's Otto bus. This activity
 * receives that event in PageAction while it is registered, from onResume to onStop, and hands it
 * to CustomerApplication.openLink.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.customer.application.CustomerApplication;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.widgets.SlideBannerView;

import customer.account.AppSession;
import customer.namevalue.NameValue;
import customer.catalog.BranchListResponse;
import customer.catalog.EntityAd;
import customer.catalog.EntityBrief;
import com.squareup.otto.Subscribe;
import customer.config.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerSearchBranchActivity extends BaseActivity implements HttpDataManager.HttpCallback {
	
    /**
     * Built once in onCreate and shared by the banner and the list rows: rounded corners, a
     * placeholder while loading or for an empty URI, and caching in memory and on disk.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;	
	private ListView branchList;
	private BranchAdapter adapter;
	/**
	 * Only ever appended to. BranchAdapter reads this list directly, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<EntityBrief> branchEntities = new ArrayList<EntityBrief>();
	/**
	 * Ads kept for setupBanner; like the branch list, it is only appended to.
	 */
	private List<EntityAd> entityAds = new ArrayList<EntityAd>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		String entityName = getIntent().getStringExtra("entity_name");
		// Falls back to a fixed title when the entity_name extra is missing or empty.
		setTitle(TextUtils.isEmpty(entityName) ? "品牌商户" : entityName);
		setContentView(R.layout.activity_search_branch);
	    imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
        	.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
            .showImageOnLoading(R.drawable.emptydate)
            .showImageForEmptyUri(R.drawable.emptydate)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();		
		// Must run after setContentView, since it looks up the brandList view.
		setupList();
		FindOutManager request = new FindOutManager(getLifecycleTracker());
		String entityId = getIntent().getStringExtra("entity_id");
		double lat;
		double lng;
		String city;
		// first use address manager address, if there is no address info, use location info
        if (AppSession.getInstance().currentAddressInfo != null) {
        	lat = AppSession.getInstance().currentAddressInfo.getLat();
			lng = AppSession.getInstance().currentAddressInfo.getLng();
			city = AppSession.getInstance().currentAddressInfo.getCityName();
		} else {
			lat = LocationTracker.getInstance().getLatitude();
			lng = LocationTracker.getInstance().getLongitude();
			city = LocationTracker.getInstance().getCity();
		}	
		request.searchBranch(entityId, lat, lng, city, new WeakReference<HttpDataManager.HttpCallback>(this));
	}	

	/**
	 * Otto calls this for each posted NameValue while the activity is registered; the name and
	 * value are forwarded unchanged to openLink.
	 */
	@Subscribe
	public void PageAction(NameValue nameValue) {
		((CustomerApplication)WNBaseApplication.getInstance()).openLink(this, nameValue.getName(), nameValue.getValue());
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		WNBaseApplication.getBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Registration starts in onResume. The empty catch absorbs the exception Otto throws
			// when unregistering an object that is not registered.
			WNBaseApplication.getBus().unregister(this);
		} catch (Exception e) {
		}
	}

	private void setupList() {
		branchList = (ListView) findViewById(R.id.brandList);
		adapter = new BranchAdapter();
		branchList.setAdapter(adapter);
		branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
					Intent intent = new Intent(CustomerSearchBranchActivity.this, CustomerEntityActivity.class);
					// The branch id arrives as a string but is sent as an Integer extra; a
					// non-numeric id throws NumberFormatException here.
					intent.putExtra("entity_id", Integer.valueOf(branchEntities.get(position).getEntity_id()));
					CustomerSearchBranchActivity.this.startActivity(intent);
			}
		});
	}
	
	@Override
	public void onStart2(String requestName) {

	}

	@Override
	public void onComplete(String requestName, Boolean success, String errorMessage, Object result) {
		if (requestName.equalsIgnoreCase("entity_searchbranch")) {
			if (success) {
				BranchListResponse response = (BranchListResponse) result;
				// Branches are appended rather than replaced. A null or empty array leaves the
				// list untouched and skips the refresh.
				if (response.branch_entities != null && response.branch_entities.length > 0) {
					Collections.addAll(branchEntities, response.branch_entities);
					adapter.notifyDataSetChanged();
				}
				// The banner is built only when at least one ad arrived.
				if (response.entity_ads != null && response.entity_ads.length > 0) {
					Collections.addAll(entityAds, response.entity_ads);
					setupBanner();
				}
			} else {
				// Uses a fixed fallback message when the server gave none.
				showToast(TextUtils.isEmpty(errorMessage) ? "数据获取失败" : errorMessage);
			}
		}
	}

	@Override
	public void onError(String requestName, int statusCode) {
	}
	
    /**
     * Sizes the banner to the full screen width with a 320:116 aspect ratio, then shows the first
     * action image of each ad.
     */
    private void setupBanner() {
        if (entityAds != null) {
            SlideBannerView mBannerView = (SlideBannerView) findViewById(R.id.slide_banner);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ViewGroup.LayoutParams layoutParams = mBannerView.getLayoutParams();
            layoutParams.width = dm.widthPixels;
            // Integer arithmetic; for example, a 1080 px wide screen gives 1080 * 116 / 320 = 391
            // px.
            layoutParams.height = dm.widthPixels * 116 / 320;
            mBannerView.setLayoutParams(layoutParams);
            
            List<String> bannerImages = new ArrayList<String>();
            final List<EntityAd> bannerAds = new ArrayList<EntityAd>();
            // Ads without an action image are skipped. bannerAds is filled in the same order as
            // bannerImages, so a banner position maps straight back to its ad.
            for (EntityAd entityAd : entityAds) {
                if (entityAd.getAction_image() != null && entityAd.getAction_image().length > 0) {
                	bannerImages.add(entityAd.getAction_image()[0]);
                	bannerAds.add(entityAd);
                }
            }
            
            mBannerView.setBannerImages(bannerImages, imageLoader, displayOptions);
            mBannerView.setOnBannerItemClickListener(new SlideBannerView.OnBannerItemClickListener() {
                @SuppressWarnings("synthetic-access")
                public void onItemClick(int position) {
                	// The clicked ad's title and action content travel on the bus as a NameValue
                	// and reach PageAction above.
                	EntityAd entityAd = bannerAds.get(position);
                	NameValue nameValue = new NameValue(entityAd.getTitle(), entityAd.getAction_content());
                	WNBaseApplication.getBus().post(nameValue);
                }
            });
        }
    }	
	
	/**
	 * Adapts branchEntities to rows; the item id is just the row position.
	 */
	private class BranchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return branchEntities == null ? 0 : branchEntities.size();
		}

		public EntityBrief getEntity(int position) {
			return branchEntities.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getEntity(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EntityViewHolder holder;
			// Reuses recycled rows; each row's holder is kept in its tag, so the view lookups
			// happen only once per row.
			if (convertView == null) {
				convertView = LayoutInflater.from(CustomerSearchBranchActivity.this).inflate(R.layout.item_entity_search_branch, null);
				holder = new EntityViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (EntityViewHolder) convertView.getTag();
			}
			holder.bind(getEntity(position));
			return convertView;
		}
	
	}
	
	/**
	 * Caches the child views of one row so bind can fill them without repeated findViewById calls.
	 */
	private class EntityViewHolder {
		
		private final ImageView imageView;
		private final TextView nameView;
		private final TextView categoryView;
		private final RatingBar ratingBar;
		private final TextView scoreView;
		private final TextView followView;
		private final TextView distanceView;

		public EntityViewHolder(View view) {

			imageView = (ImageView) view.findViewById(R.id.entity_image);
			nameView = (TextView) view.findViewById(R.id.entity_name);
			categoryView = (TextView) view.findViewById(R.id.entity_category);
			ratingBar = (RatingBar) view.findViewById(R.id.entity_stars);
			scoreView = (TextView) view.findViewById(R.id.entity_score);
			followView = (TextView) view.findViewById(R.id.entity_follow);
			distanceView = (TextView) view.findViewById(R.id.entity_distance);	
		}

		private void bind(EntityBrief entity) {
			// Shows the normal-size variant of the entity's first image, or the placeholder when
			// there is none.
			if (entity.getEntity_images() != null && entity.getEntity_images().length > 0) {
				imageLoader.displayImage(entity.getEntity_images()[0].getImg_normal(), imageView, displayOptions);
			}else {
				imageView.setImageResource(R.drawable.emptydate);
			}
			nameView.setText(entity.getEntity_name());
			String category = AppConfig.categoryNameFromCode(entity.getEntity_category());
			// Visibility is set explicitly in both branches because a recycled row may have been
			// hidden for an earlier entity.
			if (TextUtils.isEmpty(category)) {
				categoryView.setVisibility(View.GONE);
			} else {
				categoryView.setVisibility(View.VISIBLE);
				categoryView.setText(category);
			}
			// The average-stars string is parsed as a float for the bar; a non-numeric value
			// throws NumberFormatException.
			ratingBar.setRating(Float.valueOf(entity.getEntity_avg_stars()));
			scoreView.setText(entity.getEntity_avg_stars());
			followView.setText(entity.getEntity_follow_count());
			distanceView.setText(entity.getEntity_distance());
		}
	
    }	
	
}
