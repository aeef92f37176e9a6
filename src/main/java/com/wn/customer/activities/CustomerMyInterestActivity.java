/*
 * Shows all categories and their subcategories as one flat list of toggles, and saves the chosen
 * category codes per account in the default SharedPreferences. loadCategories reads the categories
 * and the saved code set, then builds maps from list position to root and from subcategory code to
 * parent. The adapter uses these maps to place each root followed by its children. A toggle calls
 * updateCategorySelection, which edits the set, saves it at once and refreshes the list when a
 * change spreads between parent and children. A selected parent stands for all of its children:
 * their codes are dropped from the set, and their rows show checked because of the parent.
 */
package com.wn.customer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CategoryManager;

import customer.account.AppSession;
import customer.catalog.Category;
import customer.entity.AccountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class CustomerMyInterestActivity extends BaseActivity {

	private CustomerMyInterestActivity.CategoryAdapter adapter;
	private ListView listView;
	protected ArrayList<Category> categories;

	/**
	 * Key is the flat list position of a root row, value is its index in categories; positions
	 * missing from the map are subcategory rows.
	 */
	private HashMap<Integer, Integer> rootPositions;

	/**
	 * Subcategory code to its root; a code repeated under two roots maps to the later root.
	 */
	private HashMap<Integer, Category> subcategoryParents;

	/**
	 * Total row count: every root plus every subcategory.
	 */
	private int itemCount;

	public SelectionState getState() {
		return (SelectionState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new SelectionState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();

		setContentView(R.layout.activity_my_interest_category_list);
		listView = (ListView) findViewById(R.id.my_interest_category_list);
		loadCategories();
		adapter = new CustomerMyInterestActivity.CategoryAdapter();
		listView.setAdapter(adapter);
		setTitle(getString(R.string.my_interest));
	}

	/**
	 * Codes are kept as decimal strings. Example: root 1 has children 11, 12 and 13, and "1" is
	 * selected. Unchecking 12 removes "1" and adds "11" and "13". Checking or unchecking root 1
	 * removes any of "11", "12" and "13" that are present.
	 */
	private void updateCategorySelection(Category category, boolean selected) {
		boolean update = false;
		if (selected && !getState().mSelectedCategory.contains(category.getCode() + "")) {
			getState().mSelectedCategory.add(category.getCode() + "");
		} else if (!selected && getState().mSelectedCategory.contains(category.getCode() + "")) {
			getState().mSelectedCategory.remove(category.getCode() + "");
		}
		if (category.getSubcategories() == null && !selected) {
			Category parent = subcategoryParents.get(category.getCode());
			if (parent != null && getState().mSelectedCategory.contains(parent.getCode() + "")) {
				getState().mSelectedCategory.remove(parent.getCode() + "");
				for (int i = 0; i < parent.getSubcategories().length; i++) {
					Category subcat = parent.getSubcategories()[i];
					if (subcat.getCode() != category.getCode()) {
						getState().mSelectedCategory.add(subcat.getCode() + "");
					}
				}
				update = true;
			}
		} else if (category.getSubcategories() != null) {
			for (int i = 0; i < category.getSubcategories().length; i++) {
				Category subcat = category.getSubcategories()[i];
				if (getState().mSelectedCategory.contains(subcat.getCode() + "")) {
					getState().mSelectedCategory.remove(subcat.getCode() + "");
				}
			}
			update = true;
		}
		// The set is saved on every call, even when it did not change, while the list refreshes
		// only when parent and children were adjusted.
		saveSelectedCategories();
		if (update) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stored under a key ending in the account id as a fresh TreeSet copy; a session account must
	 * exist here and in loadCategories.
	 */
	private void saveSelectedCategories() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WNBaseApplication.getInstance());
		AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet("my_interest_category_key__" + accountInfo.getAccountId(),
				new TreeSet<String>(getState().mSelectedCategory));
		editor.apply();
	}

	/**
	 * 装载所有分类列表
	 */
	private void loadCategories() {
		final CategoryManager categoryManager = new CategoryManager(this.getLifecycleTracker());
		categories = categoryManager.loadCategoriesFromFile();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WNBaseApplication.getInstance());
		AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
		Set<String> selectedCats = preferences.getStringSet("my_interest_category_key__"
				+ accountInfo.getAccountId(), null);
		// With no saved key for this account, the selection starts empty.
		if (selectedCats == null) {
			getState().mSelectedCategory = new TreeSet<String>();
		} else {
			getState().mSelectedCategory = new TreeSet<String>(selectedCats);
		}

		rootPositions = new HashMap<Integer, Integer>();
		subcategoryParents = new HashMap<Integer, Category>();
		Category category;
		itemCount = 0;
		// Example with roots A (two subcategories), B (none) and C (one): rows 0=A, 1–2=A's
		// subcategories, 3=B, 4=C, 5=C's subcategory. That gives itemCount 6 and rootPositions
		// {0→0, 3→1, 4→2}.
		for (int i = 0; i < categories.size(); i++) {
			rootPositions.put(itemCount, i);
			itemCount++;
			category = categories.get(i);
			if (category.getSubcategories() != null) {
				itemCount += category.getSubcategories().length;
				for (int j = 0; j < category.getSubcategories().length; j++) {
					Category subcategory = category.getSubcategories()[j];
					Category parent = category;
					subcategoryParents.put(subcategory.getCode(), parent);
				}
			}
		}
	}

	/**
	 * Holds the selected code set in the activity's persistence object, which createPersistence
	 * supplies.
	 */
	protected static class SelectionState extends BaseActivity.ActivityPersistence {
		protected TreeSet<String> mSelectedCategory;
	}

	class CategoryViewHolder {
		private TextView label;
		private ToggleButton toggle;

		CategoryViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.category_name_label);
			toggle = (ToggleButton) view.findViewById(R.id.category_toggle);
		}

		public void bind(final Category category, boolean selected) {
			// The listener is cleared first so setChecked while binding, including on recycled
			// rows, does not reach updateCategorySelection.
			toggle.setOnCheckedChangeListener(null);
			if (!selected) {
				// An unselected subcategory shows as checked when its parent's code is selected.
				Category parent = subcategoryParents.get(category.getCode());
				if (parent != null) {
					if (getState().mSelectedCategory.contains(parent.getCode() + "")) {
						toggle.setChecked(true);
					} else {
						toggle.setChecked(false);
					}
				} else {
					toggle.setChecked(selected);
				}
			} else {
				toggle.setChecked(selected);
			}
			label.setText(category.getName());
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateCategorySelection(category, isChecked);
				}
			});
		}
	}

	public class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public int getItemViewType(int position) {

			// Type 0 is a root row and type 1 a subcategory row; getViewTypeCount returns 2 so
			// recycled views keep their matching layout.
			return rootPositions.get(position) != null ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			if (getItemViewType(position) == 0) {
				Integer rootPosition = rootPositions.get(position);
				return categories.get(rootPosition);
			} else {
				// Walks the roots again, with index marking the current root's first subcategory
				// row. Position 5 in the example above: A gives index 1, no match, index 3; B
				// gives 4; C gives 5, and 5 falls in [5,6), so C's subcategory 0.
				int index = 0;
				for (int i = 0; i < categories.size(); i++) {
					index++;
					Category category = categories.get(i);
					if (category.getSubcategories() != null) {
						if (position >= index && position < index + category.getSubcategories().length) {
							return category.getSubcategories()[position - index];
						} else {
							index += category.getSubcategories().length;
						}
					}
				}
			}
			// Reached only for a position beyond the built rows.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			CustomerMyInterestActivity.CategoryViewHolder holder;
			// A new row is inflated for its view type and its holder is kept in the tag; recycled
			// rows reuse that holder.
			if (v == null) {
				if (getItemViewType(position) == 0) {
					v = getLayoutInflater().inflate(R.layout.my_interest_root_category_item, null);
				} else {
					v = getLayoutInflater().inflate(R.layout.my_interest_sub_category_item, null);
				}
				holder = new CustomerMyInterestActivity.CategoryViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (CustomerMyInterestActivity.CategoryViewHolder) v.getTag();
			}
			Category category = (Category) getItem(position);
			boolean selected = getState().mSelectedCategory.contains(category.getCode() + "");
			holder.bind((Category) getItem(position), selected);
			return v;
		}
	}
}
