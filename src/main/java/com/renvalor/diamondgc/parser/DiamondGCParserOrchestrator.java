/*
 * Chooses a parser for a list of log lines: a named DotNetGCParser type is used as given, and with
 * no type the lines are offered to DotNetGCParser.isDotNetGCLog. Every other case, including null
 * lines, yields null rather than an exception.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.parser.dotnet.DotNetGCParser;

import java.util.List;

/**
 * Hands a log to the parser that reads its format.
 */
public class DiamondGCParserOrchestrator {

    /**
     * The GCLog of the named parser, or, when parserType is null, of the parser that recognises
     * the lines. Null when no parser here knows the format.
     */
    public GCLog parse(List<String> gcLines, OtherParameters oParams, GCParserType parserType) {
        if (gcLines == null) {
            return null;
        }
        if (parserType == GCParserType.DotNetGCParser
                || (parserType == null && DotNetGCParser.isDotNetGCLog(gcLines))) {
            return new DotNetGCParser().parse(gcLines, oParams);
        }
        return null;
    }
}
