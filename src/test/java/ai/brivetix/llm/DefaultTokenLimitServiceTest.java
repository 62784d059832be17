/*
 * Checks DefaultTokenLimitService.validate with a default YCrashBuddyConfig. The figures show
 * about four characters to a token, the requested output tokens added to the total, and an input
 * limit equal to the model's context minus its output reserve.
 */
package ai.brivetix.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.config.YCrashBuddyConfig;

import org.junit.jupiter.api.Test;

class DefaultTokenLimitServiceTest {

    private final DefaultTokenLimitService service = new DefaultTokenLimitService(new YCrashBuddyConfig());

    private static String chars(int n) {
        return "a".repeat(n);
    }

    @Test
    void acceptsARequestThatFits() {
        ValidationResult r = service.validate("gemini-2.0-flash", "Why is my heap growing?", 8_192);
        assertTrue(r.isValid());
        // The 23-character question counts as 6 tokens (23 / 4 rounded up), plus the 8,192 output
        // tokens asked for; a valid result reports the model's whole 1,000,000 limit.
        assertEquals(6 + 8_192, r.getTokens());
        assertEquals(1_000_000, r.getLimit());
    }

    @Test
    void refusesInputOverTheModelsInputLimit() {
        // 47,620 chars are 11,905 tokens; gpt-3.5-turbo takes 16,000 - 4,096 = 11,904 input tokens
        ValidationResult r = service.validate("gpt-3.5-turbo", chars(47_620), 0);
        assertFalse(r.isValid());
        assertEquals(11_905, r.getTokens());
        // A refusal reports the input limit rather than the whole context.
        assertEquals(11_904, r.getLimit());
        assertTrue(r.getMessage().contains("Max input: 11904"));
    }

    @Test
    void unknownModelsFallBackToTheGenericLimits() {
        // 500,000 chars are 125,000 tokens, over the generic 128,000 - 4,096 = 123,904
        ValidationResult r = service.validate("no-such-model", chars(500_000), 4_096);
        assertFalse(r.isValid());
        // An unknown model name is not an error: it gets the generic 128,000 context.
        assertEquals(123_904, r.getLimit());
    }
}
