/*
 * Turns a GC analysis result into an insertion-ordered map that Gson can write as the API reply.
 * The runtime of the log's parser picks a GCRuntimeProfile, which supplies every label and text,
 * so the same numbers are worded per runtime. A single pass over the events gathers counts, pause
 * totals, heap peaks and cause counts, and builds the optional event list. The problem flag comes
 * only from the log's out-of-memory flag.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.Runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the API reply of a GC analysis: a map ready for JSON, worded by the GCRuntimeProfile of
 * the log's runtime. "isProblem" tells whether a problem was found, and "problem" describes it.
 */
public final class APIResponseBuilder {

    private APIResponseBuilder() {
    }

    /**
     * @param responseId       id of this reply; a new one when null
     * @param reportName       name shown for the analysed file; the original file name when null
     * @param acceptType       the reply format; JSON is the only one
     * @param includeEvents    whether every event is listed as well
     * @param reportSessionKey key under which the analysis is kept in the session, echoed when given
     * @param tags             caller's tags, echoed when given
     * @param request          the caller's request
     */
    public static Object buildResponse(GCAnalysisResult gcResult, String responseId, String reportName,
                                       AcceptType acceptType, boolean includeEvents, String reportSessionKey,
                                       String tags, HttpServletRequest request) {
        // Any accept type but JSON throws, before any work is done.
        if (acceptType != AcceptType.JSON) {
            throw new IllegalArgumentException("Unsupported accept type: " + acceptType);
        }
        GCLog gcLog = gcResult.getGcLog();
        // A log with no parser type is worded as Java.
        Runtime runtime = gcLog.getParserType() == null ? Runtime.JAVA : gcLog.getParserType().getRuntime();
        GCRuntimeProfile profile = GCRuntimeProfile.of(runtime);
        List<GCEvent> events = gcLog.getGcEvents();
        // A null flag counts as false, so only an explicit true marks a problem.
        boolean leak = Boolean.TRUE.equals(gcLog.getOOMError());

        Map<String, Object> out = new LinkedHashMap<>();
        // A missing id gets a random UUID, so every reply carries one.
        out.put("responseId", responseId != null ? responseId : UUID.randomUUID().toString());
        out.put("fileName", reportName != null ? reportName : gcResult.getOrignalFileName());
        out.put("runtime", profile.getDisplayText());
        if (reportSessionKey != null) {
            out.put("reportSessionKey", reportSessionKey);
        }
        if (tags != null) {
            out.put("tags", tags);
        }
        out.put("isProblem", leak);
        if (leak) {
            out.put("problem", profile.getOomText());
        }

        long youngCount = 0;
        long fullCount = 0;
        double totalPause = 0;
        double maxPause = 0;
        long peakHeap = 0;
        long peakYoung = 0;
        long peakOld = 0;
        Map<String, Integer> causes = new LinkedHashMap<>();
        List<Map<String, Object>> eventList = new ArrayList<>();
        for (GCEvent event : events) {
            // Every event that is not FULL is counted as young, whatever its other type.
            if (event.getGcType() == GCEventType.FULL) {
                fullCount++;
            } else {
                youngCount++;
            }
            // An event without a time adds a zero pause, which still counts toward the average's
            // divisor.
            double pause = event.getGcTime() == null ? 0 : event.getGcTime().getDurationInSecs();
            totalPause += pause;
            maxPause = Math.max(maxPause, pause);
            // The overall peak takes the larger of the heap before and after each event, while the
            // generation peaks use only the size after.
            peakHeap = Math.max(peakHeap, Math.max(event.getOverallSize().getStartHeapSize(), event.getOverallSize().getEndHeapSize()));
            peakYoung = Math.max(peakYoung, event.getYoungGenSize().getEndHeapSize());
            peakOld = Math.max(peakOld, event.getOldGenSize().getEndHeapSize());
            // An event listing the same cause twice adds two to that cause; the map keeps
            // first-seen order.
            for (String cause : event.getGCCauseTypes()) {
                causes.merge(cause, 1, Integer::sum);
            }
            // Event maps are built in the same pass as the totals, so they follow log order.
            if (includeEvents) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("timestamp", event.getWhen() == null ? null : event.getWhen().getWhen().toInstant().toString());
                e.put("type", event.getGcType() == GCEventType.FULL ? profile.getFullGcLabel() : profile.getYoungGcLabel());
                e.put("pauseSecs", pause);
                e.put("heapBeforeKB", event.getOverallSize().getStartHeapSize());
                e.put("heapAfterKB", event.getOverallSize().getEndHeapSize());
                eventList.add(e);
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("title", profile.getGcStatsSectionTitleText());
        stats.put("totalGCCount", events.size());
        stats.put("youngGCLabel", profile.getYoungGcLabel());
        stats.put("youngGCCount", youngCount);
        stats.put("fullGCLabel", profile.getFullGcLabel());
        stats.put("fullGCCount", fullCount);
        stats.put("totalPauseSecs", totalPause);
        // An empty log gives an average of 0 instead of dividing by zero; example: pauses of 0.2
        // and 0.4 give a total of 0.6 and an average of 0.3.
        stats.put("avgPauseSecs", events.isEmpty() ? 0 : totalPause / events.size());
        stats.put("maxPauseSecs", maxPause);
        out.put("gcStatistics", stats);

        Map<String, Object> heap = new LinkedHashMap<>();
        heap.put("title", profile.getHeapSectionTitleText());
        heap.put("label", profile.getHeapLabel());
        heap.put("peakKB", peakHeap);
        heap.put("youngGenLabel", profile.getYoungGenLabel());
        heap.put("youngGenPeakKB", peakYoung);
        heap.put("oldGenLabel", profile.getOldGenLabel());
        heap.put("oldGenPeakKB", peakOld);
        out.put("heap", heap);

        Map<String, Object> memoryLeak = new LinkedHashMap<>();
        memoryLeak.put("title", profile.getMemoryLeakSectionTitleText());
        memoryLeak.put("leak", leak);
        memoryLeak.put("text", leak ? profile.getOomText() : profile.getNoMemoryLeakIntroText());
        out.put("memoryLeak", memoryLeak);

        Map<String, Object> gcCauses = new LinkedHashMap<>();
        gcCauses.put("title", profile.getGcCausesSectionTitleText());
        gcCauses.put("counts", causes);
        out.put("gcCauses", gcCauses);

        // Both times are written only when both are known, so a reply never has just one of them.
        if (gcLog.getStartTimeStamp() != null && gcLog.getEndTimeStamp() != null) {
            out.put("startTime", gcLog.getStartTimeStamp().getWhen().toInstant().toString());
            out.put("endTime", gcLog.getEndTimeStamp().getWhen().toInstant().toString());
        }
        if (includeEvents) {
            out.put("gcEvents", eventList);
        }
        return out;
    }
}
