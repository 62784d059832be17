/*
 * Carries the outcome of analysing one upload, built only through the three factories, which pick
 * the status and fill just the fields that status uses. The servlet hands an instance to Gson,
 * which reads the private fields directly, so field names become JSON keys and fields a factory
 * left null are left out of the output. There are no getters or setters, and nothing changes an
 * instance after its factory returns.
 */
package ai.brivetix.analysis;

import com.google.gson.JsonElement;

/**
 * Outcome of analysing one upload: SUCCESS with the endpoint's summary and its raw reply, ERROR
 * with the reason (and the endpoint's fault, when it sent one), or UNKNOWN for a file type that
 * cannot be analysed.
 */
public class AnalysisResult {

    public enum Status { SUCCESS, ERROR, UNKNOWN }

    /**
     * The reason and details of a failure that an analysis endpoint reported.
     */
    public static class Fault {
        private final String reason;
        private final String details;

        public Fault(String reason, String details) {
            this.reason = reason;
            this.details = details;
        }
    }

    /**
     * Gson serializes these private fields by reflection, so renaming one changes the JSON key
     * clients see.
     */
    private Status status;
    private LogFileType logType;
    private String fileName;
    private String message;
    private String summary;
    private String details;
    private String recommendations;
    private String severity;
    private String responseId;
    private Fault fault;
    private JsonElement response;

    /**
     * Private, so only the factories below decide which status goes with which fields.
     */
    private AnalysisResult(Status status, LogFileType logType, String fileName) {
        this.status = status;
        this.logType = logType;
        this.fileName = fileName;
    }

    /**
     * The log type is always UNKNOWN here, whatever file was given, and no responseId or fault is
     * set.
     */
    public static AnalysisResult unknown(String fileName, String message) {
        AnalysisResult r = new AnalysisResult(Status.UNKNOWN, LogFileType.UNKNOWN, fileName);
        r.message = message;
        return r;
    }

    /**
     * Leaves summary, details, recommendations, severity and response null; responseId and fault
     * may be null when the endpoint sent none.
     */
    public static AnalysisResult error(LogFileType logType, String fileName, String message, String responseId, Fault fault) {
        AnalysisResult r = new AnalysisResult(Status.ERROR, logType, fileName);
        r.message = message;
        r.responseId = responseId;
        r.fault = fault;
        return r;
    }

    /**
     * Leaves message and fault null; response keeps the endpoint's raw reply as it came.
     */
    public static AnalysisResult success(LogFileType logType, String fileName, String summary, String details,
                                         String recommendations, String severity, JsonElement response) {
        AnalysisResult r = new AnalysisResult(Status.SUCCESS, logType, fileName);
        r.summary = summary;
        r.details = details;
        r.recommendations = recommendations;
        r.severity = severity;
        r.response = response;
        return r;
    }
}
