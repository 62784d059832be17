package ai.brivetix.llm;

/**
 * Advisory token-budget calculator and validator used by conversation layers.
 * Implementations provide per-model limits and preflight checks that should be
 * invoked before building prompts or issuing LLM calls.
 * <p>Usage flow:</p>
 * <ol>
 *   <li>Estimate input tokens and reserved output tokens.</li>
 *   <li>Call {@link #validate(String, String, long)} to verify the context window fits,
 *       returning a user-friendly message on failure.</li>
 *   <li>Only submit the prompt/adapter call when validation succeeds.</li>
 * </ol>
 *
 * <p>This is advisory only: actual provider errors can still occur and should be
 * surfaced via the provider client.</p>
 */
public interface TokenLimitService {

    /**
     * Max total tokens allowed for the given model (input + output).
     * Implementer can apply a safety margin (e.g., 0.9) internally.
     */
    long getMaxTokens(String model);

    /**
     * Estimate token count for the given input text.
     * Heuristic is fine initially (e.g., ~4 chars per token).
     */
    long estimateTokens(String model, String inputText);

    /**
     * Whether the estimated input fits within {@link #getMaxTokens(String)}.
     */
    boolean isWithinLimit(String model, String inputText);

    /**
     * Validate a request given the estimated input size and a desired number of
     * output tokens. Returns a detailed result you can surface to the UI.
     *
     * Rules (typical):
     *   - If inputTokens > maxInputTokens => invalid.
     *   - If inputTokens + min(desiredOutput, maxOutputTokens) > totalContext => invalid.
     *
     * The implementation should produce a concise friendly message explaining
     * what to trim.
     */
    ValidationResult validate(String model, String inputText, long desiredOutputTokens);

}
