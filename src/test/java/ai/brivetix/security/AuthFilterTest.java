/*
 * Checks the filter in front of the /ai/ endpoints through TestServer.Client. Without a session a
 * post is refused with 401 and security headers; with a session the filter checks the CSRF token,
 * then the content type, before passing the request on.
 */
package ai.brivetix.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AuthFilterTest {

    @Test
    void refusesARequestWithoutASessionWith401AndSecurityHeaders() throws Exception {
        // A fresh client has never opened a page, so it has no session, and the 401 comes back
        // even though a token is sent.
        HttpResponse<String> r = new TestServer.Client().postJson("/ai/chat", "{\"message\":\"hi\"}", "x");
        assertEquals(401, r.statusCode());
        assertTrue(r.body().contains("\"error\":\"No session\""), r.body());
        assertEquals("DENY", r.headers().firstValue("X-Frame-Options").orElse(""));
    }

    @Test
    void checksTheCsrfTokenAndTheContentTypeThenPasses() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String page = browser.get("/yc-buddy.jsp").body();
        // Takes the token from the page's csrf-token meta tag; fetching the page also gives this
        // client its session.
        int at = page.indexOf("content=\"", page.indexOf("csrf-token")) + "content=\"".length();
        String token = page.substring(at, page.indexOf('"', at));

        assertEquals(403, browser.postJson("/ai/none", "{}", "wrong").statusCode());
        assertEquals(415, browser.post("/ai/none", "text/plain", "hi".getBytes(), token).statusCode());
        HttpResponse<String> r = browser.postJson("/ai/none", "{}", token);
        // No servlet handles /ai/none, so a 404 with NOT_FOUND proves the request got past all of
        // the filter's checks.
        assertEquals(404, r.statusCode(), "the filter passes it on to the servlet");
        assertTrue(r.body().contains("NOT_FOUND"), r.body());
    }
}
