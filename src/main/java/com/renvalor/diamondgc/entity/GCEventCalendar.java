/*
 * Wraps one Calendar; the getter returns that same Calendar, so changing it changes the stored
 * time.
 */
package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/**
 * The wall-clock time of a GC event or of a log's start or end.
 */
public class GCEventCalendar {
    private final Calendar when;

    public GCEventCalendar(Calendar when) {
        this.when = when;
    }

    public Calendar getWhen() {
        return when;
    }
}
