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
        assertEquals(6 + 8_192, r.getTokens());
        assertEquals(1_000_000, r.getLimit());
    }

    @Test
    void refusesInputOverTheModelsInputLimit() {
        // 64,004 chars are 16,001 tokens; gpt-3.5-turbo takes 16,000 input tokens
        ValidationResult r = service.validate("gpt-3.5-turbo", chars(64_004), 0);
        assertFalse(r.isValid());
        assertEquals(16_001, r.getTokens());
        assertEquals(16_000, r.getLimit());
        assertTrue(r.getMessage().contains("Max input: 16000"));
    }

    @Test
    void refusesInputPlusOutputOverTheWindowWithTheOutputCappedAtTheModelsMaximum() {
        // 15,000 input tokens fit alone, but with the 4,096 output tokens (10,000 asked) they don't
        ValidationResult r = service.validate("gpt-3.5-turbo", chars(60_000), 10_000);
        assertFalse(r.isValid());
        assertEquals(15_000 + 4_096, r.getTokens());
        assertEquals(16_000, r.getLimit());
        assertTrue(r.getMessage().contains("(≤ 1000 tokens)"));
    }

    @Test
    void unknownOrBlankModelsFallBackToTheGenericLimits() {
        for (String model : new String[] {"no-such-model", " ", null}) {
            ValidationResult r = service.validate(model, chars(500_000), 4_096);
            assertFalse(r.isValid());
            assertEquals(128_000, r.getLimit());
        }
        assertTrue(service.validate("  GPT-4O ", chars(400), 4_096).isValid());
    }
}
