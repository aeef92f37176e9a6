package customer.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cookie store of HttpDataService that keeps the cookies in the shared preferences, so that the
 * server session survives a restart.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "wn_http_cookies";

    private final BasicCookieStore cookies = new BasicCookieStore();
    private final SharedPreferences prefs;
    private CookieFilter cookieFilter;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null && !cookie.isExpired(new Date())) {
                cookies.addCookie(cookie);
            }
        }
    }

    public void setCookieFilter(CookieFilter cookieFilter) {
        this.cookieFilter = cookieFilter;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookieFilter != null && cookie instanceof BasicClientCookie) {
            ((BasicClientCookie) cookie).setVersion(cookieFilter.getVersion(cookie));
        }
        cookies.addCookie(cookie);
        String key = cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
        if (cookie.isExpired(new Date())) {
            prefs.edit().remove(key).apply();
        } else {
            String value = encode(cookie);
            if (value != null) {
                prefs.edit().putString(key, value).apply();
            }
        }
    }

    public void addCookies(List<Cookie> list) {
        if (list != null) {
            for (Cookie cookie : list) {
                addCookie(cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return cookies.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        return cookies.clearExpired(date);
    }

    @Override
    public synchronized void clear() {
        clearCookies(true);
    }

    /** Forgets the cookies of this run and, when asked, the stored ones too. */
    public synchronized void clearCookies(boolean clearPersistentStore) {
        cookies.clear();
        if (clearPersistentStore) {
            prefs.edit().clear().apply();
        }
    }

    private static String encode(Cookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(cookie);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cookie decode(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return (Cookie) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
