/*
 * Turns a context request for the yc-buddy page into a registered BriveTixContext id. doGet first
 * picks the reply format with wantsJsonResponse and validates ctxType and appName. For each type
 * it then either reuses an id already registered under the same key (reportSessionKey for reports,
 * filePath#applogErrorId for app-log errors) or builds a context with one of the three private
 * builders and registers it. Replies go out as JSON through sendJsonSuccess or sendJsonError, or
 * else as a redirect or a container error page. getApplogStacktrace is the read side: from the
 * ctxId and ctxType that the redirect URL carries, it fetches the stored stack trace back from the
 * registry.
 */
package ai.brivetix.context;

import ai.brivetix.util.ResponseUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.MapUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import io.logsense.entity.ErrorCount;
import io.logsense.entity.FileError;
import io.logsense.entity.LogSenseAPIResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves an AI context for the yc-buddy page from request parameters and registers it once per
 * key in BriveTixContextRegistry. It then either redirects to yc-buddy.jsp or answers with JSON.
 * Every validation failure is a 400, and an unexpected exception is a 500.
 */
public class BriveTixContextServlet extends HttpServlet {

    private static final Logger logger = LogManager.getLogger(BriveTixContextServlet.class);
    /**
     * One Gson instance is shared by all requests, which is fine because Gson instances are
     * thread-safe; here it only serializes the success map.
     */
    private static final Gson gson = new Gson();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Decided before any validation, so even the earliest 400 follows the caller's chosen
        // format.
        boolean wantsJson = wantsJsonResponse(request);
        String appName = request.getParameter("appName");
        String ctxTypeParam = request.getParameter("ctxType");

        // ctxType is checked before appName, so a request missing both gets the ctxType error.
        if (!StringUtil.isValid(ctxTypeParam)) {
            if (wantsJson) {
                sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing ctxType");
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing ctxType");
            }
            return;
        }

        // resolveContextType returns null for anything that is not an exact constant name, such as
        // "gc_report", so that case gets its own 400 naming the bad value.
        BriveTixContextType ctxType = BriveTixContextType.resolveContextType(ctxTypeParam);
        if (ctxType == null) {
            if (wantsJson) {
                sendJsonError(response, 400, "BAD_REQUEST", "Invalid ctxType: " + ctxTypeParam);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ctxType: " + ctxTypeParam);
            }
            return;
        }

        if (!StringUtil.isValid(appName)) {
            if (wantsJson) {
                sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing appName");
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing appName");
            }
            return;
        }

