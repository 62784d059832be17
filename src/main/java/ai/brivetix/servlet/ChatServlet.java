/*
 * Serves the assistant's POST endpoints, sending each request by its path info to upload, analyze
 * or chat. The factory is built once in init, and the detector and analysis service are fields, so
 * all of these are shared by concurrent requests. chat gathers the message, history, file
 * references and the session context, checks them against the model's token budget, then streams
 * the model's text straight into the response. Errors before output are sent as JSON through
 * ResponseUtil; once streaming has started, later errors are only logged.
 */
package ai.brivetix.servlet;

import ai.brivetix.analysis.AnalysisResult;
import ai.brivetix.analysis.FileAnalysisRequest;
import ai.brivetix.analysis.FileTypeDetector;
import ai.brivetix.analysis.LogAnalysisService;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.context.BriveTixContext;
import ai.brivetix.context.BriveTixContextRegistry;
import ai.brivetix.dto.FileReference;
import ai.brivetix.dto.FileUploadResult;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.llm.DefaultTokenLimitService;
import ai.brivetix.llm.StreamingLLMClient;
import ai.brivetix.llm.ValidationResult;
import ai.brivetix.util.ResponseUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The assistant's chat API: POST /ai/upload (multipart files for the chat), /ai/analyze (one
 * multipart file analysed by this server's endpoints) and /ai/chat (a streamed answer).
 */
public class ChatServlet extends HttpServlet {

    private static final Logger logger = LogManager.getLogger(ChatServlet.class);
    private static final Gson gson = new Gson();
    /**
     * Two minutes, passed to the uploader for each file.
     */
    private static final long PER_FILE_TIMEOUT_MS = 120_000L;

    private YCrashBuddyServiceFactory factory;
    private final FileTypeDetector fileTypeDetector = new FileTypeDetector();
    private final LogAnalysisService logAnalysisService = new LogAnalysisService();

