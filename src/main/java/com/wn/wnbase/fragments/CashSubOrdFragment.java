/*
 * Lets the user order a single product, either for pickup or for delivery, and shows its price,
 * the chosen quantity and the total. The product arrives as a fragment argument and is kept, with
 * the quantity, fulfilment type, address id and total, in a state object that every handler reads
 * and writes. refreshView recomputes the displayed price and total after each quantity change and
 * on resume, and in delivery mode asks the account manager for the saved addresses. HTTP callbacks
 * toggle a loading overlay, fill in the default address, and on a successful purchase open the
 * trade screen. Submitting hands an order entity to the cart confirmation screen.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.cart.EntityProduct;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeStatusResult;
import customer.catalog.ProductInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Fragment for ordering a spot product, either delivered to the door or
 * picked up at the merchant.
 */
public class CashSubOrdFragment extends BaseFragment implements HttpDataManager.HttpCallback {
	
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private CashCommodityManager requestManager;
    private CommonAccountManager addressManager;
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    private Button amountButton;
    private Button addButton;
    private Button subButton;
    private TextView nameView;
    private TextView priceView;
    private ImageView pictureView;
    private Button submitButton;
    private TextView charge;
    private TextView descView;
    private TextView purchaseGoodsView;
    private TextView quantityView;
    private TextView pickupType; 
    private TextView addressType; 
    private TextView totalPrice;
    private StateView stateLayout;
    
    /**
     * Order data kept in the fragment's state object rather than in fields. type is 1 for
     * delivery, which refreshView charges for and needs an address for, and 0 otherwise; addressID
     * stays null until a default address is found; totalPrice includes the delivery charge when
     * one applies.
     */
    private static class CashSubOrdState extends FragmentState {
    	private ProductInfo wnCashCommodity;
    	private int orderAmount;
    	private int type;
        private String addressID;
    	private BigDecimal totalPrice;

    }

    /**
     * The product is stored under "cashOrder", the same key onCreate reads it back from.
     */
    public static CashSubOrdFragment newInstance(ProductInfo spotproduct) {
    	CashSubOrdFragment fragment = new CashSubOrdFragment();
		Bundle bundle = new Bundle();
        bundle.putSerializable("cashOrder", spotproduct);
        fragment.setArguments(bundle);
        return fragment;
    }

    public CashSubOrdState getOrderState() {
        return (CashSubOrdState) getState();
    }
    
