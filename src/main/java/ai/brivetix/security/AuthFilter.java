/*
 * Servlet filter that adds fixed security headers to every response, then rejects requests that
 * have no existing session. For methods other than GET, HEAD and OPTIONS, it checks the origin,
 * the JSON content type, and a CSRF header against the session token before passing the request
 * down the chain. Each rejection is written as a JSON error and ends processing. The CSRF token is
 * created on GET or after a remember-me reauth, so later writes have a token to send back. An
 * exception during the checks is logged and answered with 403 if the response is not yet
 * committed.
 */
package ai.brivetix.security;

import ai.brivetix.util.ResponseUtil;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthFilter implements Filter {

    private static final Logger logger = LogManager.getLogger(AuthFilter.class);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            // Headers are set before any check, so error responses carry them too.
            addSecurityHeaders(resp);

            // Passing false keeps the filter from creating a session, so a caller without one gets
            // 401.
            HttpSession session = req.getSession(false);
            if (session == null) {
                ResponseUtil.writeJsonError(resp, 401, "No session", UserErrorUtil.sessionExpiredMsg(req));
                return;
            }

            String sessionToken = CsrfUtil.getTokenIfPresent(req);
            boolean isGet = "GET".equalsIgnoreCase(req.getMethod());
            boolean isRememberReauth = Boolean.TRUE.equals(session.getAttribute("REMEMBER_ME_REAUTH"));

            // A token is only created on GET or remember-me reauth. A POST in a session without a
            // token leaves it null, and the header comparison below then fails.
            if (sessionToken == null && (isGet || isRememberReauth)) {
                sessionToken = CsrfUtil.ensureToken(req);
            }

            String method = req.getMethod();
            // GET, HEAD and OPTIONS skip every check below once a session exists.
            boolean isStateChanging = !"GET".equalsIgnoreCase(method)
                    && !"HEAD".equalsIgnoreCase(method)
                    && !"OPTIONS".equalsIgnoreCase(method);

            // Only enforce origin / content-type / csrf for state-changing requests
            if (isStateChanging) {
                if (!isAllowedOrigin(req)) {
                    ResponseUtil.writeJsonError(resp, 403, "INVALID_ORIGIN", "Requests from this origin are not allowed.");
                    return;
                }
                // Multipart and bodyless requests are exempt. A POST with a text/plain body gets
                // 415.
                if (isJsonEnforced(req) && !isApplicationJson(req)) {
                    ResponseUtil.writeJsonError(resp, 415, "UNSUPPORTED_MEDIA_TYPE", "Content-Type must be application/json.");
                    return;
                }

                // CSRF: require header and require it to match the session token
                String headerToken = req.getHeader("X-CSRF-Token");
                // The comparison is exact and case-sensitive.
                if (headerToken == null || !headerToken.equals(sessionToken)) {
                    // After a remember-me reauth, the current session token is sent back in the
                    // header. Status 440 tells the client to retry with it instead of failing
                    // outright.
                    if (isRememberReauth) {
                        resp.setHeader("X-CSRF-Token", sessionToken);
                        ResponseUtil.writeJsonError(resp, 440, "CSRF_EXPIRED", "Your session expired and was restored. Please retry the request.");
                        return;
                    }

                    ResponseUtil.writeJsonError(resp, 403, "INVALID_CSRF", "CSRF token validation failed.");
                    return;
                }
            }
        } catch (Exception e) {
            // The try covers only the checks; exceptions thrown by chain.doFilter below propagate
            // to the container.
            logger.error("Failed to authenticate the request - " + ExceptionUtil.getDetails(e));
            if (response instanceof HttpServletResponse && !response.isCommitted()) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }

        // Reached only when the session exists and every applicable check passed.
        chain.doFilter(request, response);
    }

    private static boolean isAllowedOrigin(HttpServletRequest req) {
        // Read on every call and defaults to "*", which accepts any origin.
        String configuredAllowedOrigins = System.getProperty("cors.allowedOrigins", "*");

        Set<String> allowedOrigin = new HashSet<>();
        if (StringUtil.isValid(configuredAllowedOrigins)) {
            if (configuredAllowedOrigins.trim().equals("*")) {
                return true;
            }

            // Comma-separated entries, each trimmed. They are matched exactly against Origin, so
            // scheme, host and any port must match with no trailing slash.
            for (String origin : configuredAllowedOrigins.split(",")) {
                allowedOrigin.add(origin.trim());
            }
        }

        String origin = req.getHeader("Origin");
        if (StringUtil.isValid(origin)) {
            return allowedOrigin.contains(origin);
        }
        // Fallback to Referer if Origin is missing
        String referer = req.getHeader("Referer");
        if (StringUtil.isValid(referer)) {
            try {
                URI uri = URI.create(referer);
                // The port is appended only when the Referer states one, since getPort returns -1
                // otherwise. Path and query are dropped.
                String schemeHostPort = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? (":" + uri.getPort()) : "");
                return allowedOrigin.contains(schemeHostPort);
            } catch (IllegalArgumentException ignore) {
                // A malformed Referer counts as a disallowed origin.
                return false;
            }
        }
        // If no Origin and no Referer: allow only safe methods
        return "GET".equalsIgnoreCase(req.getMethod()) || "HEAD".equalsIgnoreCase(req.getMethod());
    }

    private static boolean isApplicationJson(HttpServletRequest req) {
        String contentType = req.getContentType();
        if (contentType == null) {
            return false;
        }
        contentType = contentType.toLowerCase();
        // A prefix match, so parameters such as a charset are still accepted.
        return contentType.startsWith("application/json");
    }

    private static boolean isMultipart(HttpServletRequest req) {
        String contentType = req.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
    }

    private static boolean hasBody(HttpServletRequest req) {
        // Content length is -1 when unknown, so chunked bodies are detected through the
        // Transfer-Encoding header instead.
        if (req.getContentLengthLong() > 0) {
            return true;
        }
        String transferEncoding = req.getHeader("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            return true;
        }

        return false;
    }

    private static boolean isJsonEnforced(HttpServletRequest req) {
        if (isMultipart(req)) {
            return false;
        }

        if (hasBody(req)) { // enforce JSON for any method that may carry a body (PUT, PATCH, DELETE, etc.)
            return true;
        }

        // Do not enforce for bodyless requests (GET/HEAD/OPTIONS and DELETE without body)
        return false;
    }

    private static void addSecurityHeaders(HttpServletResponse resp) {
        resp.setHeader("X-Content-Type-Options", "nosniff");
        resp.setHeader("X-Frame-Options", "DENY");
        resp.setHeader("Referrer-Policy", "same-origin");
        resp.setHeader("Permissions-Policy", "geolocation=(), microphone=(), camera=()");

        // Be sure to ship same-origin assets to avoid breakage
        resp.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'self'; frame-ancestors 'none'");
    }
}
