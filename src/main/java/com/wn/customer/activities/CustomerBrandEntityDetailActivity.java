/*
 * Shows a brand entity's page. onCreate searches brand products for the intent's "entity_id" near
 * the session address, or the tracked location if no address is set. An "entity_searchbrandglobal"
 * reply puts up to four products and any ads in a fragment that replaces root_view; failure shows
 * a toast and finishes. requestEntityDetail queries the entity, and its reply adds an information
 * fragment on the back stack. Between onResume and onStop the activity is registered on the event
 * bus, where NameValue posts open links through CustomerApplication.
 */
package com.wn.customer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.wn.customer.R;
import com.wn.customer.application.CustomerApplication;
import com.wn.customer.fragments.CustomerBrandEntityProductFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.EntityInformationFragment;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;

import customer.account.AppSession;
import customer.catalog.EntityAd;
import customer.catalog.ProductListResponse;
import customer.catalog.ProductSummary;
import com.squareup.otto.Subscribe;
import customer.entity.EntityDetail;
import customer.namevalue.NameValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class CustomerBrandEntityDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private String entityId;
    private ArrayList<ProductSummary> brandProducts;
    private ArrayList<EntityAd> entityAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        String title = getIntent().getStringExtra("entity_name");
        // An empty or missing "entity_name" falls back to a fixed title.
        setTitle(TextUtils.isEmpty(title)?"店铺详情":title);

        setContentView(R.layout.activity_entity_detail);

        //获取product列表
        FindOutManager manager = new FindOutManager(this.getLifecycleTracker());
        entityId = getIntent().getStringExtra("entity_id");

        double lat;
        double lng;
        String city;
        // The saved address's coordinates and city take priority; LocationTracker is used only
        // when no address is set.
        if (AppSession.getInstance().currentAddressInfo != null) {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
            city = AppSession.getInstance().currentAddressInfo.getCityName();
        } else {
            lat = LocationTracker.getInstance().getLatitude();
            lng = LocationTracker.getInstance().getLongitude();
            city = LocationTracker.getInstance().getCity();
        }
        // The manager gets only a weak reference, so a pending request does not keep the activity
        // alive.
        manager.searchBrandGlobal(entityId, lat, lng, city, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * 调转打开相应页面
     * @param pageAction
     */
    @Subscribe
    public void PageAction(NameValue pageAction) {
        // Called by the bus only while registered; the event's name and value are passed to
        // openLink unchanged.
        final CustomerApplication customerApp = (CustomerApplication) WNBaseApplication.getInstance();
        customerApp.openLink(this, pageAction.getName(), pageAction.getValue());
    }

    @Override
    public void onResume() {
        super.onResume();

        WNBaseApplication.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Otto throws when unregistering an object that is not registered; any exception here is
        // ignored.
        try {
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {
        }

    }

    @Override
    public void onStart2(String requestName) {

    }

    @Override
    public void onComplete(String tag, Boolean isSuccess, String message, Object data) {
        if (tag.equalsIgnoreCase("entity_searchbrandglobal")) {
            if (isSuccess) {
                ProductListResponse productRsp = (ProductListResponse) data;
                // Only the first four products are copied, e.g. six products give four entries
                // while the loop still visits all six.
                if (productRsp.products != null && productRsp.products.length > 0) {
                    brandProducts = new ArrayList<>();
                    // only the first four products are kept
                    int i = 0;
                    for (ProductSummary p : productRsp.products) {
                        if (i < 4) {
                            brandProducts.add(p);
                            i++;
                        }
                    }
                }
                // With no products or no ads, the matching field stays as it was (null on a first
                // reply), so the fragment may receive null for that key.
                if (productRsp.entity_ads != null && productRsp.entity_ads.length > 0) {
                    entityAds = new ArrayList<>();
                    Collections.addAll(entityAds, productRsp.entity_ads);
                }

                showBrandProductFragment();
            } else {
                showToast(TextUtils.isEmpty(message) ? "数据获取失败" : message);
                finish();
            }
        }
        // This tag is answered only after requestEntityDetail has been called.
        if (tag.equalsIgnoreCase(EntityManager.entityQueryWithIdKey)) {

            if (!isSuccess) {
                showToast(getString(R.string.load_entity_failure));
            } else {
                EntityDetail    entityDetail = (EntityDetail)data;
                showEntityInfoFragment(entityDetail);
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {

    }

    /**
     * Both ArrayLists are Serializable, so they go into the arguments Bundle whole; replace with
     * tag "brand_product" discards whatever root_view held.
     */
    private void showBrandProductFragment() {
        CustomerBrandEntityProductFragment fragment = new CustomerBrandEntityProductFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("products", brandProducts);
        bundle.putSerializable("ads", entityAds);
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_view, fragment, "brand_product")
                .commit();
    }

    public void requestEntityDetail() {
        EntityManager   entityManager = new EntityManager(this.getLifecycleTracker());
        // entityId must be a decimal integer; Integer.valueOf throws NumberFormatException for
        // other text or null.
        int entity_id = Integer.valueOf(entityId);
        entityManager.queryEntity(entity_id, new WeakReference<HttpDataManager.HttpCallback>(this));
    }
    /**
     * The information fragment is added on top of the product fragment with bottom-slide
     * animations, and the back-stack entry lets back remove it alone.
     */
    private void showEntityInfoFragment(EntityDetail entityInfo) {
        EntityInformationFragment  entityInfoFragment =
                EntityInformationFragment.newInstance(entityInfo, true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager
                .beginTransaction();

        ft.setCustomAnimations(
                R.anim.fragment_bottom_enter, R.anim.fragment_bottom_exit,
                R.anim.fragment_pop_bottom_enter, R.anim.fragment_pop_bottom_exit);

        ft.add(R.id.root_view, entityInfoFragment);
        ft.addToBackStack(null);

        ft.commit();
    }
}
