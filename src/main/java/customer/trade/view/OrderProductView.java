/*
 * Renders one product line of an order: image, type icon, price, quantity, name, description with
 * a delivery icon, a tip and evaluation links. bind only stores the order, display mode, loader
 * and options; nothing is drawn until refresh, so callers call bind (and setInvoke_source if
 * needed) first and refresh afterwards. Which of the tip and evaluation links appear depends on
 * displayMode together with isLoggedIn, and taps on the links are reported to the
 * ProductEvaluationListener with the bound order.
 */
package customer.trade.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.order.TradeProduct;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 订单中的商品View
 */
public class OrderProductView extends LinearLayout {

    /**
     * 订单
     */
    private TradeProduct order;

    private TextView priceView, amountView, nameView,
            descView, tipsView, immediateEvaluationView, viewEvaluationView;

    private ImageView productImage, productTypeIcon;

    /**
     * displayMode 2 may show the tip, 3 or 4 an evaluation link; invokeSource 0 reads the
     * product-level price and amount, any other value the trade-level ones.
     */
    private int displayMode, invokeSource = 0;

    private Context context;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    private ProductEvaluationListener listener;

    /**
     * Read once in initViews from isTestMode(), so later changes are not picked up by this view.
     */
    private boolean isLoggedIn;

    public interface ProductEvaluationListener {
        void onImmediateEvaluation(TradeProduct order);

        void onViewEvaluation(TradeProduct order);
    }

    public OrderProductView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        isLoggedIn = WNBaseApplication.getInstance().isTestMode();
        View root = LayoutInflater.from(context).inflate(
                R.layout.view_order_product, null);
        productImage = (ImageView) root
                .findViewById(R.id.product_image);
        productTypeIcon = (ImageView) root
                .findViewById(R.id.product_type);
        priceView = (TextView) root
                .findViewById(R.id.product_price);
        amountView = (TextView) root
                .findViewById(R.id.product_amount);
        nameView = (TextView) root
                .findViewById(R.id.product_name);
        descView = (TextView) root
                .findViewById(R.id.product_desc);
        tipsView = (TextView) root
                .findViewById(R.id.product_tips);
        immediateEvaluationView = (TextView)
                root.findViewById(R.id.immediate_evaluation);
        viewEvaluationView = (TextView)
                root.findViewById(R.id.view_evaluation);
        addView(root);
    }

    public void bind(int displayMode, final TradeProduct order, ImageLoader loader,
                     DisplayImageOptions options) {
        this.displayMode = displayMode;
        this.order = order;
        this.imageLoader = loader;
        this.displayOptions = options;
    }

    public void setProductEvaluationListener(ProductEvaluationListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // Only the first image is shown; a null or empty array falls back to a fixed drawable
        // without using the loader.
        if (order.getTrade_product_images() != null && order.getTrade_product_images().length > 0) {
            imageLoader.displayImage(order.getTrade_product_images()[0], productImage, displayOptions);
        } else {
            productImage.setImageResource(R.drawable.emptydate);
        }
        productTypeIcon.setImageResource(getProductTypeIcon(order.getTrade_product_type()));
        // INVISIBLE rather than GONE keeps the price's space in the layout for "seckill" items.
        if (!"seckill".equals(order.getTrade_product_type())) { // 活动订单时，价格不显示
            DecimalFormat df = new DecimalFormat("#0.00");
            // Example: with invokeSource 0 and a unit price of "8" the label reads "￥8.00"; any
            // other invokeSource formats the trade unit price instead.
            String price = invokeSource == 0 ? order.getTrade_product_unit_price() : order.getTrade_unit_price();
            String string_price = "￥" + df.format(new BigDecimal(price).doubleValue());
            priceView.setText(string_price);
            priceView.setVisibility(VISIBLE);
        } else {
            priceView.setVisibility(INVISIBLE);
        }
        // Uses the same invokeSource switch as the price, so the quantity and price always come
        // from the same level.
        amountView
                .setText("x"
                        + (invokeSource == 0
                        ? order.getTrade_product_amount()
                        : order.getTrade_amount()));
        nameView.setText(order.getTrade_product_name());
        descView.setText(order.getTrade_product_desc());
        Drawable drawable = null;
        // Only "booking-service" gets the service icon; every other type gets the goods-delivery
        // icon, shown only when is_delivery is 1.
        int icon = "booking-service".equals(order.getTrade_product_type()) ? // 区分商品和服务
                R.drawable.find_shangmenfuwu : R.drawable.find_yuding_songhuo;
        drawable = order.getTrade_product_is_delivery() == 1 ? getResources().getDrawable(icon) : null;// 派/送货
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the intrinsic minimum size is
            // applied first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
        }
        // Passing null removes any delivery icon left from an earlier refresh.
        nameView.setCompoundDrawables(null, null, drawable, null);
        // The tip needs all three: mode 2, isLoggedIn, and a "coupon" product.
        if (displayMode == 2
                && isLoggedIn && "coupon".equals(order.getTrade_product_type())) { // 显示
            tipsView.setVisibility(VISIBLE);
        }
        // The two links are exclusive: with isLoggedIn only mode 3 shows the immediate-evaluation
        // link, without it only mode 4 shows the view-evaluation link.
        if (isLoggedIn) {
            if (displayMode == 3) {
                immediateEvaluationView.setVisibility(VISIBLE);
                immediateEvaluationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is optional; with none set, taps on the link do nothing.
                        if (listener != null) {
                            listener.onImmediateEvaluation(order);
                        }
                    }
                });
            }
        } else {
            if (displayMode == 4) {
                viewEvaluationView.setVisibility(VISIBLE);
                viewEvaluationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onViewEvaluation(order);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unknown or null types get the empty icon, since every check compares a constant against the
     * type.
     */
    private int getProductTypeIcon(String type) {
        if ("seckill".equals(type)) {
            return R.drawable.commonality_baokuan;
        } else if ("coupon".equals(type)) {
            return R.drawable.commonality_ticket;
        } else if ("pre-product".equals(type)) {
            return R.drawable.find_reservation;
        } else if ("booking-service".equals(type)) {
            return R.drawable.find_yuyue;
        } else {
            return R.drawable.commonality_empty;
        }
    }

    /**
     * Takes effect only on the next refresh.
     */
    public void setInvoke_source(int invokeSource) {
        this.invokeSource = invokeSource;
    }
}
