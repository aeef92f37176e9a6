/*
 * Shows an auto-scrolling carousel of rounded ad images, and posts a navigation event when an ad
 * is tapped. A caller passes a page manager and a request time to requestAd. The fetch only goes
 * out when that time is newer than the last one used, and onError resets the stored time so the
 * next call retries. A successful get_ad response flows through onComplete into populateAds, which
 * builds one page per ad, and bindAdapter then attaches the pager and the indicator. A tap posts a
 * NameValue of the ad's title and action path to the application bus.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.customer.fragments.homepage.AdCarouselAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PageManager;
import com.wn.wnbase.widgets.autoscrollviewpager.AutoScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import customer.namevalue.NameValue;
import customer.page.AdResult;
import customer.page.PageAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdCarouselView extends RelativeLayout implements HttpCallback {

	private Context context;
	private LayoutInflater inflater;
	private AutoScrollViewPager viewPager;
	private CirclePageIndicator indicator;
    protected DisplayImageOptions displayOptions;
    private long requestTime;
	
	private AdCarouselAdapter adapter;
	private PageAd[] pageAds;
	
	public AdCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		this.context = context;		
		// Built once and shared by every ad image: rounded corners from the tiny corner radius
		// dimension, a placeholder while loading or for an empty URI, and caching in memory and on
		// disk.
		displayOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
		.showImageOnLoading(R.drawable.emptydate)
		.showImageForEmptyUri(R.drawable.emptydate)
		.cacheInMemory(true)
		.cacheOnDisk(true)		
		.build();
		
	    inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View inflatedView = inflater.inflate(R.layout.layout_ad_carousel, this, true);
	    viewPager = (AutoScrollViewPager) inflatedView.findViewById(R.id.ad_carousel);	    
	    viewPager.startAutoScroll();	    
	    viewPager.setInterval(3000);
	    viewPager.setAutoScrollDurationFactor(8);
	    
	    indicator = (CirclePageIndicator) inflatedView.findViewById(R.id.ad_carousel_indicator);
	}

	private void bindAdapter(){
		// An empty ad list leaves the pager and indicator on whatever adapter they had, so a
		// successful but empty response does not clear ads already shown.
		if(adapter != null && adapter.getCount() > 0){
			viewPager.setAdapter(adapter);
			indicator.setViewPager(viewPager);
		}	
	}
	
	public void requestAd(PageManager pageManager,long requestTime, String pageName, String pageKey){
		// The stored time starts at 0, so the first positive time always fetches; with 100 stored,
		// a call with 100 is skipped and one with 101 fetches.
		if (this.requestTime < requestTime){
			this.requestTime = requestTime;
			pageManager.getAd(pageName, pageKey, new WeakReference<HttpCallback>(this));
		}
	}
	
	
	@Override
	public void onStart2(String actionName) {
		
	}

	@Override
	public void onComplete(String actionName, Boolean succeed,
			String tagString, Object tagObject) {
		if (actionName.equalsIgnoreCase("get_ad") && succeed) {
			AdResult adResult = (AdResult)tagObject;
			populateAds(adResult);
			
		}
	}

	@Override
	public void onError(String actionName, int errorCode) {
		// Resetting to 0 lets the next requestAd with any positive time fetch again.
		this.requestTime = 0;
	}
	
	private void populateAds(AdResult adResult){
		pageAds = adResult.getPageAds();
		
	    ArrayList<View> views = new ArrayList<View>();
	    for(int index = 0; index < pageAds.length; index++){
	    	PageAd ad = pageAds[index];
	    	
	    	View inflatedView = inflater.inflate(R.layout.page_ad_layout, null);
	    	ImageView imageView = (ImageView) inflatedView
	    			.findViewById(R.id.ad_image);
	    	
	    	imageView.setTag(Integer.valueOf(index));
	    	imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    	
	    	ImageLoader.getInstance().displayImage(ad.action_image, imageView,
					displayOptions);
	    	
	    	imageView.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					// The tag gives the ad's position, looked up in pageAds at tap time;
					// populateAds replaces the pages and the array together, so they stay in step.
					int index = (Integer)v.getTag();
					
					PageAd ad = pageAds[index];			        			
	        		NameValue nameValue = new NameValue(ad.title, ad.action_path);
	        		WNBaseApplication.getBus().post(nameValue);
	        		
				}
			});
	    	
	    	views.add(inflatedView);
	    }
	    
	    adapter = new AdCarouselAdapter(views);	    
	    bindAdapter();
	}
}
