/*
 * Reads the assistant's key and model name on every call, so a change to a system property at run
 * time is seen by the next read.
 */
package ai.brivetix.config;

/**
 * Settings of the assistant: GEMINI_API_KEY and GEMINI_MODEL_NAME. Each is a system property or,
 * when that is unset, the environment variable of the same name; the no-argument
 * StreamingGeminiLLMClient constructor reads the environment variables alone.
 */
public class YCrashBuddyConfig {

    public String getLlmApiKey() {
        return setting("GEMINI_API_KEY");
    }

    public String getLlmModelName() {
        return setting("GEMINI_MODEL_NAME");
    }

    private static String setting(String name) {
        String value = System.getProperty(name);
        // A system property wins over the environment variable, and the result is null when
        // neither is set.
        return value != null ? value : System.getenv(name);
    }
}
