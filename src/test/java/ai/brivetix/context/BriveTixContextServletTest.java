package ai.brivetix.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class BriveTixContextServletTest {

    private static final String APP_LOG = "ctxType=APP_LOG_ERROR&appName=shop&filePath=logs/run1/&applogErrorId=";

    private static JsonObject json(HttpResponse<String> r) {
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    @Test
    void appLogErrorRedirectsToThePageThatShowsItsStacktrace() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        HttpResponse<String> redirect = browser.get("/ai-context?" + APP_LOG + "42");
        assertEquals(302, redirect.statusCode());
        String location = redirect.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("/yc-buddy.jsp?ctxId="), location);
        assertTrue(location.endsWith("&ctxType=APP_LOG_ERROR"), location);

        String page = browser.get(location.substring(location.indexOf("/yc-buddy.jsp"))).body();
        assertTrue(page.contains("java.lang.NullPointerException: &lt;boom&gt;\n\tat com.acme.Cart.total(Cart.java:10)"), page);
        assertTrue(page.contains("<meta name=\"csrf-token\" content=\""), page);
        // another session does not see the context
        String other = new TestServer.Client().get(location.substring(location.indexOf("/yc-buddy.jsp"))).body();
        assertTrue(other.contains("<pre id=\"stacktrace\"></pre>"), other);
    }

    @Test
    void answersJsonAndReusesTheContextOfTheSameFileAndId() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        JsonObject first = json(browser.get("/ai-context?format=json&" + APP_LOG + "42"));
        assertTrue(first.get("success").getAsBoolean());
        assertEquals("APP_LOG_ERROR", first.get("ctxType").getAsString());
        assertEquals(first.get("ctxId"), json(browser.get("/ai-context?format=json&" + APP_LOG + "42")).get("ctxId"));
        HttpResponse<String> viaAccept = browser.get("/ai-context?" + APP_LOG + "7");
        assertEquals(302, viaAccept.statusCode());
        assertNotEquals(first.get("ctxId"), json(browser.get("/ai-context?format=json&" + APP_LOG + "7")).get("ctxId"));
    }

    @Test
    void refusesBadRequestsWith400() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String[][] cases = {
                {"appName=shop", "Invalid or missing ctxType"},
                {"appName=shop&ctxType=gc_report", "Invalid ctxType: gc_report"},
                {"ctxType=APP_LOG_ERROR&appName=shop&filePath=logs/../secret/&applogErrorId=42", "Invalid or missing filePath"},
                {APP_LOG + "99", "Unable to build context for the requested item."},
                {APP_LOG + "x", "Invalid appLogErrorId: x"},
                {"ctxType=GC_REPORT&appName=shop&reportSessionKey=k1&reportName=gc.log", "Unable to build context for the requested item."},
        };
        for (String[] c : cases) {
            HttpResponse<String> r = browser.get("/ai-context?format=json&" + c[0]);
            assertEquals(400, r.statusCode(), c[0]);
            assertEquals(c[1], json(r).get("message").getAsString(), c[0]);
        }
        assertEquals(400, browser.get("/ai-context?appName=shop").statusCode());
    }
}
