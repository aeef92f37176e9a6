/*
 * Describes one HTTP request: public fields hold the URL, response charset, headers, cache policy,
 * method, key maker, params, body and listener, while package-private fields carry per-request
 * state such as URIs, cache file, key, store, lock, response source and cache metadata. Static
 * factories build requests from a URL that may start with a bracketed charset, adding params, a
 * policy or a POST body. CachePolicy sets which of cache and network are read and whether
 * responses are stored, and DefaultKeyMaker turns URL and params into a cache key. copyFrom and
 * resetToDefaults let an instance be reused.
 */
package customer.http;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

import customer.cache.CacheStore;

/**
 * HTTP请求封装信息
 */
public final class Request {
    /**
     * Built by the no-arg constructor, so resetToDefaults restores the field initializers: charset
     * UTF-8 and everything else null.
     */
    private static final Request template = new Request();

    public String url = null; // 请求Url
    public String charset = "UTF-8"; // 响应内容字符集
    public Header[] headers = null; // 自定义Header
    public CachePolicy callback = null; // 请求响应处理策略
    public HttpMethod method = null; // GET/POST
    public KeyMaker keyMaker = null; // 请求键值处理方式
    public List<NameValuePair> params = null; // 请求参数集
    public String body = null; // POST提交内容
    public ResponseListener listener = null;

    // flags
    URI baseUri = null; // 请求基URI
    URI redirectUri = null; // 请求重定向URI
    File cacheFile = null; // 本地缓存文件
    String cacheKey = null; // 请求缓存键值
    CacheStore cacheStore = null; // 缓存操作目标
    ReentrantLock lock = null; // 请求锁
    ResponseSource source = null; // 响应内容来源
    CacheEntryMeta cacheMeta = null; // 请求缓存元数据
    List<NameValuePair> extraParams = null; // 附加参数集

    String tag = null; // 附加标记

    public enum HttpMethod {
        AUTO, POST
    }

    public enum CachePolicy {
        /**
         * Flags are readCache, readNetwork, readCacheOnError, storeCache; READ_CACHE_ON_ERROR
         * turns on all four, while READ_CACHE_IF_NEEDED reads both sources but not cache on error.
         */
        READ_CACHE_ONLY(true, false, true, false), READ_NETWORK_ONLY(false,
                true, false, false), READ_CACHE_ON_ERROR(true, true, true, true), READ_CACHE_IF_NEEDED(
                true, true, false, true);

        public final boolean readCache, readNetwork, readCacheOnError, storeCache;

        CachePolicy(boolean readCache, boolean readNetwork,
                boolean readCacheOnError, boolean storeCache) {
            this.readCache = readCache;
            this.readNetwork = readNetwork;
            this.readCacheOnError = readCacheOnError;
            this.storeCache = storeCache;
        }
    }

    /**
     * 请求响应内容来源
     */
    enum ResponseSource {
        /**
         * Arguments run name, dirty, cache: CACHE_ERROR is the only dirty source and NETWORK the
         * only non-cache one.
         */
        NETWORK("NETWORK", false, false), CACHE("CACHE", false, true), CACHE_304(
                "304 CACHE", false, true), CACHE_ERROR("DIRTY CACHE", true,
                true);

        final String name; // 来源描述
        final boolean cache, dirty;

        ResponseSource(String name, boolean dirty, boolean cache) {
            this.cache = cache;
            this.dirty = dirty;
            this.name = name;
        }
    }

    public interface KeyMaker {
        String makeKey(Request request);
    }

    public final static class DefaultKeyMaker implements KeyMaker {

        private static DefaultKeyMaker instance = new DefaultKeyMaker();

        private DefaultKeyMaker() {
        }

        public static DefaultKeyMaker getInstance() {
            return instance;
        }

