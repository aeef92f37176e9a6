/*
 * Lets the user search for an address by keyword and pick one. Each keystroke sends a request to
 * the AMap input-tips service, and the replies are filtered to the current city and shown in the
 * list. Tapping a suggestion opens ChooseAddressMapActivity, and an OK result from that screen is
 * passed back unchanged to this screen's caller. The city comes from LocationTracker. When that is
 * blank, an asynchronous reverse geocode of the tracked coordinates fills it in later. The shared
 * `tips` list is rewritten by the search callback and read directly by the adapter.
 */
package com.wn.wnbase.activities.chooseAddress;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址列表页
 */
public class ChooseAddressActivity extends BaseActivity {

    private EditText keywordInput;
    private TextView currentAddressView;
    /**
     * Its text is used twice: as the city argument of each tips request and as the substring that
     * every returned tip's district must contain.
     */
    private TextView cityView;

    private ListView addressList;
    /**
     * Reads `tips` directly rather than holding its own copy, so it must be notified after every
     * change to that list.
     */
    private AddressAdapter adapter;

    // 列表数据
    private List<Tip> tips = new ArrayList<>();

    /**
     * 启动方法
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_choose_address);
        // 设置标题
        initActionBar();
        setTitle("选择地址");
        // 配置控件
        setupViews();

    }

    /**
     * 配置控件
     */
    private void setupViews() {
        // 列表
        addressList = (ListView) findViewById(R.id.addressList);
        adapter = new AddressAdapter();
        addressList.setAdapter(adapter);
        // The clicked position indexes `tips` directly because the adapter's positions are `tips`
        // indices. Request code 1000 is the one onActivityResult checks for.
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转到地址详细页
                Intent intent = new Intent(ChooseAddressActivity.this, ChooseAddressMapActivity.class);

                Bundle bundle = new Bundle();
                bundle.putParcelable("address", tips.get(position));

                intent.putExtras(bundle);
                startActivityForResult(intent, 1000);
            }
        });

        // 当前位置
        currentAddressView = (TextView) findViewById(R.id.current_address);
        currentAddressView.setText(LocationTracker.getInstance().getPlaceName());

        // 当前城市
        cityView = (TextView) findViewById(R.id.current_city);
        // When the tracker is not ready the city is left empty, so the blank check below starts a
        // reverse geocode.
        if (!LocationTracker.getInstance().isReady()) {
            cityView.setText("");
        } else {
            cityView.setText(LocationTracker.getInstance().getCity());
        }
        // The reverse geocode is asynchronous, so searches typed before it answers are sent with
        // an empty city, and the empty filter keeps every tip.
        if (cityView.getText() == null || cityView.getText().toString().trim().equals("")) {
            new ReverseGeocoder().requestCurrentCity();
        }

        // 关键字
        keywordInput = (EditText) findViewById(R.id.keyword);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 获取关键字
                try {
                    // Captured as final so the callback can compare it with the field's text at
                    // the moment the reply arrives.
                    final String keyword = charSequence.toString().trim();

                    // 查询
                    Inputtips inputTips = new Inputtips(ChooseAddressActivity.this, new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> list, int i) {
                            // Only result code 0 with a non-null list is accepted; any other reply
                            // leaves the list as it was.
                            if (i == 0 && list != null && keyword.equals(keywordInput.getText().toString().trim())) {
                                // 更新列表，只保留当前城市的结果
                                tips.clear();
                                for (Tip tip : list) {
                                    // String.contains with an empty city matches everything. With
                                    // a city such as "A市", only tips whose district text includes
                                    // "A市" are kept.
                                    if (tip.getDistrict().contains(cityView.getText().toString())) {
                                        tips.add(tip);
                                    }
                                }
                                // This runs in the search callback, so the list changes only when
                                // a response arrives. Responses for an older keyword are ignored.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // A request is sent on every text change, including one that clears the field
                    // to an empty keyword.
                    inputTips.requestInputtips(keyword, cityView.getText().toString());
                } catch (AMapException e) {
                    // A failure to build or send the request is only logged, and the list keeps
                    // its previous contents.
                    Log.e("AMapException", e.getErrorMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * 活动返回时
     *
     * @param requestCode Request Code
     * @param resultCode  Result Code
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the map screen is backed out of or returns no data, this screen stays open so the
        // user can choose again.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            // 设置返回信息
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * 自定义列表Adapter
     */
    private class AddressAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getTip(i);
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        public Tip getTip(int i) {
            return tips.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; rows have no other stable key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // 创建View
            if (view == null) {
                // A recycled row is reused as is, and only its two text fields are rewritten
                // below.
                view = LayoutInflater.from(ChooseAddressActivity.this).inflate(R.layout.item_address, null);
            }

            // 设置数据
            ((TextView) view.findViewById(R.id.address_name)).setText(getTip(i).getName());
            ((TextView) view.findViewById(R.id.address_district)).setText(getTip(i).getDistrict());

            return view;
        }
    }

    /**
     * 坐标反编码查询位置信息
     */
    private class ReverseGeocoder implements GeocodeSearch.OnGeocodeSearchListener {

        // 地理编码查询对象
        private GeocodeSearch geocodeSearch = null;

        /**
         * 请求当前城市
         */
        public void requestCurrentCity() {

            // 初始化及查询
            geocodeSearch = new GeocodeSearch(ChooseAddressActivity.this);
            // This object is its own listener, so only onRegeocodeSearched below receives the
            // reply.
            geocodeSearch.setOnGeocodeSearchListener(this);
            // Looks up the tracked latitude and longitude within a 2000 m radius, with coordinates
            // given in the AMap system.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(LocationTracker.getInstance().getLatitude(),
                    LocationTracker.getInstance().getLongitude()), 2000, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }

        /**
         * 地址信息回调方法
         *
         * @param regeocodeResult RegeocodeResult
         * @param i               Error Code
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
            // A formatted address is required even though only the city or province is read from
            // the reply. On failure the city stays blank.
            if (regeocodeResult != null && i == 0 && regeocodeResult.getRegeocodeAddress() != null && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                String city = regeocodeResult.getRegeocodeAddress().getCity();
                // Some results carry no city value, so the province is shown and used as the
                // filter instead.
                if (TextUtils.isEmpty(city)) {
                    cityView.setText(regeocodeResult.getRegeocodeAddress().getProvince());
                } else {
                    cityView.setText(city.trim());
                }
            }
        }

        /**
         * 地理编码回调方法
         *
         * @param geocodeResult GeocodeResult
         * @param i             Error Code
         */
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

        }
    }

}
