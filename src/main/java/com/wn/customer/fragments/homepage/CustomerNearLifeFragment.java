/*
 * Defines the near-life variant of the ad-products list. It supplies a fixed category key and a
 * fixed distance option string, and a fixed list of 23 codes. Its paging request goes through the
 * inherited location manager, starting either from offset 0 or from the number of products already
 * loaded.
 */
package com.wn.customer.fragments.homepage;

import com.wn.customer.fragments.CustomerAdProductsFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomerNearLifeFragment extends CustomerAdProductsFragment {

    @Override
    protected String getCategoryKey() {
        return "nearby_life";
    }

    @Override
    protected String initDistanceOptions() {
        return "navigation";
    }

    @Override
    protected void restoreDistanceFilter() {
        // When needsReload is set, the request starts at offset 0. Otherwise products.size() is
        // sent as the offset, so the next page continues after the items already held.
        if (needsReload) {
            locationManager.findNearbyHotEntityV2(0, currentLat, currentLng, distanceKey, currentCity, loadAddressOptions(), new WeakReference<>(this));
        } else {
            locationManager.findNearbyHotEntityV2(products.size(), currentLat, currentLng, distanceKey, currentCity, loadAddressOptions(), new WeakReference<>(this));
        }
    }

    @Override
    protected ArrayList<String> loadAddressOptions() {
        // Double-brace initialisation builds an anonymous ArrayList subclass filled in its
        // instance initialiser, so each call returns a new list of the same 23 codes in this
        // order.
        ArrayList<String> addressOptions = new ArrayList<String>() {{
            add("102");
            add("118");
            add("115");
            add("121");
            add("122");
            add("123");
            add("136");
            add("124");
            add("125");
            add("112");
            add("105");
            add("106");
            add("103");
            add("127");
            add("128");
            add("129");
            add("130");
            add("131");
            add("132");
            add("133");
            add("134");
            add("135");
            add("113");
        }};
        return addressOptions;
    }
}
