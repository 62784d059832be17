// Stand-in for the maker's thread-dump parser com.renvalor.fastthread.parser.NewThreadDumpParser
// (not available here): only the dump-start check this project calls.
package com.renvalor.fastthread.parser;

public final class NewThreadDumpParser {

    /** The header line a HotSpot thread dump starts with. */
    public static final String DUMP_HEADER = "Full thread dump";

    private NewThreadDumpParser() {
    }

    /**
     * True when the text holds the header that starts a thread dump.
     */
    public static boolean isNewThreadDumpStart(String text) {
        return text != null && text.contains(DUMP_HEADER);
    }
}
