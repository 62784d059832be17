// Stand-in for this server's analysis engines (not part of this project): the GC-log engine at
// /analyzeGC, the thread-dump engine at /fastthread-api and the heap-dump engine at
// /analyze-hd-api, served by the app itself. Each reads the posted file (undoing a gzip or deflate
// Content-Encoding), analyses it and answers the JSON LogAnalysisService reads: a report with
// "isProblem" and "problem", or {"responseId", "isSuccess": false, "fault": {"reason", "details"}}.
// GC and thread-dump results are kept in the caller's session under the returned reportSessionKey,
// so GC_REPORT and FT_REPORT contexts can be opened for them.
package standin;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.api.AcceptType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AnalysisEngineStandIn extends HttpServlet {

    private static final Gson gson = new Gson();
    private static final Pattern THREAD_STATE = Pattern.compile("java\\.lang\\.Thread\\.State: (\\w+)");
    private static final byte[] HPROF_HEADER = "JAVA PROFILE 1.0.".getBytes(StandardCharsets.US_ASCII);

    /** A failure the engine reports as a fault. */
    private static final class Fault extends Exception {
        final String reason;

        Fault(String reason, String details) {
            super(details);
            this.reason = reason;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String responseId = UUID.randomUUID().toString();
        Object reply;
        try {
            byte[] body = readBody(req);
            switch (req.getServletPath()) {
                case "/analyzeGC":
                    reply = analyzeGC(req, body, responseId);
                    break;
                case "/fastthread-api":
                    reply = analyzeThreadDumps(req, new String(body, StandardCharsets.UTF_8), responseId);
                    break;
                default:
                    reply = analyzeHeapDump(body, responseId);
            }
            resp.setStatus(200);
        } catch (Fault f) {
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("reason", f.reason);
            fault.put("details", f.getMessage());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("responseId", responseId);
            out.put("isSuccess", false);
            out.put("fault", fault);
            reply = out;
            resp.setStatus(400);
        }
        resp.setContentType("application/json; charset=UTF-8");
        resp.getOutputStream().write(gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpServletRequest req) throws IOException, Fault {
        String encoding = req.getHeader("Content-Encoding");
        InputStream in = req.getInputStream();
        if (encoding != null && !encoding.isEmpty()) {
            if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            } else if ("deflate".equalsIgnoreCase(encoding)) {
                in = new InflaterInputStream(in);
            } else {
                throw new Fault("Unsupported Content-Encoding", "Only gzip and deflate bodies can be read, not " + encoding);
            }
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        } catch (IOException e) {
            throw new Fault("Unreadable body", "The body is not valid " + encoding + ": " + e.getMessage());
        }
    }

    private static Object analyzeGC(HttpServletRequest req, byte[] body, String responseId) throws Fault {
        List<String> lines = Arrays.asList(new String(body, StandardCharsets.UTF_8).split("\r?\n"));
        GCLog gcLog;
        try {
            gcLog = new DiamondGCParserOrchestrator().parse(lines, new OtherParameters(), null);
        } catch (RuntimeException e) {
            throw new Fault("GC log could not be parsed", e.getMessage());
        }
        if (gcLog == null) {
            throw new Fault("Unsupported GC log format", "No parser here recognises this log");
        }
        String fileName = req.getParameter("fileName") != null ? req.getParameter("fileName") : "gc.log";
        GCAnalysisResult result = new GCAnalysisResult(gcLog, fileName);
        String reportSessionKey = UUID.randomUUID().toString();
        SessionReportManager.putGCAnalysisResult(reportSessionKey, result, req);
        return APIResponseBuilder.buildResponse(result, responseId, null, AcceptType.JSON, false, reportSessionKey, null, req);
    }

    private static Object analyzeThreadDumps(HttpServletRequest req, String text, String responseId) throws Fault {
        List<AnalysisResult> dumps = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        List<Map<String, Object>> summaries = new ArrayList<>();
        String[] parts = text.split("(?m)^(?=.*" + Pattern.quote(NewThreadDumpParser.DUMP_HEADER) + ")");
        for (String part : parts) {
            if (!NewThreadDumpParser.isNewThreadDumpStart(part)) {
                continue;
            }
            int threads = 0;
            Map<String, Integer> states = new LinkedHashMap<>();
            for (String line : part.split("\r?\n")) {
                if (line.startsWith("\"") && line.contains(" tid=")) {
                    threads++;
                }
                Matcher state = THREAD_STATE.matcher(line);
                if (state.find()) {
                    states.merge(state.group(1), 1, Integer::sum);
                }
            }
            boolean deadlock = part.contains("Found one Java-level deadlock");
            dumps.add(new AnalysisResult(threads, states, deadlock));
            if (deadlock) {
                problems.add("Java-level deadlock in thread dump " + dumps.size());
            }
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("threadCount", threads);
            summary.put("threadStates", states);
            summary.put("deadlock", deadlock);
            summaries.add(summary);
        }
        if (dumps.isEmpty()) {
            throw new Fault("No thread dump found", "The body holds no '" + NewThreadDumpParser.DUMP_HEADER + "' header");
        }
        String reportSessionKey = UUID.randomUUID().toString();
        if (dumps.size() == 1) {
            SessionReportManager.putAnalysisResult(reportSessionKey, dumps.get(0), req);
        } else {
            MultiDumpAnalysisResult multi = new MultiDumpAnalysisResult();
            multi.getAnalysisResults().addAll(dumps);
            SessionReportManager.putMResult(reportSessionKey, multi, req);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("responseId", responseId);
        out.put("reportSessionKey", reportSessionKey);
        out.put("dumpCount", dumps.size());
        out.put("isProblem", !problems.isEmpty());
        if (!problems.isEmpty()) {
            out.put("problem", String.join("; ", problems));
        }
        out.put("dumps", summaries);
        return out;
    }

    private static Object analyzeHeapDump(byte[] body, String responseId) throws Fault {
        int nul = HPROF_HEADER.length;
        while (nul < body.length && body[nul] != 0) {
            nul++;
        }
        if (body.length < nul + 13 || !Arrays.equals(Arrays.copyOf(body, HPROF_HEADER.length), HPROF_HEADER)) {
            throw new Fault("Not a heap dump", "The body does not start with an HPROF header");
        }
        ByteBuffer header = ByteBuffer.wrap(body, nul + 1, 12);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("responseId", responseId);
        out.put("format", new String(body, 0, nul, StandardCharsets.US_ASCII));
        out.put("identifierSize", header.getInt());
        out.put("dumpTimestamp", header.getLong());
        out.put("sizeBytes", body.length);
        out.put("isProblem", false);
        return out;
    }
}
