/*
 * Shows up to five commodities from a search by latitude and longitude in a grid behind a header
 * cell, each cell with a live countdown. requestSeckill fetches only for a newer time. onComplete
 * passes a successful result to bindSeckill, which sets the adapter and click handling and starts
 * the countdown. The countdown runs on the handler given through setHandler: countdownTask
 * recomputes each commodity's state, updates the visible cells and reposts itself every 1000 ms.
 * startCountdown, stopCountdown and the attach and detach callbacks keep a single chain of that
 * task pending. Taps post a NameValue to the application bus.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.fragments.homepage.SeckillGridAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.ExpandableHeightGridView;

import customer.catalog.SeckillCommoditiesResult;
import customer.catalog.SeckillCommodity2;
import customer.namevalue.NameValue;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class WNNewUserView extends RelativeLayout implements HttpCallback {
	private Context context;
	private LayoutInflater inflater;
	
	private long lastRequestTime;
	private SeckillCommodity2[] seckillItems;
	private Handler externalHandler;
	/**
	 * Only this handler runs the countdown; while it is null nothing ticks, so setHandler must
	 * come before binding for the countdown to start at that point.
	 */
	private Handler handler;

	private ExpandableHeightGridView gridView;
	private SeckillGridAdapter seckillAdapter;
	
	public WNNewUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.layout_seckill_item_view, this, true);
		
		gridView = (ExpandableHeightGridView)inflatedView.findViewById(R.id.seckill_grid_view);
        gridView.setExpanded(true);
	}

	public void setHandler(Handler handler){
		this.externalHandler = handler;
		this.handler = handler;
	}
	
	public void requestSeckill(FindOutManager manager, long requestTime, String lng, double latitude, double longitude, String range){
		if (this.lastRequestTime < requestTime){
			this.lastRequestTime = requestTime;
			manager.findNearbySecondKillCommodityV2(0, latitude, longitude, range, true, new WeakReference<HttpCallback>(this));
		} else if (seckillItems != null) {
			// The shared handler's work is dropped whenever the home list changes, so the ticking
			// for the items already bound is started again.
			startCountdown();
		}
	}
	
	@Override
	public void onStart2(String actionName) {
		
	}

	@Override
	public void onComplete(String actionName, Boolean succeed,
			String tagString, Object tagObject) {
		if(actionName.equalsIgnoreCase("find_nearby_second_kill_commodity_v2") && succeed){
			SeckillCommoditiesResult result = (SeckillCommoditiesResult)tagObject;
			bindSeckill(result);
		}
	}

	@Override
	public void onError(String actionName, int errorCode) {
		this.lastRequestTime = 0;
		
	}
	
	private void bindSeckill(SeckillCommoditiesResult result){
		// Caps the list at five: 8 entities give 5 items, and 3 give 3.
		int count = 5;
		if (count > result.getEntities().length){
			count = result.getEntities().length;
		}
		
		seckillItems = new SeckillCommodity2[count];
		for(int index = 0; index < count; index++){
			seckillItems[index] = result.getEntities()[index];
		}
		seckillAdapter = new SeckillGridAdapter(this.context,seckillItems, true);
		gridView.setAdapter(seckillAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header cell and posts the fixed category path; item cells are
				// shifted by one, so position 3 posts seckillItems[2].
				if (position == 0){
					NameValue nameValue = new NameValue("新用户专享", "entity_category/-1");
					WNBaseApplication.getBus().post(nameValue);
				} else{
					SeckillCommodity2 seckillCommodity = seckillItems[position - 1];
		        	NameValue nameValue = new NameValue("新用户专享", "seckill/" + seckillCommodity.getSeckill_comm_id());		        	
		        	WNBaseApplication.getBus().post(nameValue);
				}
			}
		});
		
		startCountdown();
	}
	
	private void startCountdown(){
		// Removing first means that repeated starts, from binds, re-requests or reattaching, never
		// leave two chains that each repost every second.
		this.stopCountdown();
		if (this.handler != null){
			this.handler.post(this.countdownTask);
		}
	}
	
	private void stopCountdown(){
		if (this.handler != null){
			this.handler.removeCallbacks(this.countdownTask);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only restarts when items are bound; onDetachedFromWindow stopped it.
		if (seckillItems != null) {
			startCountdown();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopCountdown();
		super.onDetachedFromWindow();
	}

	private Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			// A local copy, so a rebind during the run does not swap the array in the middle of
			// the loop.
			SeckillCommodity2[] commodities = seckillItems;
			if (commodities != null && gridView != null){
				for(int index = 0; index < commodities.length; index++){
					
					SeckillCommodity2 commodity = commodities[index];

			        Date today = new Date(); 
			        long current = DateUtil.toMillis(today);
			        // An empty time gives 0, so a missing start counts as already started and a
			        // missing end as already ended.
			        long startTime = toTimeMillis(commodity.getSeckill_comm_purchase_start_time(), false);
			        long endTime = toTimeMillis(commodity.getSeckill_comm_purchase_end_time(), false);
			        
			        // At 10:00 with a 10:30 start the state is 0; between start and end it is 1;
			        // after the end it is 2, and the panel is hidden.
			        if (current < startTime){
			            commodity.setProcessState(0);
			        } else if (current > endTime){
			            commodity.setProcessState(2);
			        } else {
			            commodity.setProcessState(1);
			        }
			      		        
			        int firstPosition = gridView.getFirstVisiblePosition();
			        // the first grid cell is the header, so item views start at position 1
			        int position = index + 1 - firstPosition;			        
			        // Cells off screen have no child here, since getChildAt returns null outside
			        // its range; with first visible position 2, item 3 is child 2, while item 0
			        // maps to -1 and is skipped.
			        View itemView = gridView.getChildAt(position);
			        if (itemView != null){
			        	LinearLayout timePanel = (LinearLayout)itemView.findViewById(R.id.product_time_panel);
			        	TextView textLabel = (TextView) itemView.findViewById(R.id.product_time_hint);
			            TextView timeLabel = (TextView) itemView.findViewById(R.id.product_time_label);
			            if (timePanel != null){
			            	timePanel.setVisibility(View.VISIBLE);
			            	switch (commodity.getProcessState())
				            {
				                case 0:
				                {
				           
				                    textLabel.setText("距开始:");
				                    
				                    int[] timeArray = TimeUtil.getTimeDifference(current, startTime);
				                
				                    // Elements 1 to 3 of the difference array are shown as three
				                    // two-digit fields; element 0 is not shown.
				                    String styledTime = String.format("%02d:%02d:%02d", timeArray[1], timeArray[2], timeArray[3]);
				                    timeLabel.setText(styledTime);
				                    break;
				                }
				
				                case 1:
				                {
				                    textLabel.setText("距结束:");
				                    
				                    int[] timeArray = TimeUtil.getTimeDifference(current, endTime);
				                    
				                    String styledTime = String.format("%02d:%02d:%02d", timeArray[1], timeArray[2], timeArray[3]);
				                    timeLabel.setText(styledTime);
				            
				                    break;
				                }
				
				                case 2:
				                {
				                    timePanel.setVisibility(View.INVISIBLE);
				                    
				                    break;
				                }
				            }
			            }
			            
			      
			        }
				}
			}
			
            // Reposts itself unconditionally; within this class only the removeCallbacks in
            // stopCountdown ends the chain.
            handler.postDelayed(this, 1000);
			
		}
	};

	/**
	 * Turns an hour:minute string into today's date at that hour and minute with seconds 0;
	 * "09:30" gives today at 09:30:00, and an empty string gives 0.
	 */
	private long toTimeMillis(String strTime, boolean tomorrow)
    {
        long millis;
        if (TextUtils.isEmpty(strTime))
        {
            millis = 0;
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            String[] arrStrTime = strTime.split(":");
            int hour = Integer.parseInt(arrStrTime[0]);
            int minute = Integer.parseInt(arrStrTime[1]);
            int addition = tomorrow ? 1 : 0;
            // With tomorrow true the day is advanced by one, and the lenient Calendar rolls a
            // month-end date into the next month.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + addition, hour, minute, 0);
            millis = calendar.getTimeInMillis();
        }
        return millis;
    }
}
