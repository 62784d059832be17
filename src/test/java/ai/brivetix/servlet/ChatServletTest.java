package ai.brivetix.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ChatServletTest {

    @Test
    void chatOverTheTokenBudgetIsRefusedWith413BeforeGeminiIsCalled() throws Exception {
        TestServer.Client browser = new TestServer.Client();
        String token = browser.openPage("ctxType=APP_LOG_ERROR&appName=shop&filePath=logs/run1/&applogErrorId=42");
        // about 1,000,000 tokens: within the model's input limit, not with its 8,192 output tokens
        String message = "a".repeat(3_999_000);
        HttpResponse<String> r = browser.postJson("/ai/chat", "{\"message\":\"" + message + "\",\"history\":\"\"}", token);
        assertEquals(413, r.statusCode(), r.body());
        assertTrue(r.body().contains("TOKEN_LIMIT") && r.body().contains("total context window"), r.body());
    }
}
