/*
 * Lists the GC-log parsers, each tied to the Runtime value of the platform whose logs it reads;
 * DotNetGCParser reports Runtime.DOT_NET.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.framework.entity.Runtime;

/**
 * The parsers of the GC-log engine, with the runtime whose logs each one reads.
 */
public enum GCParserType {
    DotNetGCParser(Runtime.DOT_NET);

    private final Runtime runtime;

    GCParserType(Runtime runtime) {
        this.runtime = runtime;
    }

    public Runtime getRuntime() {
        return runtime;
    }
}
