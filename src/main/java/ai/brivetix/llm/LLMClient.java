/*
 * Sets the operations of a text-generation client for one provider and model. Each kind of
 * generation comes both blocking, returning the whole text, and streaming, as a Flowable of text
 * pieces. isConfigured lets callers check that the client can make calls before using it.
 */
package ai.brivetix.llm;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * A text-generation client for one LLM provider and model.
 */
public interface LLMClient {

    /**
     * Blocking generation for a prompt with context sections.
     */
    String generateWithContext(String prompt, List<String> context);

    /**
     * Streaming generation for a prompt with context sections.
     */
    Flowable<String> generateWithContextStream(String prompt, List<String> context);

    /**
     * Blocking generation for a bare prompt.
     */
    String generate(String prompt);

    /**
     * Streaming generation for a bare prompt.
     */
    Flowable<String> generateStream(String prompt);

    /**
     * Names the model the client calls; ChatServlet uses it to look up token limits.
     */
    String getModelName();

    /**
     * Whether the client has what it needs (such as an API key) to make calls.
     */
    boolean isConfigured();
}
