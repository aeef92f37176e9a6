/*
 * ApiServer: a small working replacement for the shopping app's servers (README names it).
 *
 * What it is: the app's API host, media host (audio upload/download), image host (Qiniu stand-in
 * upload + serving images by name) in one JDK HttpServer on 127.0.0.1. All data lives in memory and
 * starts from seed.json (class path resource server/seed.json, or the file next to this source).
 * Chat is Prosody (stubs/prosody); this server registers the app's XMPP accounts there and sends
 * the admin's force_logout / inner_push messages (see Chat.java).
 *
 * Start:   java -cp <classes>:<fastjson.jar> server.ApiServer [port]     (default 8080)
 *          in a test: ApiServer s = ApiServer.start(0); s.getPort(); s.lastSmsCode(phone); s.stop();
 * App:     system property wn.server=http://127.0.0.1:<port> points every host the app names here
 *          (read in HttpDataManager.host); without it the app keeps its own hosts.
 *
 * Seeded login: phone 13800000001, password 123456 (account 1, "demo", wallet balance 500.00).
 *               phone 13800000002, password 123456 (account 2, owner of shop 101).
 * SMS codes are not sent anywhere: the server prints "[sms] <phone> <code>" on stdout.
 *
 * Wire rules (from the app's code): every API path contains "apiv1/"; anything before it (a host's
 * "/app", "/chat", "/weineighbor" prefix) is ignored. Params are read from the query string and the
 * x-www-form-urlencoded body (body wins); JSON bodies are read as JSON. Replies are
 * {"code":"success","error_message":"","errMsg":"", ...payload}; no ETag/Last-Modified, and
 * Cache-Control: no-cache so the app's response cache never serves one user's data to another.
 * Login state is the cookie "wn_session"; the long-lived token comes back in account_infos.token.
 *
 * Served (apiv1/...): account/* (signup, verification, generateverifycode, baseinfo, authenticate by
 * password or token, update, avatar, updatenewmsgstatus, profile, query, queryusername, reportlocation,
 * querymyaccount, querymybalance, querymytradev2, querymytradeforcashv2, querymyorder, querymyorderdetail),
 * ads/query, pages/query, entity/* (popularitysearch v1-v3, searchall v1-v3, searchbrand, searchbranch,
 * searchbrandglobal, homepage, hotproduct, query, querylatest, querylastcomment, follow, queryfollow,
 * downloadavatar, querymembers), seckill/*, coupon/*, product/*, booking/*, spotproduct/* (query,
 * purchase, comments, public welfare, scanqrcode, claim), cart/*, payment by wallet (seckill/payment,
 * cart/payment, help/payment), pay/* (third-party: answers an out_trade_no, stays unpaid), delivery
 * addresses, notifications, cash/*, help/* (tasks, see Tasks.java), trade/* (older shop trades),
 * moments/thread, publicmsg/query, image and audio upload tokens. Merchant-only editing calls are not.
 *
 * Media (no login cookie, as the app's uploaders send none):
 *   POST .../apiv1/audio/upload        multipart (part "audio") or raw body -> {"code":"success","file":name}
 *   GET  .../apiv1/audio/download?audio=<name>  -> the stored bytes
 *   GET  .../apiv1/image/uploadtoken   -> {"code":"success","token":t} (login needed)
 *   POST /upload?token=<t>[&key=<k>]   Qiniu stand-in: raw file body, or multipart with a "file" part and
 *                                      "token"/"key" fields -> {"ret":"success","key":name}
 *   POST .../apiv1/image/upload        legacy multipart (part "image"; the file name is the stored name)
 *   GET  /<name>                       any stored image (scaled names "<a>_<b>_0_WxH.ext" fall back to the
 *                                      stored original "<a>_<b>_1_*")
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** One API call; params hold query and form values, json the parsed JSON body if any. */
    static class Req {
        String method;
        String route;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();
        byte[] body = new byte[0];
        Object json;
        JSONObject account;
        String newSession;
        /** The address the request reached (its Host header), for links back to this server. */
        String host;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int i(String name, int dflt) {
            try {
                return (int) Double.parseDouble(p(name).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        double d(String name, double dflt) {
            try {
                return Double.parseDouble(p(name).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    /** A reply that is not a JSON envelope (audio bytes, images, the avatar string). */
    static class Raw {
        final int status;
        final String type;
        final byte[] data;

        Raw(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by handlers to answer with a failure envelope. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Store store;
    final Chat chat;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
    /** session cookie value -> account id */
    final Map<String, Integer> sessions = new HashMap<String, Integer>();
    /** phone -> last SMS code made for it */
    final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    final SecureRandom random = new SecureRandom();

    private ApiServer(int port) throws IOException {
        store = Store.load();
        chat = new Chat(this);
        Accounts.register(this);
        Catalog.register(this);
        Trade.register(this);
        Social.register(this);
        Tasks.register(this);
        Media.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        // One thread: every request sees and changes the data in turn.
        executor = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        chat.registerAll(store.list("accounts"));
        chat.registerShops(store.list("entities"));
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last verification code made for the phone (tests cannot read SMS), or null. */
    public String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port);
        System.out.println("[server] listening on http://127.0.0.1:" + server.getPort());
    }

    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    // ---- helpers for handlers ----

    static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("code", "success");
        o.put("error_message", "");
        o.put("errMsg", "");
        return o;
    }

    static JSONObject fail(String code, String message) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("error_message", message);
        o.put("errMsg", message);
        return o;
    }

    /** The logged-in account of the request; fails with not_login when there is none. */
    static JSONObject me(Req r) {
        if (r.account == null) {
            throw new Fail("not_login", "请先登录");
        }
        return r.account;
    }

    void login(Req r, JSONObject account) {
        String session = token();
        sessions.put(session, account.getIntValue("account_id"));
        r.newSession = session;
        r.account = account;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            int api = path.indexOf("apiv1/");
            r.route = api >= 0 ? path.substring(api + 6) : path;
            r.host = ex.getRequestHeaders().getFirst("Host");
            readParams(r, ex.getRequestURI().getRawQuery());
            r.body = readAll(ex.getRequestBody());
            readBody(r, ex.getRequestHeaders().getFirst("Content-Type"));
            Integer accountId = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
            if (accountId != null) {
                r.account = store.find("accounts", "account_id", accountId);
            }
            Handler h = api >= 0 ? routes.get(r.route) : null;
            if (h == null && api < 0) {
                h = routes.get(path.equals("/upload") ? "/upload" : path.endsWith("/wn_phone.json") ? "wn_phone.json" : "/image");
            }
            if (h == null) {
                reply = new Raw(404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                try {
                    reply = h.handle(r);
                } catch (Fail f) {
                    reply = fail(f.code, f.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail("server_error", String.valueOf(e));
        }
        if (r.newSession != null) {
            ex.getResponseHeaders().add("Set-Cookie", "wn_session=" + r.newSession + "; Path=/");
        }
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=UTF-8", JSON.toJSONString(reply,
                        SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.data.length == 0 ? -1 : raw.data.length);
        OutputStream out = ex.getResponseBody();
        out.write(raw.data);
        out.close();
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("wn_session")) {
                return kv[1];
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void readParams(Req r, String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            // Repeated keys such as categories[] are joined with "|".
            String old = r.params.get(key);
            r.params.put(key, old != null && !old.isEmpty() && key.endsWith("[]") ? old + "|" + value : value);
        }
    }

    private static void readBody(Req r, String type) throws IOException {
        if (r.body.length == 0) {
            return;
        }
        String t = type == null ? "" : type.toLowerCase();
        if (t.startsWith("application/x-www-form-urlencoded")) {
            readParams(r, new String(r.body, StandardCharsets.UTF_8));
        } else if (t.startsWith("multipart/form-data")) {
            readMultipart(r, type.substring(type.indexOf("boundary=") + 9).trim());
        } else if (t.contains("json")) {
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            try {
                r.json = JSON.parse(text);
            } catch (Exception e) {
                // The app sends some JSON bodies Base64-encoded (thread/create).
                r.json = JSON.parse(new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8));
            }
        }
    }

    /** Splits a multipart body; file parts go to files/fileNames, plain fields to params. */
    private static void readMultipart(Req r, String boundary) {
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(b, sep, headEnd + 4);
            // The app's uploader may stop without a closing boundary: the part then runs to the end.
            int end = next < 0 ? b.length : next - 2;
            if (end < headEnd + 4) {
                end = headEnd + 4;
            }
            byte[] data = java.util.Arrays.copyOfRange(b, headEnd + 4, end);
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            if (fileName != null) {
                r.files.put(name, data);
                r.fileNames.put(name, fileName);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String head, String key) {
        String lower = head.toLowerCase();
        int i = lower.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = lower.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 3;
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Copies the listed keys of a record (those present) into a new object. */
    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) {
            if (from.containsKey(k)) {
                o.put(k, from.get(k));
            }
        }
        return o;
    }

    static JSONArray array(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) {
            a.add(i);
        }
        return a;
    }
}
