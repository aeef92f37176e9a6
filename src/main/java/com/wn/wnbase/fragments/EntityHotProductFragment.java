/*
 * Shows up to three of a merchant's hot-selling items in a grid and opens a detail screen when one
 * is tapped. onCreate reads the entity id, the coordinates, and the id and type of the product
 * already on screen from the arguments, and builds the image options. onCreateView sets up the
 * grid and starts the request through FindOutManager, with the fragment as the callback.
 * onComplete fills the products list, which both the adapter and the click listener read by
 * position. Each row takes its image, tag and prices from the first element of whichever item
 * group the entity holds.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import customer.catalog.CouponDetail;
import customer.catalog.Entity2;
import customer.catalog.EntityListResponse;
import customer.catalog.SeckillCommodity2;
import customer.coupon.model2.Product;
import customer.model.ProductInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EntityHotProductFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    /**
     * Issues the hot-product request; its result comes back through onComplete under the task name
     * "entity_hot_product".
     */
    private FindOutManager hotProductLoader;

    private GridView gridView;
    private HotProductAdapter adapter;

    /**
     * Together with productType, identifies the item the host screen already shows, so tapping
     * that same item does not reopen it.
     */
    protected int productId;
    protected int productType;

    /**
     * Backing list for the grid, shared by the adapter, the click listener and onComplete; it
     * holds at most three entries after a successful load.
     */
    private List<Entity2> products = new ArrayList<Entity2>();

    private DisplayImageOptions imageOptions;

    /**
     * lat, lng and entityId are passed unchanged as strings to the request; none of them is parsed
     * here.
     */
    private String lat;
    private String lng;
    private String entityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be present, or these calls throw NullPointerException; missing
        // int keys read as 0.
        entityId = getArguments().getString("entity_id");
        lat = getArguments().getString("lat");
        lng = getArguments().getString("lng");
        productId = getArguments().getInt("product_id");
        productType = getArguments().getInt("product_type");

        hotProductLoader = new FindOutManager(getAppContext());

        // Rows show the emptydate drawable while loading and on failure, cache in memory and on
        // disk, and use corners of tiny_corner_radius.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entity_hot_product, container, false);

        gridView = (GridView) view.findViewById(R.id.hotproducts);
        adapter = new HotProductAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes the same list the adapter reads, so positions line up
                // one to one.
                Entity2 product = products.get(position);
                openProductDetails(product);
            }
        });

        // The request is sent each time the view is created; the WeakReference by itself does not
        // keep the fragment reachable.
        hotProductLoader.entityHotProduct(entityId, lat, lng, new WeakReference<HttpDataManager.HttpCallback>(this));

        return view;
    }

    /**
     * Reservations are checked before spot products, and any other kind of item opens nothing. The
     * item already on screen is skipped: with productId 7 and productType 2, tapping a reservation
     * whose commodity id is 7 does nothing, while id 8 opens ReservationDetailsActivity.
     */
    protected void openProductDetails(Entity2 product) {
        if (product.hasReservation()) {
            if (productId != product.getCommodityID() || productType != 2) {
                int reservationId = product.getCommodityID();
                Intent intent = new Intent(hostActivity, ReservationDetailsActivity.class);
                // The reservation id goes in as an int extra, so the receiver has to read it as an
                // int.
                intent.putExtra("reservation_id", reservationId);
                startActivity(intent);
            }
        } else if (product.hasSpotProducts()) {
            if (productId != product.getCommodityID() || productType != 4) {
                // Here proId is a long, so "product_id" is stored as a long extra and must be read
                // as one.
                long proId = product.getCommodityID();
                Intent intent = new Intent(hostActivity, CashProductDetailsActivity.class);
                intent.putExtra("product_id", proId);
                startActivity(intent);
            }
        }
    }

    /**
     * No progress is shown when this request starts.
     */
    @Override
    public void onStart2(String taskName) {
    }

    @Override
    public void onComplete(String taskName, Boolean success, String msg, Object result) {
        // Callbacks for any other task name are ignored.
        if (taskName.equals("entity_hot_product")) {
            if (!success) {
                // Shows the server message, or a fixed fallback text when msg is null or empty.
                showError(TextUtils.isEmpty(msg) ? "查商家热销商品失败" : msg);
            } else {
                EntityListResponse entityListResonse = (EntityListResponse) result;
                // A null or empty entity array leaves the previous list and grid unchanged.
                if(entityListResonse.getEntities() != null && entityListResonse.getEntities().length > 0) {
                    products.clear();
                    //view only 3
                    int length = entityListResonse.getEntities().length <= 3 ? entityListResonse.getEntities().length:3;
                    int i = 0;
                    while(i < length) {
                        products.add(entityListResonse.getEntities()[i]);
                        // Each notification makes the grid re-read products, so rows appear as
                        // soon as they are added.
                        adapter.notifyDataSetChanged();
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Nothing is shown here; failures reported through onComplete still produce an error message.
     */
    @Override
    public void onError(String taskName, int responseCode) {
    }

    /**
     * Reads the fragment's products list directly, so the adapter must be notified after every
     * change to that list.
     */
    private class HotProductAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getProductAt(position);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        public Entity2 getProductAt(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position; no stable id comes from the entity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            // A row view is inflated only when none is recycled, and its ViewHolder is kept in the
            // view tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gv_entity_hot_product, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bind(getProductAt(position));

            return convertView;
        }

        /**
         * Caches the five child views of a row so that bind avoids repeated findViewById lookups.
         */
        private class ViewHolder {

            private final ImageView productImage;
            private final ImageView tagImage;
            private final TextView productName;
            private final TextView presentPrice;
            private final TextView oldPrice;

            public ViewHolder(View rootView) {
                productImage = (ImageView) rootView.findViewById(R.id.product_image);
                tagImage = (ImageView) rootView.findViewById(R.id.product_tag);
                productName = (TextView) rootView.findViewById(R.id.product_name);
                presentPrice = (TextView) rootView.findViewById(R.id.present_price);
                oldPrice = (TextView) rootView.findViewById(R.id.old_price);
            }

            /**
             * The order of checks decides what a row shows when an entity has several groups. For
             * example, one with both products and reservations is drawn as a product, yet
             * openProductDetails treats it as a reservation.
             */
            private void bind(Entity2 product) {

                // Strike-through is applied and visibility reset on every bind, because a recycled
                // row may have been hidden by an earlier bind.
                oldPrice.getPaint().setAntiAlias(true);
                oldPrice.getPaint().setFlags(oldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPrice.setVisibility(View.VISIBLE);

                if (product.hasProducts()) {
                    // Only the first product of the group is shown.
                    Product pro = product.wnProducts[0];
                    if(pro.getProduct_images_list() != null && pro.getProduct_images_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(pro.getProduct_images_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    tagImage.setImageResource(R.drawable.find_reservation);
                    productName.setText(pro.getProduct_name());
                    presentPrice.setText("￥" + pro.getProduct_price());
                    // Products show a single price, so the struck-through old price is hidden.
                    oldPrice.setVisibility(View.GONE);

                } else if (product.hasSpotProducts()) {
                    customer.catalog.ProductInfo spot = product.spot_products[0];
                    if(spot.getProduct_images() != null && spot.getProduct_images().length > 0) {
                        ImageLoader.getInstance().displayImage(spot.getProduct_images()[0], productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    // Clears the tag so a recycled row does not keep the previous item's tag
                    // image.
                    tagImage.setImageDrawable(null);
                    productName.setText(spot.getProduct_name());
                    // The special price is shown as current, and the regular price is struck
                    // through beside it.
                    presentPrice.setText("￥" + spot.getProduct_special_price());
                    oldPrice.setText("￥" + spot.getProduct_price());

                } else if(product.hasReservation()) {
                    ProductInfo pro = product.wnReservations[0];
                    if (pro.getProduct_images() != null && pro.getProduct_images().length > 0) {
                        ImageLoader.getInstance().displayImage(pro.getProduct_images()[0], productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    tagImage.setImageResource(R.drawable.find_yuyue);
                    productName.setText(pro.getProduct_name());
                    presentPrice.setText("￥" + pro.getProduct_price());
                    // Reservations also show one price, so the old price is hidden again.
                    oldPrice.setVisibility(View.GONE);

                } else if (product.hasSeckillCommodity()) {
                    SeckillCommodity2 seckill = product.seckillCommodities[0];

                    if(seckill.getSeckill_comm_image_list() != null && seckill.getSeckill_comm_image_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(seckill.getSeckill_comm_image_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    tagImage.setImageResource(R.drawable.commonality_baokuan);
                    productName.setText(seckill.getSeckill_comm_name());
                    // The special seckill price is used only when account_has_special_seckill is
                    // "0" and seckill_comm_is_special_seckill is "1". Any other pair, such as "1"
                    // and "1", shows the current price. The old price is struck through in both
                    // cases.
                    if ("0".equals(seckill.account_has_special_seckill) && "1".equals(seckill.seckill_comm_is_special_seckill)) {
                        presentPrice.setText("￥" + seckill.seckill_comm_special_seckill_price);
                        oldPrice.setText("￥" + seckill.getSeckill_comm_old_price());
                    } else {
                        presentPrice.setText("￥" + seckill.getSeckill_comm_current_price());
                        oldPrice.setText("￥" + seckill.getSeckill_comm_old_price());
                    }

                } else if (product.hasVoucherCommodity()) {
                    CouponDetail coupon = product.wNcoupons[0];

                    if (coupon.getCoupon_images_list() != null && coupon.getCoupon_images_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(coupon.getCoupon_images_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    tagImage.setImageResource(R.drawable.commonality_ticket);
                    productName.setText(coupon.getCoupon_name());
                    // Coupons show the present price as current and the cost price struck through.
                    presentPrice.setText("￥" + coupon.getCoupon_present_price());
                    oldPrice.setText("￥" + coupon.getCoupon_cost_price());

                } else if (product.hasPublicWelfare()){
                }

            }
        }
    }
}
