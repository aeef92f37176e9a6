/*
 * Renders one shopping-cart row in a LinearLayout: the layout is inflated once, then bindData
 * shows a CartProduct's image, type tag, name, delivery badge, price breakdown and quantity. The
 * checkbox mirrors and updates selection held in the CartManager singleton, keyed by the entry's
 * entity id and the product's cart id. setData and setLoaders or setImageLoader must be called
 * before bindData or setProductActionListener, which read product, entry and the loader without
 * null checks. Plus and minus buttons step the quantity text, and the resulting text changes and
 * delete taps are reported through a CartListener.
 */
package customer.widget2;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.cart.CartProduct;
import customer.cart.ShoppingCart;
import customer.cart2.CartManager;
import com.wn.customer.R;

import java.util.List;

public class CartProductView extends LinearLayout implements View.OnClickListener{
	private Context context;
	private CartProduct product;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private List<ShoppingCart> entries;
	private ShoppingCart entry;
	private CheckBox selectCheckBox;
	private ImageView offlineIcon;
	private ImageView productImage;
	private TextView nameView;
	private TextView priceView;
	private ImageView tagImage;
	private ImageButton addButton;
	private EditText quantityInput;
	private ImageButton minusButton;
	private ImageButton deleteButton;
	private ImageView deliveryIcon;
	//秒杀类型商品
	private TextView seckillAmountView;
	private LinearLayout seckillLayout;
	private TextView seckillPrice0;
	private TextView seckillPrice1;
	private TextView seckillPrice2;

