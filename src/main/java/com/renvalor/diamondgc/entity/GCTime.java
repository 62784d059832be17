/*
 * Holds one pause length in seconds as a float, fixed at construction;
 * TimeUnitType.normalizeSeconds gives durations in this same unit.
 */
package com.renvalor.diamondgc.entity;

/**
 * The pause of one GC event, in seconds.
 */
public class GCTime {
    private final float durationInSecs;

    public GCTime(float durationInSecs) {
        this.durationInSecs = durationInSecs;
    }

    public float getDurationInSecs() {
        return durationInSecs;
    }
}
