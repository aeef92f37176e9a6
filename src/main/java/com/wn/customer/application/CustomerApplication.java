/*
 * Customises the shared base application for the customer app. It reports that this is the
 * customer app running in test mode and names its link scheme and landing activity. When the base
 * calls onAppStarted, it sets up the process-wide HTTP service defaults. openLink turns a
 * slash-separated link into an activity launch, passing ids and the display name as intent extras.
 */
package com.wn.customer.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerBrandEntityDetailActivity;
import com.wn.customer.activities.CustomerBrandListActivity;
import com.wn.customer.activities.CustomerHomeServiceActivity;
import com.wn.customer.activities.CustomerLandingActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerNearLifeActivity;
import com.wn.customer.activities.CustomerNearbyProductsActivity;
import com.wn.customer.activities.CustomerNearbySeckillActivity;
import com.wn.customer.activities.CustomerSearchBranchActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.PublicWelfareListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.DeviceUtil;

import customer.http.HttpDataService;
import customer.http.Request;

import java.util.HashMap;
import java.util.Map;

public class CustomerApplication extends WNBaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CustomerApplication", this.getString(R.string.app_name));
    }

    @Override
    public boolean isTestMode() {
        return true;
    }


    @Override
    public boolean isCustomerApp() {
        return true;
    }

    @Override
    public String getSchemeName() {
        return "wnconsumer";
    }

    @Override
    public Class getHomeActivityClass() {
        return CustomerLandingActivity.class;
    }

    @Override
    protected void onAppStarted() {
        // The User-Agent is the device agent followed by app name, version, device id and a fixed
        // CN language tag, so every request made through HttpDataService carries them.
        Map<String, String> defaultHeaders = new HashMap<String, String>();
        StringBuffer userAgentBuf = new StringBuffer();
        userAgentBuf.append(DeviceUtil.getUserAgent(this)).append(" appname/").append("wncustomer");
        userAgentBuf.append(" appversion/").append(DeviceUtil.getAppVersion(this));
        userAgentBuf.append(" deviceid/").append(DeviceUtil.getDeviceId(this)).append(" language/").append("CN");

        defaultHeaders.put("User-Agent", userAgentBuf.toString());
        HttpDataService.setDefaultHeaders(defaultHeaders);
        // These settings are static on HttpDataService, so they apply to every later request in
        // the process, not just to this class.
        HttpDataService.setCachePolicy(Request.CachePolicy.READ_CACHE_ON_ERROR);
        HttpDataService.setDefaultRequestMode(Request.HttpMethod.AUTO);
        HttpDataService.setCache(HttpDataService.createDefaultCache(this));
    }

    // Opens the screen named by the first path segment of the link; further segments carry ids and types.
    public void openLink(Context context, String name, String link) {

        String[] methods = link.split("/");
        // split drops trailing empty strings, so a link made only of slashes gives zero segments
        // and opens nothing, while an empty link gives one empty segment that matches no branch.
        if (methods != null && methods.length > 0) {
            if (methods[0].equalsIgnoreCase("nearby_life")) {
                Intent intent = new Intent(context, CustomerNearLifeActivity.class);
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("service_subscribe")) {
                Intent intent = new Intent(context, CustomerHomeServiceActivity.class);
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("entity_category")) {
                // This branch and the later numeric ones need a second segment holding an integer;
                // parseInt throws NumberFormatException on any other text.
                int category = Integer.parseInt(methods[1]);
                // A positive category such as entity_category/7 opens the product list. Zero or a
                // negative value opens the seckill list instead, with the same extras.
                if (category > 0) {
                    Intent intent = new Intent(context, CustomerNearbyProductsActivity.class);
                    intent.putExtra("category", category);
                    intent.putExtra("category_name", name);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, CustomerNearbySeckillActivity.class);
                    intent.putExtra("category", category);
                    intent.putExtra("category_name", name);
                    context.startActivity(intent);
                }
            } else if (methods[0].equalsIgnoreCase("public_benefit")) {
                Intent intent = new Intent(context, PublicWelfareListActivity.class);
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("public_benefit_product")) {
                int public_benefit_product = Integer.parseInt(methods[1]);
                Intent intent = new Intent(context, PublicWelfareDetailActivity.class);
                // The product id is passed as a String extra, while entity and seckill below pass
                // int extras, so each receiving activity must read the type it is sent.
                intent.putExtra("product_id", "" + public_benefit_product);
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("entity")) {
                Intent intent = new Intent(context, EntityActivity.class);
                intent.putExtra("entity_id", Integer.parseInt(methods[1]));
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("brand")) {
                // The second segment carries a query, e.g. brand/12?stype=2 gives brand_id 12 and
                // stype 2, which opens branch search with entity_id "12". It needs both a '?' and
                // an '=' or the array index fails, and stype values other than 1 or 2 open
                // nothing.
                String[] brand_ids = methods[1].split("\\?");
                int brand_id = Integer.parseInt(brand_ids[0]);
                String[] stypes = brand_ids[1].split("=");
                int stype = Integer.parseInt(stypes[1]);
                switch (stype) {
                    case 1:
                        Intent intent = new Intent(context, CustomerBrandEntityDetailActivity.class);
                        intent.putExtra("entity_id", "" + brand_id);
                        intent.putExtra("entity_name", name);
                        context.startActivity(intent);
                        break;
                    case 2:
                        Intent intent1 = new Intent(context, CustomerSearchBranchActivity.class);
                        intent1.putExtra("entity_id", "" + brand_id);
                        intent1.putExtra("entity_name", name);
                        context.startActivity(intent1);
                        break;
                }
            }

            // This second chain runs after the first, but its first-segment values differ from
            // those above, so at most one branch in either chain acts on a link.
            if (methods[0].equalsIgnoreCase("brand_entity")) {
                // brand_entity/0 opens the brand list with no third segment needed. Any nonzero id
                // needs a third segment: 1 opens brand detail, 2 opens branch search, and 3 or any
                // other value does nothing.
                if (Integer.parseInt(methods[1]) == 0) {
                    Intent intent = new Intent(context, CustomerBrandListActivity.class);
                    context.startActivity(intent);
                } else if (Integer.parseInt(methods[2]) == 1) {
                    Intent intent = new Intent(context, CustomerBrandEntityDetailActivity.class);
                    intent.putExtra("entity_id", "" + Integer.parseInt(methods[1]));
                    intent.putExtra("entity_name", name);
                    context.startActivity(intent);
                } else if (Integer.parseInt(methods[2]) == 2) {
                    Intent intent = new Intent(context, CustomerSearchBranchActivity.class);
                    intent.putExtra("entity_id", "" + Integer.parseInt(methods[1]));
                    intent.putExtra("entity_name", name);
                    context.startActivity(intent);
                } else if (Integer.parseInt(methods[2]) == 3) {

                }

            } else if (methods[0].equalsIgnoreCase("seckill")) {
                Intent intent = new Intent(context, CustomerSeckillCommodityActivity.class);
                intent.putExtra("seckill_commodity_id", Integer.parseInt(methods[1]));
                context.startActivity(intent);
            } else if (methods[0].equalsIgnoreCase("paihuo")) {
                ((CustomerMainTabActivity) context).initShareSdk();
            } else if (methods[0].equalsIgnoreCase("qianghuo")) {
                ((CustomerMainTabActivity) context).refreshBadges();
            }

        }
    }
}
