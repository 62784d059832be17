/*
 * Holds three KB figures for one memory region at one GC event, and GCEvent keeps one per region;
 * the start and allocated figures can be changed later, while the end figure is fixed by the
 * constructor.
 */
package com.renvalor.diamondgc.entity;

/**
 * The size of one memory region around a GC event: before it, after it, and allocated (KB).
 */
public class EventHeapSize {
    private long startHeapSize;
    private long endHeapSize;
    private long allocatedSize;

    /**
     * Arguments are stored as given, with no check of sign or order.
     */
    public EventHeapSize(long startHeapSize, long endHeapSize, long allocatedSize) {
        this.startHeapSize = startHeapSize;
        this.endHeapSize = endHeapSize;
        this.allocatedSize = allocatedSize;
    }

    public long getStartHeapSize() {
        return startHeapSize;
    }

    public void setStartHeapSize(long startHeapSize) {
        this.startHeapSize = startHeapSize;
    }

    public long getEndHeapSize() {
        return endHeapSize;
    }

    public long getAllocatedSize() {
        return allocatedSize;
    }

    public void setAllocatedSize(long allocatedSize) {
        this.allocatedSize = allocatedSize;
    }
}
