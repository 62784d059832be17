/*
 * Builds the assistant's LLM client, token-limit service and file uploader once from one config,
 * and hands the same instances to every caller. ChatServlet creates one factory in init, so these
 * instances are shared by all requests.
 */
package ai.brivetix.factory;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.fileupload.GeminiFileUploader;
import ai.brivetix.fileupload.LlmFileUploaderService;
import ai.brivetix.llm.DefaultTokenLimitService;
import ai.brivetix.llm.StreamingGeminiLLMClient;
import ai.brivetix.llm.StreamingLLMClient;

/**
 * Builds the assistant's services once from its settings.
 */
public class YCrashBuddyServiceFactory {

    private final StreamingLLMClient llmClient;
    private final DefaultTokenLimitService tokenLimitService;
    private final LlmFileUploaderService fileUploader;

    public YCrashBuddyServiceFactory(YCrashBuddyConfig config) {
        this.llmClient = new StreamingGeminiLLMClient(config);
        this.tokenLimitService = new DefaultTokenLimitService(config);
        // The uploader receives this factory before the constructor finishes, so it sees the
        // client and token service, assigned just above, but its own fileUploader field is still
        // null at that point.
        this.fileUploader = new GeminiFileUploader(config, this);
    }

    public StreamingLLMClient getLlmClient() {
        return llmClient;
    }

    public DefaultTokenLimitService getTokenLimitService() {
        return tokenLimitService;
    }

    public LlmFileUploaderService getFileUploader() {
        return fileUploader;
    }
}
