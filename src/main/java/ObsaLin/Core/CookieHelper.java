/*
 * Holds the request and response of one servlet call and adds cookies to that response.
 */
package ObsaLin.Core;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie 操作
 */
public class CookieHelper {

    HttpServletRequest request;
    HttpServletResponse response;

    public CookieHelper(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void Set(String name, String value) {
        Cookie cookie = new Cookie(name, value);
        // Path "/" makes the browser send the cookie back for every path on the host, not only for
        // the path of the page that set it.
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
