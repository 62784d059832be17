/*
 * Keeps each user's chat contexts in two maps held as HTTP session attributes: one from ctxId to
 * context, and one from a context key to its ctxId. register creates the session when needed and
 * fills both maps. The lookups never create a session and return null when there is none. Both
 * maps are created lazily by map, under a lock on the session, so concurrent requests share one
 * map of each kind.
 */
package ai.brivetix.context;

import com.renvalor.util.StringUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The contexts of one user, kept in the HTTP session: by ctxId, and the ctxId by the key that
 * identifies what the context was built from (a report session key, or filePath#id).
 */
public final class BriveTixContextRegistry {

    private static final String CONTEXTS = "brivetix.contexts";
    private static final String KEYS = "brivetix.contextKeys";

    private BriveTixContextRegistry() {
    }

    /**
     * Stores the context under a new ctxId, creating the session when there is none, and returns
     * the id. A blank key registers no lookup.
     */
    public static String register(HttpServletRequest request, BriveTixContext ctx, String contextKey) {
        HttpSession session = request.getSession(true);
        // A random UUID, so registering the same context twice gives two ids and two entries.
        String ctxId = UUID.randomUUID().toString();
        map(session, CONTEXTS).put(ctxId, ctx);
        if (StringUtil.isValid(contextKey)) {
            // A key that was registered before now points to the new ctxId, while the older
            // context stays in the ctxId map.
            map(session, KEYS).put(contextKey, ctxId);
        }
        return ctxId;
    }

    public static String getCtxIdByReportSessionKey(HttpServletRequest request, String contextKey) {
        HttpSession session = request.getSession(false);
        if (session == null || contextKey == null) {
            return null;
        }
        // Returns null for a key that was never registered as well as for a missing session.
        return (String) map(session, KEYS).get(contextKey);
    }

    public static BriveTixContext get(HttpServletRequest request, String ctxId) {
        HttpSession session = request.getSession(false);
        if (session == null || ctxId == null) {
            return null;
        }
        return (BriveTixContext) map(session, CONTEXTS).get(ctxId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(HttpSession session, String name) {
        // The lock makes the check and set atomic, so two first requests in one session cannot
        // each create a map and lose the other's entries; a ConcurrentHashMap covers later
        // concurrent puts.
        synchronized (session) {
            Map<String, Object> map = (Map<String, Object>) session.getAttribute(name);
            if (map == null) {
                map = new ConcurrentHashMap<>();
                session.setAttribute(name, map);
            }
            return map;
        }
    }
}
