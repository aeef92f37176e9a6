/*
 * Edits a merchant's shop record. An Entity2 arrives through the fragment arguments and is kept in
 * EditState. initViews and setupCityPicker fill the form from it, and collectInput copies the
 * edited fields back before the Done menu item hands the entity to the host's EntityEditListener.
 * Category, city and map location are chosen in separate activities started with request codes
 * 4000, 3001 and 1001, and onActivityResult writes each returned value into both the entity and
 * its view. Text watchers keep two live character counters and hold the two money fields to one
 * decimal digit.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.MerchantSetupShopCategoryActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.InputLimiter;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.catalog.Category;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.state.CityLoader;
import customer.state.EntityCategoryLoader;

import java.util.ArrayList;

public class MerchantShopInfoEditFragment extends BaseFragment {
	/**
	 * Host activity cast in onAttach and cleared in onDetach; it receives the edited entity only
	 * when collectInput reports no error.
	 */
	private EntityEditListener listener;


	private TextView entityNameLabel;

	private EditText entityNameInput;

	private EditText introInput;
	private EditText hoursInput;
	private EditText addressInput;
	private EditText chargeInput;
	private EditText rangeInput;
	private EditText thresholdInput;
	private TextView hoursCountView;
	private TextView introCountView;

	private TextView sectionTitle;

	private TextView categoryLabel;
	private TextView categoryIdLabel;

	private RelativeLayout categoryPanel;

	private EditText phoneInput;

	private TextView addressTitle;

	private Button chooseAddressButton;
	private TextWatcher hoursWatcher;
	private TextWatcher introWatcher;

	private ToggleButton doorToggle;

	private LinearLayout homeDelivery;

	private TextView cityView;
	/**
	 * Category tree loaded in onCreate and searched by getCategoryName to turn a stored code into
	 * the label text.
	 */
	private ArrayList<Category> categories;

	/**
	 * Stores the entity as a Serializable argument under "entityInfo", the same key onCreate reads
	 * back.
	 */
	public static MerchantShopInfoEditFragment newInstance(Entity2 entityInfo) {
		MerchantShopInfoEditFragment fragment = new MerchantShopInfoEditFragment();
		Bundle b = new Bundle();
		b.putSerializable("entityInfo", entityInfo);
		fragment.setArguments(b);
		return fragment;
	}


	/**
	 * Casts the fragment state to EditState, the type createFragmentState builds for this
	 * fragment.
	 */
	public EditState getState() {
		return (EditState) getFragmentState();
	}

	@Override
	protected EditState createFragmentState() {
		return new EditState();
	}

	/**
	 * Per-fragment state: the entity being edited, and the index last picked in the range dialog
	 * for the receive_time_flag field.
	 */
	protected static class EditState extends FragmentState {
		private Entity2 mEntityInfo;

		private int rangeFlag;

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Arguments are read only on a fresh start. On recreation, the entity already in the state
		// object is kept, so earlier edits are not replaced by the original argument.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getState().mEntityInfo = (Entity2) getArguments().getSerializable("entityInfo");
			}
		}

		// Loads the categories under the entity's hundred-level group. A category of 235 gives 100
		// * (235 / 100) = 200 through integer division. With no entity, code 0 and false are
		// passed instead.
		if (getState().mEntityInfo != null)
			categories = EntityCategoryLoader.loadEntityCategories(100 * (getState().mEntityInfo.getEntity_category() / 100), true);
		else
			categories = EntityCategoryLoader.loadEntityCategories(0, false);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_done, menu);
	}

	/**
	 * Only subcategories of parents that have children are searched, so a top-level code never
	 * matches. An unknown code returns an empty string, which leaves the label blank.
	 */
	private String getCategoryName(int categoryCode) {

		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			if (category.hasChild()) {
				for (int j = 0; j < category.getSubcategories().length; j++) {
					Category c = category.getSubcategories()[j];
					if (c.getCode() == categoryCode)
						return c.getName();

				}
			}
		}

		return "";
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// collectInput both validates and writes fields into the entity. A non-null result is the
		// message of the first failed check, shown as an alert, and the entity is not delivered.
		// The delivery panel's visibility is updated from entity_is_service whether or not the
		// check passes.
		if (item.getItemId() == R.id.action_done) {
			String error = collectInput();
			if (getState().mEntityInfo.getEntity_is_service() == 1) {
				homeDelivery.setVisibility(View.VISIBLE);
			} else {
				homeDelivery.setVisibility(View.GONE);
			}

			if (StringUtils.isEmpty(error)) {
				listener.onEntityEdit(getState().mEntityInfo);
			} else {
				hostActivity.showAlert(getString(R.string.error), error);
			}
		} else {
			// Other menu items go to the superclass; Done always reports the item as handled by
			// returning true.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_merchant_shop_info_edit,
				container, false);

		// cityView is assigned in setupCityPicker after initViews. The address button's handler
		// reads it only on click, after both have run.
		initViews(rootView);
		setupCityPicker(rootView, savedInstanceState);

		return rootView;
	}

	private void initViews(View rootView) {

		// entity name title
		entityNameLabel = (TextView) rootView.findViewById(R.id.section_title_entity_name);
		// Categories below 200 replace the default title with fixed text. The same test repeats
		// for the category, section and address titles, and it reads the session's entity rather
		// than the one being edited.
		if (AppSession.getInstance().getEntity().getEntity_category() < 200)
			entityNameLabel.setText("店铺名称");


		categoryLabel = (TextView) rootView.findViewById(R.id.category_title);
		if (AppSession.getInstance().getEntity().getEntity_category() < 200)
			categoryLabel.setText("店铺分类");

		sectionTitle = (TextView) rootView.findViewById(R.id.section_title);
		if (AppSession.getInstance().getEntity().getEntity_category() < 200)
			sectionTitle.setText("店铺详情");


		entityNameInput = (EditText) rootView.findViewById(R.id.business_name_input);
		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_name())) {
			entityNameInput.setText(getState().mEntityInfo.getEntity_name());
		}

		// shop category
		categoryPanel = (RelativeLayout) rootView.findViewById(R.id.category_panel);
		categoryPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MerchantSetupShopCategoryActivity.class);
				// Passes the current category code as "category_id"; the chosen code comes back in
				// the same extra under request code 4000.
				intent.putExtra("category_id", getState().mEntityInfo.getEntity_category());
				getActivity().startActivityForResult(intent, 4000);
			}
		});

		categoryIdLabel = (TextView) rootView.findViewById(R.id.category_id_label);

		categoryIdLabel.setText(getCategoryName(getState().mEntityInfo.getEntity_category()));

		// phone number
		phoneInput = (EditText) rootView.findViewById(R.id.phone_number_input);
		// Caps the phone field at 20 characters.
		InputLimiter.setMaxLength(phoneInput, 20);


		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_phone_no())) {
			phoneInput.setText(getState().mEntityInfo.getEntity_phone_no());
		}

		// address
		addressTitle = (TextView) rootView.findViewById(R.id.section_title_address);
		if (AppSession.getInstance().getEntity().getEntity_category() < 200)
			addressTitle.setText("店铺地址");


		introInput = (EditText) rootView.findViewById(R.id.business_intro_fill);
		introCountView = (TextView) rootView.findViewById(R.id.business_intro_fill_char_count);
		// The counter is drawn once for the empty field, and the watcher is attached before
		// setText. Prefilling the description therefore fires the watcher, so the counter shows
		// the space left after the loaded text.
		updateIntroCount();
		setupIntroCounter();

		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_desc())) {
			introInput.setText(getState().mEntityInfo.getEntity_desc());
		}

		hoursInput = (EditText) rootView.findViewById(R.id.business_hour_input);
		hoursCountView = (TextView) rootView.findViewById(R.id.business_hours_fill_char_count);
		updateHoursCount();
		setupHoursCounter();

		if (!StringUtils.isEmpty(getState().mEntityInfo.getEntity_hours())) {
			hoursInput.setText(getState().mEntityInfo.getEntity_hours());
		}


		addressInput = (EditText) rootView.findViewById(R.id.address_input);
		chooseAddressButton = (Button) rootView.findViewById(R.id.btn_choose_addr);

		// Only entities with a fixed location show the address field and picker button. For others
		// both are hidden, and collectInput later clears their address and coordinates.
		if (getState().mEntityInfo.isEntity_is_fixed() > 0) {
			addressInput.setText(getState().mEntityInfo.getEntity_address());
			setupAddressPicker();
		} else {
			addressInput.setVisibility(View.GONE);
			chooseAddressButton.setVisibility(View.GONE);
		}


		doorToggle = (ToggleButton) rootView.findViewById(R.id.the_door_toggleButton);
		chargeInput = (EditText) rootView.findViewById(R.id.destribution_charge);
		rangeInput = (EditText) rootView.findViewById(R.id.distribution_range);
		thresholdInput = (EditText) rootView.findViewById(R.id.free_distribution_amount);
		homeDelivery = (LinearLayout) rootView.findViewById(R.id.home_delivery);
		// The toggle and the delivery panel start from entity_is_service == 1. The change listener
		// below keeps that flag in step with the toggle, and collectInput uses the flag to decide
		// whether to save the delivery fields.
		doorToggle.setChecked(getState().mEntityInfo.getEntity_is_service() == 1);
		homeDelivery.setVisibility((doorToggle.isChecked())?View.VISIBLE:View.GONE);
		chargeInput.setText(getState().mEntityInfo.getEntity_delivery_charge());

		thresholdInput.setText(getState().mEntityInfo.getEntity_delivery_charge_threshold());
		// With no stored range, the field shows the first entry of the array; tapping the field
		// opens a picker over the same array.
		final String[] ranges = getResources().getStringArray(R.array.action_findout_list);
		if(TextUtils.isEmpty(getState().mEntityInfo.getEntity_delivery_range())){
			rangeInput.setText(ranges[0]);
		}else{
			rangeInput.setText(getState().mEntityInfo.getEntity_delivery_range());
		}

		rangeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRangePicker("选择范围", ranges, rangeInput);
			}

		});

		doorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				homeDelivery.setVisibility(isChecked?View.VISIBLE:View.GONE);
				getState().mEntityInfo.setEntity_is_service(isChecked ? 1 : 0);
			}
		});
		// amounts keep at most one decimal digit and no leading zeros
		chargeInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Traced for "1.25": the dot is at index 1 and 4 - 1 - 1 = 2 digits follow
						// it, so the text is cut to subSequence(0, 3) = "1.2" with the cursor at
						// the end. setText fires this watcher again with the shorter text, which
						// then passes unchanged.
						if(s.toString().contains(".")) {  
				            if(s.length() - 1 - s.toString().indexOf(".") > 1) {  
				            	s = s.toString().subSequence(0,  
				            			s.toString().indexOf(".") + 2);  
				            	chargeInput.setText(s);  
				            	chargeInput.setSelection(s.length());  
				            }  
				        }  
				        // A lone "." becomes "0." with the cursor placed after the dot.
				        if(s.toString().trim().substring(0).equals(".")) {  
				        	s = "0" + s;  
				        	chargeInput.setText(s);  
				        	chargeInput.setSelection(2);  
				        } 
				        
				        // A leading zero followed by anything but a dot is cut back to "0". Typing
				        // "05" leaves "0", while "0.5" passes because its second character is the
				        // dot.
				        if (s.toString().startsWith("0") 
				                && s.toString().trim().length() > 1) { 
				            if (!s.toString().substring(1, 2).equals(".")) { 
				            	chargeInput.setText(s.subSequence(0, 1));  
				            	chargeInput.setSelection(1);  
				                return; 
				            } 
				        } 
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
			// Same rules as the charge field: one digit after the dot, "." becomes "0.", and "0"
			// may only be followed by a dot.
			thresholdInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s.toString().contains(".")) {  
			            if(s.length() - 1 - s.toString().indexOf(".") > 1) {  
			            	s = s.toString().subSequence(0,  
			            			s.toString().indexOf(".") + 2);  
			            	thresholdInput.setText(s);  
			            	thresholdInput.setSelection(s.length());  
			            }  
			        }  
			        if(s.toString().trim().substring(0).equals(".")) {  
			        	s = "0" + s;  
			        	thresholdInput.setText(s);  
			        	thresholdInput.setSelection(2);  
			        } 
			        
			        if (s.toString().startsWith("0") 
			                && s.toString().trim().length() > 1) { 
			            if (!s.toString().substring(1, 2).equals(".")) { 
			            	thresholdInput.setText(s.subSequence(0, 1));  
			            	thresholdInput.setSelection(1);  
			                return; 
			            } 
			        } 
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
	}

	/**
	 * Lists the options in a Holo light dialog, and a tap copies the chosen string into the target
	 * field. The index is also saved as rangeFlag only when that field's id is receive_time_flag;
	 * for the delivery range field, just the text changes.
	 */
	private void showRangePicker(String title, final String[] ranges, final EditText select) {
		ArrayAdapter<String> ranges_adapter;
		ranges_adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.rangedialog, ranges);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(title);

		builder.setAdapter(ranges_adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				select.setText(ranges[which]);
					if(select.getId()==R.id.receive_time_flag){
						getState().rangeFlag=which;
					}

			}
		});
		builder.create().show();
	}

	/**
	 * Caps the hours at 100 characters; setFilters replaces any filters set on the field earlier.
	 */
	private void setupHoursCounter() {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(100);
		hoursInput.setFilters(FilterArray);

		hoursWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateHoursCount();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		hoursInput.addTextChangedListener(hoursWatcher);
	}

	private void updateHoursCount() {
		int count = hoursInput.getText().length();


		// Shows the characters left: 30 typed gives 100 - 30 = 70. The length filter keeps the
		// text at 100 or fewer, so the value never goes below zero.
		hoursCountView.setText(getString(R.string.word_count_text, 100 - count));
	}

	/**
	 * Same pattern as the hours counter, with a 200-character limit for the description.
	 */
	private void setupIntroCounter() {

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(200);
		introInput.setFilters(FilterArray);

		introWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateIntroCount();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		introInput.addTextChangedListener(introWatcher);
	}

	private void setupCityPicker(View rootView, Bundle savedInstanceState) {
		cityView = (TextView) rootView.findViewById(R.id.auto_complete_city);

		// The city is filled in only on first creation. A missing entity city falls back to the
		// account's city code, which is also written into the entity so it holds a city even if
		// the picker is never opened.
		if (savedInstanceState == null) {
			final AccountInfo acconut = AppSession.getInstance().getAccountInfo();

			String entity_city = getState().mEntityInfo.getEntity_city();
			if (!TextUtils.isEmpty(entity_city)) {
				cityView.setText(entity_city);
			} else {
				cityView.setText(acconut.getCityCode());
				getState().mEntityInfo.setEntity_city(acconut.getCityCode());
			}
		}

		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountInfo account = AppSession.getInstance().getAccountInfo();
				// The country defaults to "us" when the account has none, and that country's city
				// names become the picker list. The current text is passed as selected_city, and
				// the reply arrives under request code 3001.
				String country = "us";
				if (!StringUtils.isEmpty(account.getCountry()))
					country = account.getCountry();
				String cityNames[] = CityLoader.loadCityNames(getActivity(), country);

				Intent intent = new Intent(getActivity(), SelectionCityActivity.class);
				intent.putExtra("name_array", cityNames);
				if (!TextUtils.isEmpty(cityView.getText().toString()))
				{
					intent.putExtra("selected_city", cityView.getText().toString());
				}
				getActivity().startActivityForResult(intent, 3001);
			}
		});


	}

	private void updateIntroCount() {
		int count = introInput.getText().length();


		// Same remaining-count arithmetic with a 200 limit: 150 characters typed gives 50.
		introCountView.setText(getString(R.string.word_count_text, 200 - count));
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement EntityEditListener; otherwise attaching fails with a
		// ClassCastException that includes the activity's string form.
		try {
			listener = (EntityEditListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the detached fragment keeps no reference to the old activity.
		listener = null;
	}



	public interface EntityEditListener {
		public void onEntityEdit(Entity2 updatedEntity);
	}

	/**
	 * Returns null on success, or the message of the first failing check. Fields read before a
	 * failure are already written into the entity, so a failed call can still leave the name and
	 * text fields updated.
	 */
	public String collectInput() {
		if (StringUtils.isEmpty(entityNameInput.getText().toString())) {
			return getString(R.string.error_fill_entity_name);
		}

		getState().mEntityInfo.setEntity_name(entityNameInput.getText().toString());

		// Empty optional fields are stored as "" rather than keeping their old values.
		if (!StringUtils.isEmpty(introInput.getText().toString())) {
			getState().mEntityInfo.setEntity_desc(introInput.getText().toString());
		} else {
			getState().mEntityInfo.setEntity_desc("");
		}

		if (!StringUtils.isEmpty(phoneInput.getText().toString())) {
			getState().mEntityInfo.setEntity_phone_no(phoneInput.getText().toString());
		} else {
			getState().mEntityInfo.setEntity_phone_no("");
		}

		if (!StringUtils.isEmpty(hoursInput.getText().toString())) {
			getState().mEntityInfo.setEntity_hours(hoursInput.getText().toString());
		} else {
			getState().mEntityInfo.setEntity_hours("");
		}


		// Fixed entities need an address. For other entities the address is cleared and the
		// latitude and longitude are reset to 0.
		if (getState().mEntityInfo.isEntity_is_fixed() > 0) {
			if (StringUtils.isEmpty(addressInput.getText().toString())) {
				return getString(R.string.more_detail_address);
			}

			getState().mEntityInfo.setEntity_address(addressInput.getText().toString());
		} else {
			getState().mEntityInfo.setEntity_address("");
			getState().mEntityInfo.setLat(0);
			getState().mEntityInfo.setLng(0);
		}

		// Delivery values are saved only when home service is on. An empty field keeps what the
		// entity already holds instead of clearing it.
		if (getState().mEntityInfo.getEntity_is_service() == 1) {
			boolean checked = doorToggle.isChecked();
			homeDelivery.setVisibility(View.VISIBLE);

			if (!StringUtils.isEmpty(chargeInput.getText().toString())) {
				getState().mEntityInfo.setEntity_delivery_charge(chargeInput.getText().toString());
			} else {
				getState().mEntityInfo.setEntity_delivery_charge(getState().mEntityInfo.getEntity_delivery_charge());
			}
			if (!StringUtils.isEmpty(rangeInput.getText().toString())) {
				getState().mEntityInfo.setEntity_delivery_range(rangeInput.getText().toString());
			} else {
				getState().mEntityInfo.setEntity_delivery_range(getState().mEntityInfo.getEntity_delivery_range());
			}
			if (!StringUtils.isEmpty(thresholdInput.getText().toString())) {
				getState().mEntityInfo.setEntity_delivery_charge_threshold(thresholdInput.getText().toString());
			} else {
				getState().mEntityInfo.setEntity_delivery_charge_threshold(getState().mEntityInfo.getEntity_delivery_charge_threshold());
			}

		} else {
			homeDelivery.setVisibility(View.GONE);
		}


		return null;
	}

	private void setupAddressPicker() {
		chooseAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addressText = addressInput.getText().toString();
				String cityCode = cityView.getText().toString();
				// Copies the visible city into the entity when the entity has none yet.
				if(StringUtils.isEmpty(getState().mEntityInfo.getEntity_city())&&!StringUtils.isEmpty(cityCode)) {
					getState().mEntityInfo.setEntity_city(cityCode);
				}

				// The picker opens only when there is a city and either typed address text or a
				// tracker position other than exactly 0,0, which is treated as no position.
				if (StringUtils.isEmpty(cityCode)) {
					hostActivity.showAlert(getString(R.string.error), getString(R.string.error_choose_city));
				} else if (StringUtils.isEmpty(addressText) && LocationTracker.getInstance().getLatitude() == 0 && LocationTracker.getInstance().getLongitude() == 0) {
					hostActivity.showAlert(getString(R.string.error), getString(R.string.error_fill_address));
				} else {
					openLocationPicker();
				}
			}
		});
	}

	/**
	 * Sends the typed address when there is one, otherwise the tracker's latitude and longitude.
	 * The visible city takes precedence over the entity's, and the result returns under request
	 * code 1001.
	 */
	private void openLocationPicker() {
		String addressText = addressInput.getText().toString();
		String cityCode = cityView.getText().toString();
		Intent intent = new Intent(hostActivity,
				CustomLocationMapActivity.class);
		intent.putExtra("picking_location", true);
		intent.putExtra("mark", true);
		intent.putExtra("country", getState().mEntityInfo.getEntity_country());
		if (!StringUtils.isEmpty(cityCode)) {
			intent.putExtra("city", cityCode);
		} else {
			intent.putExtra("city", getState().mEntityInfo.getEntity_city());
		}
		if (!StringUtils.isEmpty(addressText)) {
			intent.putExtra("address", addressText);
		} else {
			intent.putExtra("lat", LocationTracker.getInstance().getLatitude());
			intent.putExtra("lng", LocationTracker.getInstance().getLongitude());
		}


		getActivity().startActivityForResult(intent,
				1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so the entity keeps its previous values.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1001) {
				// A missing lat or lng extra becomes 0.
				getState().mEntityInfo.setEntity_address(data.getStringExtra("address"));
				getState().mEntityInfo.setLat(data.getDoubleExtra("lat", 0));
				getState().mEntityInfo.setLng(data.getDoubleExtra("lng", 0));
				addressInput.setText(getState().mEntityInfo.getEntity_address());

			} else if (requestCode == 3001) {
				Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY");
				Bundle extras = data.getExtras();
				String city_name = extras.getString("selected_name");
				// The compare ignores case, so picking the same city again keeps the address. A
				// different city clears the address in both the entity and the field, because the
				// old address was picked for the previous city.
				if (extras != null && !cityView.getText().toString().equalsIgnoreCase(city_name)) {
					cityView.setText(city_name);

					Log.d("xxxx", "Constants.REQUEST_CODE_SELECT_CITY " + city_name);
					getState().mEntityInfo.setEntity_city(city_name);
					getState().mEntityInfo.setEntity_address("");
					addressInput.setText("");

				}
			}
			else if (requestCode == 4000){
				// With no category_id extra the code defaults to 100; the label is then refreshed
				// through getCategoryName.
				int category_id = data.getIntExtra("category_id", 100);
				getState().mEntityInfo.setEntity_category(category_id);
				categoryIdLabel.setText(getCategoryName(getState().mEntityInfo.getEntity_category()));
			}
		}
	}
}
