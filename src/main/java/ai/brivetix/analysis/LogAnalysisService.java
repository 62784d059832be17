package ai.brivetix.analysis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a classified upload to this server's own analysis endpoint over HTTP and turns the JSON
 * reply into an AnalysisResult.
 */
public class LogAnalysisService {
    private static final Logger logger = LogManager.getLogger(LogAnalysisService.class);
    private static final Gson gson = new Gson();

    private String apiKey;
    private String baseUrl;
    /**
     * Used only as the connect timeout; the read timeout is fixed separately when the call is
     * made.
     */
    private int timeoutMs = 30000;
    private long maxFileSize;

    public LogAnalysisService() {
    }

    public LogAnalysisService(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Analyze a log file using the appropriate endpoint based on file type
     */
    public AnalysisResult analyzeLogFile(FileAnalysisRequest analysisRequest, HttpServletRequest request) {
        // Never throws: every failure, including size rejection, becomes AnalysisResult.error. An
        // UNKNOWN type returns before the size check, so no network call is made for it.
        try {
            if (!analysisRequest.isValidForAnalysis()) {
                logger.info("File not valid for analysis: " + analysisRequest.getFileName());
                return AnalysisResult.unknown(analysisRequest.getFileName(),
                        "File type not supported for analysis");
            }

            // Validate the file size before analysis
            FileSizeValidationResult fileSizeValidationResult = validateFileSize(analysisRequest, request);
            if (!fileSizeValidationResult.isValid()) {
                // Thrown so the size message reaches the caller through the same error path as
                // transport failures.
                throw new IllegalStateException(fileSizeValidationResult.getMessage());
            }

            // Get the appropriate endpoint URL
            URL endpoint = getAnalysisEndpoint(analysisRequest.getLogType(), request);

            // Get content encoding for compression
            String contentEncoding = analysisRequest.getCompressionType().getContentEncoding();

            // Log the path only, the query carries the API key
            logger.info("Analyzing file: " + analysisRequest.getFileName() +
                    ", type: " + analysisRequest.getLogType() +
                    ", compression: " + analysisRequest.getCompressionType() +
                    ", endpoint: " + endpoint.getPath());

            // Make HTTP POST request with binary stream
            String response = callAnalysisAPI(endpoint, analysisRequest.getInputStream(), contentEncoding);

            // Parse response and create AnalysisResult
            return parseAnalysisResponse(response, analysisRequest.getLogType(),
                    analysisRequest.getFileName());

        } catch (Exception e) {
            logger.error("Failed to analyze log file: " + analysisRequest.getFileName() +
                    ", due to " + ExceptionUtil.getDetails(e));
            return AnalysisResult.error(analysisRequest.getLogType(),
                    analysisRequest.getFileName(),
                    "Analysis failed - " + ExceptionUtil.getDetails(e),
                    null, null);
        }
    }


    /**
     * Get the appropriate analysis endpoint based on file type
     */
    public URL getAnalysisEndpoint(LogFileType logType, HttpServletRequest request) {
        // Builds the URL from the incoming request's local address, port and context path, so the
        // call goes back to the same server instance. UNKNOWN or any other failure surfaces as
        // IllegalArgumentException with a fixed message.
        try {
            String apiKey = getAPIKey(request);
            String endpoint = "";

            switch (logType) {
                case GC_LOG:
                    endpoint = "/analyzeGC";
                    break;
                case THREAD_DUMP:
                    endpoint = "/fastthread-api";
                    break;
                case HEAP_DUMP:
                    endpoint = "/analyze-hd-api";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported log type: " + logType);

            }

            return new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getContextPath() + endpoint + "?apiKey=" + apiKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to build analysis endpoint URL");
        }
    }

    /**
     * Make HTTP POST request to the analysis API with binary stream
     */
    private String callAnalysisAPI(URL url, InputStream is, String contentEncoding) throws IOException {
        // Streams the caller's input in 8KB chunks without closing it. Content-Type is always
        // application/json, and Content-Encoding is added only for a non-empty encoding. The body
        // is returned for any status, read from the error stream outside 2xx, so the parser
        // decides what failed. A failure without a body throws with its status.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeoutMs);
            // 60 * 1000 * 3 = 180000 ms.
            connection.setReadTimeout(60 * 1000 * 3);    // 3 minute timeout
            connection.setRequestProperty("Content-Type", "application/json");
            if (contentEncoding != null && !contentEncoding.isEmpty()) {
                connection.setRequestProperty("Content-Encoding", contentEncoding);
            }

            // Write binary content to request body
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] buffer = new byte[8192]; // 8KB buffer
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }
            // Asked only after the output stream is closed, which completes the request body.
            int responseCode = connection.getResponseCode();
            logger.info("Analysis API response code: " + responseCode);

            // Read response
            InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (inputStream == null) {
                throw new IOException("Analysis API answered HTTP " + responseCode + " with no body");
            }