    @Override
    public void init() throws ServletException {
        factory = new YCrashBuddyServiceFactory(new YCrashBuddyConfig());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A request to the servlet root has no path info; it becomes "", which matches no case and
        // gets a 404.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        switch (path) {
            case "/upload":
                upload(req, resp);
                break;
            case "/analyze":
                analyze(req, resp);
                break;
            case "/chat":
                chat(req, resp);
                break;
            default:
                ResponseUtil.writeJsonError(resp, 404, "NOT_FOUND", "No such endpoint: " + path);
        }
    }

    private void upload(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileUploadResult result;
        try {
            result = factory.getFileUploader().upload(req, PER_FILE_TIMEOUT_MS);
        } catch (Exception e) {
            // Any uploader exception, whether a bad multipart request or a limit, becomes a 400
            // with the exception's message; failures of single files come back inside the result
            // instead.
            ResponseUtil.writeJsonError(resp, 400, "UPLOAD_REJECTED", e.getMessage());
            return;
        }
        writeJson(resp, result);
    }

    private void analyze(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Part file;
        try {
            file = req.getPart("file");
        } catch (Exception e) {
            logger.error("Failed to read the file part - " + ExceptionUtil.getDetails(e));
            // A request that cannot be read as multipart is treated like one without a file part,
            // so both get the same 400.
            file = null;
        }
        if (file == null) {
            ResponseUtil.writeJsonError(resp, 400, "BAD_REQUEST", "A multipart request with a 'file' part is required");
            return;
        }
        byte[] content;
        try (InputStream in = file.getInputStream()) {
            // The whole part is read into memory, because the detector works on the bytes together
            // with the name and size.
            content = in.readAllBytes();
        }
        FileAnalysisRequest analysisRequest = fileTypeDetector.detectFileTypeAndCompression(
                file.getSubmittedFileName(), file.getSize(), content);
        AnalysisResult result = logAnalysisService.analyzeLogFile(analysisRequest, req);
        writeJson(resp, result);
    }

    private void chat(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonObject body;
        try {
            // Anything that is not a JSON object, including an empty body, ends up in the catch
            // and gets a 400.
            body = JsonParser.parseReader(req.getReader()).getAsJsonObject();
        } catch (Exception e) {
            logger.error("Failed to read the chat request body - " + ExceptionUtil.getDetails(e));
            ResponseUtil.writeJsonError(resp, 400, "BAD_REQUEST", "The body must be a JSON object");
            return;
        }
        // text returns "" for a missing or null field, so an absent message fails this check
        // rather than throwing.
        String message = text(body, "message");
        if (message.trim().isEmpty()) {
            ResponseUtil.writeJsonError(resp, 400, "BAD_REQUEST", "message is required");
            return;
        }
        String history = text(body, "history");
        List<FileReference> fileRefs = new ArrayList<>();
        if (body.has("fileRefs") && body.get("fileRefs").isJsonArray()) {
            // Only a JSON array is read; any other fileRefs value leaves the list empty.
            fileRefs = gson.fromJson(body.get("fileRefs"), new TypeToken<List<FileReference>>() { }.getType());
        }
        // An unknown ctxId, a missing ctxId or no session all give a null context, which
        // contextText turns into "".
        String context = contextText(BriveTixContextRegistry.get(req, text(body, "ctxId")));

        StreamingLLMClient llm = factory.getLlmClient();
        DefaultTokenLimitService limits = factory.getTokenLimitService();
        String model = llm.getModelName();
        // The budget covers the message, context and history joined by newlines, plus the room
        // kept for the model's output; file contents are not counted here.
        ValidationResult budget = limits.validate(model, message + "\n" + context + "\n" + history,
                limits.getMaxOutputTokens(model));
        if (!budget.isValid()) {
            ResponseUtil.writeJsonError(resp, 413, "TOKEN_LIMIT", budget.getMessage());
            return;
        }

        // A one-element array, because the lambdas below cannot assign a local variable but must
        // record whether output has begun.
        boolean[] started = {false};
        try {
            // blockingSubscribe holds this request thread until the stream completes or fails.
            llm.generateStreamingResponseWithHistoryContext(message, context, history, fileRefs).blockingSubscribe(
                    chunk -> {
                        if (!started[0]) {
                            started[0] = true;
                            // Status and content type are set only before the first chunk, since
                            // after the first flush the response is committed.
                            resp.setStatus(200);
                            resp.setContentType("text/plain; charset=UTF-8");
                        }
                        PrintWriter out = resp.getWriter();
                        out.write(chunk);
                        out.flush();
                        // Flushing after every chunk sends text to the client as it arrives
                        // instead of at the end.
                        resp.flushBuffer();
                    },
                    error -> {
                        logger.error("Chat stream failed - " + ExceptionUtil.getDetails(error));
                        // After the first chunk the client has a 200 and partial text, so a
                        // failure can only be logged.
                        if (!started[0]) {
                            ResponseUtil.writeJsonError(resp, 502, "LLM_ERROR", "The AI service failed: " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            logger.error("Chat failed - " + ExceptionUtil.getDetails(e));
            // Also checks isCommitted, since an exception can come after output has begun.
            if (!started[0] && !resp.isCommitted()) {
                ResponseUtil.writeJsonError(resp, 502, "LLM_ERROR", "The AI service failed: " + e.getMessage());
            }
        }
    }

    /**
     * The context's type, application and data as text, "" when there is no context.
     */
    private static String contextText(BriveTixContext ctx) {
        if (ctx == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Context type: ").append(ctx.getType()).append("\n");
        sb.append("Application: ").append(ctx.getAppName()).append("\n");
        for (Map.Entry<String, Object> entry : ctx.getData().entrySet()) {
            // Each data entry becomes its key, a colon and its value on the next line; a
            // stacktrace keeps its own line breaks.
            sb.append(entry.getKey()).append(":\n").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        // Strings come out unquoted, while objects and arrays come out as their JSON text.
        return value == null || value.isJsonNull() ? "" : (value.isJsonPrimitive() ? value.getAsString() : value.toString());
    }

    private static void writeJson(HttpServletResponse resp, Object value) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        // Writes through the output stream with UTF-8 bytes, so the content type set above has to
        // match that encoding.
        resp.getOutputStream().write(gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The extension of a file name without its dot, "" when it has none.
     */
    public String getFileExtension(String fileName) {
        // FilenameUtils.getExtension returns what follows the last dot, so "gc.log.gz" gives "gz";
        // a null name gives "".
        return fileName == null ? "" : FilenameUtils.getExtension(fileName);
    }
}
