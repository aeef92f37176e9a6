/*
 * Shows coupon cards in a pull-to-refresh list that can be pulled from both ends, keeping query
 * parameters and the card list in a CardState held by the base fragment's state mechanism.
 * onCreate reads the order type and account type from the arguments and sets up rounded-corner
 * image loading. onCreateView builds the list, its adapter and a StateView over the content area.
 * The host activity becomes the listener only if it implements CardListener.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wn.wnbase.adapters.MyCardCouponAdapter;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.coupon.CouponCard;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import customer.state.StateView;

import java.util.ArrayList;

public class MyCardCouponFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
	public interface CardListener {
	}

	private PullToRefreshListView mListView;
	private MyCardCouponAdapter adapter;

	/**
	 * Null when the host activity does not implement CardListener.
	 */
	private CardListener listener;

	/**
	 * 显示状态视图
	 * */
	protected StateView mStateView;

	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mDisplayOptions;

	public static class CardState extends FragmentState {
		public int queryordertype;
		public String myCardType;
		public ArrayList<CouponCard> myCardDates;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface throws ClassCastException here, and the
			// catch lets attaching still succeed with a null listener.
			listener = (CardListener) activity;
		} catch (Exception e) {
			Log.d("MyCardCouponFragment", "activity error!!!!! not a specified listener");
			listener = null;
		}
	}

	public CardState getState() {
		// The cast holds because createState supplies a CardState.
		return (CardState) getFragmentState();
	}

	@Override
	protected FragmentState createState() {
		return new CardState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check args
		if (savedInstanceState == null) {
			// With no saved state and no arguments, onCreate returns here, leaving mImageLoader,
			// mDisplayOptions and the adapter unset.
			if (getArguments() == null)
				return;
			// Missing keys fall back to Bundle defaults: 0 for order_type and null for
			// account_type.
			getState().queryordertype = getArguments().getInt("order_type");
			getState().myCardType = getArguments().getString("account_type");
		}
		mImageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk and drawn with the tiny corner radius; one
		// placeholder is shown both while loading and on failure.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources()
						.getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();

		adapter = new MyCardCouponAdapter(getActivity());
		if (savedInstanceState != null
				&& getState().myCardDates == null) {
		}
	}

	public void clearCardDates() {
		// A null list is left as it is; an existing list is emptied in place, so the same instance
		// stays in the state.
		if (getState().myCardDates != null) {
			getState().myCardDates.clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(
				R.layout.fragemnt_my_card_coupon,
				container, false);

		mListView = (PullToRefreshListView) view
				.findViewById(R.id.order_history_list_view);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// ALWAYS_SCROLL makes the list jump to its last item whenever its data changes.
		mListView.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		// This replaces the adapter made in onCreate, so the list uses an adapter created together
		// with the current view.
		adapter = new MyCardCouponAdapter(getActivity());
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);

		mStateView = new StateView(
				mActivity,
				(LinearLayout) view
						.findViewById(R.id.content_view));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
	}

}
