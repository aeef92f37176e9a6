package com.wn.wnbase.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.chat.ChatSession;
import customer.entity.AccountInfo;
import customer.help.AnswerInfo;
import customer.help.AnswersAndHelpsResponse;
import customer.help.HelpInfo;
import customer.helper.MyAcquireWorkViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.ocpsoft.prettytime.PrettyTime;

public class MyHelperAnswersFragment extends BaseFragment implements
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2, MyAcquireWorkViewHolder.HelperActionListener{
    private HelperManager helperManager;
    private StateView stateView;
    private PullToRefreshListView listView;
    private HelperAdapter adapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;
    private PrettyTime prettyTime = new PrettyTime();
    private ChatEventReceiver chatReceiver;
    private IntentFilter chatFilter;
    private Handler handler;

    public HelperState getState() {
        return (HelperState) getFragmentState();
    }

    private static class HelperState extends FragmentState {
        public ArrayList<HelpInfo> mHelperDataList;
        public ArrayList<AnswerInfo> mAnswerDataList;
        public HelpInfo mCurrentHelper;
        public int mToHelperStatus;
    }

    @Override
    protected FragmentState createState() {
        return new HelperState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getState().mHelperDataList = new ArrayList<HelpInfo>();
            getState().mAnswerDataList = new ArrayList<AnswerInfo>();
        }
        setHasOptionsMenu(true);
        helperManager = new HelperManager(getManagerContext());
        imageLoader = ImageLoader.getInstance();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_new_publish_helper, container,
                false);
        listView = (PullToRefreshListView) view.findViewById(R.id.helper_list);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getRefreshableView()
                .setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        stateView = new StateView(getActivity(),
                (RelativeLayout) view.findViewById(R.id.container_view));
        adapter = new HelperAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HelpInfo helper = getState().mHelperDataList.get(position - 1);
                Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                intent.putExtra("helper_id", NumberUtils.toInt(helper.helpID));
                startActivity(intent);
            }
        });
        return view;
    }

    protected void loadHelpers() {
        stateView.setState(StateView.State.STATE_LOADING);
        helperManager.searchMyAnswers(getState().mHelperDataList.size(),
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            loadHelpers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(AppSession.getInstance().refreshAnswerMap){
            if(stateView.getState()==StateView.State.STATE_LOADING){
                AppSession.getInstance().refreshAnswerMap = false;
                return;
            }
            AppSession.getInstance().refreshAnswerMap = false;
            getState().mHelperDataList.clear();
            adapter.notifyDataSetChanged();
            loadHelpers();
        }
        if (AppSession.getInstance().hasLogined()) {
            chatReceiver = new ChatEventReceiver();
            chatFilter = new IntentFilter("wn.weneber.chat_event_action");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    chatReceiver, chatFilter);
            refreshUnreadBadges();
        }
    }

    @Override
    public void onStart2(String requestFlag) {
        if (isFragmentAlive()) {
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    @Override
    public void onComplete(String requestFlag, Boolean success, String message,
                           Object obj) {
        if (isFragmentAlive()) {
            stateView.setState(StateView.State.STATE_NULL);
            if (requestFlag.equalsIgnoreCase(HelperManager.searchMyHelperAnswer)) {
                if (success) {
                    AnswersAndHelpsResponse response = (AnswersAndHelpsResponse) obj;
                    if(response.helps==null||response.answers==null){
                        return;
                    }
                    boolean scrollTop = getState().mHelperDataList.size()==0;
                    getState().mHelperDataList.addAll(Arrays.asList(response.helps));
                    getState().mAnswerDataList.addAll(Arrays.asList(response.answers));
                    adapter.notifyDataSetChanged();
                    if (scrollTop) {
                        listView.scrollToPosition(0);
                    }
                }
                listView.onRefreshComplete();
            }
        }
    }

    @Override
    public void onError(String requestFlag, int error) {
        Log.e("MyHelperAnswersFragment", getString(R.string.server_error) + ", " + requestFlag
                + "  code:" + error);
        stateView.setState(StateView.State.STATE_NULL);
        if (requestFlag.equalsIgnoreCase(HelperManager.searchMyHelperAnswer)) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if (stateView.getState() == StateView.State.STATE_LOADING) {
            return;
        }
        getState().mHelperDataList.clear();
        adapter.notifyDataSetChanged();
        loadHelpers();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateView.getState() == StateView.State.STATE_LOADING) {
            return;
        }
        loadHelpers();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_my_helper,
                menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int n = item.getItemId();
        if (n == R.id.action_map) {
            getActivity().finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        helperManager.cancelRequests();
        stateView.setState(StateView.State.STATE_NULL);

        if (chatReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    chatReceiver);
            chatReceiver = null;
        }
    }

    @Override
    public void onItemAction(String action, HelpInfo helper, int position) {
        if (action.equals("chat")) {
            AccountInfo info = AppSession.getInstance().getAccountInfo();
            if (info != null) {
                int entityID = 0;
                if (AppSession.getInstance().getEntity() != null) {
                    entityID = AppSession.getInstance().getEntity().getEntity_id();
                }
                if (Integer.parseInt(info.getAccountId()) != helper.accountID
                        || entityID != helper.entityID) {
                    XMPPChatManager
                            .getInstance()
                            .enableAutoConnect(Integer.parseInt(info.getAccountId()),
                                    helper.accountID, helper.entityID);
                    Intent intent = new Intent(getActivity(),
                            ChattingActivity.class);
                    intent.putExtra("local_account_id",
                            Integer.parseInt(info.getAccountId()));
                    intent.putExtra("remote_account_id",
                            helper.accountID);
                    intent.putExtra("entity_id",
                            helper.entityID);
                    if (helper.entityID == 0) {
                        intent.putExtra("remote_name",
                                helper.userName);
                    } else {
                        intent.putExtra("remote_name",
                                helper.entityName);
                    }
                    getActivity().startActivityForResult(intent,
                            4003);
                }
            }
        } else if (action.equals("profile")) {
            if (!UserAccountManager.isCurrentUser(helper.accountID,
                    helper.entityID)) {
                if (helper.entityID == 0) {
                    Intent intent = new Intent(getActivity(),
                            CustomerProfileActivity.class);
                    intent.putExtra("account_id", helper.accountID);
                    intent.putExtra("member_query", false);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getActivity(),
                            EntityActivity.class);
                    intent.putExtra("entity_id",
                            helper.entityID);
                    startActivity(intent);
                }
            }
        }
    }
    public class HelperAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public HelperAdapter(Context c) {
            inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return getState().mHelperDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return getState().mHelperDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyAcquireWorkViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.my_acquire_work_item, null);
                holder = new MyAcquireWorkViewHolder(getActivity(), convertView,
                        avatarOptions, imageOptions, MyHelperAnswersFragment.this);
                convertView.setTag(holder);
            } else {
                holder = (MyAcquireWorkViewHolder) convertView.getTag();
            }
            HelpInfo help = getState().mHelperDataList.get(position);
            AnswerInfo answer = getState().mAnswerDataList.get(position);
            holder.bind(helperManager, help, answer, position, false);
            return convertView;
        }
    }

    private void refreshUnreadBadges() {
        ArrayList<HelpInfo> tempMsgs = getState().mHelperDataList;
        if (tempMsgs == null || listView == null) {
            return;
        }

        ListView lv = listView.getRefreshableView();
        for (int i = 0; i < tempMsgs.size(); i++) {
            HelpInfo order = tempMsgs.get(i);
            // the list's first row is the pull-to-refresh header
            View v = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
            if (v != null) {
                TextView badge = (TextView) v.findViewById(R.id.chat_badge);
                if (badge != null) {
                    AccountInfo accountInfo = AppSession.getInstance()
                            .getAccountInfo();
                    ChatSession session = XMPPChatManager.getInstance()
                            .getSession(
                                    NumberUtils.toInt(accountInfo.getAccountId()),
                                    order.accountID, order.entityID);
                    if (session != null) {
                        if (session.mSessionNewMsgCount > 0) {
                            badge.setText(session.mSessionNewMsgCount + "");
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private class ChatEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wn.weneber.chat_event_action")) {
                String eventName = intent
                        .getStringExtra("chat_event_name");
                if (eventName == null) {
                    return;
                }
                if (eventName.equals("chatActive")) {

                } else if (eventName.equals("newMessageGot")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            refreshUnreadBadges();
                        }
                    });
                }
            }
        }
    }
}
