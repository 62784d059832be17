/*
 * Accumulates a parsed log's events in the order addGCEvent receives them, alongside the parser
 * type, start and end timestamps, region size, options and a leak flag. The event list is created
 * once and never replaced, and getGcEvents returns it directly, so callers read and can change the
 * live list.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCParserType;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed GC log: its events in log order and what the parser learnt about the whole log.
 */
public class GCLog {
    private final List<GCEvent> gcEvents = new ArrayList<>();
    private OtherParameters oParams;
    private GCParserType parserType;
    private GCEventCalendar startTimeStamp;
    private GCEventCalendar endTimeStamp;
    /**
     * Zero until setHeapRegionSize is called.
     */
    private long heapRegionSize;
    /**
     * Starts as FALSE so a log with no leak finding reads false rather than null; setOOMError
     * accepts null, which the getter would then return.
     */
    private Boolean oomError = Boolean.FALSE;

    public List<GCEvent> getGcEvents() {
        return gcEvents;
    }

    public void addGCEvent(GCEvent event) {
        gcEvents.add(event);
    }

    public void setOParams(OtherParameters oParams) {
        this.oParams = oParams;
    }

    public GCParserType getParserType() {
        return parserType;
    }

    public void setParserType(GCParserType parserType) {
        this.parserType = parserType;
    }

    public GCEventCalendar getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(GCEventCalendar startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public GCEventCalendar getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(GCEventCalendar endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    public void setHeapRegionSize(long heapRegionSize) {
        this.heapRegionSize = heapRegionSize;
    }

    /**
     * True when the log shows a memory leak that leads towards an out-of-memory error.
     */
    public Boolean getOOMError() {
        return oomError;
    }

    public void setOOMError(Boolean oomError) {
        this.oomError = oomError;
    }
}
