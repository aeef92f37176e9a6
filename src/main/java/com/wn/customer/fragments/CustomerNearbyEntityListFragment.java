/*
 * Shows a pull-to-refresh list of nearby entities for one category code, filtered by a distance
 * radius and ordered by a chosen sort term. onCreate reads the category argument, builds the sort
 * and distance options, restores the preferred distance index from SettingsStore and sets the
 * activity title. onCreateView wires the list, the spinners and the event bus. Spinner changes,
 * pull gestures, location events and distance-change events update the indices or list kept in the
 * fragment state, then call onAddressChanged. That method resolves coordinates and requests rows
 * starting at the current list size.
 */
package com.wn.customer.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CategoryManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.catalog.Category;
import customer.entity.DistanceOption;
import customer.entity.SortOption;
import customer.state.StateView;
import customer.tagged.EmptyTagOne;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomerNearbyEntityListFragment extends CustomerEntityListFragment {

  private Spinner categorySpinner;
  private Spinner sortSpinner;
  private Spinner distanceSpinner;
  private ArrayList<SortOption> sortTerms;
  private ArrayList<DistanceOption> distanceTerms;
   /**
    * Used only in onCreate, to load the category tree from file and find the title for the
    * category code.
    */
   private CategoryManager locationManager2;
    /**
     * Read by setupSpinners. If it is null or has at most one entry, the category spinner is
     * hidden.
     */
    private ArrayList<Category> categories;
  /**
   * Category code sent as the single merchant category in every request. It is 102 when arguments
   * exist without the key, and stays 0 when there are no arguments.
   */
  private int category;

  @Override
  public ListState getListState() {
    // Returns the same state object as startTicker, so base-class code that works on ListState
    // sees the subclass fields too.
    return startTicker();
  }


  /**
   * Keeps the selected spinner positions next to the list data, so they are restored together with
   * the fragment state. Each index points into categories, sortTerms or distanceTerms.
   */
  protected static class NearbyFragmentState extends CustomerEntityListFragment.ListState {
    protected int mCurrentCategoryIndex;
    protected int mCurrentSortTermIndex;
    protected int mCurrentDistanceFilterIndex;
  }

  public NearbyFragmentState startTicker(){
    // The cast holds because createFragmentState below returns NearbyFragmentState. If that
    // factory returned another type, every call here would throw ClassCastException.
    return (NearbyFragmentState)getFragmentState();
  }

  @Override
  protected BaseFragment.FragmentState createFragmentState() {
    return new NearbyFragmentState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    if(getArguments() != null) {
      category = (getArguments().getInt("category", 102));
    }

   locationManager2 = new CategoryManager(getManagerContext());
    // The distance options must exist before the stored index is checked against
    // distanceTerms.size() below.
    initSortTerms();
    initDistanceTerms();

    // Runs only on a fresh create. On recreation, the restored state already carries the selected
    // indices.
    if (savedInstanceState == null) {
      String s = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
      if (TextUtils.isEmpty(s)) {
        startTicker().mCurrentDistanceFilterIndex = 1;
      } else {
        // A stored value that is not a number makes parseInt throw here.
        startTicker().mCurrentDistanceFilterIndex = Integer.parseInt(s);
      }
      // Out-of-range stored indices fall back to 1. For example, a stored "9" with seven distance
      // options becomes 1, which is "1km".
      if(startTicker().mCurrentDistanceFilterIndex >= distanceTerms.size()){
        startTicker().mCurrentDistanceFilterIndex = 1;
      }

      // Publishes the chosen radius string on the shared session, where other code can read it.
      AppSession.getInstance().distanceFilter = getCurrentDistanceTerm();
    }

    // Searches each top-level category's subcategories for the code. The break ends only the scan
    // of that parent's children, so the outer loop keeps going.
    for (Category c : locationManager2.loadCategoriesFromFile()) {
      List<Category> scategories = java.util.Arrays.asList(c.getSubcategories());
      for (Category cat : scategories) {
        if (cat.getCode() == category) {
          getActivity().setTitle(cat.getName());
          break;
        }
      }
    }
  }

  /**
   * List order is the spinner order, and mCurrentSortTermIndex indexes into it.
   */
  private void initSortTerms() {
    sortTerms = new ArrayList<SortOption>();
    sortTerms.add(new SortOption(getString(R.string.sort_hottest), 1));
    sortTerms.add(new SortOption(getString(R.string.sort_synthesize), 2));
    sortTerms.add(new SortOption(getString(R.string.sort_hottest_trade), 3));
    sortTerms.add(new SortOption(getString(R.string.sort_online_time), 4));
    sortTerms.add(new SortOption(getString(R.string.sort_distance), 5));
  }

  /**
   * Seven options, in ascending radius. Index 1 ("1km") is the default, and the second argument is
   * the string later sent as the distance filter.
   */
  private void initDistanceTerms() {
    distanceTerms = new ArrayList<DistanceOption>();
    distanceTerms.add(new DistanceOption(getString(R.string.within_500m), "500m"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_1km), "1km"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_2km), "2km"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_5km), "5km"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_10km), "10km"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_20km), "20km"));
    distanceTerms.add(new DistanceOption(getString(R.string.within_50km), "50km"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_customer_nearby_entity, container, false);
    entityListView = (PullToRefreshListView) view.findViewById(R.id.hot_entity_list_view);
    // Both ends refresh. onPullDownToRefresh clears the list and reloads from the start, while onPullUpToRefresh requests more
    // with the current row count.
    entityListView.setMode(PullToRefreshBase.Mode.BOTH);
    // With ALWAYS_SCROLL, the list scrolls to the bottom whenever appended rows change the data
    // set.
    entityListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    entityListView.setOnRefreshListener(this);
    listPanel = (RelativeLayout) view.findViewById(R.id.container_view);
    stateView = new StateView(activity, listPanel);
    adapter = new EntityListAdapter(activity);
    entityListView.setAdapter(adapter);
    addressView = (TextView) view.findViewById(R.id.current_location);
    emptyView = (TextView) view.findViewById(R.id.tv_no_entities);
    // The spinner listeners read stateView and adapter, so both must be assigned before this call.
    setupSpinners(view);
    entityListView.setOnItemClickListener(this);
    // Registered here and unregistered in onDestroyView, so the subscriber methods run only while
    // the view exists.
    WNBaseApplication.getBus().register(this);
    return view;
  }


  private void setupSpinners(View view) {
    categorySpinner = (Spinner) view.findViewById(R.id.category_spinner);
    if (categories != null && categories.size() > 1) {
      CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(activity, categories);
      adapter.setDropDownViewResource(R.layout.country_spinner_dropdown_item);
      categorySpinner.setAdapter(adapter);
      categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
          // Selections made while a request is loading are ignored, which prevents a second
          // overlapping request. Otherwise the list is cleared so the reload starts at offset 0.
          if (stateView.getState() != StateView.State.STATE_LOADING) {
            startTicker().mCurrentCategoryIndex = index;
            startTicker().mHotEntityList.clear();
            CustomerNearbyEntityListFragment.this.adapter.notifyDataSetChanged();
            onAddressChanged();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });
      // Restores the saved position. A Spinner can also report its initial selection through
      // onItemSelected, which then starts a load.
      categorySpinner.setSelection(startTicker().mCurrentCategoryIndex);
    } else {
      categorySpinner.setVisibility(View.GONE);
    }

    // setup sort spinner
    sortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
    // This local adapter shadows the list adapter field, which is why the listeners write
    // CustomerNearbyEntityListFragment.this.adapter.
    ArrayAdapter<SortOption> adapter = new ArrayAdapter<SortOption>(activity, R.layout.country_spinner_dropdown_item_hover, sortTerms);
    adapter.setDropDownViewResource(R.layout.country_spinner_dropdown_item);
    sortSpinner.setAdapter(adapter);
    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
        if (stateView.getState() != StateView.State.STATE_LOADING) {
          startTicker().mCurrentSortTermIndex = index;
          startTicker().mHotEntityList.clear();
          CustomerNearbyEntityListFragment.this.adapter.notifyDataSetChanged();
          onAddressChanged();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    sortSpinner.setSelection(startTicker().mCurrentSortTermIndex);


    //setup distance spinner
    distanceSpinner = (Spinner) view.findViewById(R.id.distance_spinner);
    ArrayAdapter<DistanceOption> adapter1 = new ArrayAdapter<DistanceOption>(activity, R.layout.country_spinner_dropdown_item_hover, distanceTerms);
    adapter1.setDropDownViewResource(R.layout.country_spinner_dropdown_item);
    distanceSpinner.setAdapter(adapter1);
    distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
        if (stateView.getState() != StateView.State.STATE_LOADING) {
          startTicker().mCurrentDistanceFilterIndex = index;
          AppSession.getInstance().distanceFilter = getCurrentDistanceTerm();
          // Persists the index as text, so the next fresh onCreate and applyDistanceFilter read
          // the same choice.
          SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "" + startTicker().mCurrentDistanceFilterIndex);
          startTicker().mHotEntityList.clear();
          CustomerNearbyEntityListFragment.this.adapter.notifyDataSetChanged();
          onAddressChanged();
          // Event type 8 tells other subscribers that the preferred distance changed. This
          // fragment also receives it, but applyDistanceFilter finds the index unchanged and does
          // nothing.
          WNBaseApplication.getBus().post(new DataChange(8, 2));

        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    distanceSpinner.setSelection(startTicker().mCurrentDistanceFilterIndex);

  }

  private String getCurrentSortTerm() {
    String sortStr;
    int sortIndex = startTicker().mCurrentSortTermIndex;
    // An index past the end falls back to sorting by "distance" instead of throwing.
    if (sortIndex < sortTerms.size()) {
      sortStr = sortTerms.get(sortIndex).getSortKey();
    } else {
      sortStr = "distance";
    }
    return sortStr;
  }

  private String getCurrentDistanceTerm() {
    String distanceFilter;
    int distanceFilterIndex = startTicker().mCurrentDistanceFilterIndex;
    // An index past the end falls back to "1km".
    if (distanceFilterIndex < distanceTerms.size()) {
      distanceFilter = distanceTerms.get(distanceFilterIndex).value;
    } else {
      distanceFilter = "1km";
    }
    return distanceFilter;
  }

  @Override
  protected void onAddressChanged() {
    String sortStr = getCurrentSortTerm();
    String distanceFilter = getCurrentDistanceTerm();
    updateAddressText();
    double longitude, latitude;
    // A manually chosen session address wins. Without one, the tracker's current position is used.
    if (AppSession.getInstance().currentAddressInfo == null) {
      latitude = LocationTracker.getInstance().getLatitude();
      longitude = LocationTracker.getInstance().getLongitude();
    } else {
      latitude = AppSession.getInstance().currentAddressInfo.getLat();
      longitude = AppSession.getInstance().currentAddressInfo.getLng();

    }
    ArrayList<String> merchantCats =new ArrayList<String>();

      merchantCats.add(String.valueOf(category));



    // False when the list was just cleared for a fresh load, and true when rows are being
    // appended.
    shouldScrollTop = startTicker().mHotEntityList.size() != 0;
    // The row count acts as the start position. After a clear it is 0, giving the first page; with
    // 20 rows shown, a pull-up asks for rows from 20 on. Results come back through this fragment
    // as the callback, held weakly.
    locationManager.findNearbyHotEntityWithCategory(startTicker().mHotEntityList.size(), latitude, longitude, merchantCats, "", distanceFilter, sortStr, new WeakReference<HttpDataManager.HttpCallback>(this));
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    if (stateView.getState() != StateView.State.STATE_LOADING) {
      onAddressChanged();
    }
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    if (stateView.getState() != StateView.State.STATE_LOADING) {
      startTicker().mHotEntityList.clear();
      adapter.notifyDataSetChanged();
      onAddressChanged();
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Clearing first stops items from piling up each time the menu is prepared.
    menu.clear();
    getActivity().getMenuInflater().inflate(R.menu.menu_location, menu);
    super.onPrepareOptionsMenu(menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    if (item.getItemId() == R.id.action_nearby) {
      // The toolbar item's view serves as the anchor for the address menu.
      View nearbyButton = activity.findViewById(R.id.action_nearby);
      showAddressMenu(nearbyButton);
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @com.squareup.otto.Subscribe
  public void locationInitialized(EmptyTagOne event) {
    Log.d("CustomerNearbyEntityListFragment", "onLocationInitializedEventEvent");
    // Only the first initialization event acts. It reloads only when no manual address is set,
    // because such an address does not depend on the device location.
    if (startTicker().mLocationGotten) {
      Log.d("CustomerNearbyEntityListFragment", "onLocationInitializedEventEvent");
    } else {
      startTicker().mLocationGotten = true;
      if (AppSession.getInstance().currentAddressInfo == null) {
        Log.d("CustomerNearbyEntityListFragment", "refreshEntityInfo");
        onAddressChanged();
      }
    }
  }

  @Override
  public void onDestroyView() {
    WNBaseApplication.getBus().unregister(this);
    super.onDestroyView();
  }

  @com.squareup.otto.Subscribe
  public void dataChange(DataChange event) {
    // Type 4 refreshes the shown address text, and type 8 re-reads the stored distance preference.
    if (event.getType() == 4) {
      updateAddressText();
    }else if(event.getType() == 8){
      applyDistanceFilter();
    }
  }

  private void applyDistanceFilter(){
    String s = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
    // Same parsing and range fallback as onCreate: an empty value or an index past the end both
    // give 1.
    int index = TextUtils.isEmpty(s) ? 1 : Integer.parseInt(s);
    if(index >= distanceTerms.size()){
      index = 1;
    }
    // Acting only on a real change keeps this fragment's own type-8 event from triggering a second
    // reload.
    if(index != startTicker().mCurrentDistanceFilterIndex ) {
      startTicker().mCurrentDistanceFilterIndex = index;
      AppSession.getInstance().distanceFilter = getCurrentDistanceTerm();
      // Moves the spinner to match a change made elsewhere before the list is cleared and
      // reloaded.
      distanceSpinner.setSelection(startTicker().mCurrentDistanceFilterIndex);
      startTicker().mHotEntityList.clear();
      onAddressChanged();
    }
  }
  /**
   * Spinner adapter for categories. The closed spinner uses the default row, while drop-down rows
   * get custom styling.
   */
  class CategorySpinnerAdapter extends ArrayAdapter<Category> {
    public CategorySpinnerAdapter(Context context, List<Category> objects) {
      super(context, R.layout.country_spinner_dropdown_item_hover, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return buildDropDownView(position, convertView);
    }

    private View buildDropDownView(int position, View convertView) {
      if (convertView == null) {
        // Recycled rows are reused, and a new row is inflated only when none is passed in.
        convertView = View.inflate(getContext(), R.layout.country_spinner_dropdown_item, null);
      }
      TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
      // The first entry is bold and left-aligned, and the others are plain and right-aligned. Both
      // branches set gravity because a recycled row keeps whatever alignment it had before.
      if (position == 0) {
        String text = getItem(position).getName();
        SpannableString title = new SpannableString(text);
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(title);
        textView.setGravity(Gravity.LEFT);
      } else {
        textView.setText(getItem(position).getName());
        textView.setGravity(Gravity.RIGHT);
      }
      return convertView;
    }
  }
}
