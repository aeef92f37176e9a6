/*
 * Reports version 2 for every cookie, whatever cookie is passed in.
 */
package customer.cookie;

import customer.cookie.CookieFilter;
import org.apache.http.cookie.Cookie;

public class CookieVersionChecker implements CookieFilter {
    @Override
    public int getVersion(Cookie cookie) {
        return 2;
    }
}
