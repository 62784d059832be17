// Stand-in for the maker's entity com.renvalor.fastthread.entity.MultiDumpAnalysisResult (not
// available here): the results of a body that held several thread dumps.
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public class MultiDumpAnalysisResult {

    private final List<AnalysisResult> analysisResults = new ArrayList<>();

    public List<AnalysisResult> getAnalysisResults() {
        return analysisResults;
    }
}
