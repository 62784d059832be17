/*
 * Holds the outcome of a token-budget check as fixed values. ChatServlet reads isValid and, when
 * the check fails, returns the message with status 413.
 */
package ai.brivetix.llm;

/**
 * Outcome of a token-budget check: whether the request fits, the tokens it needs, the limit it was
 * checked against and a message for the user.
 */
public class ValidationResult {
    private final boolean valid;
    private final long tokens;
    private final long limit;
    private final String message;

    public ValidationResult(boolean valid, long tokens, long limit, String message) {
        this.valid = valid;
        this.tokens = tokens;
        this.limit = limit;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public long getTokens() {
        return tokens;
    }

    public long getLimit() {
        return limit;
    }

    public String getMessage() {
        return message;
    }
}