        try {
            BriveTixContext ctx = null;
            // These start as empty strings rather than null. For APP_LOG_ERROR, reportName and
            // reportSessionKey stay empty and are sent as "" in the JSON success reply.
            String reportSessionKey = "";
            String reportName = "";
            String contextKey = "";
            // Fast path for reports: when both report parameters are present, an id registered
            // earlier under this reportSessionKey is returned without reading the session results
            // again. If either parameter is missing, the switch below sends the matching 400.
            if (ctxType == BriveTixContextType.GC_REPORT || ctxType == BriveTixContextType.FT_REPORT) {
                reportSessionKey = request.getParameter("reportSessionKey");
                reportName = request.getParameter("reportName");
                if (StringUtil.isValid(reportSessionKey) && StringUtil.isValid(reportName)) {
                    String existingCtxId = BriveTixContextRegistry.getCtxIdByReportSessionKey(request, reportSessionKey);
                    if (existingCtxId != null) {
                        if (wantsJson) {
                            sendJsonSuccess(response, existingCtxId, ctxType.name(), reportName, reportSessionKey);
                        } else {
                            StringBuilder redirect = new StringBuilder();
                            // Each value is URL-encoded as UTF-8, so a reportName of "a b&c" is
                            // sent as "a+b%26c" and cannot split the query string.
                            redirect.append(request.getContextPath())
                                    .append("/yc-buddy.jsp?ctxId=")
                                    .append(URLEncoder.encode(existingCtxId, StandardCharsets.UTF_8.name()))
                                    .append("&ctxType=")
                                    .append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()))
                                    .append("&reportName=")
                                    .append(URLEncoder.encode(reportName, StandardCharsets.UTF_8.name()))
                                    .append("&reportSessionKey=")
                                    .append(URLEncoder.encode(reportSessionKey, StandardCharsets.UTF_8.name()));
                            response.sendRedirect(redirect.toString());
                        }
                        return;
                    }
                }
            }

            switch (ctxType) {
                case APP_LOG_ERROR: {
                    // The app-log branch needs filePath and applogErrorId besides appName. The id
                    // is checked here only for presence and is parsed after the reuse lookup.
                    String filePath = request.getParameter("filePath");
                    String appLogErrorIdStr = request.getParameter("applogErrorId");
                    int appLogErrorId = 0;
                    //validate
                    if (!StringUtil.isValid(appLogErrorIdStr)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "applogErrorId is required");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "applogErrorId is required");
                        }
                        return;
                    }
                    // hasParentSegment rejects any path with a ".." segment before it reaches
                    // StoreMan; "logs/../x/" is refused, while "a..b/" is accepted.
                    if (!StringUtil.isValid(filePath) || hasParentSegment(filePath)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing filePath");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing filePath");
                        }
                        return;
                    }
                    //check for existing context
                    String appLogContextKey = filePath + "#" + appLogErrorIdStr;
                    // The key joins the raw strings, so filePath "logs/r1/" with id "42" gives
                    // "logs/r1/#42". An id of "042" forms a different key even though it parses to
                    // the same 42.
                    contextKey = appLogContextKey;
                    String existingAppLogCtxId = BriveTixContextRegistry.getCtxIdByReportSessionKey(request, appLogContextKey);
                    if (existingAppLogCtxId != null) {
                        // The reply carries no reportName or reportSessionKey, matching the fresh
                        // app-log path, which adds no report parameters either.
                        if (wantsJson) {
                            sendJsonSuccess(response, existingAppLogCtxId, ctxType.name(), null, null);
                        } else {
                            StringBuilder appLogRedirect = new StringBuilder();
                            appLogRedirect.append(request.getContextPath())
                                    .append("/yc-buddy.jsp?ctxId=")
                                    .append(URLEncoder.encode(existingAppLogCtxId, StandardCharsets.UTF_8.name()))
                                    .append("&ctxType=")
                                    .append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()));
                            response.sendRedirect(appLogRedirect.toString());
                        }
                        return;
                    }
                    // Parsing after the reuse lookup works because this servlet only registers an
                    // app-log key after its id has parsed and its context has been built.
                    try {
                        appLogErrorId = Integer.parseInt(appLogErrorIdStr);
                    } catch (NumberFormatException ex) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid appLogErrorId: " + appLogErrorIdStr);
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid appLogErrorId: " + appLogErrorIdStr);
                        }
                        return;
                    }
                    // A null result, from a missing stored response or no error with this id,
                    // becomes the 400 below.
                    ctx = buildAppLogErrorContext(request, appName, appLogErrorId, filePath, ctxType);
                    break;
                }
                // Both report types reread the two parameters and report whichever is missing
                // first. contextKey is the reportSessionKey alone, so a repeat request for the
                // same report takes the fast path above.
                case GC_REPORT:
                    reportSessionKey = request.getParameter("reportSessionKey");
                    reportName = request.getParameter("reportName");
                    if (!StringUtil.isValid(reportSessionKey)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing reportSessionKey");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing reportSessionKey");
                        }
                        return;
                    }
                    if (!StringUtil.isValid(reportName)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing reportName");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing reportName");
                        }
                        return;
                    }
                    contextKey = reportSessionKey;
                    ctx = buildGCReportContext(request, appName, reportSessionKey, ctxType);
                    break;
                case FT_REPORT:
                    reportSessionKey = request.getParameter("reportSessionKey");
                    reportName = request.getParameter("reportName");
                    if (!StringUtil.isValid(reportSessionKey)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing reportSessionKey");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing reportSessionKey");
                        }
                        return;
                    }
                    if (!StringUtil.isValid(reportName)) {
                        if (wantsJson) {
                            sendJsonError(response, 400, "BAD_REQUEST", "Invalid or missing reportName");
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing reportName");
                        }
                        return;
                    }
                    contextKey = reportSessionKey;
                    ctx = buildFTReportContext(request, appName, reportSessionKey, ctxType);
                    break;
                // All three constants have a case above, so this branch is reached only if a
                // constant is added to BriveTixContextType without a case here.
                default:
                    if (wantsJson) {
                        sendJsonError(response, 400, "BAD_REQUEST", "Unsupported context type: " + ctxType);
                    } else {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported context type: " + ctxType);
                    }
                    return;
            }

            // The builders return null for missing data, and the two report builders also turn
            // their own exceptions into null, so all of these become a 400 rather than a 500.
            if (ctx == null) {
                if (wantsJson) {
                    sendJsonError(response, 400, "BAD_REQUEST", "Unable to build context for the requested item.");
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to build context for the requested item.");
                }
                return;
            }

            // The returned id is stored under contextKey, which is what the reuse lookups above
            // query on later requests.
            String ctxId = BriveTixContextRegistry.register(request, ctx, contextKey);

            // Build the redirect URL
            StringBuilder redirect = new StringBuilder();
            redirect.append(request.getContextPath())
                    .append("/yc-buddy.jsp?ctxId=")
                    .append(URLEncoder.encode(ctxId, StandardCharsets.UTF_8.name()))
                    .append("&ctxType=")
                    .append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()));

            // Only report contexts carry reportName and reportSessionKey in the URL. The early
            // reuse redirects build the same shape, so a reused id and a fresh id lead to the same
            // page parameters.
            switch (ctxType) {
                case GC_REPORT:
                case FT_REPORT:
                    redirect.append("&reportName=")
                            .append(URLEncoder.encode(reportName, StandardCharsets.UTF_8.name()))
                            .append("&reportSessionKey=")
                            .append(URLEncoder.encode(reportSessionKey, StandardCharsets.UTF_8.name()));
                    break;
                case APP_LOG_ERROR:
                    // No extra params needed for app-log-error
                    break;
                // Like the first switch's default, this is reached only if a constant has no case
                // here.
                default:
                    if (wantsJson) {
                        sendJsonError(response, 400, "BAD_REQUEST", "Unsupported context type for redirect: " + ctxType);
                    } else {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported context type for redirect: " + ctxType);
                    }
                    return;
            }

            // In JSON mode the redirect URL built above is not used; the same id and parameters go
            // into the JSON body instead.
            if (wantsJson) {
                sendJsonSuccess(response, ctxId, ctxType.name(), reportName, reportSessionKey);
            } else {
                logger.debug("Redirect - " + redirect);
                response.sendRedirect(redirect.toString());
            }
        } catch (Exception e) {
            logger.error("Failed to handle ybuddy context redirection - " + ExceptionUtil.getDetails(e));
            if (wantsJson) {
                sendJsonError(response, 500, "INTERNAL_ERROR", "Failed to prepare AI context - " + e.getMessage());
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to prepare AI context - " + ExceptionUtil.getDetails(e));
            }
        }
    }

    /**
     * Always a 200 with the same five keys, and a null value becomes "" so a client can read every
     * field without null checks. Key order follows HashMap iteration and is not fixed.
     */
    private void sendJsonSuccess(
            HttpServletResponse response,
            String ctxId,
            String ctxType,
            String reportName,
            String reportSessionKey
    ) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json; charset=UTF-8");
        Map<String, Object> data = new HashMap<>();
        data.put("success", true);
        data.put("ctxId", ctxId != null ? ctxId : "");
        data.put("ctxType", ctxType != null ? ctxType : "");
        data.put("reportName", reportName != null ? reportName : "");
        data.put("reportSessionKey", reportSessionKey != null ? reportSessionKey : "");
        response.getWriter().write(gson.toJson(data));
    }

    /**
     * Every JSON error goes through ResponseUtil.writeJsonError with the status, a short code such
     * as BAD_REQUEST or INTERNAL_ERROR, and the message.
     */
    private void sendJsonError(HttpServletResponse response, int statusCode, String code, String message) throws IOException {
        ResponseUtil.writeJsonError(response, statusCode, code, message);
    }

    // --- Helper methods ---
    private BriveTixContext buildAppLogErrorContext(HttpServletRequest request, String appName, int appLogErrorId, String filePath, BriveTixContextType ctxType) {
        // Finds the error whose id matches in the stored response for filePath and wraps its stack
        // trace. There is no try block here, so a read or parse exception goes to doGet's catch
        // and becomes a 500.
        StoreMan storeMan = StoreMan.getInstance(request);
        // The file name is appended with no separator, so filePath must end with one: "logs/r1/"
        // reads "logs/r1/ls-api-response.json".
        List<String> lines = storeMan.read(filePath + "ls-api-response.json");
        
        // Only the first line is parsed, so the whole response must be stored as a single line of
        // JSON.
        if (lines != null && !lines.isEmpty()) {
            LogSenseAPIResponse response = GsonSerializationDeserialization.createGsonWithJavaTimeSupport()
                    .fromJson(lines.get(0), LogSenseAPIResponse.class);
            
            // Scans every file entry and returns on the first ErrorCount whose id matches. A null
            // stack trace gives an empty string; otherwise its lines are joined with newlines.
            for (FileError entry : response.getFileErrors()) {
                for (ErrorCount e : entry.getErrorCount()) {
                    if (e.getId() == appLogErrorId) {
                        String stacktrace = "";
                        if (e.getStacktrace() != null) {
                            stacktrace = String.join("\n", e.getStacktrace());
                        }
                        return BriveTixContext.appLogError(stacktrace, appName, ctxType);
                    }
                }
            }
            // This is logged only when the file had content; a missing or empty file returns null
            // without a log line.
            logger.info("No app-log error found for appLogErrorId {}", appLogErrorId);
        }
        return null;
    }

    private BriveTixContext buildGCReportContext(HttpServletRequest request, String appName, String reportSessionKey, BriveTixContextType ctxType) {
        try {
            // The session lookup by reportSessionKey only confirms that the report exists, because
            // the context is built from the key and appName alone.
            GCAnalysisResult gcResult = SessionReportManager.getGCAnalysisResultFromSession(reportSessionKey, request);
            if (gcResult == null) {
                logger.warn("GC analysis result not found in session");
                return null;
            }

            // Build a GC response object
            Object gcJson = APIResponseBuilder.buildResponse(gcResult, null, null, AcceptType.JSON, false, null, null, request);

            ObjectMapper mapper = new ObjectMapper();
            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(gcJson);
            String reportFileName = gcResult.getOrignalFileName();
            List<String> reports = new ArrayList<>(1);
            reports.add(reportFileName);
            return BriveTixContext.gcReport(reportSessionKey, appName, ctxType);
        } catch (Exception e) {
            logger.error("Failed to build GC report context - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    private BriveTixContext buildFTReportContext(HttpServletRequest request, String appName, String reportSessionKey, BriveTixContextType ctxType) {
        try {
            MultiDumpAnalysisResult multiDump = null;
            List<AnalysisResult> results = new ArrayList<>();
            // Single-dump result first, then the multi-dump result
            AnalysisResult singleResult = SessionReportManager.getAnalysisResultFromSession(reportSessionKey, request);
            if (singleResult != null) {
                results.add(singleResult);
            } else {
                // A multi-dump result with a null or empty list leaves results empty, so the
                // method returns null.
                multiDump = SessionReportManager.getMResultFromSession(reportSessionKey, request);
                if (multiDump != null && multiDump.getAnalysisResults() != null) {
                    for (AnalysisResult result : multiDump.getAnalysisResults()) {
                        results.add(result);
                    }
                }
            }
            // results is used only for this emptiness check; as in the GC builder, the context is
            // built from the key and appName.
            if (results.isEmpty()) {
                logger.info("No FastThread analysis results found in session");
                return null;
            }
            return BriveTixContext.ftReport(reportSessionKey, appName, ctxType);
        } catch (Exception e) {
            logger.error("Failed to build FastThread report context - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Returns the stack trace stored in an APP_LOG_ERROR context named by the request's ctxId and
     * ctxType parameters. It returns "" when either parameter is missing, the type is unknown or
     * of another kind, nothing is registered under the id, or anything throws.
     */
    public static String getApplogStacktrace(HttpServletRequest request) {
        String stackTraceStr = "";
        try {
            String ctxId = request.getParameter("ctxId");
            String ctxTypeParam = request.getParameter("ctxType");
            if (ctxId == null || ctxTypeParam == null) {
                return stackTraceStr;
            }
            BriveTixContextType ctxType = BriveTixContextType.resolveContextType(ctxTypeParam);
            if (ctxType == null) {
                return stackTraceStr;
            }
            if (ctxType == BriveTixContextType.APP_LOG_ERROR) {
                BriveTixContext ctx = BriveTixContextRegistry.get(request, ctxId);
                if (ctx != null) {
                    stackTraceStr = MapUtil.getString(ctx.getData(), "stacktrace");
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to fetch stacktrace from context");
        }
        return stackTraceStr;
    }

    /**
     * Splits on both forward and back slashes and trims each segment, so "a/ .. /b" and "a\..\b"
     * both count, while a segment like "..x" does not.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A format=json parameter, compared ignoring case, wins. Otherwise an Accept header that
     * contains application/json after lowercasing, such as "text/html, Application/JSON", selects
     * JSON, and everything else gets redirects and error pages.
     */
    private static boolean wantsJsonResponse(HttpServletRequest request) {
        if ("json".equalsIgnoreCase(request.getParameter("format"))) {
            return true;
        }

        String accept = request.getHeader("Accept");
        return accept != null && accept.toLowerCase().contains("application/json");
    }
}
