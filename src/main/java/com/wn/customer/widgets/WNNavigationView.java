/*
 * Fetches a page define through the page manager and shows its items in an expanded grid through
 * NavigationAdapter. requestPageDefine only fetches for a time newer than the last one, and
 * onError resets that time to 0 so a later call retries. Each successful get_page_define response
 * replaces both the adapter and the item listener.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.wn.customer.R;
import com.wn.customer.fragments.homepage.NavigationAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PageManager;
import com.wn.wnbase.widgets.ExpandableHeightGridView;

import customer.namevalue.NameValue;
import customer.page.NavigationItem;
import customer.page.PageDefine;

import java.lang.ref.WeakReference;

/**
 * Grid of navigation entries from a page define. Tapping an entry posts its title and action path
 * to the event bus.
 */
public class WNNavigationView extends RelativeLayout  implements HttpCallback {
	private Context context;
	private LayoutInflater inflater;
	private ExpandableHeightGridView gridView;

	/**
	 * Highest request time fetched so far; it is 0 before any fetch and after an error.
	 */
	private long lastRequestTime;
	private NavigationItem[] items;

	private NavigationAdapter gridAdapter;
	
	public WNNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.layout_home_navigation_item_cell, this, true);
		
		gridView = (ExpandableHeightGridView)inflatedView.findViewById(R.id.navigation_grid_view);
        gridView.setExpanded(true);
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
		// Other actions and failed responses are ignored.
		if (actionName.equalsIgnoreCase("get_page_define") && succeed){
			PageDefine pageDefine = (PageDefine)tagObject;
			bindItems(pageDefine);			
		}
	}


	@Override
	public void onError(String actionName, int errorCode) {
		// Clearing the time lets the next requestPageDefine fetch with any positive time.
		this.lastRequestTime = 0;
		
	}
	
	private void bindItems(PageDefine pageDefine){
		// The adapter and the click listener use this same array, so a grid position maps straight
		// to an item; position 2 posts items[2].
		items = pageDefine.datas;
		gridAdapter = new NavigationAdapter(this.context,items);		
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NavigationItem item = items[position];
				NameValue nameValue = new NameValue(item.title, item.action_path);
				WNBaseApplication.getBus().post(nameValue);
			}
		});
	}
}
