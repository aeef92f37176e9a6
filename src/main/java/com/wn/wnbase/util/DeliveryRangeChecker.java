package com.wn.wnbase.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

import customer.config.AppConfig;
import com.wn.customer.R;

/**
 * Checks whether a delivery address lies within a shop's delivery range (a range label such as
 * "5公里以内"). The address text is located once with the platform geocoder, off the main
 * thread; each check then reports to the callback on the main thread.
 */
public class DeliveryRangeChecker {

    public interface DeliveryCheckCallback {
        void onResult(boolean inRange, String message);
    }

    /** One check; its callback may be set right after the check started. */
    private static class Pending {
        DeliveryCheckCallback callback;
    }

    private final Context context;
    private final String address;
    private DeliveryCheckCallback callback;
    private Pending lastCheck;
    private double productLat;
    private double productLng;
    private String range;

    public DeliveryRangeChecker(Context context, String address) {
        this.context = context.getApplicationContext();
        this.address = address;
    }

    public void setProductLocation(double lat, double lng, String range) {
        this.productLat = lat;
        this.productLng = lng;
        this.range = range;
    }

    /** Sets the callback of the check started last, and the one of checks that have none. */
    public void setCallback(DeliveryCheckCallback callback) {
        this.callback = callback;
        if (lastCheck != null) {
            lastCheck.callback = callback;
        }
    }

    /** Checks the location set by setProductLocation and reports to the given callback. */
    public void check(DeliveryCheckCallback callback) {
        checkRange(productLat, productLng, range);
        lastCheck.callback = callback;
    }

    /**
     * Checks a shop at the coordinate with the range label. Reports to the callback that
     * setCallback sets next, else to the one set before.
     */
    public void checkRange(final double lat, final double lng, final String range) {
        final Pending pending = new Pending();
        lastCheck = pending;
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                if (address == null || address.trim().length() == 0 || !Geocoder.isPresent()) {
                    return null;
                }
                try {
                    List<Address> found = new Geocoder(context).getFromLocationName(address, 1);
                    return found == null || found.isEmpty() ? null : found.get(0);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address location) {
                DeliveryCheckCallback callback = pending.callback != null ? pending.callback : DeliveryRangeChecker.this.callback;
                if (callback == null) {
                    return;
                }
                if (location == null || !location.hasLatitude() || !location.hasLongitude()) {
                    callback.onResult(false, context.getString(R.string.delivery_address_unknown));
                    return;
                }
                float[] distance = new float[1];
                Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), distance);
                boolean inRange = range != null && distance[0] <= AppConfig.distanceToMeters(range);
                callback.onResult(inRange, inRange ? null : context.getString(R.string.delivery_out_of_range));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
