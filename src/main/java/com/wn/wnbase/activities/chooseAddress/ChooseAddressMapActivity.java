/*
 * Lets the user fix a point on a map. The camera starts at the tracked location. If the screen was
 * opened with a Tip extra, the Tip's district and name are geocoded to coordinates, a marker is
 * dropped there, and that point is reverse geocoded to a readable address. A tap on the map does
 * the same from the tapped point. The confirm menu item returns the address and the coordinates as
 * strings with RESULT_OK, but only once `hasLocation` is set. The activity forwards its lifecycle
 * calls to the MapView.
 */
package com.wn.wnbase.activities.chooseAddress;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.CoordinateConverter;
import com.wn.customer.R;

/**
 * Registers itself as both the map click listener and the geocode listener in onCreate, so every
 * geocode reply and every tap arrives at the methods below.
 */
public class ChooseAddressMapActivity extends BaseActivity implements AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

    // 地图View
    private MapView mapView;
    // 地图
    private AMap aMap;
    // 位置信息对象
    private GeocodeSearch geocodeSearch;

    // 地址描述视图
    private TextView addressView;

    // 位置信息
    private double latitude;
    private double longitude;
    /**
     * Set by a tap or by a successful forward geocode and never cleared, so once any point is
     * chosen, confirming always returns the last latitude and longitude.
     */
    private boolean hasLocation;
    /**
     * Starts as the Tip's name and is replaced only when a reverse geocode succeeds. If that
     * fails, the previous text is returned.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 布局文件
        setContentView(R.layout.activity_map);
        // 标题
        initActionBar();
        setTitle("选择地址");

        // 地图
        mapView = (MapView) findViewById(R.id.amap);
        // The MapView must get the activity's onCreate, onResume, onPause, onSaveInstanceState and
        // onDestroy calls, all forwarded in this class.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapClickListener(this);

        addressView = (TextView) findViewById(R.id.address);

        // 设置地图起始位置
        LatLng place = new LatLng(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude());
        // Zoom 17 on the tracked position. If the Tip geocode succeeds, the camera moves again to
        // the found point.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, 17));

        // 信息获取对象
        geocodeSearch = new GeocodeSearch(ChooseAddressMapActivity.this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        // 地址信息
        if (getIntent().hasExtra("address")) {
            Tip tip = getIntent().getParcelableExtra("address");
            address = tip.getName();
            if (tip.getDistrict() != null) {
                // Joins district and name into one query string, with the Tip's adcode as the city
                // argument. A district "X区" and name "Y" give the query "X区Y".
                geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(tip.getDistrict() + tip.getName(), tip.getAdcode()));
            } else {
                geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(tip.getName(), tip.getAdcode()));
            }
        }
    }

    /**
     * 地理信息反编码回调
     *
     * @param regeocodeResult RegeocodeResult
     * @param i               Error Code
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        if (i == 0 && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
            address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(address);
        } else {
            // On failure, `hasLocation` and the coordinates stay set, so confirm still returns the
            // point with the older address text.
            showToast("无法获取目标位置");
        }
    }

    /**
     * 地址信息编码回调
     *
     * @param geocodeResult GeocodeResult
     * @param i             Error Code
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        // Only the first match is used when the service returns several.
        if (i == 0 && geocodeResult != null && geocodeResult.getGeocodeAddressList() != null && geocodeResult.getGeocodeAddressList().size() > 0) {

            // 获取第一个地址
            GeocodeAddress geocodeAddress = geocodeResult.getGeocodeAddressList().get(0);
            if (geocodeAddress.getLatLonPoint() != null) {

                // 设置地图起始位置
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CoordinateConverter.toLatLng(geocodeAddress.getLatLonPoint()), 17));
                latitude = geocodeAddress.getLatLonPoint().getLatitude();
                longitude = geocodeAddress.getLatLonPoint().getLongitude();
                hasLocation = true;

                LatLng place = new LatLng(latitude, longitude);
                // Clearing first keeps exactly one marker on the map.
                aMap.clear();
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(place);
                markerOption.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.wo));
                aMap.addMarker(markerOption);
                // The reverse lookup uses a 200 m radius, and its reply is handled by
                // onRegeocodeSearched.
                geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(CoordinateConverter.toLatLonPoint(place), 200, GeocodeSearch.AMAP));
            } else {
                showToast("无法获取目标的地理位置");
                addressView.setVisibility(View.GONE);
            }
        } else {
            showToast("无法显示目标位置");
            addressView.setVisibility(View.GONE);

        }
    }

    /**
     * 地图点击事件
     *
     * @param latLng Loc
     */
    @Override
    public void onMapClick(LatLng latLng) {

        // A tap replaces any point found from the Tip; the marker, coordinates and address all
        // follow the tap.
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        hasLocation = true;

        aMap.clear();
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        aMap.addMarker(markerOption);
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(CoordinateConverter.toLatLonPoint(latLng), 200, GeocodeSearch.AMAP));
    }


    /**
     * 设置Toolbar
     *
     * @param menu Menu
     * @return Result
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_confirm) {
            // The event is consumed even when nothing is returned, so the screen stays open until
            // a point exists.
            if (!hasLocation) {
                showToast("请在地图上选择位置");
                return true;
            }

            // 组织回调数据
            Intent intent = new Intent();
            intent.putExtra("address", address);
            // The coordinates are sent as decimal strings, for example 39.9 becomes "39.9", so the
            // receiver has to parse them.
            intent.putExtra("lat", latitude + "");
            intent.putExtra("lng", longitude + "");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Other items, such as the up button, are handled by the superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /*
     * 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

}
