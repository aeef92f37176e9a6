/*
 * Collects a phone number and password for a new account and hands a filled UserProfile to the
 * hosting activity through UserInfoListener. Form data lives in FormState, reached through
 * getState(), and its fields are set up only on a fresh start. That means the profile, country
 * list, selected country and first-selection flag are not reset on recreation. Building the view
 * fills the country spinner from a string array and sets the user's city, either from
 * LocationTracker right away or later through CityLocator's reverse geocoding; a picker result in
 * onActivityResult can also set it. submitForm copies the inputs into the profile, validates
 * phone, password and city, and only then notifies the listener.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.activities.BaseProfileImagePickingActivity;
import com.wn.wnbase.activities.UserAgreementActivity;
import com.wn.wnbase.adapters.CountryCodeStore;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.AvatarImage;
import com.wn.wnbase.util.InputLimiter;
import com.wn.wnbase.util.StringUtils;

import customer.account.CountryInfo;
import customer.account.UserProfile;
import com.wn.customer.R;

import java.util.ArrayList;

public class RegisterFormFragment extends BaseFragment implements BaseProfileImagePickingActivity.PickerCallback {
    private static final String ARG_PARAM_1 = "param1";
    private static final String ARG_PARAM_2 = "param2";

    private String firstArg;
    private String secondArg;

    private ImageView avatarView;
    private EditText userNameInput;
    private EditText countryCodeInput;
    private EditText phoneInput;
    private EditText passwordInput;
    private Button signUpButton;
    private Spinner countrySpinner;
    private ArrayAdapter<CountryInfo> countryAdapter;
    private TextView cityView;
    private TextView declareLabel;

    private UserInfoListener dataListener;
    private BaseProfileImagePickingActivity pickingActivity;

    /**
     * Holds all form data across recreation. mFirstFlag stays true until the spinner's first
     * selection callback, so the automatic initial selection does not clear the city view.
     */
    protected static class FormState extends FragmentState {
        private UserProfile mUserInfo;
        private boolean mFirstFlag;
        private String[] mCountryArray;
        private ArrayList<CountryInfo> mCountryList;
        private CountryInfo mSelectedCountry;
    }

    public FormState getFormState() {
        return (FormState)getState();
    }

    @Override
    protected FragmentState createFormState() {
        return new FormState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM_1);
            secondArg = getArguments().getString(ARG_PARAM_2);
        }
        // The hosting activity must be a BaseProfileImagePickingActivity, or this cast throws
        // ClassCastException; the avatar click handler and picker callbacks go through this
        // reference.
        pickingActivity = (BaseProfileImagePickingActivity)baseActivity;

        // Initial values are created only when there is no saved state; with saved state these
        // fields are left as the state object already holds them.
        if (savedInstanceState == null) {
            getFormState().mUserInfo = new UserProfile();
            getFormState().mCountryList = new ArrayList<CountryInfo>();
            getFormState().mFirstFlag = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_form, container, false);
        setupViews(view, savedInstanceState);
        return view;
    }

    public void submitForm() {
        // Only the phone number and password come from the inputs; the nickname and country fields
        // are fixed values. userCity is not set here: it must already have been filled by
        // setupCityField, CityLocator or onActivityResult, or validation fails.
        getFormState().mUserInfo.nickName = "";
        getFormState().mUserInfo.country = "中国";
        getFormState().mUserInfo.countryCode = "cn";
        getFormState().mUserInfo.phoneNumber = phoneInput.getText().toString();
        getFormState().mUserInfo.userPassword = passwordInput.getText().toString();
        if (validateForm() && dataListener != null) {
            dataListener.onRegisterFormSubmitted(getFormState().mUserInfo);
        }
    }

    /**
     * Checks stop at the first empty field in the order phone, password, city, so only one alert
     * is shown. For example, with both phone and password empty, only the empty-phone alert
     * appears.
     */
    private boolean validateForm() {
        boolean isValid = false;
        // phone, password and city are mandatory
        if (StringUtils.isEmpty(getFormState().mUserInfo.phoneNumber)) {
            baseActivity.showAlert(getString(R.string.error), getString(R.string.empty_phone_number));
        } else if (StringUtils.isEmpty(getFormState().mUserInfo.userPassword)) {
            baseActivity.showAlert(getString(R.string.error), getString(R.string.empty_password));
        } else if (StringUtils.isEmpty(getFormState().mUserInfo.userCity)) {
            baseActivity.showAlert(getString(R.string.error), getString(R.string.empty_city));
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement UserInfoListener; a failed cast is rethrown with
            // the activity named in the message.
            dataListener = (UserInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ImageEditingFragmentDataHandler");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a submit after detaching validates but delivers nothing, because of the
        // null check in submitForm.
        dataListener = null;
    }

    private void setupViews(View view, Bundle savedInstanceState) {
        userNameInput = (EditText)view.findViewById(R.id.user_name);
        // The user name is limited to 15 characters and, below, the password to 20.
        InputLimiter.setMaxLength(userNameInput, 15);
        countryCodeInput = (EditText)view.findViewById(R.id.country_code);
        phoneInput = (EditText)view.findViewById(R.id.phone_number);
        passwordInput = (EditText)view.findViewById(R.id.password);
        InputLimiter.setMaxLength(passwordInput, 20);
        signUpButton = (Button)view.findViewById(R.id.btn_signup);
        declareLabel = (TextView)view.findViewById(R.id.register_declare);
        declareLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(UserAgreementActivity.class, null);
            }
        });

        // These setup calls assign avatarView, countrySpinner and cityView, so they must run
        // before the visibility lines at the end, which would otherwise dereference null.
        setupAvatar(view);
        setupCountrySpinner(view, savedInstanceState);
        setupCityField(view);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
        // The hidden views keep their listeners and state; the city is still resolved into the
        // profile even though its view is not shown.
        avatarView.setVisibility(View.GONE);
        userNameInput.setVisibility(View.GONE);
        countrySpinner.setVisibility(View.GONE);
        cityView.setVisibility(View.GONE);
    }

    private void setupCityField(View view) {
        cityView = (TextView)view.findViewById(R.id.auto_complete_city);
        // If the tracker already knows a city, it is used synchronously; otherwise the city
        // arrives later through the asynchronous geocode callback.
        String city = LocationTracker.getInstance().getCity();
        if (city != null) {
            getFormState().mUserInfo.userCity = city;
        } else {
            // no known city yet, resolve it from the current location
            new CityLocator().searchCity();
        }
    }

    private void setupCountrySpinner(View view, Bundle savedInstanceState) {
        countrySpinner = (Spinner)view.findViewById(R.id.sp_country_area);

        // On a fresh start the list is rebuilt from country_array. Each entry is split on "|" into
        // name, two-letter code and phone prefix, so every entry needs at least three fields or
        // indexing throws ArrayIndexOutOfBoundsException. The first entry becomes the default
        // selection, so an empty array would make get(0) throw.
        if (savedInstanceState == null) {
            getFormState().mCountryArray = getResources().getStringArray(R.array.country_array);
            getFormState().mCountryList.clear();
            for (int i = 0; i < getFormState().mCountryArray.length; i++) {
                String[] str = getFormState().mCountryArray[i].split("\\|");
                String name = str[0];
                String code = str[1];
                String prefixCode = str[2];
                CountryInfo p = new CountryInfo(name, code, prefixCode);
                getFormState().mCountryList.add(p);
            }
            getFormState().mSelectedCountry = getFormState().mCountryList.get(0);
        }

        // The adapter is backed by the list in FormState, and ArrayAdapter shows each CountryInfo
        // through its toString().
        countryAdapter = new ArrayAdapter<CountryInfo>(baseActivity, R.layout.item_text_dropdown, getFormState().mCountryList);

        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This also fires for the initial selection after setAdapter; that call only records
            // the country and clears mFirstFlag, and later user selections also blank the city
            // text.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String code = getFormState().mCountryList.get(i).getCountryPhonePrefixCode();
                getFormState().mSelectedCountry = getFormState().mCountryList.get(i);
                // The selected country's two-letter code is stored in CountryCodeStore on every
                // selection.
                CountryCodeStore.setCountryCode(getFormState().mSelectedCountry.getCountryTwoLetterCode());
                countryCodeInput.setText("+86");
                if (!getFormState().mFirstFlag) {
                    cityView.setText("");
                }
                getFormState().mFirstFlag = false;
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setupAvatar(View view) {
        avatarView = (ImageView)view.findViewById(R.id.photo_button);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingActivity.showImageSourceDialog();
            }
        });
        // Re-shows an avatar already held in the state when the view is rebuilt.
        if (getFormState().mUserInfo.userAvatarImage != null && getFormState().mUserInfo.userAvatarImage.bitmap != null) {
            avatarView.setImageBitmap(getFormState().mUserInfo.userAvatarImage.bitmap);
        }
    }

    @Override
    public void onImagePicked(Bitmap resultBitmap, String path) {
        // A null bitmap leaves both the avatar view and the profile unchanged.
        if (resultBitmap != null) {
            avatarView.setImageBitmap(resultBitmap);
            getFormState().mUserInfo.userAvatarImage = new AvatarImage(resultBitmap);
            Log.d("RegisterFormFragment", "Set Image");
        } else {
            Log.d("RegisterFormFragment", "Set Image is null");
        }
    }

    @Override
    public int getAspectY() {
        // The crop aspect comes from dimension resources converted to pixels and truncated to int.
        return (int)getResources().getDimension(R.dimen.avatar_original_image_height);
    }

    @Override
    public int getAspectX() {
        return (int)getResources().getDimension(R.dimen.avatar_original_image_width);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored before reading data; for an OK result with code
        // 3001, data is assumed non-null.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // result of the city picker
        if (requestCode == 3001) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String name = bundle.getString("selected_name");
                // The chosen name is shown as the hint rather than the text and becomes the
                // profile city used by validateForm.
                cityView.setHint(name);
                getFormState().mUserInfo.userCity = name;
            }
        }
    }

    public interface UserInfoListener {
        public void onRegisterFormSubmitted(UserProfile profile);
    }

    /**
     * Reverse-geocodes the tracker's current coordinates with the AMap GeocodeSearch API and
     * writes the resulting city only into FormState, not into cityView.
     */
    private class CityLocator implements GeocodeSearch.OnGeocodeSearchListener {
        private GeocodeSearch geocodeSearch = null;

        public void searchCity() {
            geocodeSearch = new GeocodeSearch(getActivity());
            geocodeSearch.setOnGeocodeSearchListener(this);
            // The query uses the tracker's latitude and longitude, a radius of 2000 and the
            // "autonavi" coordinate type; the answer arrives in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude()),
                    2000, "autonavi");
            geocodeSearch.getFromLocationAsyn(query);
        }

        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // Only a non-null result with code 0 and a formatted address is used; anything else
            // leaves userCity unchanged, so validation later reports an empty city.
            if (regeocodeResult != null && rCode == 0) {
                RegeocodeAddress addr = regeocodeResult.getRegeocodeAddress();
                if (addr != null && addr.getFormatAddress() != null) {
                    // When the address has no city, the province is stored instead.
                    if (TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getCity())) {
                        getFormState().mUserInfo.userCity = regeocodeResult.getRegeocodeAddress().getProvince();
                    } else {
                        getFormState().mUserInfo.userCity = regeocodeResult.getRegeocodeAddress().getCity();
                    }
                }
            }
        }
    }
}
