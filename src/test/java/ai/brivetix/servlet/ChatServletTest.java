/*
 * Drives /ai/chat and /ai/upload with a client that first opens the APP_LOG_ERROR page; openPage
 * returns the CSRF token used on every post. The tests cover the token-budget refusal, an upload
 * that sends a text log to Gemini and keeps a PDF locally, a chat that refers to the uploaded log
 * and to a context by ctxId, and the cap on files per upload. The test server's answer echoes what
 * it received, so the chat reply shows whether the history, the context and the file reached it.
 */
package ai.brivetix.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class ChatServletTest {

    private static final String APP_LOG = "ctxType=APP_LOG_ERROR&appName=shop&filePath=logs/run1/&applogErrorId=42";
    private static final String GC_LOG = "2026-01-06T16:48:00.123+0000: [GC (Allocation Failure) 512M->128M(1024M), 0.0123 secs]\n"
            + "2026-01-06T16:48:10.456+0000: [Full GC (Ergonomics) 900M->850M(1024M), 1.2345 secs]\n";

    @Test
    void chatOverTheTokenBudgetIsRefusedWith413BeforeGeminiIsCalled() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String token = browser.openPage(APP_LOG);
        // about 1,000,000 tokens: over gemini-2.0-flash's 1,000,000 - 8,192 = 991,808 input tokens
        String message = "a".repeat(3_999_000);
        HttpResponse<String> r = browser.postJson("/ai/chat", "{\"message\":\"" + message + "\",\"history\":\"\"}", token);
        assertEquals(413, r.statusCode(), r.body());
        assertTrue(r.body().contains("TOKEN_LIMIT") && r.body().contains("Max input: 991808"), r.body());
    }

    @Test
    void uploadsALogToGeminiAndStoresAPdfLocallyThenChatsAboutTheLog() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String token = browser.openPage(APP_LOG);
        // a one-letter name ("x.log") still gets its temp file
        HttpResponse<String> r = browser.postFiles("/ai/upload", token, "file", "gc.log", GC_LOG, "notes.pdf", "%PDF-1.4\n",
                "x.log", "x\n");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject result = JsonParser.parseString(r.body()).getAsJsonObject();
        // An empty errors array shows that all three files, x.log included, were accepted.
        assertEquals(0, result.getAsJsonArray("errors").size(), r.body());
        JsonArray refs = result.getAsJsonArray("fileRefs");
        JsonObject log = refs.get(0).getAsJsonObject();
        JsonObject pdf = refs.get(1).getAsJsonObject();
        assertEquals("GEMINI", log.get("provider").getAsString());
        assertEquals("ACTIVE", log.get("state").getAsString());
        // %064x keeps leading zeros, so the hex digest is always 64 characters, as it must be to
        // match the server's sha256 field whole.
        String sha = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(GC_LOG.getBytes(StandardCharsets.UTF_8))));
        assertEquals(sha, log.get("sha256").getAsString());
        // filePath is relative to the test server's storage folder, and the file there holds the
        // log byte for byte.
        assertEquals(GC_LOG, Files.readString(TestServer.STORAGE.resolve(log.get("filePath").getAsString())));
        assertEquals("LOCAL_ONLY", pdf.get("provider").getAsString());
        // The PDF is stored but not sent on: LOCAL_ONLY and STORED instead of GEMINI and ACTIVE.
        assertEquals("STORED", pdf.get("state").getAsString());

        // The same query as the page opened first, so this returns that context's ctxId.
        String ctxId = JsonParser.parseString(browser.get("/ai-context?format=json&" + APP_LOG).body())
                .getAsJsonObject().get("ctxId").getAsString();
        JsonObject chat = new JsonObject();
        chat.addProperty("message", "Why did the Full GC take so long?");
        chat.addProperty("ctxId", ctxId);
        chat.addProperty("history", "user: hello\nassistant: How can I help?");
        JsonArray withLog = new JsonArray();
        // The fileRef goes back exactly as the upload returned it.
        withLog.add(log);
        chat.add("fileRefs", withLog);
        HttpResponse<String> answer = browser.postJson("/ai/chat", chat.toString(), token);
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        // GC_LOG is ASCII, so its length in characters is its byte count, and its two lines are
        // the two GC lines.
        assertEquals("You asked: Why did the Full GC take so long?\n"
                + "I took the conversation history into account.\n"
                + "Context sections: CONTEXT SECTION 1.\n"
                + "Files: gc.log (" + GC_LOG.length() + " bytes, 2 lines).\n", answer.body());
    }

    @Test
    void refusesAnUploadOfElevenFiles() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String token = browser.openPage(APP_LOG);
        // 22 slots: a name and a content for each of 11 files.
        Object[] files = new Object[22];
        for (int i = 0; i < 11; i++) {
            files[2 * i] = "f" + i + ".txt";
            files[2 * i + 1] = "line " + i;
        }
        HttpResponse<String> r = browser.postFiles("/ai/upload", token, "file", files);
        assertEquals(400, r.statusCode());
        // Eleven files are over the limit, so the whole upload is refused with 400.
        assertTrue(r.body().contains("Too many files: 11"), r.body());
    }
}
