/*
 * Builds .NET GC log text for tests. entry writes one GcData element with StartTime, StopTime,
 * Generation and Reason, plus GCStart, GCHeapStats and GCStop events. log wraps the entries under
 * the Platform marker, one per line, and heapLog builds a series of gen-2 entries from heap sizes
 * given in MB.
 */
package com.renvalor.diamondgc.parser.dotnet;

/**
 * Writes .NET GC logs (JSON) for tests.
 */
public final class DotNetLogs {

    private DotNetLogs() {
    }

    /**
     * One GcData entry starting at second s of 2026-01-06T16:48, pausing pauseMs; sizes in bytes.
     */
    public static String entry(int generation, int s, int pauseMs, String reason,
                               long gen0, long gen1, long gen2, long loh) {
        // s is split into minutes past 16:48 and seconds, so s = 70 gives 16:49:10; the start
        // fraction is always .1234567.
        String start = String.format("2026-01-06T16:%02d:%02d.1234567Z", 48 + s / 60, s % 60);
        // The stop time falls in the start's second, with milliseconds 123 + pauseMs, so pauseMs
        // must stay at 876 or below to keep three digits.
        String stop = String.format("2026-01-06T16:%02d:%02d.%03d4567Z", 48 + s / 60, s % 60, 123 + pauseMs);
        return "{\"StartTime\":\"" + start + "\",\"StopTime\":\"" + stop + "\",\"Generation\":" + generation
                + ",\"Reason\":\"" + reason + "\",\"Events\":["
                + "{\"EventType\":\"GCStart\",\"Timestamp\":\"" + start + "\"},"
                + "{\"EventType\":\"GCHeapStats\",\"Timestamp\":\"" + stop + "\",\"Gen0Size\":" + gen0
                + ",\"Gen1Size\":" + gen1 + ",\"Gen2Size\":" + gen2 + ",\"LOHSize\":" + loh
                + ",\"TotalPromotedSize0\":1024,\"TotalPromotedSize1\":0,\"TotalPromotedSize2\":0},"
                + "{\"EventType\":\"GCStop\",\"Timestamp\":\"" + stop + "\"}]}";
    }

    public static String log(String... entries) {
        return "{\"Platform\":\".Net\",\"GcData\":[\n" + String.join(",\n", entries) + "\n]}\n";
    }

    /**
     * A log of gen-2 GCs 10 s apart whose heap after each GC is the given number of MB.
     */
    public static String heapLog(long... heapAfterMb) {
        String[] entries = new String[heapAfterMb.length];
        for (int i = 0; i < heapAfterMb.length; i++) {
            // MB become bytes, and the whole heap goes to gen 2; entry i starts at second i × 10.
            entries[i] = entry(2, i * 10, 5, "AllocLarge", 0, 0, heapAfterMb[i] * 1024 * 1024, 0);
        }
        return log(entries);
    }
}
