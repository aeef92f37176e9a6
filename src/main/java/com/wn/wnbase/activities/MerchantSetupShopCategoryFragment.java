/*
 * Lets the user pick a shop category from a list loaded from the server, in one of two modes. When
 * the host activity's intent carries "category_id", the fragment edits the shop's existing
 * category. The list is then narrowed to one group, taps only record the chosen id in the fragment
 * state, and the Done item sends that id through EntityManager; after a successful update the
 * activity finishes with the id as its result. Otherwise each tap goes straight to the host
 * activity through CategoryListener. Both HTTP replies arrive in onComplete, told apart by their
 * api key.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wn.wnbase.adapters.CategoryAdapter;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CategoryManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;

import customer.account.AppSession;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.entity.CategoryResponse;

import java.lang.ref.WeakReference;

public class MerchantSetupShopCategoryFragment extends BaseFragment implements HttpCallback
{
	/**
	 * Holds the id chosen in edit mode and whether edit mode is on; every read and write goes
	 * through getViewState.
	 */
	protected static class CategoryFragmentState extends FragmentState
	{
		private int mCategoryID;
		private boolean mEditMode;
	}

	/**
	 * Callbacks the host activity may implement. onAttach leaves the listener null when the host
	 * does not implement them, so every call site checks for null.
	 */
	public interface CategoryListener
	{
		/**
		 * Divisor that marks group headers: a category whose code divides evenly by it is shown as
		 * a group.
		 */
		int getCategoryUnit();

		/**
		 * Called on a tap outside edit mode, with the list position, the display name and the
		 * category code.
		 */
		void onCategorySelected(int pos, String name, int id);
		
		/**
		 * Read while the list is built outside edit mode, to pre-select the subcategory whose code
		 * matches.
		 */
		int getSelectedCategoryId();
	}

	private CategoryManager  categoryManager;
	private ListView         categoryList;
	private CategoryAdapter  categoryAdapter;
	private CategoryListener categoryListener;
	private EntityManager    shopManager;
	/**
	 * Replaced by the listener's value in onCreate when a listener is attached.
	 */
	private int              categoryUnit = 100;
	private android.support.v7.app.ActionBar actionBar;

	/**
	 * The cast holds because createState supplies this subclass.
	 */
	public CategoryFragmentState getViewState()
	{
		return (CategoryFragmentState) getState();
	}

	@Override
	protected FragmentState createState()
	{
		return new CategoryFragmentState();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on every prepare, so it is cleared first to keep items from both
		// menus from piling up. Edit mode shows the Done menu, whose action_done item starts the
		// update in onOptionsItemSelected.
		menu.clear();
		MenuInflater menuInflater = getActivity().getMenuInflater();
		if (getViewState().mEditMode)
		{
			menuInflater.inflate(R.menu.menu_done, menu);
		}
		else
		{
			menuInflater.inflate(R.menu.merchant_register_business, menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// onAttach runs before onCreate, so the listener is already set here when the host
		// implements it.
		if(categoryListener != null)
		{
			categoryUnit = categoryListener.getCategoryUnit();
		}
		// Edit mode starts only when the launching intent carries "category_id"; 100 is used if
		// that extra holds no int. The id is read from the intent only on first creation.
		if (getActivity().getIntent().hasExtra("category_id"))
		{
			// EDIT SHOP CATEGORY
			if (savedInstanceState == null)
				getViewState().mCategoryID = getActivity().getIntent().getIntExtra("category_id", 100);
			getViewState().mEditMode = true;
			setHasOptionsMenu(true);
		}
		else
		{
			getViewState().mEditMode = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_merchant_setup_shop_category, container, false);
		bindViews(v);
		
		// Turns on the up arrow only when the host provides a compat action bar.
		actionBar = activity.getActionBarCompat();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		return v;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Hosts that do not implement CategoryListener are accepted. The field then stays null,
		// and selection callbacks are skipped.
		try
		{
			categoryListener = (CategoryListener) activity;
		}
		catch (ClassCastException e)
		{
			// no actions.
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that later taps or HTTP replies do not call into an activity that is no
		// longer attached.
		categoryListener = null;
	}

	/**
	 * Builds the adapter and managers and starts the category request at once, so the list fills
	 * when onComplete receives HTTP_REQUEST_SHOP_CATEGORY. The callback is passed as a
	 * WeakReference, so the request does not hold the fragment strongly.
	 */
	private void bindViews(View v)
	{
		categoryList = (ListView) v.findViewById(R.id.shop_category_list);
		categoryAdapter = new CategoryAdapter(getActivity());
		categoryList.setAdapter(categoryAdapter);

		shopManager = new EntityManager(getLifecycleTracker());
		categoryManager = new CategoryManager(getLifecycleTracker());
		categoryManager.loadShopCategories(new WeakReference<HttpCallback>(this));
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Updates the highlight first. In edit mode the new id is only stored until Done
				// is pressed; otherwise the host is told right away.
				categoryAdapter.setSelectedPosition(position);
				categoryAdapter.notifyDataSetChanged();
				categoryList.invalidateViews();
				String categoryName = categoryAdapter.getName(position);
				int categoryId = categoryAdapter.getCategoryId(position);
				if(getViewState().mEditMode)
				{
					getViewState().mCategoryID = categoryId;
				}
				else
				{
					if(categoryListener != null) categoryListener.onCategorySelected(position, categoryName, categoryId);
				}
			}
		});
	}

	@Override
	public void onStart2(String api)
	{
		// Shows the loading indicator for any request; onComplete and onError both hide it.
		showLoading();
	}

	@Override
	public void onComplete(String api, Boolean success, String result, Object data)
	{
		hideLoading();
		if (api.equalsIgnoreCase("HTTP_REQUEST_SHOP_CATEGORY"))
		{
			CategoryResponse categoryResponse = (CategoryResponse) data;

			// A failed request and a reply whose code is not "success" both end in the same error
			// alert.
			if (success && categoryResponse.code.equalsIgnoreCase("success"))
			{
				int groupPosition = 0;
				int position = 0;
				int unitCategory = categoryUnit;
				for (CategoryResponse.Category category : categoryResponse.mCategories)
				{
					// Counts every category in the reply, group or not, starting at 1. In edit
					// mode this count is compared with mCategoryID / 100; for example, id 203
					// gives 2, so only the second category in the reply is shown.
					groupPosition++;
					// With categoryUnit 100, a category coded 200 becomes a group (200 % 100 ==
					// 0), while one coded 250 is skipped together with its subcategories.
					if(category.code % unitCategory == 0)
					{
						
						if(getViewState().mEditMode)
						{
							int unitPosition = getViewState().mCategoryID / 100;
							if(unitPosition != groupPosition)
							{
								continue;
							}
						}
						
						// Headers, names and ids are appended in the same order, so the running
						// position matches the adapter row of each subcategory.
						categoryAdapter.addHeader(category.name);
						categoryAdapter.addCategoryId(category.code);
						// Positions run across all groups, with a slot taken by each header
						// added just above.
						position++;
						// Example: the first header takes row 0 and its subcategories take rows
						// 1..n, so a matching subcategory in row 1 is selected.
						for (CategoryResponse.SubCategory subCategory : category.subCategories)
						{
							
							categoryAdapter.addName(subCategory.name);
							categoryAdapter.addCategoryId(subCategory.code);
							if(!getViewState().mEditMode)
							{
								if(categoryListener != null && categoryListener.getSelectedCategoryId() == subCategory.code)
								{
									categoryAdapter.setSelectedPosition(position);
								}
							}
							else
							{
								if(getViewState().mCategoryID == subCategory.code)
								{
									categoryAdapter.setSelectedPosition(position);
								}
							}
							position++;
						}
					}
				}
				// A single refresh after every row has been appended.
				categoryAdapter.notifyDataSetChanged();
			}
			else
			{
				activity.showAlert(activity.getString(R.string.error),
				                activity.getString(R.string.error_loading_category));
			}
			
		}
		else if(api.equalsIgnoreCase(EntityManager.updateEntityCategoryKey))
		{
			// Reply to the category update sent from the Done item; on success the activity closes
			// with the new id.
			if(!success)
			{
				activity.showAlert(activity.getString(R.string.error),
				                activity.getString(R.string.update_category_failure));
			}
			else
			{
				finishWithResult();
			}
		}
	}

	@Override
	public void onError(String api, int error)
	{
		hideLoading();
		// Used for either request; the message shows the numeric error code.
		showToast(getString(R.string.server_error) + ", code:" + error);
	}
	
	/**
	 * Does something only in edit mode: it returns the id in the "category_id" extra with
	 * RESULT_OK and closes the activity.
	 */
	private void finishWithResult()
	{
		if(getViewState().mEditMode)
		{
			Intent intent = new Intent();
			intent.putExtra("category_id", getViewState().mCategoryID);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_done)
		{
			// Sends the id chosen in edit mode, or the id from the intent if nothing was tapped,
			// for the session's current entity. The reply arrives in onComplete under
			// updateEntityCategoryKey.
			Entity2 entity = AppSession.getInstance().getEntity();
			shopManager.updateEntityCategory(entity.getEntity_id(),
			                                 getViewState().mCategoryID,
			                                 new WeakReference<HttpCallback>(this));
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
}
