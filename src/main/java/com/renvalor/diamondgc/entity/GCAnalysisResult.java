/*
 * Pairs a parsed GCLog with the name of the file it came from; both are fixed at construction and
 * handed back unchanged by the getters.
 */
package com.renvalor.diamondgc.entity;

/**
 * A parsed GC log together with the name of the file it came from.
 */
public class GCAnalysisResult {
    private final GCLog gcLog;
    private final String orignalFileName;

    public GCAnalysisResult(GCLog gcLog, String orignalFileName) {
        this.gcLog = gcLog;
        this.orignalFileName = orignalFileName;
    }

    public GCLog getGcLog() {
        return gcLog;
    }

    public String getOrignalFileName() {
        return orignalFileName;
    }
}
