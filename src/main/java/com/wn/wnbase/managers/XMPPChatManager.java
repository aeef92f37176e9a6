package com.wn.wnbase.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.SoundManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;
import org.json.JSONObject;

import customer.entity.AccountInfo;
import customer.chat.ChatMessage;
import customer.chat.ChatSession;
import customer.database.ChatMessageAdapter;
import customer.database.ChatSessionDao;
import customer.tagged.DataChange;
import customer.moments2.MomentMessage;
import customer.message2.PublicMessage;
import customer.account.AppSession;

/**
 * 负责处理聊天服务和XMPP连接.
 *
 * 特点:
 *  1. 管理所有会话及会话状态
 *  2. 维护一个所有会话的总的新消息数
 *  3. 设置成自动连接模式的会话在登录后会自动创建聊天
 */
public class XMPPChatManager implements ChatManagerListener,
        ConnectionListener,
        MessageListener,
        ChatStateListener {
    private static XMPPChatManager instance;
    private String userName;
    private String password;
    private Context context;
    private static String serviceAction = "com.asmack.messageservice";

    private ChatManager chatManager;
    public XMPPConnection connection;
    private Chat adminChat;

    private HashMap<String, Chat> chatMap;
    private HashMap<String, ChatSession> sessionMap;
    private ConnectionConfiguration connectionConfig;
    private final ReentrantLock lock = new ReentrantLock();
    private Timer reconnectTimer;
    private LoginTask loginTask;
    private boolean loginPending;

    private int newMessageCount = 0;
    private int newEntityMessageCount = 0;
    private int newCustomerMessageCount = 0;
    private boolean countsLoaded = false;

    private LoginStatus loginStatus;
    private boolean initialized = false;

    public static synchronized XMPPChatManager getInstance() {
        if (instance == null) {
            instance = new XMPPChatManager();
            instance.init(WNBaseApplication.getInstance());
            Log.d("ChatManager", "Create XMPPChatManager");
        }
        return instance;
    }

    public int getNewMessageCount() {
        return this.newMessageCount;
    }

    public int getNewEntityMessageCount() {
        return this.newEntityMessageCount;
    }

    public int getNewCustomerMessageCount() {
        return this.newCustomerMessageCount;
    }

    public void saveState(Bundle outState) {
        if (this.sessionMap != null) {
            outState.putSerializable("chat_session", this.sessionMap);
            Log.d("ChatManager", "backup mChatSessions " + this.sessionMap.size());
        }

        if (loginTask != null) {
            outState.putString("chat_need_username", userName);
            outState.putString("chat_need_password", password);
            Log.d("ChatManager", "backup mUserName " + userName);
        }
    }

    @SuppressWarnings("unchecked")
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            if (savedState.containsKey("chat_session")) {
                sessionMap = (HashMap<String, ChatSession>) savedState.getSerializable("chat_session");
                Log.d("ChatManager", "restore mChatSessions " + this.sessionMap.size());
            }
            if (savedState.containsKey("chat_need_username")) {
                userName = savedState.getString("chat_need_username");
                password = savedState.getString("chat_need_password");
                Log.d("ChatManager", "restore mUserName " + userName);
                login(userName, password);
            }
        }
    }

    public boolean init(Context context) {
        if (context == null) return false;
        this.context = context;

        Connection.DEBUG_ENABLED = true;

        connectionConfig = new ConnectionConfiguration(java.net.URI.create(HttpDataManager.host("xmpp://chat.example")).getHost(), 5222, "chat.example");
        ProviderManager providerManager = ProviderManager.getInstance();
        loginStatus = LoginStatus.NOT_LOGIN;

        registerProviders(providerManager);

        Intent i = new Intent();
        i.setAction(serviceAction);
        i.setPackage(context.getPackageName());
        this.context.startService(i);
        chatMap = new HashMap<String, Chat>();
        sessionMap = new HashMap<String, ChatSession>();

        initialized = true;
        loginPending = false;
        return initialized;
    }

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public boolean login(String user, String pwd) {
        if (loginStatus == LoginStatus.DOING_LOGIN) {
            userName = user;
            password = pwd;
            loginPending = true;
        } else {
            if (!this.initialized) {
                return false;
            }

            Log.d("ChatManager", "do login");
            disconnect();
            userName = user;
            password = pwd;
            loginPending = false;
            loginStatus = LoginStatus.DOING_LOGIN;
            loginTask = new LoginTask();
            loginTask.execute(user, pwd);
        }
        return true;
    }

    public void loadOfflineMessages() {
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(this.connection);
        try {
            Iterator<Message> it = offlineMessageManager.getMessages();
            Log.d("ChatManager", "Offline message get: " + offlineMessageManager.getMessageCount());
            Map<String, ArrayList<Message>> offlineMsgs = new HashMap<String, ArrayList<Message>>();
            Message message;
            while (it.hasNext()) {
                message = it.next();
                String fromUser = message.getFrom().split("/")[0];

                if (offlineMsgs.containsKey(fromUser)) {
                    ArrayList<Message> msgs = offlineMsgs.get(fromUser);
                    msgs.add(message);
                } else {
                    ArrayList<Message> msgs = new ArrayList<Message>();
                    msgs.add(message);
                    offlineMsgs.put(fromUser, msgs);
                }
            }

            for (String key : offlineMsgs.keySet()) {
                ArrayList<Message> msgs = offlineMsgs.get(key);
            }

            offlineMessageManager.deleteMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void autoCreateChats() {
        Log.d("ChatManager", "autoCreatChat mChatSessions " + this.sessionMap.size());
        this.chatManager.createChat("admin@chat.example", null);
        for (Map.Entry<String, ChatSession> entry : sessionMap.entrySet()) {
            ChatSession session = entry.getValue();
            if (session != null && session.mAutoConnect) {
                String chatId = buildSessionKey(session.mSessionRemoteAccountId, session.mSessionRemoteEntityId);
                Log.d("ChatManager", "autoCreatChat " + chatId);
                this.createChat(chatId);
            } else {
                Log.d("ChatManager", "autoCreatChat ignore " + session);
            }
        }
    }

    public void createChat(String chatId) {
        this.lock.lock();
        if (loginStatus == LoginStatus.DONE_LOGIN) {
            if (!this.chatMap.containsKey(chatId)) {
                this.lock.unlock();
                Log.d("ChatManager", "create chat " + chatId);
                this.chatManager.createChat(chatId + "@chat.example", null);
                return;
            }
            Log.d("ChatManager", "mChatMap.containsKey " + chatId);
        }
        this.lock.unlock();
        Log.d("ChatManager", "mLoginStatus != ChatLoginStatus.DONE_LOGIN");
    }

    public void deleteChatSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
    	String chatId = buildSessionKey(remoteAccountId, remoteEntityId);

        this.lock.lock();
        ChatSession session = sessionMap.get(chatId);
        if (session != null) {
            sessionMap.remove(chatId);
        }

        Chat chat = null;
        if (loginStatus == LoginStatus.DONE_LOGIN && chatMap.containsKey(chatId)) {
            chat = this.chatMap.get(chatId);
            chatMap.remove(chatId);
            
            this.lock.unlock();
            ChatSessionDao.getInstance().deleteById("" + localAccountId);

            detachListenerAndReconnect(chat);
        } else {
            this.lock.unlock();
            ChatSessionDao.getInstance().deleteById("" + localAccountId);
        }
    }

    public void closeChatSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
    	String chatId = buildSessionKey(remoteAccountId, remoteEntityId);

        this.lock.lock();
        ChatSession session = sessionMap.get(chatId);
        if (session != null) {
            sessionMap.remove(chatId);
        }

        Chat chat = null;
        if (loginStatus == LoginStatus.DONE_LOGIN && chatMap.containsKey(chatId)) {
            chat = this.chatMap.get(chatId);
            chatMap.remove(chatId);
            
            this.lock.unlock();
            ChatSessionDao.getInstance().deleteById("" + localAccountId);

            detachListener(chat);
        } else {
            this.lock.unlock();
            ChatSessionDao.getInstance().deleteById("" + localAccountId);
        }
    }

    private void detachListenerAndReconnect(Chat chat) {
        chat.removeMessageListener(this);
        scheduleReconnect();
    }

    private void detachListener(Chat chat) {
        chat.removeMessageListener(this);
    }

    public String typeToString(Message.Type mm) {
        String rev = mm == Message.Type.chat ? "chat"
                : mm == Message.Type.error ? "error"
                : mm == Message.Type.groupchat ? "groupchat"
                : mm == Message.Type.headline ? "headline"
                : mm == Message.Type.normal ? "normal" : "unKnown";
        return rev;
    }

    private void handleInnerPush(JSONObject msg) {
        try {
            String contentType = "";
            if (msg.has("custom_content")) {
                JSONObject customContent = msg.getJSONObject("custom_content");
                if (customContent.has("message_category")) {
                    String messageCategory = customContent.getString("message_category");
                    if (messageCategory != null) {
                        PublicMessage rawMessage = new PublicMessage();
                        rawMessage.setMessage_content(customContent.getString("message_content"));
                        rawMessage.setMessage_id(customContent.getInt("message_id"));
                        rawMessage.setMessage_create_date(customContent.getLong("create_date"));
                        rawMessage.setMessage_type(customContent.getString("message_type"));
                        rawMessage.setEntity_id(customContent.getInt("entity_id"));
                        PushMessageManager.getInstance().onNewMessage(rawMessage);
                    }
                }

                if (customContent.has("content_type")) {
                    contentType = customContent.getString("content_type");
                    if (contentType != null && "moments".equalsIgnoreCase(contentType)) {
                        MomentMessage rawMessage = new MomentMessage();
                        rawMessage.setEntity_id(customContent.getInt("entity_id"));
                        rawMessage.setMoments_id(customContent.getInt("moments_id"));
                        rawMessage.setPost_id(customContent.getInt("post_id"));
                        MomentsMessageManager.getInstance().onNewMoment(rawMessage);
                    } else if (contentType != null && "notification".equalsIgnoreCase(contentType)) {
                        NewNotificationManager.getInstance().markNewNotification();
                        SoundManager.getInstance().playOnEvent(3, 0);

                        String businessType = customContent.optString("business_type");
                        if ("grabbed".equalsIgnoreCase(businessType)) {
                            WNBaseApplication.getBus().post(new DataChange(11, 2, businessType));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ChatManager", "Error" + e.getMessage());
        }
    }

    @Override
    public void processMessage(Chat chat0, final Message message) {
        AccountInfo ai = AppSession.getInstance().getAccountInfo();
        if (ai == null) return;

        String from = message.getFrom();
        String to = message.getTo();
        String content = message.getBody();
        Message.Type type = message.getType();
        Log.d("ChatManager", String.format("Received message '%1$s' from %2$s to %3$s %4$s", content, from, to, typeToString(type)));
        if (type == Message.Type.error) {
            XMPPError error = message.getError();
            Log.e("ChatManager",
                    "Get error msg " + error.getCode() + " " + error.getCondition() + " " + error.getMessage());
            return;
        }

        if (from.equalsIgnoreCase(to)) {
            Log.d("ChatManager", "Found a message with same from and to");
            return;
        }

        String entityType = AccountInfo.getLocalUserType();
        String[] partsFrom = new String[3];
        String[] partsTo = new String[3];
        parseParticipant(from, partsFrom);
        parseParticipant(to, partsTo);

        try {
            final JSONObject json = new JSONObject(content);
            if (json.has("message_type")) {
                String messageType = json.getString("message_type");
                if (messageType.equalsIgnoreCase("force_logout")) {
                    stopWorking();

                    Intent forceLogoutIntent = new Intent("com.wn.weineighbor.Logout");
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(forceLogoutIntent);
                    return;
                } else if (messageType.equalsIgnoreCase("inner_push")) {
                    WNBaseApplication.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleInnerPush(json);
                        }
                    });
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("ChatManager", "Parse message failure! msg = " + e.toString());
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.mMessageContent = content;
        chatMessage.mMessageType = "text";
        chatMessage.mMessageLocalAccountId = Integer.parseInt(ai.getAccountId());
        chatMessage.mMessageCreateDate = Calendar.getInstance().getTime();
        if (!partsFrom[0].equalsIgnoreCase(ai.getAccountId()) || !entityType.equalsIgnoreCase(partsFrom[2])) {
            chatMessage.mMessageRemoteUserType = partsFrom[2];
            chatMessage.mMessageRemoteEntityId = Integer.parseInt(partsFrom[1]);
            chatMessage.mMessageRemoteAccountId = Integer.parseInt(partsFrom[0]);
            chatMessage.mMessageDirection = 0;
            Log.d("ChatManager", "Create message " + chatMessage.mMessageLocalAccountId + " " + chatMessage.mMessageRemoteAccountId + " " + chatMessage.mMessageRemoteEntityId);
            long id = ChatMessageAdapter.getInstance().saveMessage(chatMessage);
            if (id == 0) {
            	Log.e("ChatManager", "Insert message to db failure");
            } else {
                chatMessage.mMessageId = id;
                updateSessionWithMessage(chatMessage);
            }
        }
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        if (chat.getParticipant().indexOf("admin@chat.example") >= 0) {
            this.adminChat = chat;
            this.adminChat.addMessageListener(this);
        } else {
            AccountInfo ai = AppSession.getInstance().getAccountInfo();
            if (ai == null) return;
            String[] parts = new String[3];
            boolean rev = parseChatParticipant(chat, parts);
            if (rev) {
                activateSession(Integer.parseInt(ai.getAccountId()), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                String chatId = getSessionKey(chat);
                if (createdLocally) {
                    // Initiated by me
                    this.lock.lock();
                    this.chatMap.put(chatId, chat);
                    chat.addMessageListener(this);
                    this.lock.unlock();
                } else {
                    this.chatMap.put(chatId, chat);
                    this.lock.lock();
                    chat.addMessageListener(this);
                    this.loadOfflineMessages();
                    this.lock.unlock();
                }
                Log.d("ChatManager", "Chat was created " + chat.getParticipant() + createdLocally);
            }
        }
    }

    @Override
    public void connectionClosed() {
        scheduleReconnect();
    }

    public void scheduleReconnect() {
        disconnect();

        if (this.reconnectTimer == null) {
            this.reconnectTimer = new Timer();
        }
        this.reconnectTimer.schedule(new ReconnectTask(), 2000L);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        scheduleReconnect();
        Log.e("ChatManager", "Error " + e.getMessage());
    }

    @Override
    public void reconnectingIn(int seconds) {
        Log.d("ChatManager", "reconnectingIn");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d("ChatManager", "reconnectionFailed");
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d("ChatManager", "reconnectionSuccessful");
    }

    public String getSessionKey(Chat chat) {
        String participant = chat.getParticipant();
        if (participant != null) {
            String[] parts = participant.split("/");
            if (parts.length >= 1) {
                parts = parts[0].split("@");
                if (parts.length >= 2 && parts[0].split("_").length >= 2) {
                    return parts[0];
                }
            }
        }
        return null;
    }

    public boolean parseParticipant(String participant, String[] parts) {
        if (parts != null && parts.length >= 2) {
            String[] parts0 = participant.split("/");
            if (parts0.length >= 1) {
                String[] parts1 = parts0[0].split("@");
                if (parts1.length >= 2) {
                    parts0 = parts1[0].split("_");
                    if (parts0.length >= 2) {
                        if (parts0.length == 3) {
                            parts[0] = parts0[0];
                            parts[1] = parts0[1];
                            parts[2] = parts0[2];
                            return true;
                        } else {
                            parts[0] = parts0[0];
                            parts[1] = "0";
                            parts[2] = parts0[1];
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean parseChatParticipant(Chat chat, String[] parts) {
        String participant = chat.getParticipant();
        if (participant == null) return false;
        return parseParticipant(participant, parts);
    }

    @Override
    public void stateChanged(Chat chat, ChatState state) {
        String id = getSessionKey(chat);
        if (state == ChatState.active) {
            Log.d("ChatManager", "Chat state active id = " + id);
        } else if (state == ChatState.composing) {
            Log.d("ChatManager", "Chat state composing id = " + id);
        } else if (state == ChatState.paused) {
            Log.d("ChatManager", "Chat state paused id = " + id);
        } else if (state == ChatState.inactive) {
            Log.d("ChatManager", "Chat state inactive id = " + id);
        } else if (state == ChatState.gone) {
            Log.d("ChatManager", "Chat state gone id = " + id);
        }
    }

    public boolean sendMessage(int toId, int entityId, String content) {
        String chatId = buildSessionKey(toId, entityId);
        this.lock.lock();
        Chat chat = this.chatMap.get(chatId);
        this.lock.unlock();

        if (chat != null) {
            if (sendRawMessage(chat, content)) {
            	ChatMessage chatMessage = new ChatMessage();
                chatMessage.mMessageContent = content;
                chatMessage.mMessageType = "text";
                chatMessage.mMessageLocalAccountId = WNBaseApplication.getInstance().isTestMode() ? Integer.parseInt(WNBaseApplication.getShareDataStore().getAccountInfo().getAccountId()) : WNBaseApplication.getShareDataStore().getEntity().getEntity_account_id();
                chatMessage.mMessageCreateDate = Calendar.getInstance().getTime();
                chatMessage.mMessageDirection = 1;
                if (entityId == 0) {
                    chatMessage.mMessageRemoteUserType = "customer";
                    chatMessage.mMessageRemoteEntityId = entityId;
                    chatMessage.mMessageRemoteAccountId = toId;
                } else {
                    chatMessage.mMessageRemoteUserType = "entity";
                    chatMessage.mMessageRemoteEntityId = entityId;
                    chatMessage.mMessageRemoteAccountId = toId;
                }
                Log.d("ChatManager", "Create message " + chatMessage.mMessageLocalAccountId + " " + chatMessage.mMessageRemoteAccountId + " " + chatMessage.mMessageRemoteEntityId);
                long id = ChatMessageAdapter.getInstance().saveMessage(chatMessage);
                if (id == 0) {
                	Log.e("ChatManager", "Insert message to db failure");
                    return false;
                } else {
                    chatMessage.mMessageId = id;
                    updateSessionWithMessage(chatMessage);
                }
            } else {
                Log.e("ChatManager", "send message failed" + chatId);
            }
            return true;
        } else {
            Log.e("ChatManager", "chat not found" + chatId);
            return false;
        }
    }

    private boolean sendRawMessage(Chat chat, String msg) {
        if (loginStatus != LoginStatus.DONE_LOGIN) {
            if (loginStatus == LoginStatus.NOT_LOGIN) {
                scheduleReconnect();
            }

            Log.e("ChatManager", "Cannot send message because has not login");
            return false;
        }


        try {
            chat.sendMessage(msg);
            Log.d("ChatManager", "Send message to " + getSessionKey(chat));
        } catch (XMPPException e) {
            Log.e("ChatManager", "Send message failure. " + e.getLocalizedMessage());
        }
        return true;
    }

    private void clearChats() {
        Log.d("ChatManager", "clearChats");

        this.lock.lock();

        Iterator<Map.Entry<String, Chat>> it = this.chatMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Chat> entry = it.next();
            detachListener(entry.getValue());
        }
        chatMap.clear();

        for (ChatSession session : sessionMap.values()) {
            if (session != null) {
                session.mSessionIsActive = false;
            }
        }
        this.lock.unlock();
    }

    public boolean disconnect() {
        if (!initialized) {
            Log.e("ChatManager", "Has not been initialized");
            return false;
        }

        if (loginStatus != LoginStatus.DONE_LOGIN) {
            loginStatus = LoginStatus.NOT_LOGIN;
            return true;
        }

        adminChat = null;
        clearChats();

        Log.d("ChatManager", "Disconnect");

        this.connection.removeConnectionListener(this);
        this.connection.disconnect();

        this.chatManager.removeChatListener(this);
        this.loginStatus = LoginStatus.NOT_LOGIN;

        Log.d("ChatManager", "Disconnected");
        return true;
    }

    public static void registerProviders(ProviderManager pm) {
        pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
        try {
            pm.addIQProvider("query", "jabber:iq:time",
                    Class.forName("org.jivesoftware.smackx.packet.Time"));
        } catch (ClassNotFoundException e) {
            Log.w("TestClient", "Can't load class for org.jivesoftware.smackx.packet.Time");
        }
        pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());
        pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
        pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
        pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());
        pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
        pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
        pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
        try {
            pm.addIQProvider("query", "jabber:iq:version",
                    Class.forName("org.jivesoftware.smackx.packet.Version"));
        } catch (ClassNotFoundException e) {
        }
        pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
        pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
        pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
        pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
        pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());
        pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());
        pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());
        pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
        pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
        pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
        pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
        pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
        pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
        pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());
    }

    public ChatSession getSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
        return ChatSessionDao.getInstance().getSessionByRemote(localAccountId, remoteAccountId, remoteEntityId);
    }

    private String buildSessionKey(int remoteAccountId, int remoteEntity) {
    	return (remoteEntity == 0) ? (remoteAccountId + "_customer") : (remoteAccountId + "_" + remoteEntity + "_entity");
    }

    public ChatSession createSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
        ChatSession session = getSession(localAccountId, remoteAccountId, remoteEntityId);
        if (session == null) {
            session = new ChatSession();
            session.mSessionRemoteAccountId = remoteAccountId;
            session.mSessionRemoteEntityId = remoteEntityId;
            session.mSessionCreateDate = Calendar.getInstance().getTime();
            session.mSessionLastMsgCnt = "";
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            session.mSessionLocalAccountId = localAccountId;
            session.mSessionNewMsgCount = 0;
            if (remoteEntityId == 0) {
                session.mSessionRemoteUserType = "customer";
            } else {
                session.mSessionRemoteUserType = "entity";
            }
            session.mSessionLastMsgId = 0;
            session.mSessionIsActive = false;
            session.mSessionType = "private";
            ChatSessionDao.getInstance().save(session);
        }

        session = getSession(localAccountId, remoteAccountId, remoteEntityId);
        if (session == null) {
            Log.e("ChatManager", "Create chat session in DB failure");
        } else {
        	String chatId = buildSessionKey(remoteAccountId, remoteEntityId);

            this.lock.lock();
            this.sessionMap.put(chatId, session);
            session.mSessionIsActive = true;
            this.lock.unlock();
        }

        return session;
    }

    public boolean enableAutoConnect(int localAccountId, int remoteAccountId, int remoteEntityId) {
        this.lock.lock();
        String chatId = this.buildSessionKey(remoteAccountId, remoteEntityId);
        ChatSession session = this.sessionMap.get(chatId);
        if (session != null) {
            if (session.mAutoConnect) {
            	this.lock.unlock();
                return true;
            }

            session.mAutoConnect = true;
            session.mSessionIsActive = false;
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            this.lock.unlock();
            ChatSessionDao.getInstance().save(session);
            this.createChat(chatId);
            return true;
        } else {
        	this.lock.unlock();
            session = createSession(localAccountId, remoteAccountId, remoteEntityId);
            if (session == null) return false;

            session.mAutoConnect = true;
            session.mSessionIsActive = false;
            this.lock.lock();
            this.sessionMap.put(chatId, session);
            this.lock.unlock();
            this.createChat(chatId);
            return true;
        }
    }

    public void activateSession(int localAccountId, int remoteAccountId, int remoteEntityId) {
        this.lock.lock();
        String chatId = this.buildSessionKey(remoteAccountId, remoteEntityId);
        ChatSession session = this.sessionMap.get(chatId);
        if (session != null) {
            session.mSessionIsActive = true;
            this.lock.unlock();
            broadcastChatEvent("chatActive", remoteAccountId, remoteEntityId, 0, 0);
        } else {
            this.lock.unlock();
            session = createSession(localAccountId, remoteAccountId, remoteEntityId);
            if (session == null) return;

            session.mSessionIsActive = true;
            this.lock.lock();
            this.sessionMap.put(chatId, session);
            this.lock.unlock();
            broadcastChatEvent("chatActive", remoteAccountId, remoteEntityId, 0, 0);
        }
    }

    public void updateSessionWithMessage(ChatMessage message) {
        this.lock.lock();
        String chatId = this.buildSessionKey(message.mMessageRemoteAccountId, message.mMessageRemoteEntityId);
        ChatSession session = this.sessionMap.get(chatId);
        if (session != null) {
            session.mSessionLastMsgTime = Calendar.getInstance().getTime();
            session.mSessionLastMsgId = message.mMessageId;
            boolean dndCondition = AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0 || (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2 && !"night".equalsIgnoreCase(DateUtil.getDayNightMode()));
            if (AppSession.getInstance().getAccountInfo().getNewMsgSoundFlag() > 0 && dndCondition) {
                SoundManager.getInstance().playOnEvent(2, 0);
                long entityId = WNBaseApplication.getInstance().isTestMode() ? Integer.parseInt(WNBaseApplication.getShareDataStore().getAccountInfo().getAccountId()) : WNBaseApplication.getShareDataStore().getEntity().getEntity_account_id();
                if (entityId == message.mMessageLocalAccountId && message.mMessageDirection == 0) {
                	NewChatManager.getInstance().markNewChat();
                	Intent newMessageIntent = new Intent("wn.weneber.new_chat_message_arrived_action");
                    newMessageIntent.putExtra("NEW_CAHT_FOUND", true);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(newMessageIntent);
                }
            } else if (AppSession.getInstance().getAccountInfo().getNewMsgVibrationFlag() > 0 && dndCondition) {
                Vibrator vibrator = (Vibrator) WNBaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{100, 10, 100, 1000}, -1);
            }

            if (ChattingActivity.isChatVisible && ChattingActivity.currentSessionId == session.mSessionId) {
                session.mSessionNewMsgCount = 0;
            } else if (message.mMessageDirection == 0) {
                session.mSessionNewMsgCount++;
            }

            session.mSessionLastMsgCnt = message.getMessageContent();
            this.lock.unlock();

            ChatSessionDao.getInstance().save(session);
            broadcastChatEvent("newMessageGot", message.mMessageRemoteAccountId, message.mMessageRemoteEntityId, message.mMessageId, session.mSessionId);
            if (!(ChattingActivity.isChatVisible && ChattingActivity.currentSessionId == session.mSessionId) && message.mMessageDirection != 1) {
                this.lock.lock();
                this.newMessageCount++;
                if (message.mMessageRemoteEntityId > 0) {
                    this.newEntityMessageCount++;
                } else {
                    this.newCustomerMessageCount++;
                }

                this.lock.unlock();
                broadcastMessageCountChange();
            }
        } else {
            this.lock.unlock();
        }
    }

    public void clearNewMessageCount(ChatSession session) {
    	String chatId = this.buildSessionKey(session.mSessionRemoteAccountId, session.mSessionRemoteEntityId);

        this.lock.lock();
        ChatSession cachedSession = this.sessionMap.get(chatId);
        if (cachedSession != null) {
            cachedSession.mSessionNewMsgCount = 0;
        }

        this.newMessageCount -= session.mSessionNewMsgCount;
        if (this.newMessageCount < 0) {
            this.newMessageCount = 0;
        }
        if (session.mSessionRemoteUserType.equalsIgnoreCase("entity")) {
            this.newEntityMessageCount -= session.mSessionNewMsgCount;
            if (this.newEntityMessageCount < 0) {
                this.newEntityMessageCount = 0;
            }
        } else {
            this.newCustomerMessageCount -= session.mSessionNewMsgCount;
            if (this.newCustomerMessageCount < 0) {
                this.newCustomerMessageCount = 0;
            }
        }
        this.lock.unlock();

        broadcastMessageCountChange();
        session.mSessionNewMsgCount = 0;
        if (ChatSessionDao.getInstance().getById(session.mSessionId) != null) {
            ChatSessionDao.getInstance().save(session);
        }

        broadcastChatEvent("clearNewMessageCount", 0, 0, 0, session.mSessionId);
    }

    public void subtractSessionMessages(ChatSession session) {
    	String chatId = this.buildSessionKey(session.mSessionRemoteAccountId, session.mSessionRemoteEntityId);

        this.lock.lock();
        ChatSession cachedSession = this.sessionMap.get(chatId);
        if (cachedSession != null) {
            cachedSession.mSessionNewMsgCount = 0;
        }

        this.newMessageCount -= session.mSessionNewMsgCount;
        if (this.newMessageCount < 0) {
            this.newMessageCount = 0;
        }
        if (session.mSessionRemoteUserType.equalsIgnoreCase("entity")) {
            this.newEntityMessageCount -= session.mSessionNewMsgCount;
            if (this.newEntityMessageCount < 0) {
                this.newEntityMessageCount = 0;
            }
        } else {
            this.newCustomerMessageCount -= session.mSessionNewMsgCount;
            if (this.newCustomerMessageCount < 0) {
                this.newCustomerMessageCount = 0;
            }
        }
        this.lock.unlock();
        broadcastMessageCountChange();
    }

    public void broadcastChatEvent(String eventName, int remoteAccountId, int remoteEntityId, long messageId, int sessionId) {
        Intent chatIntent = new Intent("wn.weneber.chat_event_action");
        chatIntent.putExtra("chat_event_name", eventName);
        chatIntent.putExtra("remote_account_id", remoteAccountId);
        chatIntent.putExtra("remote_entity_id", remoteEntityId);
        chatIntent.putExtra("chat_session_id", sessionId);
        if (messageId > 0) {
            chatIntent.putExtra("message_id", messageId);
        }
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(chatIntent);
    }

    public void broadcastMessageCountChange() {
        Intent chatIntent = new Intent("wn.weneber.chat_event_action");
        chatIntent.putExtra("chat_event_name", "messageCountChange");
        chatIntent.putExtra("new_message_total_count", this.newMessageCount);
        chatIntent.putExtra("new_entity_message_total_count", this.newEntityMessageCount);
        chatIntent.putExtra("new_customer_message_total_count", this.newCustomerMessageCount);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(chatIntent);
    }

    public void stopWorking() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }

        Log.d("ChatManager", "stopWorking");
        disconnect();

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        this.countsLoaded = false;
        this.newEntityMessageCount = this.newCustomerMessageCount = 0;
        // The open sessions are the signed-out account's; the next account's are made as its chats come.
        this.lock.lock();
        this.sessionMap.clear();
        this.lock.unlock();
        loginPending = false;
    }

    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... loginInfo) {
            return connectAndLogin(loginInfo);
        }

        @Override
        protected void onPostExecute(Boolean rev) {
            onLoginFinished(rev);
        }

        protected Boolean connectAndLogin(String... loginInfo) {
            try {
                if (!countsLoaded) {
                    countsLoaded = true;
                    AccountInfo ai = AppSession.getInstance().getAccountInfo();
                    if (ai != null) {
                        int curAccountId = Integer.parseInt(ai.getAccountId());
                        newMessageCount = ChatSessionDao.getInstance().getTotalNewMsgCount(curAccountId);
                        newEntityMessageCount = ChatSessionDao.getInstance().getEntityNewMsgCount(curAccountId);
                        newCustomerMessageCount = ChatSessionDao.getInstance().getCustomerNewMsgCount(curAccountId);
                    } else {
                        newMessageCount = newEntityMessageCount = newCustomerMessageCount = 0;
                    }
                    broadcastMessageCountChange();
                }

                Log.d("ChatManager", "Do connect");
                connectionConfig.setSendPresence(false);
                connection = new XMPPConnection(connectionConfig);
                chatManager = connection.getChatManager();
                chatManager.addChatListener(XMPPChatManager.this);

                try {
                    connection.connect();
                } catch (Exception e) {
                    return false;
                }

                if (!connection.isAuthenticated()) {
                    Log.d("ChatManager", "Do login" + loginInfo[0]);
                    connection.login(loginInfo[0], loginInfo[1], "" + DateUtil.now());
                }

                loadOfflineMessages();

                Presence presence = new Presence(Presence.Type.available);
                connection.sendPacket(presence);
                Log.d("ChatManager", "Do login success.");

                // Only a connection signed in reconnects when it closes: a failed login's own disconnect below schedules no second retry.
                connection.addConnectionListener(XMPPChatManager.this);
                loginStatus = LoginStatus.DONE_LOGIN;
                autoCreateChats();
            } catch (XMPPException e) {
                try {
                    if (connection != null && connection.isConnected()) {
                        connection.disconnect();
                    }
                } catch (Exception e0) {
                } finally {
                    connection = null;
                }
                loginStatus = LoginStatus.NOT_LOGIN;
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                if (connection != null && connection.isConnected()) {
                    connection.disconnect();
                }
                loginStatus = LoginStatus.NOT_LOGIN;
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void onLoginFinished(Boolean bool) {
            if (bool == false) {
                loginStatus = LoginStatus.NOT_LOGIN;
                scheduleReconnect();
            }

            if (loginPending) {
                login(userName, password);
            }
        }
    }

    class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            if (userName != null && password != null) {
                login(userName, password);
            } else {
                Log.e("ChatManager", "user is null");
            }
        }
    }

    public enum LoginStatus {
        NOT_LOGIN,
        DOING_LOGIN,
        DONE_LOGIN;
    }
}
