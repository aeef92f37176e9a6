/*
 * Lets the user pick one city from a list supplied by the caller and returns the choice when the
 * done action is pressed. Names arrive in the "name_array" extra, and an initial choice may arrive
 * in "selected_city". Both the chosen name and the detected GPS city live in a CitySelectionState,
 * so they are reused when the activity is recreated. setupViews fills the GPS row from
 * LocationTracker or, when no city is known, from an asynchronous reverse geocode whose callback
 * updates the row. The list is sorted by pinyin initial, filtered as the user types and indexed by
 * the side bar, and confirmSelection hands back the name as "selected_name".
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.widgets.sortlistview.CharacterParser;
import com.wn.wnbase.widgets.sortlistview.CityItem;
import com.wn.wnbase.widgets.sortlistview.CityListAdapter;
import com.wn.wnbase.widgets.sortlistview.ClearEditText;
import com.wn.wnbase.widgets.sortlistview.PinyinComparator;
import com.wn.wnbase.widgets.sortlistview.SideBar;

import com.wn.customer.R;
import customer.state.StateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the geocode listener so that the reverse-geocode request started in setupViews
 * reports back to onRegeocodeSearched.
 */
public class SelectionCityActivity extends BaseActivity implements GeocodeSearch.OnGeocodeSearchListener {

    private ListView cityListView;
    private SideBar sideBar;
    private TextView dialogText;
    private CityListAdapter cityAdapter;
    private ClearEditText filterEdit;
    private StateView stateView;
    /**
     * The full sorted list built from cityNames; filterCities always searches this list, never the
     * result of an earlier filter.
     */
    private List<CityItem> cities;

    /**
     * Comparator类比较两个中文，还可以对一个集合排序
     */
    private PinyinComparator cityComparator;

    /**
     * Converts Chinese names to pinyin, used both for each city's sort letter and for prefix
     * matching in the filter.
     */
    private CharacterParser pinyinHelper;

    private TextView gpsCityLabel;
    private ImageView gpsSelectedIcon;

    private AsyncTask geocodeTask;

    /** 从intent中获取城市名称列表 */
    private String[] cityNames;

    /**
     * Values kept across recreation: mCityName is the current choice and mGPSCityName the city
     * detected for the device; either may be null.
     */
    protected static class CitySelectionState extends ActivityPersistence
    {
        private String mCityName;
        private String mGPSCityName;
    }

