/*
 * Lists the signed-in account's private chat sessions with the most recent message first.
 * loadSessions reads them from ChatSessionDao, keeps only type "private", sorts by last message
 * time, and refills the list the adapter shows. It runs on every resume and on every
 * "wn.weneber.chat_event_action" broadcast received while resumed, because the receiver is
 * registered in onResume and removed in onPause. Each row shows the remote name with the unread
 * count, then the relative time and last message text. A tap turns on XMPPChatManager auto-connect
 * before opening ChattingActivity, and the menu action calls onSessionChanged("entity"), signing
 * in first if needed.
 */
package com.wn.wnbase.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.managers.XMPPChatManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import customer.account.AppSession;
import customer.chat.ChatSession;
import customer.database.ChatSessionDao;
import customer.database.EntityDao;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import customer.listener.OnCompleteListener;
import com.wn.customer.R;

/**
 * The user's private chat sessions, newest first, with the unread count of each. A tap opens the
 * chat; the "new" action asks the app to start a session with a shop (onSessionChanged("entity")).
 * The list follows the chat events that XMPPChatManager broadcasts.
 */
public abstract class ChatSessionFragment extends BaseFragment {

    private static final int MENU_NEW_SESSION = 1;

    /**
     * The same list instance is given to the ArrayAdapter, so loadSessions clears and refills it
     * in place; replacing it would leave the adapter showing an old list.
     */
    private final ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();
    /**
     * Null until onCreateView runs; loadSessions checks this before touching the adapter or
     * emptyView.
     */
    private ArrayAdapter<ChatSession> adapter;
    private TextView emptyView;

    /**
     * The intent's contents are not read; every chat event reloads the whole list from the
     * database.
     */
    private final BroadcastReceiver chatEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSessions();
        }
    };

    /** The user asked for a new session of the type ("entity" for a shop). */
    protected abstract void onSessionChanged(String sessionType);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the new-session
        // action does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_session, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.chat_session_list);
        emptyView = (TextView) rootView.findViewById(R.id.chat_session_empty);
        // simple_list_item_2 has two text views; getView below overwrites text1 and fills text2
        // itself.
        adapter = new ArrayAdapter<ChatSession>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, sessions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatSession session = getItem(position);
                String title = remoteName(session);
                // For example, a session with 3 new messages shows as "Name (3)".
                if (session.mSessionNewMsgCount > 0) {
                    title += " (" + session.mSessionNewMsgCount + ")";
                }
                ((TextView) row.findViewById(android.R.id.text1)).setText(title);
                // Gives for example "5 minutes ago  Hello"; a null time leaves only the message
                // text, and a null text leaves only the time.
                String time = session.mSessionLastMsgTime == null ? ""
                        : DateUtils.getRelativeTimeSpanString(session.mSessionLastMsgTime.getTime()) + "  ";
                ((TextView) row.findViewById(android.R.id.text2)).setText(time
                        + (session.mSessionLastMsgCnt == null ? "" : session.mSessionLastMsgCnt));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the sessions list directly, which holds because the adapter is
                // backed by that same list.
                openSession(sessions.get(position));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading right after registering picks up changes made while the fragment was paused
        // and the receiver was off.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatEventReceiver,
                new IntentFilter("wn.weneber.chat_event_action"));
        loadSessions();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatEventReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, MENU_NEW_SESSION, Menu.NONE, R.string.chat_session_new);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_SESSION) {
            // The new session is with a followed shop of the signed-in account, so a guest signs in
            // first, as at the app's other chat entries.
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        onSessionChanged("entity");
                    }
                });
            } else {
                onSessionChanged("entity");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns 0 when there is no account info or its id is not a number; loadSessions takes 0 as
     * "no account" and shows an empty list.
     */
    private int localAccountId() {
        AccountInfo info = AppSession.getInstance().getAccountInfo();
        try {
            return info == null ? 0 : Integer.parseInt(info.getAccountId());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void loadSessions() {
        // Cleared before the account check so a signed-out user sees an empty list rather than the
        // last account's sessions.
        sessions.clear();
        int accountId = localAccountId();
        if (accountId != 0) {
            for (ChatSession session : ChatSessionDao.getInstance().getSessionsByAccount(accountId)) {
                if ("private".equals(session.mSessionType)) {
                    sessions.add(session);
                }
            }
            Collections.sort(sessions, new Comparator<ChatSession>() {
                @Override
                public int compare(ChatSession a, ChatSession b) {
                    // A session without a last message time counts as time 0 and sorts after all
                    // others.
                    long ta = a.mSessionLastMsgTime == null ? 0 : a.mSessionLastMsgTime.getTime();
                    long tb = b.mSessionLastMsgTime == null ? 0 : b.mSessionLastMsgTime.getTime();
                    // Reversed order: with ta=200 and tb=100 it returns -1, so the newer session
                    // comes first; comparing avoids overflow from subtracting longs.
                    return ta < tb ? 1 : (ta == tb ? 0 : -1);
                }
            });
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The empty label is shown only when no private session is left after filtering.
            emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** A shop's name from the local shop cache, else a label with the id. */
    private String remoteName(ChatSession session) {
        // A remote entity id of 0 means the chat is with a person, not a shop.
        if (session.mSessionRemoteEntityId != 0) {
            EntityDetail entity = EntityDao.getInstance().getEntity(session.mSessionRemoteEntityId);
            if (entity != null && entity.mEntityName != null) {
                return entity.mEntityName;
            }
            // Used when the shop is not in the local cache or has no name, with the id filled into
            // the string.
            return getString(R.string.chat_session_shop, session.mSessionRemoteEntityId);
        }
        return getString(R.string.chat_session_person, session.mSessionRemoteAccountId);
    }

    private void openSession(ChatSession session) {
        // As every chat entry does: the chat is (re)made before the screen that sends on it opens.
        XMPPChatManager.getInstance().enableAutoConnect(session.mSessionLocalAccountId,
                session.mSessionRemoteAccountId, session.mSessionRemoteEntityId);
        Intent intent = new Intent(getActivity(), ChattingActivity.class);
        intent.putExtra("local_account_id", session.mSessionLocalAccountId);
        intent.putExtra("remote_account_id", session.mSessionRemoteAccountId);
        intent.putExtra("entity_id", session.mSessionRemoteEntityId);
        // The same name the list row shows, without the unread count.
        intent.putExtra("remote_name", remoteName(session));
        startActivity(intent);
    }
}
