package customer.cookie;

import org.apache.http.cookie.Cookie;

/**
 * Decides the version a cookie is stored with.
 */
public interface CookieFilter {

    int getVersion(Cookie cookie);
}