    @Override
	protected FragmentState createState() {
		return new CashSubOrdState();
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		addressManager = new CommonAccountManager(getManagerContext());
		// Pictures use rounded corners of this size and show the placeholder both while loading
		// and when the URL is empty.
		final int cornerRadius = getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius);
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(cornerRadius))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

		requestManager = new CashCommodityManager(new TaskState());
		
		// Initial values are set only on a first creation; on a restore the state object is left
		// as it is. The type comes from the product's shipping flag, and the quantity starts at 1.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getOrderState().wnCashCommodity = (ProductInfo) getArguments().getSerializable("cashOrder");
			}
			getOrderState().type = com.wn.wnbase.util.NumberUtils.toInt(getOrderState().wnCashCommodity.getProduct_is_shipping());
			getOrderState().orderAmount = 1;

		}
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cash_commodity_order, container, false);
		stateLayout = new StateView(getActivity(), (RelativeLayout)rootView.findViewById(R.id.content_view));
		// The overlay starts in its idle state and switches to loading only while an address
		// request runs.
		stateLayout.setState(StateView.State.STATE_NULL);
		bindViews(rootView);
		return rootView;
	}
    
    /**
     * At zero or below only the minus button turns grey; above zero both buttons are set to their
     * blue images.
     */
    private void updateAmountButtons(int amount){
        if(amount<=0){
        	Drawable drawable = getResources().getDrawable(R.drawable.find_sub_grey);
			subButton.setBackgroundDrawable(drawable);
        }else{
        	Resources res = getResources();
            Drawable drawable = res.getDrawable(R.drawable.find_sub_blue);
			subButton.setBackgroundDrawable(drawable);
			drawable = res.getDrawable(R.drawable.find_add_blue);
			addButton.setBackgroundDrawable(drawable);
        }
	}
    
    private void bindViews(View rootView){
        
        purchaseGoodsView = (TextView) rootView.findViewById(R.id.purchase_goods);
		nameView = (TextView) rootView.findViewById(R.id.cash_name);
		descView = (TextView) rootView.findViewById(R.id.cash_desc);
		priceView = (TextView) rootView.findViewById(R.id.purchase_price);
		pictureView = (ImageView) rootView.findViewById(R.id.picture);
		quantityView = (TextView) rootView.findViewById(R.id.purchase_quantity);
		amountButton = (Button) rootView.findViewById(R.id.cash_order_amount);
		addButton = (Button) rootView.findViewById(R.id.cash_order_account_add);
		subButton = (Button) rootView.findViewById(R.id.cash_order_account_sub);
		charge = (TextView) rootView.findViewById(R.id.charge);
		totalPrice = (TextView) rootView.findViewById(R.id.total_price);
        
        pickupType = (TextView) rootView.findViewById(R.id.tv_pickup_self);
        // Indexed by the state's type, so type 0 picks the first label and type 1 the delivery
        // label that refreshView's charging logic assumes.
        String []pickupStrings = {"上门自提","送货上门"};
        pickupType.setText(pickupStrings[getOrderState().type]);
        addressType = (TextView) rootView.findViewById(R.id.delivery_address_type);
        submitButton = (Button) rootView.findViewById(R.id.cash_order_submit);
        
        loadProductImage();
        
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product amount is parsed as the available stock and caps the quantity. With
                // stock 5 and a quantity of 5, the tap leaves the quantity unchanged and shows the
                // limit message.
                int total = Integer.valueOf(getOrderState().wnCashCommodity.getProduct_amount());
                if(getOrderState().orderAmount<total){
                	getOrderState().orderAmount+=1;
                	refreshView();
            	}else{
            		amountButton.setText(""+total);
            		showMessage(getString(R.string.order_product_zero));
            	}
            }
        });

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is clamped at 0 instead of going negative; refreshView then
                // disables submit because nothing is being ordered.
                getOrderState().orderAmount -= 1;
                if(getOrderState().orderAmount<0){
                	getOrderState().orderAmount = 0;
                }
                refreshView();
            }
        });

    
        addressType.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(getActivity(), AccountDeliveryAddressActivity.class);
        		// Opens the address list in choose mode with request code 100.
        		intent.putExtra("choose_address", 1);
        		startActivityForResult(intent, 100);
        		
        	}
        });
        
        
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Submit is disabled on the first tap to block repeat orders; refreshView enables
            	// it again on resume when the quantity is above zero.
            	submitButton.setEnabled(false);
            	// The chosen count and the total last computed by refreshView, including any
            	// delivery charge, are written onto the product before it is handed on.
            	getOrderState().wnCashCommodity.setProduct_total_count(getOrderState().orderAmount);
            	getOrderState().wnCashCommodity.setProduct_total_price(getOrderState().totalPrice);
            	String isSupportDelivery;
            	String producttype = "spot-product";
            	int extra = Integer.valueOf(getOrderState().wnCashCommodity.getProduct_is_shipping());
            	// A shipping flag above zero marks the order as supporting delivery ("1"); zero or
            	// less sends "0".
            	if (extra > 0)
            		isSupportDelivery = "1";
            	else
            		isSupportDelivery = "0";
            	
            	EntityProduct orderInfo = new EntityProduct();
            	orderInfo.setEntity_id(getOrderState().wnCashCommodity.getCashCommodityEntityInfo().entity_id);
            	orderInfo.setEntity_account_id(getOrderState().wnCashCommodity.getCashCommodityEntityInfo().entity_account_id);
            	orderInfo.setIsSupportDelivery(isSupportDelivery);
            	orderInfo.setProduct_id(getOrderState().wnCashCommodity.getProduct_id());
            	orderInfo.setProductType(producttype);
            	orderInfo.setTotalProductAmount(String.valueOf(getOrderState().orderAmount));
            	
            	Bundle bundle = new Bundle();
            	// The order entity and the product type string travel as extras to the
            	// confirmation screen, which places the order.
            	bundle.putSerializable("prodcut_order_alone",orderInfo);
            	bundle.putString("product_type",producttype);         	
                Intent intent = new Intent(getActivity(), ShoppingCartConfirmActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    private void loadProductImage() {
		// Only the first image is shown; a null or empty image array falls back to the placeholder
		// drawable.
		if (getOrderState().wnCashCommodity.getProduct_images() != null && getOrderState().wnCashCommodity.getProduct_images().length > 0) {
			imageLoader.displayImage(ImageUrlHelper.getImageUrl(getOrderState().wnCashCommodity.getProduct_images()[0]), pictureView, imageOptions);
		} else {
			pictureView.setImageResource(R.drawable.emptydate);
		}
	}
    
    @Override
	public void onResume() {
		super.onResume();
		
    	// Refreshing here redraws totals and the submit button when the user returns, for example
    	// from the confirmation screen.
    	refreshView();
    
    }
    
    /**
     * An empty or null string gives zero, and any other value is rounded half-up to two places, so
     * "3.456" becomes 3.46. A non-numeric string makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal parsePrice(String data){
		BigDecimal price;
		if(TextUtils.isEmpty(data)) {
			price = new BigDecimal(0);
		}else {
			price = new BigDecimal(data).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		return price;
    }

    /**
     * Multiplies the special price by the current quantity. A price of "12.5" and a quantity of 3
     * give 37.50. Without a special price the total is zero.
     */
    private BigDecimal calculateTotal(ProductInfo item){
    	int currentAmount =  getOrderState().orderAmount;
    	BigDecimal total;
    	if(!TextUtils.isEmpty(item.getProduct_special_price())) {
    		total = parsePrice(item.getProduct_special_price()).multiply(new BigDecimal(currentAmount));
    	}else {
    		total = new BigDecimal(0);
    	}
    	return total;
    }
    
	/**
	 * Does nothing when no product is held. Otherwise it overwrites the stored total on every
	 * call, so the total always matches the current quantity and type.
	 */
	private void refreshView() {
		ProductInfo item = getOrderState().wnCashCommodity; 
		if(item!=null) {
			nameView.setText(item.getProduct_name());
			descView.setText(item.getProduct_desc());
			amountButton.setText(""+getOrderState().orderAmount);
			priceView.setText("￥"+parsePrice(item.getProduct_special_price()).toString());
			
			getOrderState().totalPrice = calculateTotal(item);
			BigDecimal limit = parsePrice(getOrderState().wnCashCommodity.getProduct_delivery_charge_threshold());
			BigDecimal price = parsePrice(item.getProduct_delivery_charge());
			if (getOrderState().type == 1){
				// The address request is repeated on each refresh until a default address has set
				// addressID.
				if (getOrderState().addressID == null)
					addressManager.queryDeliveryAddress(new WeakReference<HttpDataManager.HttpCallback>(this));
				// orders at or above the threshold ship for free
				if(getOrderState().totalPrice.compareTo(limit)!=-1){
					totalPrice.setText("合计："+getOrderState().totalPrice.toString()+"元");
					charge.setText("免配送费");
				}else{
					charge.setText("￥"+price.toString());
					
					getOrderState().totalPrice = getOrderState().totalPrice.add(price);
					totalPrice.setText("合计："+getOrderState().totalPrice.toString()+"元");
				}
			}else{
				totalPrice.setText("合计："+getOrderState().totalPrice.toString()+"元");
			}
			
			// Button images and the submit state both follow the quantity, so a quantity of 0
			// greys the minus button and blocks submission.
			updateAmountButtons(getOrderState().orderAmount);
			
			if (getOrderState().orderAmount>0)
				submitButton.setEnabled(true);
			else
				submitButton.setEnabled(false);
		}
	}

	@Override
	public void onStart2(String type) {
		// Called when a request begins; the overlay shows loading until onComplete or onError
		// resets it.
		AppLog.log("CashSubOrdFragment","didStartRequest"+type);
		if (stateLayout != null) {
			stateLayout.setState(StateView.State.STATE_LOADING);
		}
	}

	@Override
	public void onComplete(String type,
			Boolean result, String errorMessage, Object complexData) {
		AppLog.log("CashSubOrdFragment", "didStartRequest "+type);
		stateLayout.setState(StateView.State.STATE_NULL);
		
		// On failure the server's message is shown, or a stock text when none came back.
		if(type.equalsIgnoreCase("query_delivery_address")) {
			if (result == false) {
				if(errorMessage !=null) {
					showMessage(errorMessage);
				}else {
					errorMessage = getString(R.string.delivery_address_failure); 
					showMessage(errorMessage);
				}
			}else {
				boolean hasAddresses = false;
				if (((DeliveryAddressList)complexData).getDelivery_addrs() != null){
					DeliveryAddress[] addressList = ((DeliveryAddressList)complexData).getDelivery_addrs();
					if (addressList.length > 0){
						hasAddresses = true;
						DeliveryAddress address = null;
						// The first address flagged "1" as default is used. If addresses exist but
						// none is flagged, the label stays unchanged and addressID remains null.
						for(int i=0; i<addressList.length; i++){
							if (addressList[i].getIsDefault().equals("1")){
								address = addressList[i];
								break;
							}
						}
						if (address != null){
							addressType.setText(address.getAddress());
							getOrderState().addressID = address.getId();
						}
					}
				}
				// without any saved address the order falls back to pickup at the merchant
				if (hasAddresses == false)
					addressType.setText(getString(R.string.findout_prduct_order_pick_merchant));

			}
		}
		// A failed purchase re-enables submit so the user can retry, using the dialog when the
		// server sent a message.
		if(type.equalsIgnoreCase("CashCommodity_purchase")){
			if (result == false) {
				submitButton.setEnabled(true);
				if (!TextUtils.isEmpty(errorMessage)) {
					showErrorDialog(errorMessage);
				}else {
					showMessage("订单提交失败"); 
				}
			}else {
				// On success the trade screen receives the trade number, the product, a source
				// code of 1005 and the payment deadline parsed as a long; the host activity then
				// finishes so going back skips this form.
				TradeStatusResult purchaseInfo = (TradeStatusResult)complexData;
				Intent intent = new Intent(getActivity(), CommonTradeActivity.class);
				intent.putExtra("trade_no", purchaseInfo.getTrade_no());
				intent.putExtra("object", getOrderState().wnCashCommodity);
				intent.putExtra("invoke_source", 1005);
				intent.putExtra("trade_end", Long.valueOf(purchaseInfo.getPayment_deadline()));
				startActivity(intent);
				
				getActivity().finish();
			}
		}
		
	}

	@Override
	public void onError(String type, int errorCode) {
		// Any request failure resets the overlay and shows the server error text with the numeric
		// code.
		AppLog.log("CashSubOrdFragment", "didFailRequest "+type+" code = "+errorCode);
		stateLayout.setState(StateView.State.STATE_NULL);
		showMessage(getString(R.string.server_error)+", code:"+errorCode);
		
	}
	
	/**
	 * Shows a failure dialog built from a custom layout. The title feature must be removed before
	 * setContentView, which is why requestWindowFeature comes first.
	 */
	private void showErrorDialog(String message){
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow(); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText("提交订单失败");
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(message);
		TextView button;
		button = (TextView) dialog.findViewById(R.id.button1);
		button.setText("取消");
		// Only the second button stays visible, so the only way to close the dialog is the button
		// that also finishes the host activity.
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}	
		}); 

		button.setVisibility(View.GONE);
		button = (TextView) dialog.findViewById(R.id.button2);
		button.setText("确定");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getActivity().finish();
			}	
		}); 
		dialog.show();
	}

	
	
}
