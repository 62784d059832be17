/*
 * Streams model answers from the Gemini generative language service to RxJava Flowable
 * subscribers, and also offers a blocking call that returns one whole answer. Each streaming entry
 * point builds a request and first posts it to the REST streamGenerateContent endpoint through
 * OkHttp, where a GeminiChunkAccumulator pulls text values out of raw response fragments as they
 * arrive. If that REST call throws, the code falls back to the Google GenAI SDK streaming
 * iterator, and after that to one non-streaming request whose answer is cut into sentence and word
 * chunks and emitted with short pauses. All paths share the SDK client, the model name and the
 * isInitialized flag, which init sets and each constructor calls last. Nothing here switches
 * schedulers, so the Flowables made with Flowable.create do their blocking network work on the
 * subscribing thread.
 */
package ai.brivetix.llm;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.FileReference;
import ai.brivetix.fileupload.GeminiFileUploader;
import ai.brivetix.prompt.PromptTemplates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.genai.Client;
import com.google.genai.types.GenerateContentResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Streaming LLM client for Google Gemini.
 * 
 * Streams responses via the Gemini REST streamGenerateContent endpoint, with
 * fallback to the Google GenAI SDK streaming API and, failing that, to a
 * non-streaming call whose response is split into sentence/word chunks and
 * emitted with short delays.
 */
public class StreamingGeminiLLMClient implements StreamingLLMClient {
    
    private static final Logger logger = LogManager.getLogger(StreamingGeminiLLMClient.class);
    
    /**
     * Credential from the environment or the config object. init leaves the client unbuilt when it
     * is null or blank, and the REST calls pass it as the key query parameter.
     */
    private String apiKey;
    /**
     * Serves as the SDK model argument and as a path segment of the REST URL. It is also resolved
     * through ModelRegistry to get the output-token cap.
     */
    private String modelName;
    /**
     * Gates the SDK token stream in isStreamingApiAvailable. When false, the SDK path goes
     * straight to the chunked non-streaming answer.
     */
    private boolean streamingEnabled;
    /**
     * Attempt count for the REST loop, the SDK streaming retries and the blocking retries; both
     * constructors set it to 3.
     */
    private int maxRetries;
    private long timeoutMs;
    
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    
    // Google GenAI Client
    private Client client;
    /**
     * Stays false until init builds the client. While it is false the generation entry points
     * throw or return an error Flowable, and isConfigured and isHealthy return false.
     */
    private boolean isInitialized = false;

    /**
     * Sampling temperature written into the generationConfig of every REST request; the SDK calls
     * here pass no config object.
     */
    private static final double DEFAULT_TEMPERATURE = 0.2;
    
    /**
     * Reads the key, the model name and the streaming switch from the GEMINI_API_KEY,
     * GEMINI_MODEL_NAME and GEMINI_STREAMING_ENABLED environment variables.
     */
    public StreamingGeminiLLMClient(){
        this.apiKey = System.getenv("GEMINI_API_KEY");
        
        this.modelName = System.getenv("GEMINI_MODEL_NAME");
        // Only an unset variable gets the default model; a variable that is set but empty is kept
        // as it is.
        if (this.modelName == null) {
            this.modelName = "gemini-2.0-flash";
        }
        
        // Boolean.parseBoolean is true only for a case-insensitive "true", so an unset variable
        // turns off the SDK token stream and sends the SDK path to chunked output.
        this.streamingEnabled = Boolean.parseBoolean(System.getenv("GEMINI_STREAMING_ENABLED"));
        this.maxRetries = 3;
        this.timeoutMs = 30000;

        // init must run after apiKey is assigned, because it reads the key to decide whether to
        // build the client.
        init();
    }
    
    /**
     * Takes the key and model from the config object and always enables SDK streaming, unlike the
     * environment-based constructor.
     */
    public StreamingGeminiLLMClient(YCrashBuddyConfig config) {

        this.apiKey=config.getLlmApiKey();
        this.modelName = config.getLlmModelName();
        // Unlike the no-argument constructor, this check uses StringUtil.isValid, so the default
        // model also replaces any value that isValid rejects.
        if (StringUtil.isValid(modelName) == false) {
            modelName = "gemini-2.0-flash";
        }
        this.streamingEnabled = true;
        this.maxRetries = 3;
        this.timeoutMs = 30000;

        init();
    }
    
    /**
     * Initialize the Google GenAI client
     */
    public void init() {
        // Any exception from the builder is caught here and leaves isInitialized false. A bad
        // setup therefore surfaces later as an IllegalStateException or an error Flowable, not
        // from the constructor.
        try {
            // Because of trim(), a key made only of spaces counts as missing.
            if (apiKey == null || apiKey.trim().isEmpty()) {
                logger.error("Gemini API key not provided. Service will not function properly.");
                isInitialized = false;
                return;
            }
            
            // Initialize Google GenAI Client
            client = Client.builder().apiKey(apiKey).build();
            
            isInitialized = true;
            logger.info("Streaming Gemini Client initialized successfully");
            logger.info("   Model: " + modelName);

            
        } catch (Exception e) {
            logger.error("Failed to initialize Gemini client - " + ExceptionUtil.getDetails(e));
            isInitialized = false;
        }
    }
    
