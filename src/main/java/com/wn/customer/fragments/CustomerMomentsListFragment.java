package com.wn.customer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.wn.customer.R;
import com.wn.wnbase.activities.MomentActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.database.MomentsMessageAdapter;
import customer.moment.SimpleListItem;
import customer.momentview.MomentItemView;
import customer.moments.MomentListAdapter;
import customer.moments2.Moment;
import customer.moments2.MomentListResponse;
import customer.moments2.MomentMessage;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's moments in a pull-to-refresh list. It reloads from the server on resume when
 * marked stale, and rebuilds unread counts from the local message store when a chat event arrives.
 */
public class CustomerMomentsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,
               PullToRefreshBase.OnRefreshListener<ListView> {

  private PullToRefreshListView listView;
  private MomentListAdapter adapter;
  List<SimpleListItem> moments;
  private MomentListResponse momentsResponse;
  private StateView stateView;
  private MomentsManager momentsManager;
  private boolean pendingRefresh = true;
  private boolean needsRefresh;
  private ChatEventReceiver chatReceiver;
  IntentFilter chatEventFilter;



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts stale so the first onResume issues the initial load.
    needsRefresh = true;
    moments = new ArrayList<SimpleListItem>();
      // Created in onCreate on the main thread, so runnables the receiver posts also run there.
      handler = new Handler();

      chatReceiver = new ChatEventReceiver();
      chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
      // Registered for the whole fragment lifetime and removed in onDestroy. The receiver can fire
      // while no view exists, hence the attachment check inside it.
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, chatEventFilter);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_moments_list, container, false);
    stateView = new StateView(this.getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));
    stateView.setState(StateView.State.STATE_NULL);
    listView = (PullToRefreshListView) view.findViewById(R.id.listView);
    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    // Always-scroll transcript mode moves the list to its last row whenever the data changes.
    listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    listView.setOnRefreshListener(this);
    listView.setOnItemClickListener(this);
    momentsManager = new MomentsManager(getManagerContext());
    WNBaseApplication.getBus().register(this);
    return view;
  }


  private void loadMoments() {
    // Nothing is requested without a logged-in session. A request already in flight
    // (STATE_LOADING, set in onStart2) is not duplicated.
    if (AppSession.getInstance().hasLogined()) {
      if (stateView.getState() != StateView.State.STATE_LOADING) {
        // The callback goes in a WeakReference, so the request holds no strong reference to this
        // fragment.
        momentsManager.queryMomentsList(new WeakReference<HttpDataManager.HttpCallback>(this));
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    WNBaseApplication.getBus().unregister(this);
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> tPullToRefreshBase) {
    loadMoments();
  }


  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent(getActivity(), MomentActivity.class);
    // Row positions run one ahead of the moments list, so position 1 maps to moments[0]. The cast
    // holds because only MomentItemView items are ever added.
    MomentItemView item = ((MomentItemView) moments.get(position - 1));
    intent.putExtra("wn.moments.id", item.moment.getMomentID());
    startActivity(intent);
  }


  @Override
  public void onResume() {
    super.onResume();
    // Loads once per stale mark. dataChange with type 2 sets the mark again, and the reload then
    // waits for the next onResume.
    if(needsRefresh){
      loadMoments();
      needsRefresh = false;
    }
  }

  @Override
  public void refreshUI() {
    super.refreshUI();
    Log.d("CustomerMomentsListFragment", "Refresh UI");
    // Without a response nothing changes. A response with no moments keeps the current rows.
    if (momentsResponse != null) {
      Moment[] nearbyMoments = momentsResponse.moments;
      if (nearbyMoments != null) {
        if (adapter != null) {
          adapter.clear();
        }
        moments.clear();
        for (int i = 0; i < nearbyMoments.length; i++) {
          Moment moment = nearbyMoments[i];
          // Moment IDs must be decimal integers, or parseInt throws NumberFormatException. A
          // moment with no stored message gets a count of 0.
          MomentMessage msg = MomentsMessageAdapter.getInstance().getMomentsMessage(Integer.parseInt(moment.getMomentID()));
          int count = msg != null ? msg.getMoments_msg_count() : 0;
          moment.setMomentMsgCount(count);
          MomentItemView item = new MomentItemView(getActivity());
          item.moment = moment;
          moments.add(item);
        }
        // A new adapter is built on every rebuild rather than refilling the old one.
        adapter = new MomentListAdapter(this.getActivity(), moments);
        adapter.setNotifyOnChange(true);
        listView.setAdapter(adapter);
      }else{
        Log.d("CustomerMomentsListFragment", "no posts");
      }
    }
  }

  @Override
  public void onStart2(String requestName) {
    Log.d("CustomerMomentsListFragment", "didStartRequest " + requestName);
    // Callbacks can arrive after the fragment detaches, and they are then ignored.
    if (isAttachedToActivity()) {
      stateView.setState(StateView.State.STATE_LOADING);
    }
  }

  @Override
  public void onComplete(String requestName, Boolean success, String message, Object result) {
    if (isAttachedToActivity()) {
      // The loading state is cleared for every finished request, so loadMoments accepts the next
      // pull.
      stateView.setState(StateView.State.STATE_NULL);
      listView.onRefreshComplete();
      // Only the moments query changes the list. Other request names just end the loading state.
      if (requestName.equalsIgnoreCase("query_moments_list")) {
        if (!success) {
          showMessage(getString(R.string.moments_list_loading_fail));
        } else {
          momentsResponse = (MomentListResponse) result;
          refreshUI();
        }
      }
    }
  }

  @Override
  public void onError(String requestName, int errorCode) {
    if (isAttachedToActivity()) {
      listView.onRefreshComplete();
      stateView.setState(StateView.State.STATE_NULL);
      showMessage(getString(R.string.server_error) + ", code:" + errorCode);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    stateView.setState(StateView.State.STATE_NULL);
    // The state is reset alongside cancelling, because loadMoments refuses to start while
    // STATE_LOADING is set.
    momentsManager.cancelRequests();
  }

  @com.squareup.otto.Subscribe
  public void dataChange(DataChange event) {
    // Type 2 only marks the list stale; no request is made here.
    if (event.getType() == 2) {
      if (!isAttachedToActivity()) {
        Log.d("CustomerMomentsListFragment", "!isAttachedToActivity");
      }else{
        needsRefresh = true;
      }
    } else {
      Log.d("CustomerMomentsListFragment", "event.getDataType() != Constants.PUBLIC_MESSAGE_DATA_TYPE");

    }
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
    super.onDestroy();
  }

    private Handler handler;
    /**
     * Rebuilds unread counts from the local store when a moment message arrives or its count is
     * cleared. No server request is made.
     */
    private class ChatEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("wn.weneber.chat_event_action")) {
            String eventName = intent.getStringExtra("chat_event_name");

            if(eventName != null && (eventName.equals("moments_msg_new_message_get") || eventName.equals("moments_msg_new_message_count_clear"))) {
                // While detached, nothing is rebuilt.
                if(!isAttachedToActivity()){
                    pendingRefresh = true;
                }else{

                    final int momentId = intent.getIntExtra("moments_id", 0);
                    // Posted rather than run inline, so the rebuild runs after onReceive returns.
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        // the list may not have been loaded yet
                        if (momentsResponse == null || momentsResponse.moments == null) {
                          return;
                        }
                        // Same rebuild as refreshUI, from the cached response, with counts read
                        // again from MomentsMessageAdapter.
                        moments.clear();
                        for (int i = 0; i < momentsResponse.moments.length; i++) {
                          Moment moment = momentsResponse.moments[i];
                          MomentMessage msg = MomentsMessageAdapter.getInstance().getMomentsMessage(Integer.parseInt(moment.getMomentID()));
                          int count = msg != null ? msg.getMoments_msg_count() : 0;
                          moment.setMomentMsgCount(count);
                          MomentItemView item = new MomentItemView(getActivity());
                          item.moment = moment;
                          moments.add(item);
                        }
                        adapter = new MomentListAdapter(getActivity(), moments);
                        adapter.setNotifyOnChange(true);
                        listView.setAdapter(adapter);


                        }
                    });
                }
            }

        }
    }
}
}
