// Stand-in for the maker's report-session store com.renvalor.fastthread.reporter.SessionReportManager
// (not available here): analysis results kept in the HTTP session under a report session key.
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class SessionReportManager {

    private static final String PREFIX = "reportSession.";

    private SessionReportManager() {
    }

    public static GCAnalysisResult getGCAnalysisResultFromSession(String reportSessionKey, HttpServletRequest request) {
        return get(reportSessionKey, request, GCAnalysisResult.class);
    }

    public static AnalysisResult getAnalysisResultFromSession(String reportSessionKey, HttpServletRequest request) {
        return get(reportSessionKey, request, AnalysisResult.class);
    }

    public static MultiDumpAnalysisResult getMResultFromSession(String reportSessionKey, HttpServletRequest request) {
        return get(reportSessionKey, request, MultiDumpAnalysisResult.class);
    }

    public static void putGCAnalysisResult(String reportSessionKey, GCAnalysisResult result, HttpServletRequest request) {
        request.getSession(true).setAttribute(PREFIX + reportSessionKey, result);
    }

    public static void putAnalysisResult(String reportSessionKey, AnalysisResult result, HttpServletRequest request) {
        request.getSession(true).setAttribute(PREFIX + reportSessionKey, result);
    }

    public static void putMResult(String reportSessionKey, MultiDumpAnalysisResult result, HttpServletRequest request) {
        request.getSession(true).setAttribute(PREFIX + reportSessionKey, result);
    }

    private static <T> T get(String reportSessionKey, HttpServletRequest request, Class<T> type) {
        HttpSession session = request.getSession(false);
        Object value = session == null ? null : session.getAttribute(PREFIX + reportSessionKey);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
