package ai.brivetix.llm;

import ai.brivetix.dto.FileReference;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * Optional streaming extension for clients that support incremental output.
 */
public interface StreamingLLMClient extends LLMClient {

    /**
     * Streams a response for the given prompt and context.
     */
    Flowable<String> generateStreamingResponseWithContext(String prompt,
                                                          String context,
                                                          String analysisType);
    /**
     * Variant that accepts a list of file references as context.
     */
    Flowable<String> generateStreamingResponseWithContext(String prompt,
                                                          String analysisType,
                                                          List<FileReference> context);

    /**
     * Streams a response when the chat already has prior turns (history).
     * The implementation should send 'history' + the new user 'prompt'.
     */
    Flowable<String> generateStreamingResponseWithHistoryContext(String prompt,
                                                                 String history,
                                                                 String analysisType,
                                                                 List<FileReference> fixedContext);

    /**
     * Streams a response based on a list of normalized context strings and file references.
     */
    Flowable<String> generateWithContextStream(String prompt, List<String> normalizedContext,
                                               List<FileReference> fileReferences);

}
