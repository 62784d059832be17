// Stand-in for the Gemini API server (no network reaches Google here): a small HTTP server on a
// loopback port that serves the calls StreamingGeminiLLMClient, GeminiFileUploader and the
// google-genai SDK make, in Gemini's JSON shapes. Its answers are computed from each request: they
// restate the question and name the context sections and each referenced file, with its size and
// line count. Start: java -cp ... standin.GeminiStandIn <port>, then point GOOGLE_GEMINI_BASE_URL
// at http://127.0.0.1:<port>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeminiStandIn {

    private static final Pattern MODEL_CALL = Pattern.compile("/v1beta/models/([^/:]+):(streamGenerateContent|generateContent)");
    private static final Pattern SECTION = Pattern.compile("(?m)^--- (.+) ---$");

    /** An uploaded file: its resource name, display name, type, bytes and how often it was polled. */
    private static final class StoredFile {
        final String name;
        final String displayName;
        final String mimeType;
        final byte[] content;
        int polls;

        StoredFile(String name, String displayName, String mimeType, byte[] content) {
            this.name = name;
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    /**
     * Uploaded files stay in this map for as long as the server runs, while the Gemini API deletes
     * uploaded files after a time.
     */
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String baseUrl;

    public GeminiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        GeminiStandIn standIn = new GeminiStandIn(Integer.parseInt(args[0]));
        standIn.start();
        System.out.println("Gemini stand-in listening on " + standIn.baseUrl);
    }

    public void start() {
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String key = query(ex, "key");
            if (key == null) {
                key = ex.getRequestHeaders().getFirst("x-goog-api-key");
            }
            // Any non-empty key is accepted here, whereas the Gemini API also rejects a key it
            // does not recognise.
            if (key == null || key.isEmpty()) {
                error(ex, 403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers. Please use API Key or other form of API consumer identity to call this API.");
                return;
            }
            Matcher model = MODEL_CALL.matcher(path);
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload/v1beta/files")) {
                upload(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/v1beta/files/")) {
                getFile(ex, path.substring("/v1beta/".length()));
            } else if ("POST".equals(ex.getRequestMethod()) && model.matches()) {
                generate(ex, model.group(1), model.group(2).startsWith("stream"));
            } else {
                error(ex, 404, "NOT_FOUND", "No such method: " + ex.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 400, "INVALID_ARGUMENT", "Invalid request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    // --- Files API ---

    private void upload(HttpExchange ex) throws IOException {
        // Only a multipart upload is read here, whereas the Gemini API also takes resumable
        // uploads.
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            error(ex, 400, "INVALID_ARGUMENT", "A multipart body is required");
            return;
        }
        String displayName = null;
        byte[] content = null;
        String mimeType = "application/octet-stream";
        for (byte[][] part : multipartParts(ex.getRequestBody().readAllBytes(), b.group(1))) {
            String headers = new String(part[0], StandardCharsets.UTF_8);
            if (headers.contains("name=\"metadata\"")) {
                JsonObject meta = JsonParser.parseString(new String(part[1], StandardCharsets.UTF_8)).getAsJsonObject();
                displayName = meta.getAsJsonObject("file").get("display_name").getAsString();
            } else if (headers.contains("name=\"file\"")) {
                content = part[1];
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                if (ct.find()) {
                    mimeType = ct.group(1).trim();
                }
            }
        }
        if (content == null) {
            error(ex, 400, "INVALID_ARGUMENT", "The upload has no file part");
            return;
        }
        String name = "files/" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        StoredFile file = new StoredFile(name, displayName, mimeType, content);
        files.put(name, file);
        JsonObject out = new JsonObject();
        out.add("file", describe(file, "PROCESSING"));
        json(ex, 200, out.toString());
    }

    private void getFile(HttpExchange ex, String name) throws IOException {
        StoredFile file = files.get(name);
        if (file == null) {
            error(ex, 404, "NOT_FOUND", "File " + name + " does not exist or you do not have permission to access it.");
            return;
        }
        String state;
        synchronized (file) {
            // A file turns ACTIVE on its second poll here, whatever its size or type, while the
            // Gemini API sets ACTIVE when its own processing of the file ends, so the number of
            // polls there varies.
            state = file.polls++ == 0 ? "PROCESSING" : "ACTIVE";
        }
        json(ex, 200, describe(file, state).toString());
    }

    private JsonObject describe(StoredFile file, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("name", file.name);
        o.addProperty("displayName", file.displayName);
        o.addProperty("mimeType", file.mimeType);
        o.addProperty("sizeBytes", String.valueOf(file.content.length));
        o.addProperty("uri", baseUrl + "/v1beta/" + file.name);
        o.addProperty("state", state);
        return o;
    }

    /**
     * The parts of a multipart body, each as {headers, content}.
     */
    private static List<byte[][]> multipartParts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            parts.add(new byte[][] {
                    Arrays.copyOfRange(body, start, headersEnd),
                    Arrays.copyOfRange(body, headersEnd + 4, next - 2)});
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // --- generation ---

    private void generate(HttpExchange ex, String model, boolean stream) throws IOException {
        JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        StringBuilder text = new StringBuilder();
        List<String> fileNotes = new ArrayList<>();
        for (JsonElement content : request.getAsJsonArray("contents")) {
            for (JsonElement partEl : content.getAsJsonObject().getAsJsonArray("parts")) {
                JsonObject part = partEl.getAsJsonObject();
                if (part.has("text")) {
                    text.append(part.get("text").getAsString()).append("\n");
                } else if (part.has("fileData")) {
                    String uri = part.getAsJsonObject("fileData").get("fileUri").getAsString();
                    StoredFile file = files.get(uri.substring(uri.indexOf("files/")));
                    if (file == null) {
                        error(ex, 400, "INVALID_ARGUMENT", "File " + uri + " is not found or not accessible.");
                        return;
                    }
                    long lines = new String(file.content, StandardCharsets.UTF_8).lines().count();
                    fileNotes.add(file.displayName + " (" + file.content.length + " bytes, " + lines + " lines)");
                }
            }
        }
        String answer = answer(text.toString(), fileNotes);
        long maxTokens = Integer.MAX_VALUE;
        if (request.has("generationConfig") && request.getAsJsonObject("generationConfig").has("maxOutputTokens")) {
            maxTokens = request.getAsJsonObject("generationConfig").get("maxOutputTokens").getAsLong();
        }
        String finishReason = "STOP";
        // maxOutputTokens is counted here as four characters per token, so a limit of 10 cuts the
        // answer to 40 characters, while the Gemini API counts the model's own tokens.
        if (answer.length() > maxTokens * 4) {
            answer = answer.substring(0, (int) (maxTokens * 4));
            finishReason = "MAX_TOKENS";
        }
        if (!stream) {
            json(ex, 200, chunk(model, answer, finishReason).toString());
            return;
        }
        List<String> pieces = split(answer);
        boolean sse = "sse".equals(query(ex, "alt"));
        ex.getResponseHeaders().set("Content-Type", sse ? "text/event-stream" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < pieces.size(); i++) {
            String obj = chunk(model, pieces.get(i), i == pieces.size() - 1 ? finishReason : null).toString();
            String piece = sse ? "data: " + obj + "\r\n\r\n" : (i == 0 ? "[" : ",\r\n") + obj;
            out.write(piece.getBytes(StandardCharsets.UTF_8));
            out.flush();
            pause();
        }
        if (!sse) {
            out.write("]".getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    /**
     * The answer to a prompt: the question restated, then the history, context sections and files
     * it came with.
     */
    private static String answer(String prompt, List<String> fileNotes) {
        StringBuilder a = new StringBuilder();
        int q = prompt.lastIndexOf("=== USER QUESTION ===");
        String question = q < 0 ? prompt.trim() : prompt.substring(q + "=== USER QUESTION ===".length()).trim();
        int end = question.indexOf("\n\n===");
        a.append("You asked: ").append(end < 0 ? question : question.substring(0, end).trim()).append("\n");
        if (prompt.contains("=== CONVERSATION HISTORY ===")) {
            a.append("I took the conversation history into account.\n");
        }
        List<String> sections = new ArrayList<>();
        Matcher m = SECTION.matcher(prompt);
        while (m.find()) {
            sections.add(m.group(1));
        }
        if (!sections.isEmpty()) {
            a.append("Context sections: ").append(String.join(", ", sections)).append(".\n");
        }
        if (!fileNotes.isEmpty()) {
            a.append("Files: ").append(String.join(", ", fileNotes)).append(".\n");
        }
        return a.toString();
    }

    /**
     * The answer in about eight pieces of 5 to 40 words, each keeping its white space.
     */
    private static List<String> split(String answer) {
        List<String> pieces = new ArrayList<>();
        long perPiece = Math.min(40, Math.max(5, (answer.split("\\s+").length + 7) / 8));
        Matcher words = Pattern.compile("(?:\\S+\\s*){1," + perPiece + "}").matcher(answer);
        while (words.find()) {
            pieces.add(words.group());
        }
        if (pieces.isEmpty()) {
            pieces.add(answer);
        }
        return pieces;
    }

    /**
     * These responses carry no usageMetadata, unlike Gemini responses, which report token counts
     * there.
     */
    private static JsonObject chunk(String model, String text, String finishReason) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        content.addProperty("role", "model");
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        if (finishReason != null) {
            candidate.addProperty("finishReason", finishReason);
        }
        candidate.addProperty("index", 0);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject out = new JsonObject();
        out.add("candidates", candidates);
        out.addProperty("modelVersion", model);
        return out;
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        err.addProperty("status", status);
        JsonObject out = new JsonObject();
        out.add("error", err);
        json(ex, code, out.toString());
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
