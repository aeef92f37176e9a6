/*
 * Shows up to four service images, each placed by its item's position string, from a page define
 * fetched through the page manager. requestPageDefine only fetches when given a newer time than
 * the last, and onError resets that time to 0 so the next call retries. A successful
 * get_page_define response goes to bindServices. That method loads each matched image, tags it
 * with the item's index and attaches a listener that posts the item's title and action path to the
 * application bus.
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
import com.wn.customer.R;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PageManager;

import customer.namevalue.NameValue;
import customer.page.NavigationItem;
import customer.page.PageDefine;

import java.lang.ref.WeakReference;

public class WNHomeServiceView extends RelativeLayout implements HttpCallback {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Time of the last fetch sent; requestPageDefine compares against it and onError resets it.
	 */
	private long lastRequestTime;
	private ImageView leftImage;
	private ImageView topRightImage;
	private ImageView bottomMiddleImage;
	private ImageView bottomRightImage;
    protected DisplayImageOptions displayOptions;
	private NavigationItem[] services;
	
	public WNHomeServiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.context = context;		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.layout_service_item_view, this, true);
		
		leftImage = (ImageView)inflatedView.findViewById(R.id.left_image);
		topRightImage = (ImageView)inflatedView.findViewById(R.id.top_right_image);
		bottomMiddleImage = (ImageView)inflatedView.findViewById(R.id.bottom_middle_image);
		bottomRightImage = (ImageView)inflatedView.findViewById(R.id.bottom_right_image);
		
     
        // No rounded displayer is set, and ImageScaleType.NONE decodes each image without scaling
        // it down.
        displayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.emptydate)
        .showImageForEmptyUri(R.drawable.emptydate)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE)
		.build();
	}

	public void requestPageDefine(PageManager pageManager,long requestTime, String pageName, String pageType, String pageKey){
		// With 0 stored, any positive time fetches; a repeat of the last time is skipped.
		if (lastRequestTime < requestTime){
			lastRequestTime = requestTime;
			pageManager.getPageDefine(pageName, pageType, pageKey, new WeakReference<HttpCallback>(this));
		}
	}

	@Override
	public void onStart2(String actionName) {
		
		
	}

	@Override
	public void onComplete(String actionName, Boolean succeed,
			String tagString, Object tagObject) {
		// A failed get_page_define leaves lastRequestTime as it was; only onError clears it.
		if (actionName.equalsIgnoreCase("get_page_define") && succeed){
			PageDefine pageDefine = (PageDefine)tagObject;
			bindServices(pageDefine);			
		}
	}


	@Override
	public void onError(String actionName, int errorCode) {
		this.lastRequestTime = 0;
		
	}
	
	private void bindServices(PageDefine pageDefine){
		services = pageDefine.datas;
		final NavigationItem[] current = services;
		// If two items share a position, the later one wins: with left, top-right, left, the left
		// image and its tag end up as item 2.
		for(int index = 0; index < services.length; index++){
			NavigationItem item = services[index];
			// Positions match case-insensitively, so LEFT also fits; each item needs a non-null
			// position, and an unknown position is skipped.
			if(item.position.equalsIgnoreCase("left")){
				ImageLoader.getInstance().displayImage(item.action_image, leftImage, displayOptions);;
				leftImage.setTag(Integer.valueOf(index));
				leftImage.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The array from this bind is used at click time, so a later bindServices
						// does not change which item an existing tag refers to.
						int index = (Integer)v.getTag();
						NavigationItem[] services = current;
						
						NavigationItem item = services[index];			        			
			        	NameValue nameValue = new NameValue(item.title, item.action_path);
			        	
			        	WNBaseApplication.getBus().post(nameValue);
						
					}
				});
			}else if(item.position.equalsIgnoreCase("top-right")){
				ImageLoader.getInstance().displayImage(item.action_image, topRightImage, displayOptions);;
				topRightImage.setTag(Integer.valueOf(index));
				topRightImage.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						NavigationItem[] services = current;
						
						NavigationItem item = services[index];			        			
			        	NameValue nameValue = new NameValue(item.title, item.action_path);
			        	
			        	WNBaseApplication.getBus().post(nameValue);
						
					}
				});
			}else if(item.position.equalsIgnoreCase("bottom-middle")){
				// A slot that no item names in this response keeps the image and listener from an
				// earlier bind, or whatever the layout gave it on the first bind.
				ImageLoader.getInstance().displayImage(item.action_image, bottomMiddleImage, displayOptions);;
				bottomMiddleImage.setTag(Integer.valueOf(index));
				bottomMiddleImage.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						NavigationItem[] services = current;
						
						NavigationItem item = services[index];			        			
			        	NameValue nameValue = new NameValue(item.title, item.action_path);
			        	
			        	WNBaseApplication.getBus().post(nameValue);
						
					}
				});
			}else if(item.position.equalsIgnoreCase("bottom-right")){
				ImageLoader.getInstance().displayImage(item.action_image, bottomRightImage, displayOptions);;
				bottomRightImage.setTag(Integer.valueOf(index));
				bottomRightImage.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						NavigationItem[] services = current;
						
						NavigationItem item = services[index];			        			
			        	NameValue nameValue = new NameValue(item.title, item.action_path);
			        	
			        	WNBaseApplication.getBus().post(nameValue);
						
					}
				});
			}
			
		}
	}

}
