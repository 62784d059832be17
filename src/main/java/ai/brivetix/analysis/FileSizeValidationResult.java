/*
 * Holds whether an upload passed its size check and, when it did not, the message to show.
 * Instances come only from ok, which never carries a message, and error, which always marks the
 * result invalid.
 */
package ai.brivetix.analysis;

/**
 * Whether an upload is within the size allowed for its analysis, with the reason when it is not.
 */
public class FileSizeValidationResult {
    private final boolean valid;
    private final String message;

    private FileSizeValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public static FileSizeValidationResult ok() {
        // The message is null on success, so callers should read it only when isValid is false.
        return new FileSizeValidationResult(true, null);
    }

    public static FileSizeValidationResult error(String message) {
        return new FileSizeValidationResult(false, message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