            try (InputStream responseStream = inputStream) {
                byte[] responseBytes = readAllBytes(responseStream);
                String responseBody = new String(responseBytes, StandardCharsets.UTF_8);
                // Logs at most the first 200 characters of the reply.
                logger.info("Analysis API response body: " + responseBody.substring(0, Math.min(200, responseBody.length())));
                return responseBody;
            }

        } finally {
            connection.disconnect();
        }
    }


    /**
     * Parse the response from analysis API according to actual response format
     */
    public AnalysisResult parseAnalysisResponse(String responseBody, LogFileType logType, String fileName) {
        // A reply is an error only when it has responseId, fault and isSuccess with isSuccess
        // false; any other JSON object is handled as a success. Non-object JSON gives "Invalid
        // response format", and unparsable text lands in the catch.
        try {
            // Parse the JSON response
            JsonElement jsonElement = JsonParser.parseString(responseBody);

            if (!jsonElement.isJsonObject()) {
                return AnalysisResult.error(logType, fileName, "Invalid response format", null, null);
            }

            JsonObject jsonResponse = jsonElement.getAsJsonObject();

            // Check for error response format first
            if (jsonResponse.has("responseId") && jsonResponse.has("fault") && jsonResponse.has("isSuccess")) {
                String responseId = jsonResponse.get("responseId").getAsString();
                boolean isSuccess = jsonResponse.get("isSuccess").getAsBoolean();

                if (!isSuccess && jsonResponse.has("fault")) {
                    JsonObject faultObj = jsonResponse.getAsJsonObject("fault");

                    String reason = faultObj.has("reason") ? faultObj.get("reason").getAsString() : "Unknown error";
                    String details = faultObj.has("details") ? faultObj.get("details").getAsString() : "";

                    AnalysisResult.Fault fault = new AnalysisResult.Fault(reason, details);
                    return AnalysisResult.error(logType, fileName, reason, responseId, fault);
                }
            }

            // Parse successful analysis response
            String logDisplayName = logType.getDisplayName();
            boolean success = jsonResponse != null;

            // Create basic summary based on successful processing
            String summary = logDisplayName + (success ? " analysis completed successfully" : " analysis failed");
            String details = success
                    ? "Detailed analysis results available in JSON format: " + responseBody
                    : logDisplayName + " analysis failed";

            String recommendations = extractJsonField(jsonResponse, "problem", "Review the analysis for specific recommendations");
            // "Problem found" only when isProblem is boolean true or a string equal to "true"
            // ignoring case. An absent or null field means no problem.
            String severity = success && Boolean.parseBoolean(extractJsonField(jsonResponse, "isProblem", "false")) ? "Problem found" : "No problem found";

            logger.info("Successfully parsed analysis response for " + fileName + ": " + summary);

            return AnalysisResult.success(logType, fileName, summary, details, recommendations, severity, jsonElement);

        } catch (Exception e) {
            logger.error("Error parsing analysis response - " + ExceptionUtil.getDetails(e));
            return AnalysisResult.error(logType, fileName, "Failed to parse analysis response: " + e.getMessage(), null, null);
        }
    }

    /**
     * Extract a field from JSON object with fallback value
     */
    private String extractJsonField(JsonObject json, String fieldName, String fallback) {
        // A JSON null counts as absent. Objects and arrays come back as their JSON text.
        if (json.has(fieldName) && !json.get(fieldName).isJsonNull()) {
            JsonElement element = json.get(fieldName);
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            } else {
                return element.toString();
            }
        }
        return fallback;
    }

    /**
     * Helper method to read all bytes from InputStream
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads until end of stream, and each chunk reallocates and recopies everything read so
        // far. An empty stream gives an empty array.
        byte[] buffer = new byte[8192];
        byte[] result = new byte[0];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byte[] newResult = new byte[result.length + bytesRead];
            System.arraycopy(result, 0, newResult, 0, result.length);
            System.arraycopy(buffer, 0, newResult, result.length, bytesRead);
            result = newResult;
        }

        return result;
    }

    /**
     * Heap dumps use the HDS3FormBuilder limits, picked by whether the upload is compressed; other
     * types use the permitted upload size for the request. A size equal to the limit passes. Sizes
     * print in whole MB by integer division, so a file one byte over a 100 MB limit reads "100 MB
     * exceeds ... 100 MB".
     */
    public FileSizeValidationResult validateFileSize(FileAnalysisRequest analysisRequest,
                                                     HttpServletRequest request) {
        try {
            long uploadLimit = 0;
            if (LogFileType.HEAP_DUMP == analysisRequest.getLogType()) {
                uploadLimit = analysisRequest.getCompressionType() == null || !analysisRequest.getCompressionType().isCompressed()
                        ? HDS3FormBuilder.EDITION_LIMIT
                        : HDS3FormBuilder.EDITION_LIMIT_COMPRESSED;
            } else {
                uploadLimit = AppOffering.permittedUploadSize(request);
            }
            long fileSize = analysisRequest.getFileSize();
            if (fileSize > uploadLimit) {
                return FileSizeValidationResult.error(String.format(
                        "Uploaded file size (%,d MB) exceeds the allowed limit of %,d MB.",
                        fileSize / (1024 * 1024),
                        uploadLimit / (1024 * 1024)
                ));
            }
            return FileSizeValidationResult.ok();
        } catch (Exception e) {
            logger.error("Failed to validate the file size - " + ExceptionUtil.getDetails(e));
            return FileSizeValidationResult.error("Unable to validate file size due to an internal error - " + e.getMessage());
        }
    }

    private String getAPIKey(HttpServletRequest request) {
        // Apps other than YC and YCC take the key from the license; those two take it from the
        // request.
        App app = App.getApp();
        if (App.YC != app && App.YCC != app) {
            return APIKeyBuilder.getUserNoFromLicense();
        }

        return YCReceiverServlet.getAPIKey(request);
    }

}
