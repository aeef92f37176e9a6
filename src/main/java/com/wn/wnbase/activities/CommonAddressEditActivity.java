/*
 * Edits or adds one common address passed in the "address" extra. The user sets its name, picks a
 * country from a spinner, picks a city from SelectionCityActivity, and types an address that
 * drives AMap input tips. Choosing a tip opens ChooseAddressMapActivity with request code 1000.
 * Its reply fills in the address text and coordinates, saves the address through CommonAddressDao,
 * reloads the session's addresses, and returns RESULT_OK so the list screen refreshes. The chosen
 * city returns through request code 3001, and the spinner's first selection after a fresh start
 * does not clear the city loaded from the address.
 */
package com.wn.wnbase.activities;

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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressMapActivity;
import com.wn.wnbase.adapters.CountryCodeStore;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.account.CountryInfo;
import com.wn.customer.R;
import customer.database.CommonAddressDao;
import customer.state.CityLoader;
import customer.state.InputValidator;

import java.util.ArrayList;
import java.util.List;

public class CommonAddressEditActivity extends BaseActivity {
    protected InputValidator addressHelper;

    private EditText nameInput;
    private EditText addressInput;
    private TextView cityNameLabel;
    /**
     * The address being edited, deserialised from the intent. The spinner and the result handlers
     * write country, city, address and coordinates into it before it is saved.
     */
    private CommonAddress currentAddress;

