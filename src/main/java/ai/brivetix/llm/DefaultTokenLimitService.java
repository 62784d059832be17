/*
 * Answers per-model token questions by looking up limits in ModelRegistry and estimating input
 * size from character counts. estimateTokens feeds both checks. isWithinLimit compares its result
 * against 90% of the model's total context. validate first checks the estimate against the model's
 * input limit, then checks input plus capped output against the full context, and returns a
 * ValidationResult carrying a user-facing message. Null or unknown model names get the registry's
 * generic limits.
 */
package ai.brivetix.llm;

import ai.brivetix.config.YCrashBuddyConfig;

public final class DefaultTokenLimitService implements TokenLimitService {

    private final YCrashBuddyConfig config;
    private final double safetyBuffer;

    public DefaultTokenLimitService(YCrashBuddyConfig config) {
        this.config = config;
        // Fixed factor used only by getMaxTokens; the other limit getters and validate use the
        // unscaled registry values.
        this.safetyBuffer = 0.90;
    }

    @Override
    public long getMaxTokens(String model) {
        ModelRegistry mr = ModelRegistry.resolve(model);
        // Floor keeps the result at or below 90%, so the generic 128,000-token context gives
        // 115,200.
        return (long) Math.floor(mr.getTotalContextTokens() * safetyBuffer);
    }

    public long getMaxInputTokens(String model) {
        return ModelRegistry.resolve(model).getMaxInputTokens();
    }

    public long getMaxOutputTokens(String model) {
        return ModelRegistry.resolve(model).getMaxOutputTokens();
    }

    public long getTotalContextTokens(String model) {
        return ModelRegistry.resolve(model).getTotalContextTokens();
    }

    @Override
    public long estimateTokens(String model, String inputText) {
        if (inputText == null || inputText.length() == 0) {
            return 0L;
        }
        double charsPerToken = 4.0;
        int len = inputText.length();
        int nonAscii = 0;
        for (int i = 0; i < len; i++) {
            if (inputText.charAt(i) > 127) {
                nonAscii++;
            }
        }
        // Penalty runs from 1.0 to 1.25, growing with the share of chars above 127; 100 chars with
        // 10 of them non-ASCII give 1.10.
        double penalty = 1.0 + Math.min(0.25, nonAscii / Math.max(1.0, len));
        // Continuing the example: 100 / 4 = 25, times 1.10 is 27.5, and the ceiling makes it 28
        // tokens.
        long tokens = (long) Math.ceil((len / charsPerToken) * penalty);
        return Math.max(1L, tokens);
    }

    @Override
    public boolean isWithinLimit(String model, String inputText) {
        long est = estimateTokens(model, inputText);
        // Only the input estimate is compared here; no room is reserved for output.
        return est <= getMaxTokens(model);
    }

    @Override
    public ValidationResult validate(String model, String inputText, long desiredOutputTokens) {
        long maxIn = getMaxInputTokens(model);
        long maxOut = getMaxOutputTokens(model);
        long maxCtx = getTotalContextTokens(model);
        long estIn = estimateTokens(model, inputText);
        // A negative desired output counts as zero, and a request above the model's output cap is
        // cut to the cap, so asking for more output never fails on its own.
        long outReq = Math.max(0L, desiredOutputTokens);
        long outUse = Math.min(outReq, maxOut);

        // For the generic model, maxIn is 128,000 - 4,096 = 124,000, so an estimate of 124,001
        // stops here.
        if (estIn > maxIn) {
            String m = "Your message is too large for " +
                    (model == null ? "the selected AI model" : model) + ".\n" +
                    "Max input: " + maxIn + " tokens, but yours needs about " + estIn +
                    ".\nPlease shorten it or start a new chat.";
            return new ValidationResult(false, estIn, maxIn, m);
        }
        if ((estIn + outUse) > maxCtx) {
            // Room left in the window after the input, floored at zero, shown to the user as the
            // largest answer that would fit.
            long allowedOut = Math.max(0L, maxCtx - estIn);
            String m = "Your request exceeds the total context window for " +
                    (model == null ? "the selected AI model" : model) + ".\n" +
                    "Total context: " + maxCtx + " tokens.\n" +
                    "Estimated input: " + estIn + ", requested output: " + outUse +
                    ".\nTry reducing input or expecting a shorter answer (≤ " + allowedOut + " tokens).";
            return new ValidationResult(false, estIn + outUse, maxCtx, m);
        }
        // Even on success, the used figure includes the capped output reservation, not just the
        // input.
        return new ValidationResult(true, estIn + outUse, maxCtx, "OK");
    }

    private String buildFriendlyMessage(String model, long used, long max, long reservedOut) {
        String mdl = (model == null) ? "selected AI model" : model;
        StringBuilder sb = new StringBuilder();
        sb.append("Your input is too large for ").append(mdl).append(".\n");
        sb.append("The maximum allowed size is ").append(max).append(" tokens, ");
        sb.append("but your request needs about ").append(used).append(" tokens");
        if (reservedOut > 0) {
            sb.append(" (including ~").append(reservedOut).append(" reserved for the response)");
        }
        sb.append(".\n");
        sb.append("Please shorten your message, remove large snippets, or split it into parts.");
        return sb.toString();
    }

}
