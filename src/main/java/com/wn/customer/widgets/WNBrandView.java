/*
 * Fills seven brand logo slots from a brand search and turns each filled slot into a tap target
 * that posts a NameValue to the application bus. loadBrands starts the search with this view as a
 * weakly held callback. onComplete tells the registered listener whether any brands came back and,
 * if so, bindBrands fills the slots and shows or hides the six dividers to match. A tap on the
 * all-brands area posts a fixed brand listing path.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;

import customer.catalog.BrandEntity;
import customer.catalog.BrandSearchResult;
import customer.namevalue.NameValue;

import java.lang.ref.WeakReference;

public class WNBrandView extends RelativeLayout implements HttpCallback {
     
    private DisplayImageOptions displayOptions;
    /**
     * Called from onComplete without a null check, so it must be set before a successful brand
     * search returns.
     */
    private OnHaveDataListener dataListener;
    
    private ImageView[] brandImages;
    private View[]      dividers;
    private BrandEntity[] entities;
    
    private LinearLayout allBrandLayout;
    
    public interface OnHaveDataListener{
    	public void onHaveData(final boolean hasData);
    }
     
    public WNBrandView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
 
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View inflatedView = inflater.inflate(R.layout.layout_brand_view, this, true);
        allBrandLayout = (LinearLayout) inflatedView.findViewById(R.id.all_brand);
        
        // Seven slots and six dividers match the layout's ids; the 7 passed in loadBrands matches
        // the slot count, and bindBrands ignores any entities past the seventh.
        brandImages = new ImageView[7];
        brandImages[0] = (ImageView)inflatedView.findViewById(R.id.brand0);
        brandImages[1] = (ImageView)inflatedView.findViewById(R.id.brand1);
        brandImages[2] = (ImageView)inflatedView.findViewById(R.id.brand2);
        brandImages[3] = (ImageView)inflatedView.findViewById(R.id.brand3);
        brandImages[4] = (ImageView)inflatedView.findViewById(R.id.brand4);
        brandImages[5] = (ImageView)inflatedView.findViewById(R.id.brand5);
        brandImages[6] = (ImageView)inflatedView.findViewById(R.id.brand6);
        
        dividers = new View[6];
        dividers[0]  = (View) inflatedView.findViewById(R.id.view0);
        dividers[1]  = (View) inflatedView.findViewById(R.id.view1);
        dividers[2]  = (View) inflatedView.findViewById(R.id.view2);
        dividers[3]  = (View) inflatedView.findViewById(R.id.view3);
        dividers[4]  = (View) inflatedView.findViewById(R.id.view4);
        dividers[5]  = (View) inflatedView.findViewById(R.id.view5);
        
        
        // No placeholder is configured, so bindBrands sets the empty-logo image itself.
        displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)		
		.build();    
        
    }
    
    public void setOnHaveDataListener(OnHaveDataListener dataListener) {
		this.dataListener = dataListener;
	}

    public void loadBrands(FindOutManager manager, String entity_id) {
    	manager.searchBrand(0, 7, entity_id, new WeakReference<HttpCallback>(this));
	}

	@Override
	public void onStart2(String actionName) {
		
	}

	@Override
	public void onComplete(String actionName, Boolean succeed,
			String tagString, Object tagObject) {
		 // Failed responses are ignored, and the listener is not called for them.
		 if (actionName.equalsIgnoreCase("entity_searchbrand") && succeed)
	        {
	        	 BrandSearchResult result = (BrandSearchResult)tagObject;
	        	 
	       		if(result.getEntities() != null && result.getEntities().length > 0)
	       		{
	          		// The listener is told before the slots are filled.
	          		this.dataListener.onHaveData(true);
	       			
	       			bindBrands(result);			
	       		}
	       		else
	       		{
	          		this.dataListener.onHaveData(false);
	       		}
	        }
	}

	@Override
	public void onError(String actionName, int errorCode) {
		
	}
	
	private void bindBrands(BrandSearchResult result)
	{
		allBrandLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NameValue nameValue = new NameValue("品牌商户","brand_entity/0");
		        		WNBaseApplication.getBus().post(nameValue);
					}
				});
		entities = result.getEntities();
		
		// Every slot is visited, so slots filled by a longer earlier result are cleared and made
		// unclickable.
		for(int index = 0; index < 7; index++)
		{
			if(index < entities.length){
				// Captured per slot, so each listener posts its own entity; for id 12 and brand
				// type 3 the path is brand_entity/12/3.
				final BrandEntity entity = entities[index];
				if(TextUtils.isEmpty(entity.getEntity_logo())){
					brandImages[index].setImageResource(R.drawable.emptydate);
				}else{
					ImageLoader.getInstance().displayImage(entity.getEntity_logo(), brandImages[index], displayOptions);
				}
				
				brandImages[index].setClickable(true);
				brandImages[index].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NameValue nameValue = new NameValue(entity.getEntity_name(),"brand_entity/" + entity.getEntity_id() + "/" + entity.getEntity_brand_type());
		        		WNBaseApplication.getBus().post(nameValue);
					}
				});
			}
			else
			{
				brandImages[index].setClickable(false);
				brandImages[index].setImageDrawable(null);
			}
			
			// Dividers 0 to 2 follow slots 0 to 2, dividers 3 to 5 follow slots 4 to 6, and slot 3
			// drives none. With 5 entities, dividers 0, 1, 2 and 3 show while 4 and 5 are hidden.
			if(index <= 2 ){
				if(index >= entities.length )
					dividers[index].setVisibility(View.GONE);
				else
					dividers[index].setVisibility(View.VISIBLE);
			}
			
			if(index >= 4){
				if(index >= entities.length )
					dividers[index - 1].setVisibility(View.GONE);
				else
					dividers[index - 1].setVisibility(View.VISIBLE);
			}
		}
	}
}
