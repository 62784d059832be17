/*
 * The two kinds of GC event; GCEvent.isValidEvent requires an event to have one of them.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventType {
    YOUNG,
    FULL
}