    /**
     * Blocking call. It builds the prompt with the chat system prompt, calls the SDK
     * generateContent through executeWithRetry and returns the response text. With 3 attempts the
     * waits between failures are 1 s, then 2 s. Any failure, including all attempts failing, is
     * rethrown as a RuntimeException that keeps the original cause. A null response returns the
     * fixed string "No response generated".
     */
    @Override
    public String generateWithContext(String prompt, List<String> context) {
        // This check sits outside the try, so the caller gets a plain IllegalStateException rather
        // than the wrapped RuntimeException.
        if (!isInitialized) {
            throw new IllegalStateException("Gemini client not initialized. Please check API key configuration.");
        }
        
        try {
            String fullPrompt = buildPromptWithContext(prompt, context);
            logger.info("Sending prompt to Gemini model " + modelName + ": " + fullPrompt.length() + " chars");
            
            // Generate response using Google GenAI
            GenerateContentResponse response = executeWithRetry(
                () -> client.models.generateContent(modelName, fullPrompt, null),
                maxRetries
            );
            
            if (response != null) {
            String result = response.text();
                logger.info("Generated response: " + result.length() + " chars");
            return result;
            }
            logger.info("No response generated from Gemini");
            return "No response generated";
            
        } catch (Exception e) {
            logger.error("Content generation failed - " + ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to generate content", e);
        }
    }
    
    /**
     * Passing null file refs sends the call down the no-file branch of the three-argument
     * overload.
     */
    @Override
    public Flowable<String> generateWithContextStream(String prompt, List<String> context) {
        // Overload delegates to the file-ref variant with no file refs
        return generateWithContextStream(prompt, context, null);
    }

    /**
     * Has two branches. With file refs, the REST request carries one fileData part per resolvable
     * file, and there is no SDK fallback: any escaping exception ends the stream with onError.
     * Without file refs, REST is tried first, and if that call throws, the SDK path runs with a
     * prompt from buildPromptWithContext. Both branches use BUFFER, so emitted text queues without
     * bound until the subscriber requests it.
     */
    @Override
    public Flowable<String> generateWithContextStream(String prompt, List<String> context, List<FileReference> fileRefs) {
        // Checked when this method is called, so a subscriber receives the error on subscription
        // and no request is sent.
        if (!isInitialized) {
            return Flowable.error(new IllegalStateException("Gemini client not initialized"));
        }
        // If file refs exist, send via REST API
        if (fileRefs != null && !fileRefs.isEmpty()) {
            logger.info("Using file refs (fileData) for {} files via REST API", fileRefs.size());
            return Flowable.create(emitter -> {
                try {
                    // The output-token cap comes from ModelRegistry; buildGeminiRequestJson clamps
                    // it into int range.
                    ModelRegistry mr = ModelRegistry.resolve(this.modelName);
                    long maxOutTokens = mr.getMaxOutputTokens();

                    String payloadJson = buildGeminiRequestJson(
                        prompt, // userMessage
                        fileRefs,
                        context,
                        null, // conversationHistory
                        maxOutTokens,
                        DEFAULT_TEMPERATURE
                    );

                    logger.info("Built Gemini parts JSON with {} file refs", fileRefs.size());
                    // Retries and failures inside the REST loop are reported through the emitter.
                    // Only exceptions that escape this call reach the catch below.
                    executeRESTStreamingWithFiles(payloadJson, emitter, this.maxRetries);
                } catch (Exception e) {
                    logger.error("Streaming with file refs failed - " + ExceptionUtil.getDetails(e));
                    emitter.onError(e);
                }
            }, BackpressureStrategy.BUFFER);
        }

        // No file refs: REST-first, SDK fallback
        return Flowable.create(emitter -> {
            // Built before the REST attempt but used only by the SDK fallback. Unlike the REST
            // payload, this prompt starts with the chat system prompt from PromptTemplates.
            String fullPrompt = this.buildPromptWithContext(prompt, context);
            try {
                ModelRegistry mr = ModelRegistry.resolve(this.modelName);
                long maxOutTokens = mr.getMaxOutputTokens();
                String payloadJson = buildGeminiRequestJson(
                    prompt, // userMessage
                    Collections.emptyList(), // no file refs here
                    context, // include provided context
                    null, // conversationHistory (none in this path)
                    maxOutTokens,
                    DEFAULT_TEMPERATURE
                );
                logger.info("Attempting REST chunked streaming (no file refs)");
                try {
                    // The SDK fallback below runs only if this call throws. Failures inside its
                    // retry loop end the stream through the emitter and the call returns normally,
                    // so those failures never lead to SDK streaming.
                    executeRESTStreamingWithFiles(payloadJson, emitter, this.maxRetries);
                    return; // success via REST
                } catch (Exception restEx) {
                    logger.warn("REST chunked streaming failed; falling back to SDK streaming. Cause={}", ExceptionUtil.getDetails(restEx));
                    // A cancelled subscriber does not trigger a second request.
                    if (emitter.isCancelled()) return;
                }

                // Fallback to SDK streaming with simple retry
                logger.info("Falling back to SDK streaming after REST attempt");
                executeStreamingWithRetry(fullPrompt, emitter, this.maxRetries);
            } catch (Exception e) {
                logger.error("Streaming generation failed - " + ExceptionUtil.getDetails(e));
                emitter.onError(e);
            }
        }, BackpressureStrategy.BUFFER);
    }
    
    /**
     * Blocking shortcut with an empty context list, so the prompt has no context section.
     */
    @Override
    public String generate(String prompt) {
        return generateWithContext(prompt, new ArrayList<>());
    }
    
    /**
     * Streaming shortcut with an empty context list and no file refs, so it takes the REST-first,
     * SDK-fallback branch.
     */
    @Override
    public Flowable<String> generateStream(String prompt) {
        return generateWithContextStream(prompt, new ArrayList<>());
    }
    
    @Override
    public Flowable<String> generateStreamingResponseWithContext(String prompt, String context, String conversationHistory) {
        // Text context and history without file refs
        return generateStreamingResponseWithHistoryContext(prompt, context, conversationHistory, null);
    }
    
    /**
     * Sends file refs without conversation history; a null history adds no history section.
     */
    @Override
    public Flowable<String> generateStreamingResponseWithContext(String prompt, String context, List<FileReference> fileRefs) {
        return generateStreamingResponseWithHistoryContext(prompt, context, null, fileRefs);
    }
    
    /**
     * The single text context becomes a one-element list only when it is non-blank, so a blank
     * context adds no context section to the REST payload. Apart from the REST call, this lambda
     * has no catch. An exception from ModelRegistry, the payload builder or the SDK fallback
     * escapes the lambda, and Flowable.create delivers it to the subscriber as an error.
     */
    @Override
    public Flowable<String> generateStreamingResponseWithHistoryContext(String prompt, String context,
            String conversationHistory, List<FileReference> fileRefs) {
        if (!isInitialized) {
            return Flowable.error(new IllegalStateException("Gemini client not initialized"));
        }
        
        return Flowable.create(emitter -> {
            // Try REST streaming first; fall back to SDK streaming if it throws
            List<String> contextList = new ArrayList<>();
            if (context != null && !context.trim().isEmpty()) {
                contextList.add(context);
            }

            // Determine model max output tokens from registry
            ModelRegistry mr = ModelRegistry.resolve(this.modelName);
            long maxOutTokens = mr.getMaxOutputTokens();

            String payloadJson = buildGeminiRequestJson(
                prompt, // userMessage
                fileRefs,
                contextList, // existing evidence/context
                conversationHistory,
                maxOutTokens,
                DEFAULT_TEMPERATURE
            );
            
            logger.info("Built Gemini parts JSON with {} file refs and conversation history",
                    fileRefs != null ? fileRefs.size() : 0);
            // First attempt: chunked REST streaming
            try {
                // As in the no-file branch, only an exception that escapes this call leads to the
                // SDK fallback below.
                executeRESTStreamingWithFiles(payloadJson, emitter, this.maxRetries);
                return; // successful
            } catch (Exception restEx) {
                logger.error("REST API streaming failed - " + ExceptionUtil.getDetails(restEx));
                if (emitter.isCancelled()) return;
                logger.info("Falling back to SDK streaming after REST attempt");
            }
            
            // Fallback to SDK streaming
            String enhancedPrompt = this.buildEnhancedPrompt(prompt, context, conversationHistory);
            this.executeStreamingWithRetry(enhancedPrompt, emitter, this.maxRetries);
        }, BackpressureStrategy.BUFFER);
    }
    
    @Override
    public String getModelName() {
        return modelName;
    }
    
    /**
     * Both conditions are checked because the client stays null when init returns early or the
     * builder throws.
     */
    @Override
    public boolean isConfigured() {
        return isInitialized && client != null;
    }
    
    /**
     * Execute streaming with exponential-backoff retry
     */
    private void executeStreamingWithRetry(String prompt, FlowableEmitter<String> emitter, int maxRetries) {
        // Retries only when executeIndustryStandardStreaming throws. The methods under it report
        // their own failures through the emitter and return, so most failures end the stream on
        // the first attempt. Waits are 2^(attempt-1) seconds: with maxRetries 3, 1000 ms after the
        // first failure, 2000 ms after the second, and none after the last.
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                logger.info("Streaming attempt " + attempt + "/" + maxRetries);
                
                executeIndustryStandardStreaming(prompt, emitter);
                return;
                
            } catch (Exception e) {
                lastException = e;
                logger.error("Streaming attempt " + attempt + " failed - " + ExceptionUtil.getDetails(lastException));
                
                if (attempt < maxRetries) {
                    long delay = (long) Math.pow(2, attempt - 1) * 1000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so code further up the subscribing thread
                        // can still see it, then ends the stream with the interruption.
                        Thread.currentThread().interrupt();
                        emitter.onError(ie);
                        return;
                    }
                }
            }
        }
        
        // Reached only when every attempt threw; the last cause is passed on to the subscriber.
        emitter.onError(new RuntimeException("All streaming retry attempts failed", lastException));
    }
    
    /**
     * Use SDK streaming if available, otherwise chunked fallback streaming
     */
    private void executeIndustryStandardStreaming(String prompt, FlowableEmitter<String> emitter) {
        // Picks the SDK token stream or the chunked non-streaming answer according to
        // isStreamingApiAvailable. Both receive the instance-wide maxRetries field.
        try {
            // Check if real streaming is available
            if (isStreamingApiAvailable()) {
                logger.info("Real streaming API available - using true token-by-token streaming");
                executeRealStreaming(prompt, emitter, maxRetries);
            } else {
                logger.info("Using industry-standard intelligent streaming (real streaming coming soon)");
                executeIntelligentFallbackStreaming(prompt, emitter, maxRetries);
            }
            
        } catch (Exception e) {
            logger.error("Industry-standard streaming failed: " + e.getMessage());
            // Wrapping lets executeStreamingWithRetry count this as a failed attempt and try
            // again.
            throw new RuntimeException("Industry-standard streaming execution failed", e);
        }
    }
    
    /**
     * Check if real streaming API is available
     */
    private boolean isStreamingApiAvailable() {
        // Makes no request. It reports availability when the client exists, init succeeded and the
        // streamingEnabled setting is on.
        try {
            // Requires an initialized client and streaming enabled in configuration
            if (client == null || !isInitialized || !streamingEnabled) {
                return false;
            }
            
            logger.info("Streaming API check: Real Google GenAI streaming API is available");
            return true;
        } catch (Exception e) {
            logger.error("Error checking streaming API availability: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Execute real streaming using Google GenAI streaming API
     */
    private void executeRealStreaming(String prompt, FlowableEmitter<String> emitter, int maxRetries) {
        // Stays false through skipped null, non-text and blank chunks. A stream that yields only
        // those still reaches the non-streaming fallback if it later fails.
        boolean emittedAny = false;
        try {
            logger.info("Using REAL Google GenAI streaming API for true token-by-token delivery");
            
            try {
                // Use Google GenAI streaming API for real streaming
                Object responseStream = client.models.generateContentStream(modelName, prompt, null);
                
                // The result is typed as Object and checked at run time. Only an Iterable is
                // consumed; a null or any other type becomes an exception that leads to the
                // fallback.
                if (responseStream == null) {
                    throw new IllegalStateException("Streaming response is null from Google GenAI API");
                }
                
                // Process streaming response
                if (responseStream instanceof Iterable) {
                    Iterable<?> iterable = (Iterable<?>) responseStream;
                    
                    for (Object response : iterable) {
                        try {
                            // Checked before each chunk. Breaking out of the loop still falls
                            // through to onComplete below.
                            if (emitter.isCancelled()) {
                                logger.info("Streaming cancelled by client, stopping processing");
                                break;
                            }
                            
                            // Validate response
                            if (response == null) {
                            logger.info("Received null response from streaming API, skipping");
                                continue;
                            }
                            
                            // Handle different response types safely
                            String text = null;
                            // Only GenerateContentResponse elements supply text here. Any other
                            // element type, or a failure inside text(), skips that one chunk
                            // instead of ending the stream.
                            try {
                                if (response instanceof GenerateContentResponse) {
                                    GenerateContentResponse genResponse = (GenerateContentResponse) response;
                                    text = genResponse.text();
                                } else {
                                    logger.info("Unexpected response type: " + response.getClass().getSimpleName());
                                    continue;
                                }
                            } catch (Exception textEx) {
                                logger.error("Failed to extract text from response: " + textEx.getMessage());
                                continue;
                            }
                            
                            // Emit real streaming chunk
                            if (text != null && !text.trim().isEmpty()) {
                            emitter.onNext(text);
                            emittedAny = true;
                                logger.info("Real streaming chunk: " + text.length() + " chars");
                            } else {
                                logger.info("Skipping empty text chunk from streaming API");
                            }
                            
                        } catch (Exception chunkEx) {
                            logger.error("Error processing streaming chunk: " + chunkEx.getMessage());
                            // Continue processing other chunks
                        }
                    }
                    
                    // Called after the loop ends for any reason, cancellation included.
                    emitter.onComplete();
                    logger.info("Real Google GenAI streaming completed successfully");
                    return;
                } else {
                    logger.info("Streaming response is not iterable, type: " + responseStream.getClass().getSimpleName());
                    throw new IllegalStateException("Invalid streaming response format from Google GenAI API");
                }
                
            } catch (Exception streamingEx) {
                logger.error("Google GenAI streaming API failed: " + streamingEx.getMessage(), streamingEx);
                // Rethrown so the outer handler can choose between completing the stream and
                // falling back.
                throw streamingEx;
            }
            
        } catch (Exception e) {
            // Once any text has gone out, a new request would repeat it, so the stream is
            // completed with what it has.
            if (emittedAny) {
                if (!emitter.isCancelled()) emitter.onComplete();
                return;
            }
            // Any other failure, including a result that is not iterable, leads to a separate
            // non-streaming request whose answer is emitted in chunks.
            logger.error("Real streaming failed, falling back to intelligent streaming: " + e.getMessage(), e);
            executeIntelligentFallbackStreaming(prompt, emitter, maxRetries);
        }
    }
    
    /**
     * Generate the full response, then emit it in sentence/word chunks with short delays
     */
    private void executeIntelligentFallbackStreaming(String prompt, FlowableEmitter<String> emitter, int maxRetries) {
        // Makes one blocking generateContent call with retries, splits the answer with
        // createIntelligentChunks, and emits each chunk followed by a pause of 10 to 34 ms from
        // calculateNaturalDelay. A null response or null text counts as a failed attempt. Any
        // failure before the first chunk ends the stream with onError; a failure while emitting
        // skips only that chunk.
        try {
            logger.info("Falling back to intelligent streaming for reliability");
            
            // Generate response using Google GenAI with retry logic
            String fullResponse = executeWithRetry(() -> {
                try {
                    GenerateContentResponse response = client.models.generateContent(modelName, prompt, null);
                    if (response == null || response.text() == null) {
                        throw new IllegalStateException("Empty response from Google GenAI API");
                    }
                    return response.text();
                } catch (Exception e) {
                    logger.error("API call failed during fallback: " + e.getMessage());
                    throw e;
                }
            }, maxRetries);
            
            // A null text was already rejected inside the lambda. This adds the blank check, which
            // ends the stream with onError without another attempt.
            if (fullResponse == null || fullResponse.trim().isEmpty()) {
                throw new IllegalStateException("Fallback streaming generated empty response");
            }
            
            List<String> chunks = createIntelligentChunks(fullResponse);
            
            if (chunks.isEmpty()) {
                throw new IllegalStateException("No chunks generated from fallback response");
            }
            
            logger.info("Fallback streaming " + chunks.size() + " intelligent chunks for reliability");
            
            // Stream chunks with natural timing
            for (String chunk : chunks) {
                try {
                    if (emitter.isCancelled()) {
                        logger.info("Fallback streaming cancelled by client");
                        break;
                    }
                    
                    // Validate and emit chunk
                    if (chunk != null && !chunk.trim().isEmpty()) {
                        emitter.onNext(chunk);
                        
                        // Natural timing for fallback streaming
                        long delay = calculateNaturalDelay(chunk);
                        // A pause follows every emitted chunk, the last one included; skipped
                        // blank chunks add no pause.
                        Thread.sleep(delay);
                    }
                    
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    logger.error("Fallback streaming interrupted");
                    break;
                } catch (Exception e) {
                    logger.error("Error in fallback streaming: " + e.getMessage());
                    // Continue with other chunks
                }
            }
            
            // Runs after cancellation as well as after the last chunk.
            emitter.onComplete();
            logger.info("Fallback streaming completed successfully for reliability");
            
        } catch (Exception e) {
            logger.error("Fallback streaming failed: " + e.getMessage(), e);
            // Wrapped so the subscriber sees one message for the whole SDK path, with the
            // underlying cause attached.
            emitter.onError(new RuntimeException("Both real streaming and fallback streaming failed", e));
        }
    }
    
    /**
     * Build prompt with context
     */
    private String buildPromptWithContext(String prompt, List<String> context) {
        // Layout is the system prompt, a blank line, the USER QUESTION block, and then a RELEVANT
        // CONTEXT block whose entries are numbered from 1. With two context strings the headers
        // read "--- CONTEXT 1 ---" and "--- CONTEXT 2 ---". A null or empty list leaves out the
        // context header entirely, and a null entry is appended as the text "null".
        StringBuilder fullPrompt = new StringBuilder();
        
        // System prompt for yCrash Buddy AI assistant
        fullPrompt.append(PromptTemplates.buildChatSystemPrompt()).append("\n\n");
        
        fullPrompt.append("=== USER QUESTION ===\n");
        fullPrompt.append(prompt).append("\n\n");
        
        if (context != null && !context.isEmpty()) {
            fullPrompt.append("=== RELEVANT CONTEXT ===\n");
            for (int i = 0; i < context.size(); i++) {
                fullPrompt.append("--- CONTEXT ").append(i + 1).append(" ---\n");
                fullPrompt.append(context.get(i)).append("\n\n");
            }
        }
        
        return fullPrompt.toString();
    }
    
    /**
     * Build enhanced prompt for SDK streaming with context and conversation history
     */
    private String buildEnhancedPrompt(String prompt, String context, String conversationHistory) {
        // Order is the system prompt, conversation history, context, the question, and then an
        // INSTRUCTIONS block built from the question. History and context appear only when
        // StringUtil.isValid accepts them; the question and instructions are always present.
        StringBuilder enhancedPrompt = new StringBuilder();
        
        enhancedPrompt.append(PromptTemplates.buildChatSystemPrompt()).append("\n\n");

        // Add conversation history if available
        if (StringUtil.isValid(conversationHistory)) {
            enhancedPrompt.append("=== CONVERSATION HISTORY ===\n");
            enhancedPrompt.append(conversationHistory).append("\n\n");
        }
        
        // Add context if available with instructions to use it
        if (StringUtil.isValid(context)) {
            enhancedPrompt.append("=== PROVIDED CONTEXT ===\n");
            enhancedPrompt.append("You have been provided with context below. ");
            enhancedPrompt.append("You MUST examine it carefully and use relevant information in your response.\n\n");
            enhancedPrompt.append(context).append("\n\n");
        }
        
        // Add current user question
        enhancedPrompt.append("=== USER QUESTION ===\n");
        enhancedPrompt.append(prompt).append("\n\n");
        
        // Add dynamic style instructions
        enhancedPrompt.append("=== INSTRUCTIONS ===\n");
        enhancedPrompt.append(PromptTemplates.buildDynamicInstructionBlock(prompt)).append("\n\n");
        
        return enhancedPrompt.toString();
    }
    
    /**
     * Build system prompt for yCrash Buddy AI assistant
     */
    private String buildSystemPrompt() {
        // Calls systemPrompt(), a different PromptTemplates method from the
        // buildChatSystemPrompt() that the prompt builders above use.
        return PromptTemplates.systemPrompt();
    }
    
    /**
     * Execute with exponential-backoff retry
     */
    private <T> T executeWithRetry(Supplier<T> operation, int maxRetries) throws Exception {
        // Returns the first successful result, so a null result is returned as it is and not
        // retried. Between failures it sleeps 2^(attempt-1) seconds, and an InterruptedException
        // from that sleep propagates at once. After the last failure the latest exception is
        // wrapped. A maxRetries of zero or less makes no attempt and throws with a null cause.
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                return operation.get();
            } catch (Exception e) {
                lastException = e;
                logger.info("Attempt " + attempt + " failed: " + e.getMessage());
                
                if (attempt < maxRetries) {
                    // The cast applies to the Math.pow result before the multiplication, giving
                    // 1000, 2000 and 4000 ms for attempts 1, 2 and 3.
                    long delay = (long) Math.pow(2, attempt - 1) * 1000;
                    Thread.sleep(delay);
                }
            }
        }
        
        throw new RuntimeException("All retry attempts failed", lastException);
    }
    
    /**
     * Create intelligent chunks based on sentences and phrases
     */
    private List<String> createIntelligentChunks(String text) {
        // Splits after '.', '!' or '?' wherever whitespace follows. The split consumes that
        // whitespace, and every chunk gets one space instead, whatever break the text had.
        // Example: "Done. Next step!" gives "Done. " and "Next step! ", so line breaks after
        // punctuation are lost.
        List<String> chunks = new ArrayList<>();
        
        if (text == null || text.trim().isEmpty()) {
            return chunks;
        }
        
        // Split by sentences first
        String[] sentences = text.split("(?<=[.!?])\\s+");
        
        for (String sentence : sentences) {
            if (!sentence.trim().isEmpty()) {
                // Further split long sentences
                if (sentence.length() > 100) {
                    String[] words = sentence.split("\\s+");
                    StringBuilder currentChunk = new StringBuilder();
                    
                    for (String word : words) {
                        if (currentChunk.length() + word.length() > 50 && currentChunk.length() > 0) {
                            chunks.add(currentChunk.toString().trim() + " ");
                            currentChunk = new StringBuilder();
                        }
                        currentChunk.append(word).append(" ");
                    }
                    
                    if (currentChunk.length() > 0) {
                        chunks.add(currentChunk.toString().trim() + " ");
                    }
                } else {
                    chunks.add(sentence.trim() + " ");
                }
            }
        }
        
        return chunks;
    }
    
    /**
     * Calculate natural delay for streaming simulation
     */
    private long calculateNaturalDelay(String chunk) {
        // Base delay - represents time to generate each chunk
        long baseDelay = 15;
        
        // Add variation based on chunk type
        if (chunk.length() < 20) {
            // Chunk length sets the base: 10 ms under 20 characters, 25 ms over 100 characters,
            // otherwise 15 ms. A random 0 to 9 ms is added, so a 30-character chunk waits 15 to 24
            // ms.
            baseDelay = 10; // Faster for short chunks
        } else if (chunk.length() > 100) {
            baseDelay = 25; // Slightly slower for longer chunks
        }
        
        // Add some randomness for natural feeling
        long randomVariation = (long) (Math.random() * 10);
        
        return baseDelay + randomVariation;
    }
    
    /**
     * Shutdown the service gracefully
     */
    public void shutdown() {
        // Shuts down only the pool; it leaves the SDK client and isInitialized unchanged.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        logger.info("Industry-Standard Streaming Gemini Client shutdown completed");
    }
    
    /**
     * Health check
     */
    public boolean isHealthy() {
        // Repeats the init conditions without any network call: init done, client built, and a
        // non-blank key.
        try {
            // Check initialization status and API key
            if (!isInitialized) {
                return false;
            }
            
            return client != null && apiKey != null && !apiKey.trim().isEmpty();
        } catch (Exception e) {
            logger.error("Health check failed - " + ExceptionUtil.getDetails(e));
            return false;
        }
    }
    
    /**
     * Get service statistics
     */

    public String getServiceStats() {
        // Calls isHealthy each time, so the string shows the current state.
        return String.format("IndustryStandardStreamingGeminiLLMClient{model=%s, streaming=%s, healthy=%s, initialized=%s}",
            modelName, streamingEnabled, isHealthy(), isInitialized);
    }
    
    /**
     * Test if the Google GenAI streaming API is properly configured and working
     */
    public boolean testStreamingConnectivity() {
        // Sends a real streaming request with the prompt "Hello", reads the whole stream and
        // counts chunks whose text is non-blank. Returns true when at least one such chunk came
        // back. Returns false on a null or non-Iterable result, when no chunk has usable text, or
        // on any exception.
        try {
            if (!isInitialized || client == null) {
                logger.info("Cannot test streaming: Service not initialized");
                return false;
            }
            
            logger.info("Testing Google GenAI streaming API connectivity");
            
            // Try a simple streaming request
            String testPrompt = "Hello";
            
            Object responseStream = client.models.generateContentStream(modelName, testPrompt, null);
            
            if (responseStream == null) {
                logger.info("Streaming API test failed: Null response stream");
                return false;
            }
            
            // Check if it's iterable and has at least one chunk
            if (responseStream instanceof Iterable) {
                Iterable<?> iterable = (Iterable<?>) responseStream;
                
                int chunkCount = 0;
                for (Object response : iterable) {
                    if (response instanceof GenerateContentResponse) {
                        GenerateContentResponse genResponse = (GenerateContentResponse) response;
                        if (genResponse.text() != null && !genResponse.text().trim().isEmpty()) {
                            chunkCount++;
                        }
                    }
                }
                
                if (chunkCount > 0) {
                    logger.info("Streaming API test passed: Received " + chunkCount + " chunks");
                    return true;
                } else {
                    logger.info("Streaming API test failed: No valid chunks received");
                    return false;
                }
            } else {
                logger.info("Streaming API test failed: Response is not iterable");
                return false;
            }
            
        } catch (Exception e) {
            logger.error("Streaming API connectivity test failed: " + e.getMessage(), e);
            return false;
        }
    }

    // =========================================================================================
    // REST API streaming with OkHttp and Gemini native file handling (fileData parts)
    // =========================================================================================

    /**
     * Build Gemini REST API request JSON: one fileData part per resolvable file reference,
     * followed by a single text part holding conversation history, context and the user question.
     */
    private String buildGeminiRequestJson(String userMessage,
                                          List<FileReference> fileRefs,
                                          List<String> context,
                                          String conversationHistory,
                                          long maxOutputTokens,
                                          double temperature) {
        // Produces a single user turn: contents holds one user entry whose parts are the fileData
        // parts followed by one text part, with generationConfig beside it. File parts keep list
        // order and come before the text. Null file entries are skipped. Files whose URI cannot be
        // resolved are logged and left out, but their sizes still count toward the logged total.
        JsonObject request = new JsonObject();
        JsonArray contents = new JsonArray();
        JsonObject content = new JsonObject();
        JsonArray parts = new JsonArray();

        if (fileRefs != null && !fileRefs.isEmpty()) {
            // Debug output for file sizes
            long totalFileSize = 0;
            StringBuilder fileDebugInfo = new StringBuilder();
            fileDebugInfo.append("Building Gemini request with fileData parts:\n");
            
            for (FileReference f : fileRefs) {
                if (f == null) continue;
                
                // Calculate file size in MB for readability
                double fileSizeMB = f.sizeBytes > 0 ? f.sizeBytes / (1024.0 * 1024.0) : 0;
                fileDebugInfo.append(String.format("  - File: %s\n", f.fileName != null ? f.fileName : "unknown"));
                fileDebugInfo.append(String.format("    URI: %s\n", 
                    StringUtil.isValid(f.providerUri) ? f.providerUri : (StringUtil.isValid(f.httpUri) ? f.httpUri : "null")));
                fileDebugInfo.append(String.format("    FileId: %s\n", f.provideFileId != null ? f.provideFileId : "null"));
                fileDebugInfo.append(String.format("    Size: %d bytes (%.2f MB), MIME: %s\n", 
                    f.sizeBytes, fileSizeMB, f.mime != null ? f.mime : "text/plain"));
                
                totalFileSize += f.sizeBytes > 0 ? f.sizeBytes : 0;
                
                // Add file reference to request using best available URI from provider
                String fileReference = resolveToGeminiFileUri(f);
                if (!StringUtil.isValid(fileReference)) {
                    // Cannot reference file without a Gemini file URI; skip with warning
                    logger.warn("Skipping file reference; failed to resolve Gemini file URI for fileId={} providerUri={} httpUri={}",
                            f.provideFileId, f.providerUri, f.httpUri);
                    continue;
                }
                JsonObject fileData = new JsonObject();
                fileData.addProperty("fileUri", fileReference);
                // A missing or invalid MIME type falls back to text/plain, the same default the
                // log line shows.
                fileData.addProperty("mimeType", StringUtil.isValid(f.mime) ? f.mime : "text/plain");
                
                JsonObject part = new JsonObject();
                part.add("fileData", fileData);
                parts.add(part);
            }
            
            double totalMB = totalFileSize > 0 ? totalFileSize / (1024.0 * 1024.0) : 0;
            fileDebugInfo.append(String.format("TOTAL referenced file size: %d bytes (%.2f MB)\n", totalFileSize, totalMB));
            
            logger.info(fileDebugInfo.toString());
            
            // Warn if total size is large (warning only; request is still sent)
            if (totalFileSize > 15 * 1024 * 1024) { // 15MB threshold
                logger.warn("Total referenced file size ({}) is close to Gemini's limit (~20MB). Request may fail if files are too large.", totalFileSize);
            }
        }

        // Build text content with enhanced context prompt
        StringBuilder textPart = new StringBuilder();
        
        // Add conversation history if available
        if (conversationHistory != null && !conversationHistory.trim().isEmpty()) {
            textPart.append("=== CONVERSATION HISTORY ===\n");
            textPart.append(conversationHistory);
            textPart.append("\n\n");
        }
        
        // Each context entry gets its own header. The label comes from the first marker the entry
        // contains, checked in this order: history, report, uploaded file, knowledge base. Without
        // a marker the label is numbered from 1, so the second entry becomes CONTEXT SECTION 2.
        // The entry text itself is appended unchanged.
        if (context != null && !context.isEmpty()) {
            textPart.append("=== PROVIDED CONTEXT ===\n");
            textPart.append("You have been provided with the following context sections.");
            textPart.append("You MUST examine ALL sections and synthesize information from all relevant sources.\n");
            
            // Process multiple context sources - handle both combined and separate sources
            for (int i = 0; i < context.size(); i++) {
                String contextSection = context.get(i);
                String contextLabel = "CONTEXT SECTION " + (i + 1);
                
                // Try to identify the context source type for better labeling
                if (contextSection.contains("=== CONVERSATION HISTORY ===")) {
                    contextLabel = "CONVERSATION HISTORY";
                } else if (contextSection.contains("=== REPORT") || contextSection.contains("Report Context")) {
                    contextLabel = "REPORT CONTEXT";
                } else if (contextSection.contains("=== UPLOADED FILE") || contextSection.contains("File Context")) {
                    contextLabel = "FILE CONTEXT";
                } else if (contextSection.contains("=== RELEVANT KNOWLEDGE BASE") || contextSection.contains("RAG Context")) {
                    contextLabel = "KNOWLEDGE BASE (RAG) CONTEXT";
                }
                
                textPart.append("--- ").append(contextLabel).append(" ---\n");
                textPart.append(contextSection).append("\n\n");
            }
            
            textPart.append("IMPORTANT: Review all context sections above and synthesize information from all relevant sources in your response.\n\n");
        }
        
        textPart.append("=== USER QUESTION ===\n");
        textPart.append(userMessage).append("\n\n");
        
        JsonObject textPartObj = new JsonObject();
        textPartObj.addProperty("text", textPart.toString());
        parts.add(textPartObj);

        content.addProperty("role", "user");
        content.add("parts", parts);
        contents.add(content);
        request.add("contents", contents);

        // Add generation config using resolved model registry max output tokens
        JsonObject generationConfig = new JsonObject();
        // Clamps the cap into 1..Integer.MAX_VALUE before the int cast: 0 or a negative cap
        // becomes 1, and 5,000,000,000 becomes 2,147,483,647.
        long safeMaxOut = Math.max(1, Math.min(maxOutputTokens, Integer.MAX_VALUE));
        generationConfig.addProperty("maxOutputTokens", (int) safeMaxOut);
        generationConfig.addProperty("temperature", temperature);
        request.add("generationConfig", generationConfig);

        return request.toString();
    }

    /**
     * Execute REST streaming with OkHttp and JSON parsing (no SSE headers). Retries while nothing has been emitted.
     */
    private void executeRESTStreamingWithFiles(String payloadJson, FlowableEmitter<String> emitter, int maxRetries) {
        // Posts the payload and reads the body as it arrives. Text goes to the emitter as each
        // text value completes, and the accumulator's flush adds whatever remains at the end.
        // emittedAny carries across attempts, so once text has gone out any later failure
        // completes the stream instead of retrying. Before that, non-2xx replies and other IO
        // errors are retried immediately, up to maxRetries attempts, while timeouts and early EOF
        // end the stream with onError. Only setup errors, such as building the request, are
        // thrown.
        int attempt = 0;
        boolean emittedAny = false;

        // A read timeout of 0 means none, so a long gap between chunks is not an error; the whole
        // call is capped at 10 minutes. OkHttp's own retry on connection failure is off, so only
        // the loop below counts attempts.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .callTimeout(Duration.ofMinutes(10))
                .retryOnConnectionFailure(false)
                .build();

        // Log payload size before sending
        long payloadSizeBytes = payloadJson.getBytes(StandardCharsets.UTF_8).length;
        long payloadSizeKB = payloadSizeBytes / 1024;
        long payloadSizeMB = payloadSizeKB / 1024;
        
        logger.info("Gemini REST API request details:\n" +
            "  - Payload size: {} bytes ({} KB, {} MB)\n" +
            "  - Payload JSON length: {} chars\n" +
            "  - Full payload preview (first 500 chars): {}...", 
            payloadSizeBytes, payloadSizeKB, payloadSizeMB, payloadJson.length(),
            payloadJson.length() > 500 ? payloadJson.substring(0, 500) : payloadJson);

        // Built once and sent again on each attempt; the API key travels in this URL's query
        // string.
        Request req = new Request.Builder()
                .url(GeminiFileUploader.geminiBaseUrl() + "/v1beta/models/" + modelName + ":streamGenerateContent?key=" + apiKey)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payloadJson))
                .build();

        // The post-increment means that with maxRetries 3 the body runs for attempts 1, 2 and 3.
        // Math.max keeps one attempt when maxRetries is zero or less, and the catch below then
        // reports that first failure as final.
        while (attempt++ < Math.max(1, maxRetries)) {
            // A short id per attempt ties that attempt's fragment logs together. Each attempt
            // starts with an empty accumulator, so nothing buffered during a failed attempt
            // carries over.
            String traceId = UUID.randomUUID().toString().substring(0, 8);
            int fragmentIndex = 0;
            GeminiChunkAccumulator accumulator = new GeminiChunkAccumulator(traceId);
            try (Response resp = httpClient.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    // The error body is read in full so it can go into both the exception message
                    // and the log.
                    String err = resp.body() != null ? resp.body().string() : "";
                    
                    // Extra error logging for file size issues
                    if (resp.code() == 400 && err.contains("too large")) {
                        logger.error("Gemini API rejected request due to file size limit:\n" +
                            "  HTTP {}: {}\n" +
                            "  Response: {}\n" +
                            "  This may indicate that the total referenced files exceed Gemini's limit.\n" +
                            "  Consider using analysis results instead of raw file content.",
                            resp.code(), resp.message(), err);
                    }
                    
                    // Thrown inside the try, so the generic catch below treats a non-2xx status as
                    // a retryable failure while nothing has been emitted.
                    throw new IOException("Gemini streaming failed: " + resp.code() + " " + resp.message() + " body=" + err);
                }
                // A response without a body completes the stream with no text.
                if (resp.body() == null) {
                    if (!emitter.isCancelled()) emitter.onComplete();
                    return;
                }
                BufferedSource source = resp.body().source();
                try {
                    Reader reader = new InputStreamReader(source.inputStream(), StandardCharsets.UTF_8);
                    char[] buffer = new char[8192];
                    // Each read takes up to 8192 characters as one fragment; the reader keeps a
                    // character whose bytes arrive in two reads whole. Fragment edges do not line
                    // up with JSON boundaries; the accumulator puts the pieces back together.
                    while (!source.exhausted() && !emitter.isCancelled()) {
                        int charsRead = reader.read(buffer);
                        if (charsRead == -1) {
                            break;
                        }
                        String fragment = new String(buffer, 0, charsRead);
                        if (fragment.isEmpty()) {
                            continue;
                        }
                        // Only the first 25 fragments of each attempt are logged, each one in
                        // full.
                        if (++fragmentIndex <= 25) {
                            logger.info("[GeminiChunk:{}] fragment #{} len={} startsWith=\"{}\"", traceId, fragmentIndex, fragment.length(), fragment);
                        }
                        GeminiParseOutcome outcome = accumulator.offer(fragment);
                        // An incomplete outcome means no full text value is in the buffer yet; the
                        // fragment stays pending for the next read.
                        if (!outcome.complete) {
                            continue;
                        }
                        if (outcome.complete && StringUtil.isValid(outcome.text)) {
                            logger.info("[GeminiChunk:{}] emitting text chunk len={}", traceId, outcome.text.length());
                            emitter.onNext(outcome.text);
                            emittedAny = true;
                        }
                        logger.info("[GeminiChunk:{}] candidate text preview: {}", traceId, outcome.text);
                    }
                } catch (Exception e) {
                    logger.error("Error - " + ExceptionUtil.getDetails(e));
                    // A failed read goes to the handlers below, which complete, retry or fail.
                    throw e;
                } finally {
                    // Runs on every exit from the read loop. Buffered text and any truncation note
                    // are emitted before the stream completes or fails.
                    GeminiParseOutcome finalOutcome = accumulator.flush();
                    // A blank flush result is not emitted. When the output limit was hit and
                    // something was still pending, the result carries the note and is emitted.
                    if (StringUtil.isValid(finalOutcome.text)) {
                        emitter.onNext(finalOutcome.text);
                        emittedAny = true;
                    }
                }
                // onComplete is skipped for a cancelled subscriber.
                if (!emitter.isCancelled()) {
                    emitter.onComplete();
                }
                // Stream ended cleanly; exit loop
                return;
            } catch (InterruptedIOException ix) {
                // Treat interruptions as stream pauses; complete if we already sent data
                if (!emitter.isCancelled()) {
                    // InterruptedIOException covers timeouts such as SocketTimeoutException. These
                    // are never retried: the stream completes if text went out and fails if not.
                    if (emittedAny) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(ix);
                    }
                }
                return;
            } catch (EOFException eof) {
                // Treat EOF mid-stream as soft failure if we emitted something
                if (!emitter.isCancelled()) {
                    // A body that ends early follows the same rule: no retry, completion when text
                    // has been emitted, error otherwise.
                    if (emittedAny) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(eof);
                    }
                }
                return;
            } catch (Exception e) {
                // emittedAny may have been set by the finally block's flush. A failure mid-read
                // whose only output was flushed text therefore still ends in completion.
                if (emittedAny) {
                    // If we've already sent data, complete gracefully
                    if (!emitter.isCancelled()) emitter.onComplete();
                    return;
                }
                // On the last attempt the failure is wrapped and reported; otherwise the loop
                // starts the next attempt at once, with no wait.
                if (attempt >= maxRetries) {
                    if (!emitter.isCancelled()) {
                        emitter.onError(new RuntimeException("All REST streaming attempts failed", e));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Parse streaming response and extract text from JSON chunks
     */
    private void parseStreamingResponse(BufferedSource source, FlowableEmitter<String> emitter) throws IOException {
        // Reads a body line by line as server-sent events, unlike the fragment reader above. Each
        // "data: " line goes into a fresh accumulator, a blank line (the end of an event) flushes
        // it, and "[DONE]" flushes and completes. A body that ends without [DONE] is flushed once
        // more and completed. All other lines are ignored.
        String traceId = UUID.randomUUID().toString().substring(0, 8);
        GeminiChunkAccumulator accumulator = new GeminiChunkAccumulator(traceId);

        String line;
        // Parse SSE events until stream ends or client cancels
        while ((line = source.readUtf8Line()) != null && !emitter.isCancelled()) {
            if (line.startsWith("data: ")) {
                // Six is the length of the "data: " prefix, including the space.
                String dataLine = line.substring(6); // Remove "data: " prefix
                if ("[DONE]".equals(dataLine)) {
                    GeminiParseOutcome leftover = accumulator.flush();
                    if (leftover.complete && StringUtil.isValid(leftover.text)) {
                        emitter.onNext(leftover.text);
                    }
                    emitter.onComplete();
                    return;
                }

                GeminiParseOutcome outcome = accumulator.offer(dataLine);
                if (outcome.complete && StringUtil.isValid(outcome.text)) {
                    emitter.onNext(outcome.text);
                }
            } else if (line.isEmpty()) {
                GeminiParseOutcome outcome = accumulator.flush();
                if (outcome.complete && StringUtil.isValid(outcome.text)) {
                    emitter.onNext(outcome.text);
                }
            }
        }

        // End-of-stream fallback: flush any remaining buffered fragment
        GeminiParseOutcome leftover = accumulator.flush();
        if (leftover.complete && StringUtil.isValid(leftover.text)) {
            emitter.onNext(leftover.text);
        }

        emitter.onComplete();
    }

    /**
     * Parse a Gemini JSON fragment (object or array of objects); incomplete on syntax errors
     */
    private GeminiParseOutcome tryParseGeminiChunk(String json) {
        // Gson parser for one fragment. An array yields text from its first element only, so an
        // array of two response objects returns the first object's text. JsonSyntaxException is
        // reported as incomplete so the caller can wait for more input; other failures return
        // complete with no text, so the fragment is dropped. Blank input is complete with no text.
        // Inside the accumulator, its own method of the same name hides this one.
        if (!StringUtil.isValid(json)) {
            return GeminiParseOutcome.complete(null);
        }
        try {
            JsonElement rootEl = JsonParser.parseString(json);
            JsonObject rootObj = null;
            if (rootEl.isJsonObject()) {
                rootObj = rootEl.getAsJsonObject();
            } else if (rootEl.isJsonArray()) {
                JsonArray arr = rootEl.getAsJsonArray();
                if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                    rootObj = arr.get(0).getAsJsonObject();
                }
            }
            if (rootObj == null) {
                return GeminiParseOutcome.complete(null);
            }
            String text = extractTextFromGeminiObject(rootObj);
            return GeminiParseOutcome.complete(StringUtil.isValid(text) ? text : null);
        } catch (JsonSyntaxException incomplete) {
            return GeminiParseOutcome.incomplete();
        } catch (Exception e) {
            logger.warn("Failed to parse Gemini response JSON fragment: {}", ExceptionUtil.getDetails(e));
            return GeminiParseOutcome.complete(null);
        }
    }

    /**
     * Concatenate text parts of all candidates; null if none
     */
    private String extractTextFromGeminiObject(JsonObject root) {
        // Joins the text parts of every candidate, not only the first, so two candidates give both
        // texts run together. content may be an object or an array of objects; anything else is
        // skipped.
        JsonArray candidates = root.has("candidates") && root.get("candidates").isJsonArray()
                ? root.getAsJsonArray("candidates") : null;
        if (candidates == null || candidates.size() == 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < candidates.size(); i++) {
            JsonElement candEl = candidates.get(i);
            if (!candEl.isJsonObject()) continue;
            JsonObject cand = candEl.getAsJsonObject();
            if (!cand.has("content")) continue;
            JsonElement contentEl = cand.get("content");
            if (contentEl.isJsonObject()) {
                appendTextParts(contentEl.getAsJsonObject(), out);
            } else if (contentEl.isJsonArray()) {
                JsonArray contentArr = contentEl.getAsJsonArray();
                for (JsonElement ce : contentArr) {
                    if (ce != null && ce.isJsonObject()) {
                        appendTextParts(ce.getAsJsonObject(), out);
                    }
                }
            }
        }
        return out.length() > 0 ? out.toString() : null;
    }

    /**
     * Appends each non-empty primitive text value from content.parts, in order. A numeric
     * primitive is read through getAsString, so 5 becomes "5".
     */
    private void appendTextParts(JsonObject content, StringBuilder out) {
        if (content == null || out == null) return;
        if (!content.has("parts") || !content.get("parts").isJsonArray()) return;
        JsonArray parts = content.getAsJsonArray("parts");
        for (JsonElement partEl : parts) {
            if (partEl == null || !partEl.isJsonObject()) continue;
            JsonObject part = partEl.getAsJsonObject();
            if (part.has("text") && part.get("text").isJsonPrimitive()) {
                String text = part.getAsJsonPrimitive("text").getAsString();
                if (text != null && !text.isEmpty()) {
                    out.append(text);
                }
            }
        }
    }

    /**
     * complete says whether the input could be parsed, and text holds what was extracted. text may
     * be null even when complete is true, which means parsed but without text; incomplete() always
     * has null text.
     */
    private static final class GeminiParseOutcome {
        final boolean complete;
        final String text;

        private GeminiParseOutcome(boolean complete, String text) {
            this.complete = complete;
            this.text = text;
        }

        static GeminiParseOutcome incomplete() {
            return new GeminiParseOutcome(false, null);
        }

        static GeminiParseOutcome complete(String text) {
            return new GeminiParseOutcome(true, text);
        }
    }

    /**
     * Holds one attempt's unconsumed response characters. offer appends a fragment, pulls every
     * finished "text" string out with a regular expression and drops the buffer up to the last
     * one. Text is therefore emitted as soon as its closing quote arrives, without waiting for the
     * surrounding JSON to close. flush runs at the end, parses whatever complete JSON remains and
     * adds a note when the output limit was reached.
     */
    private class GeminiChunkAccumulator {
        /**
         * One Jackson mapper per accumulator, used only by flush.
         */
        private final ObjectMapper MAPPER = new ObjectMapper();
        private final String traceId;
        /**
         * Characters received but not yet consumed; offer trims it and flush empties it.
         */
        private final StringBuilder pending = new StringBuilder();
        /**
         * Every text piece returned by offer or flush is also appended here.
         */
        private final StringBuilder accumulatedText = new StringBuilder();
        private int attempts = 0;
        /**
         * Written by extractTextValues and read by trimProcessedBuffer. offer must call them in
         * that order, with no change to pending in between.
         */
        private int lastProcessedIndex = 0; // Track position in pending buffer to avoid reprocessing
        /**
         * Set once a fragment containing both a finishReason key and MAX_TOKENS is seen, and never
         * cleared.
         */
        private boolean maxTokensHit = false;

        GeminiChunkAccumulator(String traceId) {
            this.traceId = traceId;
        }

        /**
         * Returns complete with the joined new text when at least one full value arrived, and
         * incomplete otherwise. Example: the fragments {"text": "Hel and lo"} give incomplete,
         * then complete with "Hello", because the value only matches once its closing quote is in
         * the buffer.
         */
        GeminiParseOutcome offer(String fragment) {
            if (!StringUtil.isValid(fragment)) {
                return GeminiParseOutcome.incomplete();
            }

            pending.append(fragment);

            // Detect MAX_TOKENS finish reason early
            if (!maxTokensHit && fragment.contains("\"finishReason\"") && fragment.contains("MAX_TOKENS")) {
                maxTokensHit = true;
            }

            // Extract text directly from pending buffer (before structural parsing)
            List<String> texts = extractTextValues(pending);
            // With no new value, the fragment stays buffered and nothing is trimmed.
            if (texts.isEmpty()) {
                return GeminiParseOutcome.incomplete();
            }
            StringBuilder emitted = new StringBuilder();
            for (String t : texts) {
                emitted.append(t);
                accumulatedText.append(t);
            }
            // Trim processed portion from front of pending to keep buffer small
            trimProcessedBuffer(pending);
            return emitted.length() > 0 ? GeminiParseOutcome.complete(emitted.toString()) : GeminiParseOutcome.incomplete();
        }

        /**
         * Called when the body ends or a read fails. Complete JSON objects, or one top-level
         * array, left in pending are parsed with Jackson and their text is collected; a parse
         * failure is logged and that object skipped. pending is then cleared, so incomplete JSON
         * is discarded. If the output limit was hit, the note is appended and returned as complete
         * even without other text. An empty buffer returns incomplete at once, before the note can
         * be added.
         */
        public GeminiParseOutcome flush() {
            if (pending.length() == 0) {
                return GeminiParseOutcome.incomplete();
            }

            List<String> completeObjects = extractCompleteJsonObjects(pending);
            StringBuilder text = new StringBuilder();
            for (String json : completeObjects) {
                try {
                    // Resolves to the accumulator's own Jackson-based method, which throws on bad
                    // JSON, not the outer Gson one.
                    GeminiParseOutcome outcome = tryParseGeminiChunk(json);
                    if (outcome.complete && StringUtil.isValid(outcome.text)) {
                        text.append(outcome.text);
                        accumulatedText.append(outcome.text);
                    }
                } catch (Exception e) {
                    logger.warn("[GeminiChunk:{}] Skipping invalid fragment during flush: {}", traceId, e.toString());
                }
            }

            pending.setLength(0); // clear any remaining fragments

            // If we hit max tokens at any point during streaming, append a user-friendly suggestion
            if (maxTokensHit) {
                text.append("\n\n<strong>Note:</strong> The yCrash Buddy stopped because it reached its maximum output length. ")
                    .append("If you need more details, ask a follow-up question focusing on a specific area (for example, the report context or the uploaded file).\n");
                return GeminiParseOutcome.complete(text.toString());
            }

            return text.length() > 0 ? GeminiParseOutcome.complete(text.toString()) : GeminiParseOutcome.incomplete();
        }

        /**
         * Extract zero or more complete JSON objects/arrays from the buffer using a stack/brace-balance approach.
         * This tolerates concatenated objects without commas (e.g. {...}{...} ) and strips them out of the buffer.
         */
        private List<String> extractCompleteJsonObjects(StringBuilder buffer) {
            // Depth counters track braces and brackets only outside strings. After a finished
            // object, the shortened buffer is scanned again by recursion, so each nested call
            // starts at index 0. A top-level array ends the scan after one match. When nothing
            // closes, the buffer is left as it is and an empty list comes back.
            List<String> objects = new ArrayList<>();
            int len = buffer.length();
            int i = 0;
            // Skip leading whitespace or commas
            while (i < len && isWhitespaceOrComma(buffer.charAt(i))) i++;
            boolean inString = false;
            int braceDepth = 0; // { }
            int bracketDepth = 0; // [ ]
            int objStart = -1;
            while (i < len) {
                char c = buffer.charAt(i);
                // Track string state (handle escaped quotes)
                if (c == '"' && !isEscaped(buffer, i)) {
                    inString = !inString;
                }
                if (!inString) {
                    if (c == '{') {
                        if (objStart == -1) objStart = i;
                        braceDepth++;
                    } else if (c == '}') {
                        braceDepth--;
                    } else if (c == '[') {
                        // Start a top-level array if we're outside any object
                        if (objStart == -1 && braceDepth == 0 && bracketDepth == 0) objStart = i;
                        bracketDepth++;
                    } else if (c == ']') {
                        bracketDepth--;
                    }
                }
                // When we return to depth 0 and we had a start, we have a possible complete object/array
                if (objStart != -1 && bracketDepth == 0 && braceDepth == 0) {
                    char startChar = buffer.charAt(objStart);
                    if (startChar == '[') {
                        String json = buffer.substring(objStart, i + 1); // inclusive
                        objects.add(json);
                        // Remove processed portion & trailing whitespace/commas
                        int removeUntil = i + 1;
                        while (removeUntil < buffer.length() && isWhitespaceOrComma(buffer.charAt(removeUntil))) removeUntil++;
                        buffer.delete(0, removeUntil);
                        return objects; // done (only one top-level array expected)
                    } else if (startChar == '{') {
                        // Finished an object
                        if (braceDepth == 0) {
                            String json = buffer.substring(objStart, i + 1);
                            objects.add(json);
                            // Remove processed portion & trailing whitespace/commas
                            int removeUntil = i + 1;
                            while (removeUntil < buffer.length() && isWhitespaceOrComma(buffer.charAt(removeUntil))) removeUntil++;
                            buffer.delete(0, removeUntil);
                            // Recursively scan the remainder to find additional objects in a single call
                            objects.addAll(extractCompleteJsonObjects(buffer));
                            return objects;
                        }
                    }
                }
                i++;
            }
            return objects; // incomplete; keep buffer as-is
        }

        private boolean isWhitespaceOrComma(char c) { return c == ',' || Character.isWhitespace(c); }

        /**
         * Counts the backslashes directly before pos. After one backslash the quote is escaped.
         * After two, the backslashes escape each other and the quote is real.
         */
        private boolean isEscaped(StringBuilder sb, int pos) {
            // Count preceding backslashes
            int backslashes = 0;
            for (int i = pos - 1; i >= 0 && sb.charAt(i) == '\\'; i--) backslashes++;
            return (backslashes % 2) == 1; // odd => escaped
        }

        /**
         * Jackson parse of one complete JSON value. Text is collected from every array element,
         * whereas the outer Gson version reads only the first. Empty text gives incomplete.
         * Jackson's parse errors are IOExceptions, so they leave through the throws clause and
         * flush logs and skips them.
         */
        private GeminiParseOutcome tryParseGeminiChunk(String json) throws Exception {
            try {
                JsonNode root = MAPPER.readTree(json);
                if (root == null) return GeminiParseOutcome.incomplete();
                StringBuilder sb = new StringBuilder();
                if (root.isArray()) {
                    for (JsonNode node : root) {
                        appendTextFromNode(node, sb);
                    }
                } else {
                    // Single object
                    appendTextFromNode(root, sb);
                }
                String text = sb.toString();
                return text.isEmpty() ? GeminiParseOutcome.incomplete() : GeminiParseOutcome.complete(text);
            } catch (JsonParseException jpe) {
                // Preserve original exception for the caller
                throw jpe;
            }
        }

        /**
         * path() returns a missing node instead of null, so the chained lookups need no null
         * checks, and a node without a candidates array adds nothing. Only textual text nodes are
         * taken, so a numeric text value is ignored, unlike in appendTextParts.
         */
        private void appendTextFromNode(JsonNode node, StringBuilder sb) {
            try {
                JsonNode candidates = node.path("candidates");
                if (!candidates.isArray()) return;
                for (JsonNode cand : candidates) {
                    JsonNode parts = cand.path("content").path("parts");
                    if (parts.isArray()) {
                        for (JsonNode part : parts) {
                            JsonNode textNode = part.path("text");
                            if (textNode.isTextual()) {
                                sb.append(textNode.asText());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.debug("[GeminiChunk:{}] appendTextFromNode failure: {}", traceId, e.toString());
            }
        }

        /**
         * Group 1 is the raw, still-escaped content of a "text" string value. A match needs the
         * closing quote, so a value cut off at the end of a fragment is only picked up once the
         * rest arrives. Any key named "text" matches, at any nesting depth. Runs of plain characters
         * between escapes are matched in one step, so a long value does not exhaust the stack.
         */
        private final Pattern TEXT_PATTERN = Pattern.compile("\"text\"\\s*:\\s*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"", Pattern.DOTALL);
        
        /**
         * Extract all "text":"..." values from the pending buffer.
         * Sets lastProcessedIndex to the end of the last match.
         */
        private List<String> extractTextValues(StringBuilder buffer) {
            List<String> texts = new ArrayList<>();
            Matcher m = TEXT_PATTERN.matcher(buffer);
            int lastEnd = 0;
            while (m.find()) {
                int matchEnd = m.end();
                // Escapes are undone in two steps: unescape handles quote, backslash, n, r and t,
                // then decodeUnicodeEscapes turns each backslash-u sequence into its character.
                String raw = unescape(m.group(1));
                texts.add(decodeUnicodeEscapes(raw));
                lastEnd = matchEnd;
            }
            // Update last processed index to the end of the last match
            lastProcessedIndex = lastEnd;
            return texts;
        }
        
        /**
         * Trim processed text values from the pending buffer to keep it small.
         */
        private void trimProcessedBuffer(StringBuilder buffer) {
            // Everything up to the end of the last match goes, even the whole buffer, so no value is
            // matched twice. The unmatched tail stays in place so a value that is still open can
            // complete.
            if (lastProcessedIndex > 0 && lastProcessedIndex <= buffer.length()) {
                // Remove everything before lastProcessedIndex
                buffer.delete(0, lastProcessedIndex);
            }
        }

        /**
         * Current size of the unconsumed buffer.
         */
        int pendingLength() { return pending.length(); }
    }

    /**
     * Matches a backslash followed by a quote, backslash, n, r or t. Other escapes, such as
     * backslash-u or backslash-slash, do not match and stay as written.
     */
    private static final Pattern ESCAPE_PATTERN = Pattern.compile("\\\\([\"\\\\nrt])");
    /**
     * Replaces matches in one left-to-right pass, so an escaped backslash is consumed before the
     * next character is examined. For example, backslash-quote becomes a quote, and two
     * backslashes followed by n become one backslash and a plain n, not a newline.
     */
    private static String unescape(String s) {
        // Minimal JSON unescape for simple text values
        Matcher m = ESCAPE_PATTERN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            char c = m.group(1).charAt(0);
            String replacement;
            switch (c) {
                case '"': replacement = "\""; break;
                case '\\': replacement = "\\"; break;
                case 'n': replacement = "\n"; break;
                case 'r': replacement = "\r"; break;
                case 't': replacement = "\t"; break;
                default: replacement = m.group(0); break; // unknown, keep
            }
            // quoteReplacement is needed because a backslash or dollar sign in a replacement would
            // otherwise be read as an escape or a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Turns each backslash-u followed by four hex digits into one char; a sequence that is cut
     * short or contains a non-hex digit is copied as it is. Each escape gives one UTF-16 unit, so
     * a surrogate pair written as two escapes becomes the two halves of one character. Example:
     * backslash-u0041 becomes A.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text == null || text.indexOf("\\u") < 0) {
            return text;
        }
        int len = text.length();
        StringBuilder out = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // The escape spans i to i + 5, so i + 5 < len ensures all four digits are present.
            if (c == '\\' && i + 5 < len && text.charAt(i + 1) == 'u') {
                int value = 0;
                boolean valid = true;
                for (int j = 2; j < 6; j++) {
                    int digit = Character.digit(text.charAt(i + j), 16);
                    if (digit < 0) {
                        valid = false;
                        break;
                    }
                    // Shifts in one hex digit at a time; four digits give at most 0xFFFF, which
                    // fits in a char.
                    value = (value << 4) + digit;
                }
                if (valid) {
                    out.append((char) value);
                    i += 5;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Quote and escape a string as a JSON string literal ("null" for null)
     */
    private String toJsonString(String s) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. Example: a"b becomes "a\"b". Tabs and other control characters
        // are left unescaped.
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * Resolve a usable Gemini file URI from a FileReference, querying the Gemini files API if needed.
     */
    private String resolveToGeminiFileUri(FileReference ref) {
        // Tries sources in order: a provider URI outside the generativelanguage-files storage
        // prefix, then the HTTP URI, and only then a lookup in the files API. Any non-2xx reply,
        // missing body, parse error or missing field returns null, and the caller then leaves the
        // file out of the request.
        if (ref == null) {
            return null;
        }
        if (StringUtil.isValid(ref.providerUri) && !ref.providerUri.startsWith("gs://generativelanguage-files/")) {
            return ref.providerUri;
        }
        if (StringUtil.isValid(ref.httpUri)) {
            return ref.httpUri;
        }
        String resource = null;
        if (StringUtil.isValid(ref.provideFileId)) {
            // The prefix is added only when missing, so the ids abc and files/abc both give
            // files/abc.
            resource = ref.provideFileId.startsWith("files/") ? ref.provideFileId : "files/" + ref.provideFileId;
        } else if (StringUtil.isValid(ref.providerUri) && ref.providerUri.contains("/files/")) {
            // Adding 1 to indexOf skips the leading slash, so the resource starts at files/ and
            // keeps everything after it.
            resource = ref.providerUri.substring(ref.providerUri.indexOf("/files/") + 1);
        }
        if (!StringUtil.isValid(resource)) {
            return null;
        }
        // Query Gemini for the file's gcsUri / uri
        String url = GeminiFileUploader.geminiBaseUrl() + "/v1beta/" + resource + "?key=" + apiKey;
        Request req = new Request.Builder().url(url).get().build();
        // Each lookup builds a new OkHttpClient with default timeouts and blocks the subscribing
        // thread while the request payload is being built.
        try (Response resp = new OkHttpClient().newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                return null;
            }
            JsonObject parsed = JsonParser.parseString(resp.body().string()).getAsJsonObject();
            // Field preference is top-level gcsUri, then fileData.gcsUri, then uri. The first
            // valid one wins, and null comes back if none is valid.
            String gcsUri = GeminiFileUploader.readJsonString(parsed, "gcsUri");
            if (!StringUtil.isValid(gcsUri)) {
                gcsUri = GeminiFileUploader.readJsonString(parsed, "fileData", "gcsUri");
            }
            if (!StringUtil.isValid(gcsUri)) {
                gcsUri = GeminiFileUploader.readJsonString(parsed, "uri");
            }
            return gcsUri;
        } catch (Exception ex) {
            logger.warn("Failed to resolve Gemini file URI for {}: {}", resource, ExceptionUtil.getDetails(ex));
            return null;
        }
    }
}
