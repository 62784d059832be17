// Stand-in for the maker's shared platform utility com.renvalor.util.UserErrorUtil (not available
// here): the user-facing text of an expired session.
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public final class UserErrorUtil {

    private UserErrorUtil() {
    }

    public static String sessionExpiredMsg(HttpServletRequest request) {
        return "Your session has expired. Please reload the page and try again.";
    }
}
