/*
 * Specializes CustomerAdProductsFragment for the service category by supplying fixed option and
 * category keys and a fixed list of codes. restoreDistanceFilter sends the nearby hot entity
 * request with that list, starting either from offset 0 or after the products already loaded.
 */
package com.wn.customer.fragments.homepage;

import com.wn.customer.fragments.CustomerAdProductsFragment;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomerHomeServiceFragment extends CustomerAdProductsFragment {
    @Override
    protected String initDistanceOptions() {
        return "navigation";
    }

    @Override
    protected void restoreDistanceFilter() {
        // needsReload restarts at offset 0; otherwise the offset is products.size(), which fetches
        // the page after the products already loaded.
        if(needsReload) {
            locationManager.findNearbyHotEntityV2Alt(0, currentLat, currentLng, distanceKey, currentCity, loadAddressOptions(), new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            locationManager.findNearbyHotEntityV2Alt(products.size(), currentLat, currentLng, distanceKey,currentCity, loadAddressOptions(),new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }
    @Override
    protected String getCategoryKey() {
        return "service";
    }
    @Override
    protected ArrayList<String> loadAddressOptions() {
        return new ArrayList<String>() {
            {
                add("202");
                add("209");
                add("203");
                add("205");
                add("206");
                add("204");
                add("201");
                add("211");
                add("208");
                add("212");
                add("213");
                add("214");
                add("215");
                add("216");
                add("207");
                add("217");
                add("218");
                add("219");
                add("220");
                add("221");
                add("222");
                add("223");
                add("225");
                add("226");
            }
        };
    }
}
