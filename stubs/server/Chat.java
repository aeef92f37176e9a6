/*
 * Chat: the ApiServer's side of the XMPP chat host (Prosody, see stubs/prosody). It registers the
 * app's chat accounts "<account_id>_customer" and the shops' "<account_id>_<entity_id>_entity" (with the
 * app's shared chat password) and the
 * "admin" account through prosodyctl, and, as admin@chat.example, sends the control messages the app
 * acts on: {"message_type":"force_logout"} and {"message_type":"inner_push","custom_content":{..}}.
 * Without Prosody (no prosodyctl or no config file) all of this is skipped silently.
 *
 * Settings (system properties): wn.prosody.config (default /tmp/wn-prosody/prosody.cfg.lua, put there by stubs/prosody/start.sh),
 * wn.xmpp.port (5222), wn.xmpp.password (the app's chat password), wn.xmpp.admin.password.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Chat {

    static final String DOMAIN = "chat.example";
    /** The one password the app logs every chat account in with (CustomerMainTabActivity). */
    static final String USER_PASSWORD = System.getProperty("wn.xmpp.password", "XMPP_PASSWORD_PLACEHOLDER");
    static final String ADMIN_PASSWORD = System.getProperty("wn.xmpp.admin.password", "admin-password");

    private final File config = new File(System.getProperty("wn.prosody.config", "/tmp/wn-prosody/prosody.cfg.lua"));
    private final int port = Integer.getInteger("wn.xmpp.port", 5222);
    /** One thread keeps registrations and messages in order and off the request thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat");
        t.setDaemon(true);
        return t;
    });

    Chat(ApiServer server) {
    }

    boolean available() {
        return config.isFile() && (new File("/usr/bin/prosodyctl").canExecute()
                || new File("/usr/local/bin/prosodyctl").canExecute());
    }

    void registerAll(JSONArray accounts) {
        registerUser("admin", ADMIN_PASSWORD);
        for (Object a : accounts) {
            registerUser(((JSONObject) a).getIntValue("account_id") + "_customer");
        }
    }

    /** The shops' chat accounts "<owner account_id>_<entity_id>_entity", which the customers' shop chats go to. */
    void registerShops(JSONArray entities) {
        for (Object e : entities) {
            registerUser(((JSONObject) e).getIntValue("entity_account_id") + "_" + ((JSONObject) e).getIntValue("entity_id") + "_entity");
        }
    }

    void registerUser(String user) {
        registerUser(user, USER_PASSWORD);
    }

    private void registerUser(final String user, final String password) {
        if (!available()) {
            return;
        }
        worker.execute(() -> {
            try {
                Process p = new ProcessBuilder("prosodyctl", "--config", config.getAbsolutePath(), "register",
                        user, DOMAIN, password).redirectErrorStream(true).start();
                String out = new String(ApiServer.readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
                if (p.waitFor() != 0) {
                    System.out.println("[chat] register " + user + " failed: " + out);
                }
            } catch (Exception e) {
                System.out.println("[chat] register " + user + " failed: " + e);
            }
        });
    }

    /** Sends body (as JSON text) from admin to user@chat.example; Prosody keeps it if the user is offline. */
    void send(final String user, final JSONObject body) {
        if (available()) {
            worker.execute(() -> deliver(user + "@" + DOMAIN, body));
        }
    }

    /**
     * Sends body only to the sessions of user that are connected now, straight from Prosody's own
     * session table (one shell call, made before the reply lets the new device connect), so that a
     * force_logout reaches the device signed in before, is never kept offline or rerouted to
     * another resource, and misses the new one.
     */
    void sendToOnline(final String user, final JSONObject body) {
        if (!available()) {
            return;
        }
        String lua = "> local st = require 'util.stanza'; local u = prosody.bare_sessions['" + user + "@" + DOMAIN + "']; "
                + "if u then for _, s in pairs(u.sessions) do s.send(st.message({ from = 'admin@" + DOMAIN
                + "/server', to = s.full_jid, type = 'chat' }):tag('body'):text([==[" + body.toJSONString()
                + "]==])) end end";
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", config.getAbsolutePath(), "shell", lua)
                    .redirectErrorStream(true).start();
            ApiServer.readAll(p.getInputStream());
            p.waitFor();
        } catch (Exception e) {
            System.out.println("[chat] send to " + user + " failed: " + e);
        }
    }

    private void deliver(String to, JSONObject body) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String open = "<?xml version='1.0'?><stream:stream to='" + DOMAIN + "' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            write(out, open);
            readUntil(in, "</stream:features>");
            String plain = Base64.getEncoder().encodeToString(("\0admin\0" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
            write(out, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
            if (!readUntil(in, "success", "failure").contains("<success")) {
                System.out.println("[chat] admin login refused");
                return;
            }
            write(out, open);
            readUntil(in, "</stream:features>");
            write(out, "<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                    + "<resource>server</resource></bind></iq>");
            readUntil(in, "</iq>");
            write(out, "<message to='" + to + "' type='chat'><body>"
                    + escape(body.toJSONString()) + "</body></message>");
            write(out, "</stream:stream>");
            readUntil(in, "</stream:stream>");
        } catch (Exception e) {
            System.out.println("[chat] send to " + to + " failed: " + e);
        }
    }

    private static void write(OutputStream out, String text) throws java.io.IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until one of the marks has arrived; returns what was read. */
    private static String readUntil(InputStream in, String... marks) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[4096];
        while (true) {
            for (String m : marks) {
                if (sb.indexOf(m) >= 0) {
                    return sb.toString();
                }
            }
            int n = in.read(buf);
            if (n < 0) {
                return sb.toString();
            }
            sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
