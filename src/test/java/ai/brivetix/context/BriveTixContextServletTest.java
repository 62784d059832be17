/*
 * Drives the /ai-context endpoint over HTTP through TestServer.Client, where each new client is
 * its own session and keeps its cookies across calls. A plain request answers with a 302 to
 * /yc-buddy.jsp carrying the ctxId and ctxType, while format=json answers with the context fields
 * instead. Asking twice for the same file and error id gives back the same ctxId. Report contexts
 * (GC_REPORT, FT_REPORT) open only for a reportSessionKey that an analysis posted earlier in the
 * same session left behind, and every refused request ends in a 400 with a fixed message.
 */
package ai.brivetix.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.diamondgc.parser.dotnet.DotNetLogs;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class BriveTixContextServletTest {

    /**
     * Ends at applogErrorId= so each test appends the error id: 42 builds a context, 99 does not
     * (see the 400 cases).
     */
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

        // Cuts the Location down to its path and query, whether the header is absolute or
        // relative, so the page is fetched by the same client and so from the session that holds
        // the context.
        String page = browser.get(location.substring(location.indexOf("/yc-buddy.jsp"))).body();
        // The stack trace arrives HTML-escaped, so <boom> shows as &lt;boom&gt;, while its newline
        // and tab stay as they are.
        assertTrue(page.contains("java.lang.NullPointerException: &lt;boom&gt;\n\tat com.acme.Cart.total(Cart.java:10)"), page);
        assertTrue(page.contains("<meta name=\"csrf-token\" content=\""), page);
        // another session does not see the context
        String other = new TestServer.Client().get(location.substring(location.indexOf("/yc-buddy.jsp"))).body();
        // An empty pre rather than an error page: the lookup comes up empty for a foreign session.
        assertTrue(other.contains("<pre id=\"stacktrace\"></pre>"), other);
    }

    @Test
    void answersJsonAndReusesTheContextOfTheSameFileAndId() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        JsonObject first = json(browser.get("/ai-context?format=json&" + APP_LOG + "42"));
        assertTrue(first.get("success").getAsBoolean());
        assertEquals("APP_LOG_ERROR", first.get("ctxType").getAsString());
        // The same appName, filePath and id a second time give the same ctxId; changing only the
        // id to 7 gives a different one.
        assertEquals(first.get("ctxId"), json(browser.get("/ai-context?format=json&" + APP_LOG + "42")).get("ctxId"));
        assertNotEquals(first.get("ctxId"), json(browser.get("/ai-context?format=json&" + APP_LOG + "7")).get("ctxId"));
    }

    @Test
    void refusesBadRequestsWith400() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        // Each case is a query and the exact message expected: a missing or unknown ctxType (the
        // match is case-sensitive, so gc_report fails), a filePath containing .., an error id with
        // no entry (99), a non-numeric id, and a report key (k1) that no analysis put in this
        // session.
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
        // Without format=json a refusal is still a 400, not a redirect.
        assertEquals(400, browser.get("/ai-context?appName=shop").statusCode());
    }

    @Test
    void opensReportContextsForAnalysesOfTheSameSessionAndReusesThem() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        // Analyses a .NET heap log in this session; its reportSessionKey is what lets GC_REPORT
        // open below.
        String gcKey = json(browser.postJson("/analyzeGC", DotNetLogs.heapLog(100, 120, 90), null)).get("reportSessionKey").getAsString();
        String gcContext = "/ai-context?format=json&ctxType=GC_REPORT&appName=shop&reportName=gc.json&reportSessionKey=" + gcKey;
        JsonObject gc = json(browser.get(gcContext));
        assertTrue(gc.get("success").getAsBoolean(), gc.toString());
        assertEquals(gcKey, gc.get("reportSessionKey").getAsString());
        assertEquals("gc.json", gc.get("reportName").getAsString());
        assertEquals(gc.get("ctxId"), json(browser.get(gcContext)).get("ctxId"));

        String dump = TestServer.THREAD_DUMP;
        // One body holds a single thread dump and the other holds the same dump twice; both
        // analyses must give a key that FT_REPORT can open.
        for (String body : new String[] {dump, dump + "\n" + dump}) {
            JsonObject analysis = json(browser.postJson("/fastthread-api", body, null));
            HttpResponse<String> ft = browser.get("/ai-context?ctxType=FT_REPORT&appName=shop&reportName=threads.txt&reportSessionKey="
                    + analysis.get("reportSessionKey").getAsString());
            // No format=json here, so success is the 302; if it fails, the analysis JSON is shown
            // as the message.
            assertEquals(302, ft.statusCode(), analysis.toString());
            assertTrue(ft.headers().firstValue("Location").orElseThrow().contains("ctxType=FT_REPORT&reportName=threads.txt"));
        }
    }
}