    private Spinner countrySpinner;
    private String[] countryArray;
    private ArrayAdapter<CountryInfo> countryAdapter;
    private ArrayList<CountryInfo> countries;
    /**
     * Set to the account's country in setupCountrySpinner before any listener can read it. Used
     * for the city list and for the saved address's country.
     */
    private CountryInfo selectedCountry;
    /**
     * True only until the spinner's next selection callback. It lets the first callback after a
     * fresh start keep the city label loaded from the address instead of clearing it.
     */
    private boolean suppressCityClear;
    /**
     * Tips shown in tipsListView. The list is replaced on each successful input-tip reply and is
     * read by TipAdapter and the row click handler.
     */
    private List<Tip> tips = new ArrayList<>();
    private ListView tipsListView;
    private CommonAddressEditActivity.TipAdapter tipAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_address_edit);

        initActionBar();

        // 参数传递失败，直接关闭界面
        if(getIntent() == null || getIntent().hasExtra("address") == false) {
            finish();
            return ;
        }

        countries = new ArrayList<CountryInfo>();

        setTitle(getString(R.string.edit_address));

        // Only an explicit true isadd extra switches the title to the add caption; a missing extra
        // counts as editing.
        if(getIntent().hasExtra("isadd") && getIntent().getBooleanExtra("isadd", false)) {
            setTitle("添加地址");
        }

        tipsListView = (ListView) findViewById(R.id.addressList);
        tipAdapter = new TipAdapter();
        tipsListView.setAdapter(tipAdapter);
        // Tapping a tip opens the map picker with the city label text and that tip. Request code
        // 1000 is the code onActivityResult treats as the picker's reply.
        tipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(CommonAddressEditActivity.this,ChooseAddressMapActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("city_name", cityNameLabel.getText().toString().trim());
                bundle.putParcelable("address",tips.get(i));
                intent.putExtras(bundle);
                startActivityForResult(intent, 1000);
            }
        });

        currentAddress = (CommonAddress)getIntent().getSerializableExtra("address");
        addressHelper = new InputValidator(this);
        nameInput = (EditText)findViewById(R.id.address_name);
        addressInput = (EditText)findViewById(R.id.address_input);
        // Every change to the address text sends a new AMap input-tip query for the trimmed text,
        // in the city shown on the label. Replies arrive in the listener.
        addressInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try
                {
                    String newText = s.toString().trim();
                    Inputtips inputTips = new Inputtips(CommonAddressEditActivity.this,
                            new Inputtips.InputtipsListener() {
                                @Override
                                public void onGetInputtips(List<Tip> tipList, int rCode) {
                                    if (rCode == 0 && tipList != null) {// 正确返回
                                        // A reply replaces the tip list with only the tips whose
                                        // district contains the city label text. With an empty
                                        // label every tip is kept, since every string contains the
                                        // empty string.
                                        tips.clear();
                                        for(Tip t: tipList)
                                        {
                                            if(t.getDistrict().contains(cityNameLabel.getText().toString()))
                                                tips.add(t);
                                        }
                                        tipAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                    inputTips.requestInputtips(newText,cityNameLabel.getText().toString());

                } catch (AMapException e)
                {
                    // An AMapException from building or sending the request is only logged, and
                    // the current tips stay in place.
                    Log.e("AMapException",e.getErrorMessage());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Found before addressInput.setText below, because that call fires the text watcher, which
        // reads this label.
        cityNameLabel = (TextView)findViewById(R.id.city_name_label);

        if(currentAddress.getAddressID() == 1) {
            // For the address whose ID is 1, the name field is disabled, so its name cannot be
            // changed here.
            nameInput.setEnabled(false);
        }

        // 避免刷新情况。
        if ( savedInstanceState == null) {
            // Fields are filled from the address only on a fresh start. Setting the address text
            // here already triggers one tip query.
            nameInput.setText(currentAddress.getAddressName());
            addressInput.setText(currentAddress.getAddress());
            cityNameLabel.setText(currentAddress.getCityName());
            // Keep the city when the spinner selects its initial country.
            suppressCityClear = true;
        }
        // The city picker is given the city names of the selected country, plus the current city
        // when one is set. Its reply comes back with request code 3001.
        cityNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] cityNames = CityLoader.loadCityNames(CommonAddressEditActivity.this, selectedCountry.getCountryTwoLetterCode());

                Intent intent = new Intent(CommonAddressEditActivity.this, SelectionCityActivity.class);
                intent.putExtra("name_array", cityNames);
                if(!TextUtils.isEmpty(currentAddress.getCityName()))
                {
                    intent.putExtra("selected_city", currentAddress.getCityName());
                }
                startActivityForResult(intent, 3001);
            }
        });

        // Called last, so the spinner's selection callback finds cityNameLabel and
        // suppressCityClear already set.
        setupCountrySpinner(savedInstanceState);
    }

    /**
     * Builds the country list from country_array entries, each split on '|' into name, phone
     * prefix and two-letter code, e.g. Name|86|CN. The default is the last entry whose code equals
     * the account country ignoring case, or index 0 when none match.
     */
    private void setupCountrySpinner(Bundle savedInstanceState) {
        countrySpinner = (Spinner)this.findViewById(R.id.sp_country_area);
        String currentCountryCode = AppSession.getInstance().getAccountInfo().getCountry();
        countryArray = getResources().getStringArray(R.array.country_array);
        int selectedIndex = 0;
        for (int i = 0; i < countryArray.length; i++) {
            String[] tempArray = countryArray[i].split("\\|");
            String phoneCountryAreaName = tempArray[0];
            String phoneCountryAreaCode = tempArray[1];
            String phoneCountryTwoLetterCode = tempArray[2];

            if (currentCountryCode.equalsIgnoreCase(phoneCountryTwoLetterCode)) {
                selectedIndex = i;
            }

            CountryInfo country = new CountryInfo(phoneCountryAreaName, phoneCountryAreaCode, phoneCountryTwoLetterCode);
            countries.add(country);
        }

        // Use current country as default country.
        selectedCountry = countries.get(selectedIndex);

        countryAdapter = new ArrayAdapter<CountryInfo>(this, R.layout.item_text_dropdown, countries);
        countrySpinner.setAdapter(countryAdapter);
        // Each selection updates selectedCountry, stores its code in CountryCodeStore and on the
        // address, and clears the city label unless suppressCityClear is set. The flag is reset
        // either way, so only one selection is spared.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String countryAreaNum = countries.get(position).getCountryPhonePrefixCode();
                selectedCountry = countries.get(position);

                CountryCodeStore.setCountryCode(selectedCountry.getCountryTwoLetterCode());
                currentAddress.setCountry(selectedCountry.getCountryTwoLetterCode());

                // Clear Old
                if (!suppressCityClear) {
                    cityNameLabel.setText("");
                }
                suppressCityClear = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only a fresh start selects the default explicitly; on recreation no selection is forced
        // here.
        if(savedInstanceState == null) {
            countrySpinner.setSelection(selectedIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three replies are handled only when the result is RESULT_OK.
        if(resultCode == RESULT_OK) {
            // Map picker reply. The address comes from the extra, and the coordinates are read as
            // strings, so a missing lat or lng extra is stored as the text null. The typed name
            // and the selected country are copied in, the address is saved and the session list
            // reloaded. RESULT_OK then tells CommonAddressActivity to refresh before this screen
            // closes.
            if(requestCode == 1000 && resultCode == RESULT_OK && data != null) {
                currentAddress.setAddress(data.getStringExtra("address"));
                currentAddress.setLat(""+data.getStringExtra("lat"));
                currentAddress.setLng(""+data.getStringExtra("lng"));
                currentAddress.setAddressName(nameInput.getText().toString());
                currentAddress.setCountry(selectedCountry.getCountryTwoLetterCode());

                CommonAddressDao.getInstance().save(currentAddress);
                Log.d("CommonAddressEdit", "lang " + data.getDoubleExtra("lat",0) + "lng" + data.getDoubleExtra("lng",0));
                AppSession.getInstance().loadCommonAddress();

                // 通知刷新界面
                setResult(RESULT_OK, new Intent());
                finish();
            }else if(requestCode == 1001){
                // Same save path as the map picker reply, but the coordinates are read as doubles
                // and turned into strings, so a missing value becomes 0.0.
                currentAddress.setAddress(data.getStringExtra("address"));
                currentAddress.setLat(""+data.getDoubleExtra("lat",0));
                currentAddress.setLng(""+data.getDoubleExtra("lng",0));
                currentAddress.setAddressName(nameInput.getText().toString());
                currentAddress.setCountry(selectedCountry.getCountryTwoLetterCode());

                CommonAddressDao.getInstance().save(currentAddress);
                Log.d("CommonAddressEdit", "lang " + data.getDoubleExtra("lat",0) + "lng" + data.getDoubleExtra("lng",0));
                AppSession.getInstance().loadCommonAddress();

                // 通知刷新界面
                setResult(RESULT_OK, new Intent());
                finish();
            }
            else if (requestCode == 3001){
                // City picker reply: when the extras bundle is present, the chosen name is set on
                // the address and on the label.
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    String cityNameItem = bundle.getString("selected_name");
                    currentAddress.setCityName(cityNameItem);
                    cityNameLabel.setText(currentAddress.getCityName());
                }
            }
        }
    }

    /**
     * Adapts tips to rows showing name and district. Positions index the tips directly, and reused
     * rows are rebound on every getView call.
     */
    private class TipAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int position)
        {
            return (Object) getTip(position);
        }

        @Override
        public int getCount()
        {
            return tips.size();
        }

        public Tip getTip(int position)
        {
            return tips.get(position);
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(CommonAddressEditActivity.this).inflate(R.layout.item_address, null);
            }
            ((TextView)convertView.findViewById(R.id.address_name))
                    .setText(getTip(position).getName());

            ((TextView)convertView.findViewById(R.id.address_district))
                    .setText(getTip(position).getDistrict());

            return convertView;
        }
    }
}
