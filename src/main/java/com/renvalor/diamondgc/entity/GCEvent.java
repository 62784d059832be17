/*
 * Collects what a parser reads about one garbage collection: timestamp, kind, pause, cause
 * strings, five EventHeapSize regions and the promoted size. A parser fills it through the setters
 * and adds it to a GCLog, and isValidEvent decides whether an event carries enough to be used.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One garbage collection: when it ran, its type, causes, pause and region sizes (KB).
 */
public class GCEvent {
    private GCEventCalendar when;
    private GCEventType gcType;
    private GCTime gcTime;
    /**
     * Starts as an empty list so causes can be added without a null check; getGCCauseTypes hands
     * back this same list, so additions made through it change the event.
     */
    private List<String> gcCauseTypes = new ArrayList<>();
    private EventHeapSize overallSize;
    private EventHeapSize youngGenSize;
    private EventHeapSize oldGenSize;
    private EventHeapSize humongousSize;
    private EventHeapSize metaSpaceSize;
    /**
     * Zero until set, since a primitive long has no unset value.
     */
    private long promotedObjectsSize;

    /**
     * An event is usable when it has a type and every region size, since reports and the passes
     * over a log's events read them all.
     */
    public static boolean isValidEvent(GCEvent event) {
        // The timestamp, pause and cause list are not checked, so a valid event may still have a
        // null when or gcTime.
        return event != null && event.gcType != null && event.overallSize != null
                && event.youngGenSize != null && event.oldGenSize != null
                && event.humongousSize != null && event.metaSpaceSize != null;
    }

    public GCEventCalendar getWhen() {
        return when;
    }

    public void setWhen(GCEventCalendar when) {
        this.when = when;
    }

    public GCEventType getGcType() {
        return gcType;
    }

    public void setGcType(GCEventType gcType) {
        this.gcType = gcType;
    }

    public GCTime getGcTime() {
        return gcTime;
    }

    public void setGcTime(GCTime gcTime) {
        this.gcTime = gcTime;
    }

    public List<String> getGCCauseTypes() {
        return gcCauseTypes;
    }

    /**
     * Replaces the list outright; passing null leaves getGCCauseTypes returning null.
     */
    public void setGCCauseTypes(List<String> gcCauseTypes) {
        this.gcCauseTypes = gcCauseTypes;
    }

    public EventHeapSize getOverallSize() {
        return overallSize;
    }

    public void setOverallSize(EventHeapSize overallSize) {
        this.overallSize = overallSize;
    }

    public EventHeapSize getYoungGenSize() {
        return youngGenSize;
    }

    public void setYoungGenSize(EventHeapSize youngGenSize) {
        this.youngGenSize = youngGenSize;
    }

    public EventHeapSize getOldGenSize() {
        return oldGenSize;
    }

    public void setOldGenSize(EventHeapSize oldGenSize) {
        this.oldGenSize = oldGenSize;
    }

    public EventHeapSize getHumongousSize() {
        return humongousSize;
    }

    public void setHumongousSize(EventHeapSize humongousSize) {
        this.humongousSize = humongousSize;
    }

    public EventHeapSize getMetaSpaceSize() {
        return metaSpaceSize;
    }

    public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
        this.metaSpaceSize = metaSpaceSize;
    }

    public long getPromotedObjectsSize() {
        return promotedObjectsSize;
    }

    public void setPromotedObjectsSize(long promotedObjectsSize) {
        this.promotedObjectsSize = promotedObjectsSize;
    }
}
