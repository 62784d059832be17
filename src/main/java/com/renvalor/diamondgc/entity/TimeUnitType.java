/*
 * Maps the unit suffix of a GC-log time string to a factor in seconds and scales a duration by
 * that factor; both methods treat a missing or unknown unit as milliseconds.
 */
package com.renvalor.diamondgc.entity;

import java.util.Locale;

/**
 * The unit of a time value in a GC log.
 */
public enum TimeUnitType {
    NANOSECONDS(1e-9f),
    MICROSECONDS(1e-6f),
    MILLISECONDS(1e-3f),
    SECONDS(1f);

    private final float seconds;

    TimeUnitType(float seconds) {
        this.seconds = seconds;
    }

    /**
     * The unit a time string ends in ("ns", "us", "ms", "s", "secs"); milliseconds when it names
     * none, as for a plain timestamp.
     */
    public static TimeUnitType parse(String time) {
        if (time == null) {
            return MILLISECONDS;
        }
        // Each pattern must match the whole trimmed, lower-cased text and needs a digit before the
        // unit, so "12 ms" and "0.5secs" are read, but "12 msec" or a bare "secs" falls through to
        // milliseconds.
        String t = time.trim().toLowerCase(Locale.ROOT);
        if (t.matches(".*\\d\\s*ns")) {
            return NANOSECONDS;
        }
        if (t.matches(".*\\d\\s*(us|\u00b5s)")) {
            return MICROSECONDS;
        }
        if (t.matches(".*\\d\\s*ms")) {
            return MILLISECONDS;
        }
        if (t.matches(".*\\d\\s*(s|sec|secs)")) {
            return SECONDS;
        }
        return MILLISECONDS;
    }

    /**
     * A duration in the given unit, in seconds.
     */
    public static float normalizeSeconds(float duration, TimeUnitType unit) {
        // For example 250 in MILLISECONDS gives 0.25, and 3 in SECONDS stays 3.
        return duration * (unit == null ? MILLISECONDS : unit).seconds;
    }
}
