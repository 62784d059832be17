/*
 * Runs StreamingGeminiLLMClient against the test server, which answers each question by echoing it
 * as "You asked: <question>" plus a newline, so every expected text can be computed from the
 * input. The streaming call returns an RxJava stream that the tests collect with
 * toList().blockingGet() and join. The tests cover chunking, the output-length cutoff, multi-byte
 * text split across network reads, the non-streaming generate call and the refusal without an API
 * key.
 */
package ai.brivetix.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;
import ai.brivetix.config.YCrashBuddyConfig;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StreamingGeminiLLMClientTest {

    @BeforeAll
    static void startGeminiStandIn() {
        TestServer.ensureStarted();
    }

    @Test
    void streamsInSeveralChunksAndNotesAnAnswerCutAtTheOutputLimit() {
        StreamingGeminiLLMClient client = new StreamingGeminiLLMClient(new YCrashBuddyConfig());
        List<String> chunks = client.generateStreamingResponseWithHistoryContext("Is my heap too small?", "", null, null)
                .toList().blockingGet();
        // More than one chunk shows the answer really streams instead of arriving whole.
        assertTrue(chunks.size() > 1, chunks.toString());
        assertEquals("You asked: Is my heap too small?\n", String.join("", chunks));

        // the answer restates the question, so 40,000 chars exceed 8,192 output tokens
        String longQuestion = "why ".repeat(10_000);
        List<String> cut = client.generateStreamingResponseWithHistoryContext(longQuestion, "", null, null)
                .toList().blockingGet();
        // Every chunk but the last adds up to 8,192 × 4 = 32,768 characters, the output cap at
        // four characters a token; the last chunk is only the notice that the answer was cut.
        assertEquals(8_192 * 4, String.join("", cut.subList(0, cut.size() - 1)).length());
        assertTrue(cut.get(cut.size() - 1).contains("reached its maximum output length"), cut.get(cut.size() - 1));
    }

    @Test
    void keepsTextWholeAcrossTheReadsItArrivesIn() {
        StreamingGeminiLLMClient client = new StreamingGeminiLLMClient(new YCrashBuddyConfig());
        // 18,000 bytes of three-byte characters in one piece: the stand-in's HTTP server sends it
        // in 4096-byte chunks, which cut characters apart
        String euros = "\u20ac".repeat(6000);
        assertEquals("You asked: " + euros + "\n", String.join("",
                client.generateStreamingResponseWithHistoryContext(euros, "", null, null).toList().blockingGet()));
        // 46 bytes of JSON before the text value, whose 4049 bytes and closing quote end the first chunk
        String question = "w".repeat(4049 - "You asked: \\n".length());
        assertEquals("You asked: " + question + "\n", String.join("",
                client.generateStreamingResponseWithHistoryContext(question, "", null, null).toList().blockingGet()));
    }

    @Test
    void generatesAndTestsStreamingThroughTheSdk() {
        StreamingGeminiLLMClient client = new StreamingGeminiLLMClient(new YCrashBuddyConfig());
        assertTrue(client.generate("What is a safepoint?").startsWith("You asked: What is a safepoint?"));
        assertTrue(client.testStreamingConnectivity());
    }

    @Test
    void refusesToGenerateWithoutAnApiKey() {
        // Only the API key is overridden to null; the rest of the default config stays as it is.
        StreamingGeminiLLMClient client = new StreamingGeminiLLMClient(new YCrashBuddyConfig() {
            @Override
            public String getLlmApiKey() {
                return null;
            }
        });
        assertFalse(client.isConfigured());
        assertThrows(IllegalStateException.class, () -> client.generate("hello"));
        // blockingFirst subscribes, so the exception is caught whether the call throws it or the
        // stream emits it.
        assertThrows(IllegalStateException.class,
                () -> client.generateStreamingResponseWithHistoryContext("hello", "", null, null).blockingFirst());
    }
}
