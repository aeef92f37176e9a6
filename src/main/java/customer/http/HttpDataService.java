/*
 * Runs HTTP requests through one shared cookie-aware Apache client and returns each response body
 * as a string, optionally backed by a file cache. execute hands a Request to executeTask, which
 * fills defaults and drives the listener callbacks around executeRequest. executeRequest resolves
 * the URI, may read the cached file or its metadata, and sends a conditional request. It then
 * reads the cache (on 304 or on error fallback) or writes the network body to the cache file and
 * reads it back. Static state (client, cache store, defaults and the per-key lock map) is shared
 * by all callers; initialize swaps in a persistent cookie store and carries over earlier cookies.
 */
package customer.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.AppLog;

import customer.bom.BomReader;
import customer.cache.CacheStore;
import customer.codec.IoUtils;
import customer.codec.StorageUtil;
import customer.cookie.CookieFilter;
import customer.cookie.PersistentCookieStore;
import customer.error.ApiException;
import customer.error.DataException;
import customer.filecache.FileCache;
import customer.filecache.LimitedFileCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public final class HttpDataService {
    private static final String LOG_TAG = "HttpDataService";
    private static final String _cacheRootDir = "data-cache";

    /**
     * Shared empty sentinel: parseQueryParams compares against it by identity to decide when to
     * allocate a real list, so nothing may ever add to it; UrlEncodedFormEntity only reads it.
     */
    private static final List<NameValuePair> emptyParams = new ArrayList<NameValuePair>();
    /**
     * One lock per interned cache key; entries disappear once no request holds that key string.
     * The map is not thread-safe, so it is touched only inside the synchronized acquireLock.
     */
    private static final Map<String, ReentrantLock> locks = new WeakHashMap<String, ReentrantLock>();
    private static final CookieHttpClient client;

    /**
     * Set once by initialize; clearCookies and setCookieFilter read it to know whether the
     * client's store is already a PersistentCookieStore and can be cast.
     */
    private static volatile boolean initialized = false;
    /**
     * When null, prepareRequest leaves cacheFile null, so every cache read, write and error
     * fallback in executeRequest is skipped.
     */
    private static CacheStore cache;
    private static Header[] defaultHeaders;
    /**
     * Holds a filter set before initialize; initialize hands it to the persistent store and clears
     * this field.
     */
    private static CookieFilter pendingCookieFilter;
    /**
     * These four defaults are copied by applyDefaults only into request fields that are still
     * null.
     */
    private static Request.CachePolicy defaultCacheMode = Request.CachePolicy.READ_NETWORK_ONLY;
    private static Request.HttpMethod defaultRequestMode = Request.HttpMethod.AUTO;
    private static Request.KeyMaker defaultKeyFactory = Request.DefaultKeyMaker.getInstance();
    private static ResponseListener defaultListener = null;

    static {
        HttpParams httpParams = new BasicHttpParams();
        // Connection and socket timeouts are both 60000 ms.
        setTimeouts(httpParams, 60000, 60000);
        setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
        // Sets the process-wide default verifier for HttpsURLConnection; the Apache client built
        // here uses the socket factory from createSchemeRegistry instead.
        setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // false selects the library's default SSL socket factory for https.
        SchemeRegistry schemeRegistry = createSchemeRegistry(false);
        // The thread-safe manager lets concurrent execute calls share this single static client.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        client = new CookieHttpClient(connectionManager, httpParams);
        // Interceptor logs each outgoing URL and its headers when debug logging is on.
        client.addRequestInterceptor(new UrlLoggingInterceptor());
    }

    /**
     * Builds a persistent store, installs any pending filter, copies cookies the in-memory store
     * already holds, then replaces the client's store. A second call only logs a warning and
     * changes nothing.
     */
    public static void initialize(Context context){
        if(initialized){
            AppLog.warn(LOG_TAG, "Service has already been initialized.");
            return;
        }
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        cookieStore.setCookieFilter(pendingCookieFilter);
        pendingCookieFilter = null;

        // True only if the client already created its default store, so the copy is skipped
        // without forcing that store into existence.
        if(client.hasCookieStore()) {
            cookieStore.addCookies(client.getCookieStore().getCookies());
        }

        client.setCookieStore(cookieStore);

        initialized = true;
    }

    /**
     * resetToDefaults runs in finally, so it happens whether executeTask returns or throws; a null
     * request skips it and executeTask raises ApiException.
     */
    public static String execute(Request request) throws ApiException, DataException {
        try {
            return executeTask(request);
        } finally {
            if (request != null) {
                request.resetToDefaults();
            }
        }
    }

    /**
     * Before initialize, getCookieStore returns the client's default in-memory store, which is
     * simply emptied; afterwards the cast holds because initialize installed a
     * PersistentCookieStore, and the flag is passed through to it.
     */
    public static void clearCookies(boolean clearPersistentStore) {
        CookieStore cookieStore = client.getCookieStore();
        if (initialized) {
            ((PersistentCookieStore) cookieStore).clearCookies(clearPersistentStore);
        } else {
            cookieStore.clear();
        }
    }

    /**
     * Takes effect at the next prepareRequest, which snapshots this value into the request; null
     * turns caching off.
     */
    public static void setCache(CacheStore cacheStore) {
        cache = cacheStore;
    }

    public static void setCookieFilter(CookieFilter cookieFilter) {
        if (initialized) {
            ((PersistentCookieStore) client.getCookieStore()).setCookieFilter(cookieFilter);
        } else {
            pendingCookieFilter = cookieFilter;
        }
    }

    /**
     * A null mode is rejected with IllegalStateException rather than restoring the initial
     * default.
     */
    public static void setDefaultCacheMode(Request.CachePolicy cacheMode) {
        if (cacheMode == null) {
            throw new IllegalStateException("Cache mode cannot be null.");
        }
        defaultCacheMode = cacheMode;
    }

    /**
     * Same effect as setDefaultCacheMode, including the null check.
     */
    public static void setCachePolicy(Request.CachePolicy cachePolicy) {
        setDefaultCacheMode(cachePolicy);
    }

    public static void setDefaultRequestMode(Request.HttpMethod requestMode) {
        if (requestMode == null) {
            throw new IllegalStateException("Request mode cannot be null.");
        }
        defaultRequestMode = requestMode;
    }

    /**
     * Builds one header per entry in map iteration order. prepareRequest uses this array only when
     * a request has no headers of its own, so request headers replace these rather than merging.
     */
    public static void setDefaultHeaders(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            defaultHeaders = null;
            return;
        }
        Header[] headers = new Header[map.size()];
        int idx = 0;
        for(Map.Entry<String, String> item : map.entrySet()){
            headers[idx++] = new BasicHeader(item.getKey(), item.getValue());
        }
        defaultHeaders = headers;
    }

    /**
     * Returns the stored array itself, so changes to its elements affect later requests.
     */
    public static Header[] getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * Both values are milliseconds and are written into the given params object only.
     */
    public static void setTimeouts(HttpParams httpParams, int connectionTimeout, int soTimeout){
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
    }

    public static void setCookiePolicy(HttpParams httpParams, String policy) {
        HttpClientParams.setCookiePolicy(httpParams, policy);
    }

    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Maps http to port 80 with plain sockets and https to port 443 with the factory chosen by
     * createSocketFactory.
     */
    public static SchemeRegistry createSchemeRegistry(boolean disableSslCheck) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", createSocketFactory(disableSslCheck), 443));
        return schemeRegistry;
    }

    /**
     * With the flag set, an empty key store of the default type is created (load with null stream
     * initialises it empty) and passed to TrustAllSocketFactory; if any step throws, the default
     * factory is used instead.
     */
    public static SSLSocketFactory createSocketFactory(boolean disableSslCheck) {
        SSLSocketFactory factory;
        if (!disableSslCheck) {
            factory = SSLSocketFactory.getSocketFactory();
        } else {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                factory = new TrustAllSocketFactory(trustStore);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to create trust all factory.", e);
                factory = SSLSocketFactory.getSocketFactory();
            }
        }
        return factory;
    }

    /**
     * Uses the "data-cache" subdirectory with no size limit, because -1 fails the maxSize > 0 test
     * in createCache.
     */
    public static CacheStore createDefaultCache(Context context) {
        return createCache(context, null, -1);
    }

    /**
     * A null path selects the default subdirectory; maxSize 0 or negative gives an unbounded
     * FileCache, e.g. maxSize 1048576 gives a LimitedFileCache with that limit.
     */
    public static CacheStore createCache(Context context, String path, int maxSize){
        File cacheFile = StorageUtil.getSubCacheDir(context, path == null ? _cacheRootDir : path);
        return maxSize > 0 ? new LimitedFileCache(cacheFile, maxSize) : new FileCache(cacheFile);
    }

    /**
     * Checks each comma-separated element by name, case-insensitively, so "deflate, GZIP" returns
     * true on its second element; a null header or no elements returns false.
     */
    public static boolean hasGzipEncoding(Header encoding) {
        if (encoding != null) {
            HeaderElement[] elements = encoding.getElements();
            if (elements != null) {
                for (int i = 0; i < elements.length; ++i) {
                    HeaderElement element = elements[i];
                    if (element != null && "gzip".equalsIgnoreCase(element.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the Content-Type has no charset parameter or cannot be parsed; callers
     * then fall back to the request charset.
     */
    public static String getCharset(HttpEntity entity) {
        String charset;
        try {
            charset = EntityUtils.getContentCharSet(entity);
        } catch (ParseException ex) {
            charset = null;
        }
        return charset;
    }

    /**
     * Rejects a null request before defaults are applied, so no listener is called in that case. A
     * DataException triggers onError, an ApiException triggers onCancel, and any other exception
     * also triggers onCancel and is replaced by a causeless ApiException. onStart runs outside the
     * try, so its exceptions reach the caller without a cancel callback.
     */
    private static String executeTask(Request request) throws ApiException, DataException {
        if (request == null) {
            throw new ApiException("Task has not been specificed.");
        }
        applyDefaults(request);

        if (request.params != null) {
            AppLog.logRequest(request.url, request.params);
        } else {
            AppLog.logRequest(request.url, request.method == Request.HttpMethod.POST);
        }

        String text;

        if (request.listener != null) {
            request.listener.onStart(request);
        }
        try {
            text = executeRequest(request);
        } catch (DataException ex) {
            if (request.listener != null) {
                request.listener.onError(request);
            }
            throw ex;
        } catch (ApiException ex) {
            if (request.listener != null) {
                request.listener.onCancel(request);
            }
            throw ex;
        } catch (Exception e) {
            if (request.listener != null) {
                request.listener.onCancel(request);
            }
            throw new ApiException();
        }
        // onFinish is called only when the response source's dirty flag is set, and always before
        // onSuccess.
        if (request.source.dirty && request.listener != null) {
            request.listener.onFinish(request);
        }
        AppLog.logResponse(request.url, request.source.name, text);
        if (request.listener != null) {
            request.listener.onSuccess(request, text);
        }
        return text;
    }

    /**
     * If a cache file exists and the policy reads the cache, a cache-only policy returns it at
     * once; otherwise only its metadata is loaded for conditional headers. Transport failures and
     * statuses of 300 or above, except 304, go to handleError. A 304 serves the cached body.
     * Success either streams the body directly or writes it to the cache and reads it back.
     */
    private static String executeRequest(Request request) throws ApiException, DataException {
        prepareRequest(request);

        if (request.callback.readCache && request.cacheFile != null && request.cacheFile.exists()) {
            acquireLock(request);
            request.lock.lock();
            try {
                if (!request.callback.readNetwork) {
                    request.source = Request.ResponseSource.CACHE;
                    return readCacheEntry(request);
                } else {
                    readCacheFile(request);
                }
            } finally {
                request.lock.unlock();
            }
        }

        // Reached with a cache-only policy only when no cache file could be used, so there is
        // nothing to return.
        if (!request.callback.readNetwork) {
            throw new ApiException("Failed to read cache file.");
        }

        HttpResponse response;
        try {
            response = sendRequest(request);
        } catch (ApiException ex) {
            // -1 marks a transport failure rather than an HTTP status; handleError rethrows the
            // given exception if it cannot fall back to the cache.
            return handleError(request, ex, -1);
        }

        StatusLine status = response.getStatusLine();
        HttpEntity entity;

        if (status != null) {
            final int statusCode = status.getStatusCode();
            switch (statusCode) {
                // The body of a 304 is drained so the pooled connection is released; the cached
                // body is then read, and metadata loaded earlier by readCacheFile is skipped, not
                // parsed again.
                case HttpStatus.SC_NOT_MODIFIED: {
                    consumeEntity(response.getEntity());
                    if (request.cacheFile == null || !request.cacheFile.exists()) {
                        throw new ApiException("Cannot find the cache file.");
                    }
                    request.source = Request.ResponseSource.CACHE_304;
                    return readLockedCache(request);
                }
                default: {
                    // Statuses below 300, including 1xx, fall through and are treated as a
                    // successful body.
                    if (statusCode >= 300) {
                        consumeEntity(response.getEntity());
                        return handleError(request, null, statusCode);
                    }
                    break;
                }
            }
        }

        boolean storeCache = request.callback.storeCache && request.cacheFile != null;
        if (storeCache) {
            // If mkdirs fails but the directory now exists, another thread created it and storing
            // continues; a no-media marker is placed whenever the directory was missing at the
            // first check.
            File cacheDir = request.cacheFile.getParentFile();
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs() && !cacheDir.exists()) {
                    storeCache = false;
                } else {
                    StorageUtil.createNoMediaFile(cacheDir);
                }
            }
        }

        if (storeCache) {
            Header cacheControl = response.getLastHeader("Cache-Control");
            if (cacheControl != null) {
                String cacheControlValue = cacheControl.getValue();
                if (cacheControlValue != null) {
                    // Only a value that is exactly no-cache after trimming disables storing; for
                    // example "no-cache, max-age=0" does not match and the response is still
                    // cached.
                    if ("no-cache".equalsIgnoreCase(cacheControlValue.trim())) {
                        storeCache = false;
                    }
                }
            }
        }

        entity = response.getEntity();
        // With no entity a header-only cache file is still written with a stored length of 16, a
        // failed write is ignored, and the method returns null.
        if (entity == null) {
            if (storeCache) {
                request.cacheMeta = parseCacheHeaders(response);
                request.cacheMeta.contentLength = 16;
                acquireLock(request);
                request.lock.lock();
                try {
                    writeCache(request, null);
                } catch (ApiException ex) {
                    // A failed cache write does not affect the result.
                } finally {
                    request.lock.unlock();
                }
            }
            request.source = Request.ResponseSource.NETWORK;
            return null;
        }

        String charset;
        // Gzip bodies are wrapped before the charset is read and deflate bodies after; the wrapper
        // keeps the original Content-Type, so both orders yield the same charset.
        Header contentEncoding = entity.getContentEncoding();
        if (hasGzipEncoding(contentEncoding)) {
            entity = new GzipEntity(entity);
            charset = getCharset(entity);
        } else {
            charset = getCharset(entity);
            if (contentEncoding != null && "deflate".equalsIgnoreCase(contentEncoding.getValue())) {
                entity = new DeflateDecompressingEntity(entity);
            }
        }
        if (charset == null) {
            charset = request.charset;
        }

        // readStream casts the length to int, so anything larger is rejected here; GzipEntity
        // reports -1, which passes this check.
        long contentLength = entity.getContentLength();
        if (contentLength > Integer.MAX_VALUE) {
            consumeEntity(entity);
            throw new ApiException("Content is too large.");
        }

        final String content;
        // Writing and reading back happen under the same lock, so the returned text is exactly
        // what the cache file holds; cacheMeta is already set, so readCacheEntry skips the stored
        // header.
        if (storeCache) {
            request.cacheMeta = parseCacheHeaders(response);
            request.cacheMeta.contentLength = contentLength;
            request.cacheMeta.charset = charset;
            acquireLock(request);
            request.lock.lock();
            try {
                writeCache(request, entity);
                request.source = Request.ResponseSource.NETWORK;
                content = readCacheEntry(request);
            } finally {
                request.lock.unlock();
            }
        } else {
            try {
                request.source = Request.ResponseSource.NETWORK;
                // Without caching, the body is decoded straight from the network stream, which
                // readStream closes when done.
                content = readStream(entity.getContent(), charset, contentLength);
            } catch (IllegalStateException ex) {
                throw new ApiException(ex);
            } catch (IOException ex) {
                throw new ApiException(ex);
            }
        }

        return content;
    }

    /**
     * Fills only fields that are still null, so values a caller set on the request always win over
     * the static defaults.
     */
    private static void applyDefaults(Request request) {
        if (request.callback == null) {
            request.callback = defaultCacheMode;
        }
        if (request.method == null) {
            request.method = defaultRequestMode;
        }
        if (request.keyMaker == null) {
            request.keyMaker = defaultKeyFactory;
        }
        if (request.listener == null) {
            request.listener = defaultListener;
        }
    }

    private static void prepareRequest(Request request) throws ApiException {
        if (TextUtils.isEmpty(request.url)) {
            throw new ApiException("URI has not been specificed.");
        }
        try {
            request.baseUri = URI.create(request.url);
        } catch (IllegalArgumentException ex) {
            throw new ApiException("Illegal uri.", ex);
        }

        if (request.headers == null) {
            request.headers = defaultHeaders;
        }

        if (request.method == Request.HttpMethod.AUTO) {
            request.redirectUri = request.baseUri;
            request.extraParams = request.params;
            request.tag = request.body;
        } else {
            request.redirectUri = rebuildUri(request.baseUri);
            request.extraParams = parseQueryParams(request);
            request.tag = request.body;
        }

        // Snapshots the static cache once, so a setCache call during this request does not change
        // which store it uses.
        if ((request.cacheStore = cache) != null) {
            request.cacheKey = request.keyMaker.makeKey(request);
            request.cacheFile = request.cacheStore.getFile(request.cacheKey);
        }
    }

    /**
     * Synchronized on the class to guard the non-thread-safe weak map; a lock already attached to
     * the request is reused without touching the map.
     */
    private static synchronized void acquireLock(Request request) {
        if (request.lock == null) {
            // Requests for one cache file share one key object, so the weak map keeps their lock while any runs.
            request.cacheKey = request.cacheKey.intern();
            request.lock = locks.get(request.cacheKey);
            if (request.lock == null) {
                locks.put(request.cacheKey, request.lock = new ReentrantLock());
            }
        }
    }

    /**
     * Loads only the metadata header, closing the stream on every path; on success the early
     * return still passes through finally.
     */
    private static void readCacheFile(Request request) {
        BufferedInputStream bis = null;
        if (request.cacheFile.exists()) {
            try {
                bis = new BufferedInputStream(new FileInputStream(request.cacheFile));
                request.cacheMeta = CacheEntryMeta.read(bis);
                return;
            } catch (IOException ex) {
                // Missing metadata only disables the conditional request headers.
            } finally {
                IoUtils.closeQuietly(bis);
            }
        }
    }

    /**
     * A GET is built only when there are neither params nor a body, which in practice happens only
     * in AUTO mode, because parseQueryParams never returns null. A string body takes precedence
     * over form params, and both are encoded as UTF-8. Default User-Agent and Accept-Encoding
     * headers are added only if the caller's headers lack them, and validators from cached
     * metadata overwrite any caller-set conditional headers.
     */
    private static HttpResponse sendRequest(Request request) throws ApiException {
        HttpUriRequest httpRequest;
        if (request.extraParams == null && request.tag == null) {
            httpRequest = new HttpGet(request.redirectUri);
        } else {
            HttpPost httpPost;
            httpRequest = httpPost = new HttpPost(request.redirectUri);
            if (request.tag != null) {
                StringEntity entity;
                try {
                    entity = new StringEntity(request.tag, "UTF-8");
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    throw new ApiException(e);
                }
                httpPost.setEntity(entity);
            } else if (request.extraParams != null) {
                UrlEncodedFormEntity entity;
                try {
                    entity = new UrlEncodedFormEntity(request.extraParams, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new ApiException(e);
                }
                httpPost.setEntity(entity);
            }
        }

        if (request.headers != null) {
            httpRequest.setHeaders(request.headers);
        }
        if (!httpRequest.containsHeader("User-Agent")) {
            httpRequest.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
        }
        if (!httpRequest.containsHeader("Accept-Encoding")) {
            // Advertises only the two encodings that executeRequest knows how to unwrap.
            httpRequest.addHeader("Accept-Encoding", "gzip, deflate");
        }
        if (request.cacheMeta != null) {
            String value = request.cacheMeta.lastModified;
            if (value != null) {
                httpRequest.setHeader("If-Modified-Since", value);
            }

            value = request.cacheMeta.eTag;
            if (value != null) {
                httpRequest.setHeader("If-None-Match", value);
            }
        }

        HttpResponse httpResponse;
        try {
            httpResponse = client.execute(httpRequest);
        } catch (IOException ex) {
            throw new ApiException("Failed to execute request.", ex);
        }
        return httpResponse;
    }

    /**
     * Falls back to the cached copy only when the policy allows reading the cache on error and the
     * file exists. Otherwise a transport exception is rethrown as is, 404 becomes a DataException
     * (so executeTask calls onError), and any other status becomes an ApiException, e.g. 500 gives
     * "HTTP 500 error.".
     */
    private static String handleError(Request request, ApiException ex, int httpStatus)
            throws ApiException, DataException {
        boolean rethrow = !request.callback.readCacheOnError
                || request.cacheFile == null
                || !request.cacheFile.exists();
        if (rethrow) {
            if (ex != null) {
                throw ex;
            } else {
                if (httpStatus == HttpStatus.SC_NOT_FOUND) {
                    throw new DataException("HTTP 404 error.");
                }
                throw new ApiException("HTTP " + httpStatus + " error.");
            }
        }
        request.source = Request.ResponseSource.CACHE_ERROR;
        return readLockedCache(request);
    }

    /**
     * Takes the per-key lock so the read cannot overlap a writeCache on the same file from another
     * thread.
     */
    private static String readLockedCache(Request request) throws ApiException {
        final String content;
        acquireLock(request);
        request.lock.lock();
        try {
            content = readCacheEntry(request);
        } finally {
            request.lock.unlock();
        }
        return content;
    }

    /**
     * The cache file holds the metadata header followed by the raw body; the header is parsed if
     * not yet loaded, otherwise skipped. The stored charset wins over the request charset, and the
     * stored length only sizes the read buffer. IO and security errors become ApiException.
     */
    private static String readCacheEntry(Request request) throws ApiException {
        if (!request.cacheFile.exists()) {
            throw new ApiException("Cannot found cache file.");
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(request.cacheFile));

            if (request.cacheMeta == null) {
                request.cacheMeta = CacheEntryMeta.read(bis);
            } else {
                CacheEntryMeta.skip(bis);
            }

            String charset = request.cacheMeta.charset;
            if (charset == null) {
                charset = request.charset;
            }
            return readStream(bis, charset, request.cacheMeta.contentLength);
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (SecurityException ex) {
            throw new ApiException(ex);
        } finally {
            IoUtils.closeQuietly(bis);
        }
    }

    /**
     * Registers the file with the cache store only after metadata and body were fully written; a
     * failure throws before the put. Both streams are closed on every path.
     */
    private static void writeCache(Request request, HttpEntity entity) throws ApiException {
        // Delete the file, when failed later this won't be used.
        deleteFile(request.cacheFile);

        InputStream entityContent = null;
        if (entity != null) {
            try {
                // If getting the content fails, the old file is already deleted, so no stale entry
                // is left behind.
                entityContent = entity.getContent();
            } catch (IllegalStateException ex) {
                throw new ApiException(ex);
            } catch (IOException ex) {
                throw new ApiException(ex);
            }
        }

        BufferedOutputStream bos = null;
        boolean written = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(request.cacheFile));

            request.cacheMeta.write(bos);
            if (entityContent != null) {
                IoUtils.copy(entityContent, bos);
            }
            written = true;
        } catch (IOException ex) {
            throw new ApiException(ex);
        } finally {
            IoUtils.closeQuietly(bos);
            if (!written) {
                // A partly written cache file must not be used.
                deleteFile(request.cacheFile);
            }
            IoUtils.closeQuietly(entityContent);
        }

        request.cacheStore.put(request.cacheKey, request.cacheFile);
    }

    /**
     * Returns null for a null stream and also for an empty body, never an empty string. The length
     * only sets the buffer's starting capacity, for example 10 gives 10 and 0 or -1 gives 4096;
     * the buffer grows as needed. Chars are read in 1024-char chunks, and the reader is always
     * closed.
     */
    private static String readStream(InputStream stream, String charset, long length) throws IOException {
        if (stream != null) {
            BomReader reader = null;
            try {
                int capacity;
                if (length > 0) {
                    capacity = (int) length;
                } else {
                    capacity = 4096;
                }
                if (charset == null) {
                    charset = HTTP.DEFAULT_CONTENT_CHARSET;   // default to ISO-8859-1
                }
                reader = new BomReader(stream, charset);

                final CharArrayBuffer buffer = new CharArrayBuffer(capacity);
                int l;
                char[] tmp = new char[1024];
                while ((l = reader.read(tmp)) != -1) {
                    buffer.append(tmp, 0, l);
                }
                if (buffer.length() > 0) {
                    return buffer.toString();
                }
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
        return null;
    }

    /**
     * Closing the content stream returns the pooled connection to the manager; errors while doing
     * so are ignored.
     */
    private static void consumeEntity(HttpEntity entity) {
        try {
            if (entity != null) {
                IoUtils.closeQuietly(entity.getContent());
            }
        } catch (IllegalStateException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * The result of delete and any SecurityException are ignored; callers rely only on the file
     * being absent afterwards where possible.
     */
    private static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (SecurityException ex) {
        }
    }

    /**
     * Takes the last occurrence of each validator header; charset and content length are filled in
     * by the callers.
     */
    private static CacheEntryMeta parseCacheHeaders(HttpResponse response) {
        CacheEntryMeta meta = new CacheEntryMeta();
        Header lastModified = response.getLastHeader("Last-Modified");
        if (lastModified != null) {
            meta.lastModified = lastModified.getValue();
        }
        Header eTag = response.getLastHeader("Etag");
        if (eTag != null) {
            meta.eTag = eTag.getValue();
        }
        return meta;
    }

    /**
     * Copies the request params, then appends each query pair URL-decoded with the platform
     * default charset. StringTokenizer drops empty tokens, so "a=" and "=x" both yield one token,
     * giving a=null and x=null, while "a=1=2" has three tokens and is skipped. Returns the shared
     * empty list when there is nothing to add.
     */
    private static List<NameValuePair> parseQueryParams(Request request) {
        List<NameValuePair> parameters = emptyParams;
        if (request.params != null) {
            parameters = new ArrayList<NameValuePair>();
            parameters.addAll(request.params);
        }

        String query = request.baseUri.getRawQuery();
        if (!TextUtils.isEmpty(query)) {
            StringTokenizer tokenizer = new StringTokenizer(query, "&");
            while (tokenizer.hasMoreTokens()) {
                final String item = tokenizer.nextToken();
                StringTokenizer pairTokenizer = new StringTokenizer(item, "=");
                int nPairs = pairTokenizer.countTokens();
                if (nPairs <= 0 || nPairs > 2) {
                    continue;   // valid key/value pair -> 1 or 2 elements
                }
                String key = pairTokenizer.nextToken();
                String value;
                if (TextUtils.isEmpty(key)) {
                    continue;   // key cannot be empty
                }

                key = URLDecoder.decode(key);
                if (nPairs == 2) {
                    value = pairTokenizer.nextToken();
                    if (!TextUtils.isEmpty(key)) {
                        value = URLDecoder.decode(value);
                    }
                } else {
                    value = null;
                }

                if (parameters == emptyParams) {
                    parameters = new ArrayList<NameValuePair>();
                }
                parameters.add(new BasicNameValuePair(key, value));
            }
        }

        return parameters;
    }

    private static URI rebuildUri(URI source) throws IllegalArgumentException {
        StringBuilder builder = new StringBuilder(32);
        String scheme = source.getScheme();
        if (scheme != null) {
            builder.append(scheme).append(':');
        }
        if (source.isOpaque()) {
            builder.append(source.getRawSchemeSpecificPart());
        } else {
            final String authority = source.getRawAuthority();
            if (authority != null) {
                builder.append("//").append(authority);
            }
            final String path = source.getRawPath();
            if (path != null) {
                builder.append(path);
            }
        }
        final String fragment = source.getRawFragment();
        if (fragment != null) {
            builder.append('#').append(fragment);
        }
        return URI.create(builder.toString());
    }

    /**
     * Uses its own TLS context, initialised with null managers so the platform defaults apply.
     * Layered sockets come from that context, and the inherited hostname verifier is then run
     * against the host; plain createSocket also uses that context.
     */
    public static final class TrustAllSocketFactory extends SSLSocketFactory {
        private SSLContext sslContext;

        public TrustAllSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Records whether DefaultHttpClient lazily created its default cookie store; setCookieStore
     * does not call createCookieStore, so replacing the store leaves the flag unchanged.
     */
    private static final class CookieHttpClient extends DefaultHttpClient {
        private volatile boolean cookieStoreSet;

        public CookieHttpClient(ClientConnectionManager conman, HttpParams params) {
            super(conman, params);
        }

        @Override
        protected CookieStore createCookieStore() {
            CookieStore cookieStore = super.createCookieStore();
            cookieStoreSet = (cookieStore != null);
            return cookieStore;
        }

        boolean hasCookieStore() {
            return cookieStoreSet;
        }
    }

    /**
     * Logs only when debug is enabled; the RequestWrapper chain is unwound so the logged URL is
     * the caller's full URI rather than the wrapped form.
     */
    private static final class UrlLoggingInterceptor implements HttpRequestInterceptor {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            if (AppLog.isDebugEnabled()) {
                String url = getRequestUrl(request);
                if (url != null) {
                    AppLog.logRequest(url, request.getAllHeaders());
                }
            }
        }

        private static String getRequestUrl(final HttpRequest request) {
            HttpRequest request_ = request;
            while (request_ instanceof RequestWrapper) {
                request_ = ((RequestWrapper) request_).getOriginal();
            }
            if (request_ instanceof HttpUriRequest) {
                return ((HttpUriRequest) request_).getURI().toString();
            }
            return null;
        }
    }

    /**
     * Entity wrapper that decompresses gzip content.
     */
    public static class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps a fresh GZIPInputStream around the underlying content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The decompressed size is unknown, so -1 is reported; readStream then starts with a
            // 4096-char buffer, and the cached metadata stores -1.
            return -1;
        }
    }
}
