// Stand-in for the maker's thread-dump analysis entity com.renvalor.fastthread.entity.AnalysisResult
// (not available here).
package com.renvalor.fastthread.entity;

public class AnalysisResult {
}