        /**
         * 缓存版本(Int)+请求URL+参数组(name=value&name=value&...)
         */
        @Override
        public String makeKey(Request data) {
            String key;
            // Without params the key is the URL alone; string concatenation turns a null URL into
            // "null".
            if (data.params == null || data.params.isEmpty()) {
                key = "" + data.url;
            } else {
                StringBuilder builder = new StringBuilder(32);
                // Example: URL u with params a=1 and b=2 gives 0u?a=1&b=2&, keeping the trailing
                // '&'; null pairs are skipped.
                builder.append(0);
                builder.append(data.url);
                builder.append('?');
                for (NameValuePair pairs : data.params) {
                    if (pairs != null) {
                        builder.append(pairs.getName());
                        builder.append('=');
                        builder.append(pairs.getValue());
                        builder.append('&');
                    }
                }
                key = builder.toString();
            }

            return key;
        }
    }

    public Request() {
    }

    public static Request create() {
        return new Request();
    }

    /**
     * 创建正常请求 对于包含[]的url, url 前面的内容表示该请求的字符集
     */
    public static Request of(String url) {
        Request data = create();
        if (url != null) {
            String u = url.trim();
            data.url = u;
            // Example: [GBK]u gives second 4, URL u and charset GBK; []u gives URL u with the
            // charset left at UTF-8; with no closing bracket the URL keeps its bracket.
            if (u.length() >= 2 && u.charAt(0) == '[') {
                int second = u.indexOf(']', 1);
                if (second != -1) {
                    data.url = u.substring(second + 1);
                    if (second > 1) {
                        data.charset = u.substring(1, second);
                    }
                }
            }
        }

        return data;
    }

    /**
     * 创建带请求参数的请求
     */
    public static Request withParams(String url, List<NameValuePair> params) {
        Request data = of(url);
        // Stores the list as given, not a copy.
        data.params = params;
        return data;
    }

    /**
     * 创建带请求参数且带响应处理策略的请求
     */
    public static Request withParamsAndListener(String url,
            List<NameValuePair> params, CachePolicy policy) {
        Request data = withParams(url, params);
        // The policy goes into the field named callback.
        data.callback = policy;
        return data;
    }

    /**
     * 创建POST请求
     */
    public static Request post(String url, String body) {
        Request data = of(url);
        data.body = body;
        // Of these factories only post sets a method; the others leave it null.
        data.method = HttpMethod.POST;
        return data;
    }

    /**
     * 添加自定义请求头
     */
    public void addHeaders(Map<String, String> map) {
        // A null or empty map leaves headers unchanged.
        if (map == null || map.size() == 0) {
            return;
        }
        Header[] hds;
        int len = map.size();
        int index = 0;
        // Default headers go first, then the map entries; the result replaces headers, so earlier
        // custom headers are dropped. Example: two defaults and three entries give five headers,
        // with the entries at indexes 2 to 4.
        Header[] defaultHeaders = HttpDataService.getDefaultHeaders();
        if (defaultHeaders != null && defaultHeaders.length > 0) {
            len += defaultHeaders.length;
            index = defaultHeaders.length;
        }
        hds = new Header[len];
        if (index > 0) {
            System.arraycopy(defaultHeaders, 0, hds, 0, index);
        }

        Iterator<Entry<String, String>> ite = map.entrySet().iterator();
        while (ite.hasNext()) {
            Entry<String, String> en = ite.next();
            String key = en.getKey();
            String val = en.getValue();
            hds[index] = new BasicHeader(key, val);
            index++;
        }
        headers = hds;
    }

    public void resetToDefaults() {
        copyFrom(template);
    }

    /**
     * Public fields are copied by reference, so arrays and lists are shared; the per-request state
     * fields listed below are cleared instead of copied.
     */
    public void copyFrom(Request other) {
        this.url = other.url;
        this.charset = other.charset;
        this.headers = other.headers;
        this.callback = other.callback;
        this.method = other.method;
        this.keyMaker = other.keyMaker;
        this.params = other.params;
        this.body = other.body;
        this.listener = other.listener;
        // flags
        this.baseUri = null;
        this.redirectUri = null;
        this.cacheFile = null;
        this.cacheKey = null;
        this.cacheStore = null;
        this.source = null;
        this.lock = null;
        this.cacheMeta = null;
        this.extraParams = null;
    }

}
