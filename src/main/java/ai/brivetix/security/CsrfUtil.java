/*
 * Gives each HTTP session one random CSRF token, kept as a session attribute. ensureToken creates
 * the session and the token on first use. getTokenIfPresent only reads them, so it returns null
 * until ensureToken has run for that session.
 */
package ai.brivetix.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One random CSRF token per HTTP session.
 */
public final class CsrfUtil {

    private static final String ATTR = "CSRF_TOKEN";
    /**
     * A single SecureRandom shared by all requests.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CsrfUtil() {
    }

    /**
     * The session's token, or null when there is no session or no token yet.
     */
    public static String getTokenIfPresent(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        return session == null ? null : (String) session.getAttribute(ATTR);
    }

    /**
     * The session's token, made (and the session with it) when there is none.
     */
    public static String ensureToken(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        // The lock keeps two concurrent first requests from each making a token and one
        // overwriting the other.
        synchronized (session) {
            String token = (String) session.getAttribute(ATTR);
            if (token == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                // 32 random bytes, encoded as unpadded URL-safe Base64, give a 43-character token
                // that needs no escaping in headers or URLs.
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                session.setAttribute(ATTR, token);
            }
            return token;
        }
    }
}
