/*
 * Shows one rounded image taken from the first item of a fetched page define, and posts that
 * item's title and action path to the application bus when tapped. requestPageDefine fetches only
 * for a time newer than the last, and onError clears that time so the next call retries. Items
 * after the first are kept in the field but never shown.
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
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PageManager;

import customer.namevalue.NameValue;
import customer.page.NavigationItem;
import customer.page.PageDefine;

import java.lang.ref.WeakReference;

public class WNNearLifeView extends RelativeLayout implements HttpCallback {
	private Context context;
	private LayoutInflater inflater;
	private ImageView lifeImage;
    protected DisplayImageOptions displayOptions;
	private NavigationItem[] items;
	private long lastRequestTime;
	
	public WNNearLifeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.context = context;		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.layout_near_life_item_view, this, true);
		lifeImage = (ImageView)inflatedView.findViewById(R.id.life_image);
     
        // Rounded corners, a placeholder while loading or for an empty URI, and caching in memory
        // and on disk.
        displayOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
		.showImageOnLoading(R.drawable.emptydate)
		.showImageForEmptyUri(R.drawable.emptydate)
		.cacheInMemory(true)
		.cacheOnDisk(true)		
		.build();
	}

	public void requestPageDefine(PageManager pageManager,long requestTime, String pageName, String pageType, String pageKey){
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
		if (actionName.equalsIgnoreCase("get_page_define") && succeed){
			PageDefine pageDefine = (PageDefine)tagObject;
			bindItem(pageDefine);			
		}
	}


	@Override
	public void onError(String actionName, int errorCode) {
		// Any positive time passed next will fetch again.
		this.lastRequestTime = 0;
		
	}
	
	private void bindItem(PageDefine pageDefine){
		items = pageDefine.datas;
		// An empty datas array leaves the image and any earlier listener as they were.
		if (items.length > 0){
			NavigationItem item = items[0];
			ImageLoader.getInstance().displayImage(item.action_image, lifeImage, displayOptions);;
			// The int is boxed to an Integer, matching the cast in onClick.
			lifeImage.setTag(0);
			lifeImage.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					
					// Read from the items field at tap time, so a later bind changes which item a
					// tap posts.
					NavigationItem item = items[index];			        			
		        	NameValue nameValue = new NameValue(item.title, item.action_path);
		        	
		        	WNBaseApplication.getBus().post(nameValue);
					
				}
			});
		}
			
	}
	
}
