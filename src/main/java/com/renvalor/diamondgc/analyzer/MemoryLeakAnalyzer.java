/*
 * Provides the checks used by the memory-leak rule, each a static function over GC events in log
 * order. The time window and the last-ten list pick which events to look at. isDipAtEnd asks
 * whether the heap after the final event fell well below its peak. reclaimedBytesLessThanThreshold
 * asks whether one event freed only a small share of its starting heap.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks of the memory-leak rule: in a leaking application, recent GCs reclaim next to nothing
 * and the heap does not dip at the end of the log.
 */
public final class MemoryLeakAnalyzer {

    /** How far back from the last event "the last few minutes" reach. */
    public static final long LAST_MINUTES_MS = 5L * 60 * 1000;
    /** How many of the latest events the reclaim check looks at. */
    public static final int LAST_EVENT_COUNT = 10;

    private MemoryLeakAnalyzer() {
    }

    /**
     * The events within the last few minutes before the last event. When the last event has no
     * time, every event is returned.
     */
    public static List<GCEvent> lastFewMinutesEvents(List<GCEvent> events) {
        List<GCEvent> recent = new ArrayList<>();
        if (events == null || events.isEmpty()) {
            return recent;
        }
        GCEvent last = events.get(events.size() - 1);
        if (last.getWhen() == null) {
            return new ArrayList<>(events);
        }
        // Example: a last event at 12:10:00 gives a window from 12:05:00, and events at or after
        // that time are kept.
        long from = last.getWhen().getWhen().getTimeInMillis() - LAST_MINUTES_MS;
        for (GCEvent event : events) {
            // Events without a time are always kept, since they cannot be placed outside the
            // window.
            if (event.getWhen() == null || event.getWhen().getWhen().getTimeInMillis() >= from) {
                recent.add(event);
            }
        }
        return recent;
    }

    /**
     * True when the heap after the last event is at least dipPercent below the highest heap after
     * any of the given events.
     */
    public static Boolean isDipAtEnd(List<GCEvent> events, double dipPercent) {
        // Fewer than two events cannot show a dip, so the answer is false.
        if (events == null || events.size() < 2) {
            return false;
        }
        long peak = 0;
        for (GCEvent event : events) {
            peak = Math.max(peak, event.getOverallSize().getEndHeapSize());
        }
        long last = events.get(events.size() - 1).getOverallSize().getEndHeapSize();
        // Example: peak 800 and last 600 give (800 - 600) * 100 / 800 = 25, so a dipPercent of 20
        // returns true; an all-zero heap returns false rather than dividing by zero.
        return peak > 0 && (peak - last) * 100.0 / peak >= dipPercent;
    }

    /**
     * The latest events of the log, at most LAST_EVENT_COUNT of them, in log order.
     */
    public static List<GCEvent> lastGCEvents(List<GCEvent> events) {
        if (events == null) {
            return new ArrayList<>();
        }
        // With 25 events this copies indexes 15 to 24; with 4 it copies all 4. The result is a new
        // list, so changing it leaves the input as it was.
        return new ArrayList<>(events.subList(Math.max(0, events.size() - LAST_EVENT_COUNT), events.size()));
    }

    /**
     * True when the event freed less than thresholdPercent of the heap it started with; an event
     * whose heap grew, or that has no start size, freed nothing.
     */
    public static boolean reclaimedBytesLessThanThreshold(GCEvent event, int thresholdPercent, JVMHeapStats jvmHeapStats) {
        long start = event.getOverallSize().getStartHeapSize();
        long end = event.getOverallSize().getEndHeapSize();
        // A start size of zero or less counts as reclaiming too little, which also avoids a
        // division by zero.
        if (start <= 0) {
            return true;
        }
        // Example: start 1000 and end 950 free 5%, below a threshold of 10, so the result is true;
        // when end exceeds start the share is negative and also below the threshold.
        return (start - end) * 100.0 / start < thresholdPercent;
    }
}
