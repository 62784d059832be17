/*
 * Holds a fixed table of model limits, looked up case-insensitively by model name. resolve maps
 * any name to its entry, or to the generic fallback when nothing matches. Each entry stores a
 * total context and an output cap, and getMaxInputTokens derives the input limit as their
 * difference rather than returning the stored input figure. fromModelNameOrNull does a similar
 * lookup but returns null instead of falling back.
 */
package ai.brivetix.llm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Known models and their token/response limits.
 */
public enum ModelRegistry {

    // ==== OpenAI ====
    OPENAI_GPT_4O                ("gpt-4o",                   128_000L,  4_096L, 128_000L, 0L),
    OPENAI_GPT_4_TURBO           ("gpt-4-turbo",              128_000L,  4_096L, 128_000L, 0L),
    OPENAI_GPT_3_5_TURBO         ("gpt-3.5-turbo",             16_000L,  4_096L,  16_000L, 0L),

    // ==== Google Gemini ====
    GEMINI_1_5_PRO               ("gemini-1.5-pro",         1_000_000L,  8_192L, 1_000_000L, 20L*1024*1024), // 20 MiB
    GEMINI_1_5_FLASH             ("gemini-1.5-flash",       1_000_000L,  8_192L, 1_000_000L, 20L*1024*1024), // 20 MiB
    GEMINI_2_0_FLASH             ("gemini-2.0-flash",       1_000_000L,  8_192L, 1_000_000L, 20L*1024*1024), // 20 MiB
    GEMINI_2_5_FLASH             ("gemini-2.5-flash",       1_000_000L,  4_096L, 1_000_000L, 20L*1024*1024), // 20 MiB

    // ==== Anthropic ====
    ANTHROPIC_CLAUDE_3_OPUS      ("claude-3-opus",            200_000L,  4_096L, 200_000L, 0L),
    ANTHROPIC_CLAUDE_3_SONNET    ("claude-3-sonnet",          200_000L,  4_096L, 200_000L, 0L),

    // ==== Fallback ====
    GENERIC_DEFAULT              ("generic",                 128_000L,  4_096L, 128_000L, 0L);

    private final String model;
    private final long maxInputTokens;
    private final long maxOutputTokens;
    private final long totalContextTokens;
    private final long maxRefBytes;

    /**
     * Built once when the enum loads. Keys are lower-cased with Locale.ROOT, so lookups do not
     * depend on the default locale. A repeated model string would keep the later entry.
     */
    private static final Map<String, ModelRegistry> BY_NAME;
    static {
        Map<String, ModelRegistry> map = new HashMap<>();
        for (ModelRegistry mr : values()) {
            map.put(mr.model.toLowerCase(Locale.ROOT), mr);
        }
        // The unmodifiable wrapper stops anything from adding or replacing entries after class
        // init.
        BY_NAME = Collections.unmodifiableMap(map);
    }

    ModelRegistry(String model,
                  long maxInputTokens,
                  long maxOutputTokens,
                  long totalContextTokens,
                  long maxRefBytes) {
        this.model = model;
        this.maxInputTokens = maxInputTokens;
        this.maxOutputTokens = maxOutputTokens;
        this.totalContextTokens = totalContextTokens;
        this.maxRefBytes = maxRefBytes;
    }

    public String getModel() { return model; }
    public long getMaxOutputTokens() { return maxOutputTokens; }
    public long getTotalContextTokens() { return totalContextTokens; }
    public long getMaxReferencedBytesPerRequest() { return maxRefBytes; }

    public long getMaxInputTokens() {
        // For example, gpt-4o gives 128,000 - 4,096 = 123,904. Any non-positive difference is
        // returned as 0.
        long v = totalContextTokens - maxOutputTokens;
        return (v > 0L) ? v : 0L;
    }

    public static ModelRegistry resolve(String model) {
        // Null, empty and whitespace-only names all resolve to the generic entry.
        if (model == null || model.trim().isEmpty()) return GENERIC_DEFAULT;
        // The name is trimmed and lower-cased first, so " GPT-4o " finds gpt-4o.
        ModelRegistry mr = BY_NAME.get(model.trim().toLowerCase(Locale.ROOT));
        // Unknown names also fall back without any signal. The only way to tell is to compare the
        // result with GENERIC_DEFAULT.
        return (mr != null) ? mr : GENERIC_DEFAULT;
    }

    public static ModelRegistry fromModelNameOrNull(String model) {
        if (model == null) return null;
        // Does a linear scan with case-insensitive equality. A blank name returns null, while
        // "generic" returns GENERIC_DEFAULT.
        String needle = model.trim().toLowerCase();
        return Arrays.stream(values())
                .filter(m -> m.model.equalsIgnoreCase(needle))
                .findFirst()
                .orElse(null);
    }
}