    /**
     * The cast relies on createPersistence below returning a CitySelectionState.
     */
    public CitySelectionState getState()
    {
        return (CitySelectionState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence()
    {
        return new CitySelectionState();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        initActionBar();
        setContentView(R.layout.sortlv_page_selection);

        if (getIntent() != null && getIntent().hasExtra("name_array"))
        {
            cityNames = getIntent().getStringArrayExtra("name_array");
        }

        // The intent's choice is copied only on first creation; on recreation icicle is non-null
        // and the persisted mCityName is kept, so a city the user picked is not overwritten.
        if (icicle == null && getIntent() != null && getIntent().hasExtra("selected_city"))
        {
            getState().mCityName = getIntent().getStringExtra("selected_city");
        }
        setTitle(getString(R.string.choose_city));
        setupViews(icicle);
    }

    private void setupViews(Bundle icicle) {
        stateView = new StateView(this, (ViewGroup) findViewById(R.id.container_view));

        // 实例化汉字转拼音类
        pinyinHelper = CharacterParser.getInstance();
        cityComparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);

        gpsSelectedIcon = (ImageView) findViewById(R.id.gps_city_selected);
        gpsCityLabel = (TextView) findViewById(R.id.gps_city_label);
        // The GPS city is looked up on first creation, or on recreation while it is still unknown.
        // Otherwise mGPSCityName comes from the persisted state.
        if (icicle == null || getState().mGPSCityName == null)
        {
            // 当前位置城市
            String currentCity = LocationTracker.getInstance().getCity();
            //定位city为空时，需要通过逆向地理编码获取
            if(TextUtils.isEmpty(currentCity)){
                // While the reverse geocode runs, the page shows its loading state and the label
                // shows placeholder text; onRegeocodeSearched clears the loading state and
                // replaces the text.
                stateView.setState(StateView.State.STATE_LOADING);
                gpsCityLabel.setText(getString(R.string.getting_current_location));
                geocodeSearch = new GeocodeSearch(this);
                geocodeSearch.setOnGeocodeSearchListener(this);
                // 逆向地理编码
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(LocationTracker.getInstance().getLatitude(),LocationTracker.getInstance().getLongitude()), 200,"autonavi");
                // The query uses the tracker's latitude and longitude with a radius of 200 and the
                // coordinate type "autonavi"; the result arrives later through this activity's
                // listener methods.
                geocodeSearch.getFromLocationAsyn(query);
            }else{
                // Storing the known city lets a recreated activity skip the lookup.
                getState().mGPSCityName = currentCity;
                updateGpsCity();
            }
        }
        else
        {
            updateGpsCity();
        }

        gpsSelectedIcon.setVisibility(View.GONE);
        // The tick beside the GPS row appears only when both names are set and equal.
        if (getState().mCityName != null && getState().mGPSCityName != null && getState().mCityName.equals(getState().mGPSCityName))
        {
            gpsSelectedIcon.setVisibility(View.VISIBLE);
        }
        // Tapping the GPS row makes the detected city the current choice and marks it in the
        // adapter as well.
        gpsCityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置getState()中的城市名称为当前定位城市
                getState().mCityName = getState().mGPSCityName;
                //显示GPS城市选中图标
                gpsSelectedIcon.setVisibility(View.VISIBLE);
                //更新选城市的适配器
                cityAdapter.setSelectedCity(getState().mCityName);
            }
        });

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = cityAdapter.getPositionForSection(s.charAt(0));
                // getPositionForSection gives -1 when no city has that letter, in which case the
                // list is left where it is.
                if (position != -1) {
                    cityListView.setSelection(position);
                }
            }
        });

        // 城市列表
        cityListView = (ListView) findViewById(R.id.country_lvcountry);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 这里要利用adapter.getItem(position)来获取当前position所对应的对象
                selectCity(((CityItem) cityAdapter.getItem(position)).getName());
            }
        });

        // The click and side-bar listeners above read cityAdapter only when events arrive, by
        // which time it has been assigned here.
        cities = buildCityList(cityNames);
        // 根据a-z进行排序源数据
        Collections.sort(cities, cityComparator);
        // The adapter receives the current choice so that city's row can be drawn as selected.
        cityAdapter = new CityListAdapter(this, cities,getState().mCityName);
        cityListView.setAdapter(cityAdapter);

        // 根据输入框输入值的改变来过滤搜索
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterCities(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void selectCity(String cityName)
    {
        Log.d("SelectionCityActivity", "name " + cityName);

        // Picking a row replaces the choice and hides the GPS tick, even when the picked name
        // equals the GPS city.
        getState().mCityName = cityName;
        gpsSelectedIcon.setVisibility(View.GONE);
        cityAdapter.setSelectedCity(getState().mCityName);
    }

    private void confirmSelection()
    {
        // With no choice the page stays open and a prompt is shown instead of returning.
        if (TextUtils.isEmpty(getState().mCityName))
        {
            showToast(getString(R.string.please_select_city));
            return;
        }

        Intent i = new Intent();
        setResult(RESULT_OK, i);
        // The caller receives the chosen name under "selected_name" together with RESULT_OK.
        i.putExtra("selected_name", getState().mCityName);
        finish();
    }

    /**
     *  填充城市名称列表
     * @param cityNames  从intent中获取的城市名称列表
     */
    private List<CityItem> buildCityList(String[] cityNames) {

        List<CityItem> citys = new ArrayList<CityItem>();
        if (cityNames != null)
        {
            // Each name becomes one CityItem whose sort letter is the first character of its
            // pinyin, uppercased; only a Latin letter A to Z is kept, and any other first
            // character groups the city under "#".
            for (int i = 0; i < cityNames.length; ++i)
            {
                CityItem city = new CityItem();
                city.setName(cityNames[i]);//存入列表项的城市名称

                // 汉字转换成拼音
                String sortString = pinyinHelper.toPinyin(cityNames[i]).substring(0, 1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    city.setSortLetters(sortString.toUpperCase());
                } else {
                    city.setSortLetters("#");
                }

                citys.add(city);
            }

        }

        return citys;
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterCities(String filterStr) {

        List<CityItem> cities_result = new ArrayList<CityItem>();
        // An empty filter restores the full list; otherwise a city matches when the typed text
        // occurs anywhere in its name or begins its pinyin.
        if (TextUtils.isEmpty(filterStr)) {
            cities_result = cities;
        } else {
            cities_result.clear();
            for (CityItem city : cities) {
                String name = city.getName();
                if (name.indexOf(filterStr.toString()) != -1 || pinyinHelper.toPinyin(name).startsWith(filterStr.toString())) {
                    cities_result.add(city);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(cities_result, cityComparator);
        // The result is re-sorted and handed to the adapter with the current choice, so the
        // selected row stays marked after filtering.
        cityAdapter.updateList(cities_result,getState().mCityName);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // This runs each time the menu is prepared, so clearing first stops the done item from
        // being added again on each pass.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The done item confirms the choice; every other item is passed to the base class.
        if (item.getItemId() == R.id.action_done)
        {
            confirmSelection();
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (geocodeTask != null)
        {
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
    }

    private GeocodeSearch geocodeSearch = null;

    private void updateGpsCity()
    {
        Log.d("SelectionCityActivity", "setupGpsCity");

        // Called both when the city is known at start and when the reverse geocode succeeds, so
        // the tick is recomputed each time the GPS name changes.
        gpsCityLabel.setText(getState().mGPSCityName + " (GPS)");
        gpsSelectedIcon.setVisibility(View.GONE);
        if (getState().mCityName != null && getState().mGPSCityName != null && getState().mCityName.equals(getState().mGPSCityName))
        {
            gpsSelectedIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        // A forward-geocode result carries no city for this page, so the loading state is cleared
        // and the failure text shown.
        stateView.setState(StateView.State.STATE_NULL);
        //设置定位信息显示为：无法获取定位地址
        gpsCityLabel.setText(getString(R.string.cannot_get_address_from_geo));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        stateView.setState(StateView.State.STATE_NULL);

        // Success needs result code 0 and a formatted address, yet the value stored is the
        // address's city field; mGPSCityName is set only on this path.
        if (regeocodeResult != null && rCode == 0
                && regeocodeResult.getRegeocodeAddress() != null
                && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
            // 如果获得到当前定位的地址，则将地址显示为对应的 城市名(GPS定位)
            getState().mGPSCityName = regeocodeResult.getRegeocodeAddress().getCity();
            updateGpsCity();
        } else {
            //如果没有得到地址，则显示“无法获取定位地址”
            gpsCityLabel.setText(getString(R.string.cannot_get_address_from_geo));
        }
    }
}
