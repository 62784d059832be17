package ai.brivetix.config;

/**
 * Settings of the assistant. Each is a system property or, when that is unset, the environment
 * variable of the same name: GEMINI_API_KEY and GEMINI_MODEL_NAME, as the no-argument
 * StreamingGeminiLLMClient constructor reads them.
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
        return value != null ? value : System.getenv(name);
    }
}
