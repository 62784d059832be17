// Stand-in for the maker's thread-dump analysis entity com.renvalor.fastthread.entity.AnalysisResult
// (not available here): what the thread-dump engine stand-in finds in one dump.
package com.renvalor.fastthread.entity;

import java.util.Map;

public class AnalysisResult {

    private final int threadCount;
    private final Map<String, Integer> threadStates;
    private final boolean deadlock;

    public AnalysisResult(int threadCount, Map<String, Integer> threadStates, boolean deadlock) {
        this.threadCount = threadCount;
        this.threadStates = threadStates;
        this.deadlock = deadlock;
    }
}
