/*
 * Renders one read-only product row in a LinearLayout: the layout is inflated once, then bindData
 * fills image, type tag, name, delivery badge, description and either a single price with its
 * quantity or a split seckill breakdown. setParams and setLoaders or setImageLoader must be called
 * first, since bindData reads the product and loader without null checks. Unlike the cart row it
 * has no selection, buttons or listeners.
 */
package customer.widget2;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.cart.CartProduct;
import com.wn.customer.R;

public class ConfirmProductView extends LinearLayout{
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private CartProduct cart;
	private ImageView productImage;
	private TextView nameView;
	private TextView priceView;
	private TextView amountView;
	private ImageView tagImage;
	private TextView descView;
	private ImageView deliveryIcon;
	//秒杀类型商品
	private TextView seckillAmountView;
	private LinearLayout seckillLayout;
	private TextView seckillPrice0;
	private TextView seckillPrice1;
	private TextView seckillPrice2;

	public ConfirmProductView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating without a parent and then calling addView places the whole layout inside this
        // LinearLayout.
        View view = inflater.inflate(R.layout.view_cart_product_confirm, null);
        productImage = (ImageView) view.findViewById(R.id.product_img);
        tagImage = (ImageView) view.findViewById(R.id.product_tag);
        nameView = (TextView) view.findViewById(R.id.product_name);
        deliveryIcon = (ImageView) view.findViewById(R.id.product_delivery);
        descView = (TextView) view.findViewById(R.id.product_desc);
        priceView = (TextView) view.findViewById(R.id.product_price);
        amountView = (TextView) view.findViewById(R.id.product_amount);
        seckillAmountView = (TextView) view.findViewById(R.id.seckill_amount);
        seckillLayout = (LinearLayout) view.findViewById(R.id.layout_seckill);
        seckillPrice0 = (TextView) view.findViewById(R.id.seckill_price_0);
        seckillPrice1 = (TextView) view.findViewById(R.id.seckill_price_1);
        seckillPrice2 = (TextView) view.findViewById(R.id.seckill_price_2);
        addView(view);
	}
	
	/**
	 * Stores the product only; nothing is drawn until bindData.
	 */
	public void setParams(CartProduct cart) {
		this.cart = cart;
	}

	/** The name the confirm screen uses for setLoaders. */
	public void setImageLoader(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		setLoaders(imageLoader, displayOptions);
	}

	public void setLoaders(ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		this.imageLoader = imageLoader;
		this.displayOptions = displayOptions;
	}

	/**
	 * Each single-price branch below pairs the price with the amount that price applies to, which
	 * is not always the total.
	 */
	public void bindData() {
        //商品图片
        if(cart.getCart_product_images() != null && cart.getCart_product_images().length > 0){
			// Only the first image URL is shown; with no images a placeholder drawable is used.
			imageLoader.displayImage(cart.getCart_product_images()[0], productImage, displayOptions);
        }else{
        	productImage.setImageResource(R.drawable.emptydate);
        }

        //类型标签
        if(cart.getCart_product_type().equals("coupon")){
            tagImage.setImageResource(R.drawable.commonality_ticket);
        }else if(cart.getCart_product_type().equals("seckill")){
            tagImage.setImageResource(R.drawable.commonality_baokuan);
        }else{
            tagImage.setImageResource(R.drawable.commonality_empty);
        }
        //商品名称
        nameView.setText(cart.getCart_product_name());
        //配送信息
        deliveryIcon.setVisibility(cart.getCart_product_is_delivery().equals("1")? View.VISIBLE : View.GONE);
        //商品描述
        descView.setText(cart.getCart_product_desc());
        //商品规格
        if(cart.getCart_product_type().equals("seckill")){
        	// Seckill quantity is split into special, first and twice amounts priced at the
        	// special, cart and twice prices; this branch covers rows with no special amount.
        	if(cart.getCart_product_special_amount() == 0){
            	//没有首单秒杀价
            	if(cart.getCart_product_first_amount() == 0){
            		//无秒杀
            		priceView.setText("￥" + cart.getCart_product_twice_price());
            		// No seckill units: the twice price with the twice amount, e.g. x3.
            		amountView.setText("x" + cart.getCart_product_twice_amount());
            	}else{
            		if(cart.getCart_product_twice_amount() == 0){
                		//全秒杀
                		priceView.setText("￥" + cart.getCart_product_price());
                		// All units at the cart price, so the first amount is shown.
                		amountView.setText("x" + cart.getCart_product_first_amount());
            		}else{
            			//混合
            			priceView.setVisibility(View.GONE);
            			// Mixed case hides both single views; e.g. first 2 and twice 3 give lines
            			// x2 at the cart price and x3 at the twice price under the total.
            			amountView.setVisibility(View.GONE);
                        seckillAmountView.setVisibility(View.VISIBLE);
            			seckillAmountView.setText("数量:" + cart.getCart_product_amount());
            			seckillLayout.setVisibility(View.VISIBLE);
            			seckillPrice0.setText(Html.fromHtml("秒杀价" + "x" + cart.getCart_product_first_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_price() + "</font>"));
            			seckillPrice1.setText(Html.fromHtml("普通价" + "x" + cart.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_twice_price() + "</font>"));
            		}
            	}
            }else{
            	// With a special amount and no other, the special line is shown alone. Otherwise the
            	// split lines follow it: the first amount's, then the twice amount's.
            	if(cart.getCart_product_first_amount() == 0 && cart.getCart_product_twice_amount() == 0){
            		//新用户价
            		priceView.setText("￥" + cart.getCart_product_special_price());
            		// Only the special amount is non-zero, so it is paired with the special price.
            		amountView.setText("x" + cart.getCart_product_special_amount());
            	}else{
            		//混合
            		priceView.setVisibility(View.GONE);
            		amountView.setVisibility(View.GONE);
                    seckillAmountView.setVisibility(View.VISIBLE);
            		seckillAmountView.setText("数量:" + cart.getCart_product_amount());
            		seckillLayout.setVisibility(View.VISIBLE);
            		// Special 1, first 2, twice 3 gives three lines; special 1, first 0, twice 3
            		// gives two, the second at the twice price.
            		seckillPrice0.setText(Html.fromHtml("首单价" + "x" + cart.getCart_product_special_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_special_price() + "</font>"));
            		if(cart.getCart_product_first_amount() == 0){
            			seckillPrice1.setText(Html.fromHtml("普通价" + "x" + cart.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_twice_price() + "</font>"));
            		}else{
            			seckillPrice1.setText(Html.fromHtml("秒杀价" + "x" + cart.getCart_product_first_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_price() + "</font>"));
            			if(cart.getCart_product_twice_amount() != 0){
            				// Written only when twice is non-zero; otherwise the third line keeps
            				// whatever text it had.
            				seckillPrice2.setText(Html.fromHtml("普通价" + "x" + cart.getCart_product_twice_amount() + ":" + "<font color=\"#ff0000\">￥" + cart.getCart_product_twice_price() + "</font>"));
            			}
            		}
            	}
            }
        }else{
    		priceView.setText("￥" + cart.getCart_product_price());
    		// Non-seckill rows show the cart price with the total amount.
    		amountView.setText("x" + cart.getCart_product_amount());
        }
	}
}