	public CartProductView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_cart_product, null);

        selectCheckBox = (CheckBox) view.findViewById(R.id.product_check);
        // Checking selects only online products (online flag 1); unchecking always deselects.
        // Because bindData calls setChecked, this also runs during binding whenever the stored
        // state differs from the box.
        selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
                	if(product.getCart_product_online() == 1){
                		CartManager.getInstance().selectProduct(entry.getCart_entity_id(), product.getCart_id());
                	}
                }else{
            		CartManager.getInstance().deselectProduct(entry.getCart_entity_id(), product.getCart_id());
                }
			}
        });
        offlineIcon = (ImageView) view.findViewById(R.id.product_offline);
        productImage = (ImageView) view.findViewById(R.id.product_img);
        tagImage = (ImageView) view.findViewById(R.id.product_tag);
        nameView = (TextView) view.findViewById(R.id.product_name);
        deliveryIcon = (ImageView) view.findViewById(R.id.product_delivery);
        priceView = (TextView) view.findViewById(R.id.product_price);

        addButton = (ImageButton) view.findViewById(R.id.product_add);
        // The view itself handles both quantity buttons in onClick, told apart by view id.
        addButton.setOnClickListener(this);
        quantityInput = (EditText) view.findViewById(R.id.product_num);
        //不允许手动输入
        quantityInput.setEnabled(false);
        minusButton = (ImageButton)view.findViewById(R.id.product_minus);
        minusButton.setOnClickListener(this);

        seckillAmountView = (TextView) view.findViewById(R.id.seckill_amount);
        seckillLayout = (LinearLayout) view.findViewById(R.id.layout_seckill);
        seckillPrice0 = (TextView) view.findViewById(R.id.seckill_price_0);
        seckillPrice1 = (TextView) view.findViewById(R.id.seckill_price_1);
        seckillPrice2 = (TextView) view.findViewById(R.id.seckill_price_2);

        deleteButton = (ImageButton) view.findViewById(R.id.cart_delete);
        
        addView(view);
	}
	
	public void setData(List<ShoppingCart> entries, ShoppingCart entry,CartProduct cartProduct) {
		this.entries = entries;
		this.entry = entry;
		this.product = cartProduct;
	}

	public void setLoaders(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		this.imageLoader = imageLoader;
		this.displayOptions = displayOptions;
	}

	/**
	 * Reads product and entry, so setData must have run; the listener receives every later
	 * quantity change and the delete tap.
	 */
	public void bindData(CartListener listener) {
		//勾选
		selectCheckBox.setChecked(CartManager.getInstance().isSelected(entry.getCart_entity_id(), product.getCart_id()));
        //商品失效标签
        if(product.getCart_product_online() == 0){
        	// Online flag 0 marks the product invalid: the checkbox is hidden so it cannot be
        	// selected; any other value shows it.
        	offlineIcon.setVisibility(View.VISIBLE);
            selectCheckBox.setVisibility(View.GONE);
        }else{
            selectCheckBox.setVisibility(View.VISIBLE);
        	offlineIcon.setVisibility(View.GONE);
        }
        //商品图片
        if(product.getCart_product_images() != null && product.getCart_product_images().length > 0){
			// Only the first image URL is shown.
			imageLoader.displayImage(product.getCart_product_images()[0], productImage, displayOptions);
        }else{
        	productImage.setImageResource(R.drawable.emptydate);
        }
        //类型标签
        if(product.getCart_product_type().equals("coupon")){
            tagImage.setImageResource(R.drawable.commonality_ticket);
        }else if(product.getCart_product_type().equals("seckill")){
            tagImage.setImageResource(R.drawable.commonality_baokuan);
        }else{
            tagImage.setImageResource(R.drawable.commonality_empty);
        }
        //商品名称
        nameView.setText(product.getCart_product_name());
        //配送信息
        deliveryIcon.setVisibility(product.getCart_product_is_delivery().equals("1")? View.VISIBLE : View.GONE);
        //商品规格
        if(product.getCart_product_type().equals("seckill")){
        	// Seckill rows split the quantity into a special amount at the special price, a first
        	// amount at the cart price and a twice amount at the twice price; this branch handles
        	// rows with no special amount.
        	if(product.getCart_product_special_amount() == 0){
            	//没有首单秒杀价
            	if(product.getCart_product_first_amount() == 0){
            		//无秒杀
            		priceView.setText("￥" + product.getCart_product_twice_price());
            	}else{
            		// First amount above 0 and twice amount 0 means every unit is at the cart
            		// price.
            		if(product.getCart_product_twice_amount() == 0){
                		//全秒杀
                		priceView.setText("￥" + product.getCart_product_price());
            		}else{
            			//混合
            			priceView.setVisibility(View.GONE);
                        // Mixed case, e.g. first 2 and twice 3: the single price is hidden and two
                        // lines read x2 at the cart price and x3 at the twice price, under the
                        // total amount.
                        seckillAmountView.setVisibility(View.VISIBLE);
            			seckillAmountView.setText("数量:" + product.getCart_product_amount());
            			seckillLayout.setVisibility(View.VISIBLE);
            			this.seckillPrice0.setText(Html.fromHtml("秒杀价" + "x" + product.getCart_product_first_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_price() + "</font>"));
            			this.seckillPrice1.setText(Html.fromHtml("普通价" + "x" + product.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_twice_price() + "</font>"));
            		}
            	}
            }else{
            	// A special amount exists here; with neither other amount the special price is
            	// shown alone.
            	if(product.getCart_product_first_amount() == 0 && product.getCart_product_twice_amount() == 0){
            		//新用户价
            		priceView.setText("￥" + product.getCart_product_special_price());
            	}else{
            		//混合
            		priceView.setVisibility(View.GONE);
                    seckillAmountView.setVisibility(View.VISIBLE);
            		seckillAmountView.setText("数量:" + product.getCart_product_amount());
            		seckillLayout.setVisibility(View.VISIBLE);
            		// Special line first; e.g. special 1, first 2, twice 3 gives three lines,
            		// while special 1, first 0, twice 3 gives two, the second at the twice price.
            		this.seckillPrice0.setText(Html.fromHtml("首单价" + "x" + product.getCart_product_special_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_special_price() + "</font>"));
            		if(product.getCart_product_first_amount() == 0){
            			this.seckillPrice1.setText(Html.fromHtml("普通价" + "x" + product.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_twice_price() + "</font>"));
            		}else{
            			this.seckillPrice1.setText(Html.fromHtml("秒杀价" + "x" + product.getCart_product_first_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_price() + "</font>"));
            			// With twice 0 the third line is not written and keeps whatever text it
            			// had.
            			if(product.getCart_product_twice_amount() != 0){
            				seckillPrice2.setText(Html.fromHtml("普通价" + "x" + product.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + product.getCart_product_twice_price() + "</font>"));
            			}
            		}
            	}
            }
        }else{
    		// Non-seckill products show only the cart price.
    		priceView.setText("￥" + product.getCart_product_price());
        }
        //数量
        String amountEdit = CartManager.getInstance().getCartProductAmount(product.getCart_id());
        // A non-empty amount stored in CartManager overrides the product's own, e.g. stored "4"
        // and product "2" shows 4. The text is set before the watcher below is attached, so that
        // watcher does not report this initial value.
        quantityInput.setText(TextUtils.isEmpty(amountEdit) ? product.getCart_product_amount() : amountEdit);
        quantityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the text restores 1; that setText re-enters this method, which reports
				// 1, and this call then reports 1 again.
				if(TextUtils.isEmpty(s)){
					quantityInput.setText("1");
				}
				// Keeps the cursor after the last digit.
				quantityInput.setSelection(quantityInput.getText().length());
				listener.onAmountChanged(product.getCart_id(), quantityInput.getText().toString());
			}
		});
        //添加删除监听
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the entry's entity id and the product's cart id, the same pair used for
                // selection.
                listener.onItemRemoved(entry.getCart_entity_id(),product.getCart_id());
            }
        });
        
	}
	
	public interface CartListener{
		void onItemRemoved(String eid, String cid);
		void onAmountChanged(String cid, String amount);
	}

	/** The cart screen's listener: onDelete gets the shop id and the cart id of the removed row. */
	public interface ProductActionListener {
		void onAmountChanged(String cartId, String amount);
		void onDelete(String entityId, String cartId);
	}

	/** Uses the shared ImageLoader.getInstance(), not the loader passed in. */
	public void setImageLoader(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		setLoaders(ImageLoader.getInstance(), displayOptions);
	}

	/** Binds the row, reporting to the cart screen's listener. */
	public void setProductActionListener(final ProductActionListener listener) {
		// Wraps the screen listener in a CartListener, mapping removal to onDelete and passing
		// amounts through; this runs the full bindData, so data and loaders must already be set.
		bindData(new CartListener() {
			@Override
			public void onItemRemoved(String eid, String cid) {
				listener.onDelete(eid, cid);
			}

			@Override
			public void onAmountChanged(String cid, String amount) {
				listener.onAmountChanged(cid, amount);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.product_add){
            // Text that is not an integer throws NumberFormatException here.
            int num = Integer.valueOf(quantityInput.getText().toString());
            // Caps the quantity at 999: 998 becomes 999, 999 stays. Each setText fires the watcher
            // added in bindData, which reports the new amount.
            if(num < 999){
                quantityInput.setText(""+(++num));
            }
        }
        if(v.getId() == R.id.product_minus){
            int num = Integer.valueOf(quantityInput.getText().toString());
            // Floor of 1: at 1 the minus button does nothing.
            if(num > 1){
                quantityInput.setText(""+(--num));
            }
        }
	}
	
}
