/*
 * Converts sizes written with a B, KB, MB or GB unit into kilobytes, taking 1 KB as 1024 bytes.
 */
package com.renvalor.diamondgc.reporter;

import java.util.Locale;

/**
 * Converts sizes written in a log's unit into kilobytes.
 */
public final class BytesFormatter {

    /**
     * The size units a log may write, with their size in bytes.
     */
    public enum Format {
        B(1L),
        KB(1024L),
        MB(1024L * 1024),
        GB(1024L * 1024 * 1024);

        private final long bytes;

        Format(long bytes) {
            this.bytes = bytes;
        }

        /**
         * The unit named by text such as "B", "kb" or " MB ".
         */
        public static Format fromString(String text) {
            // An unknown unit such as "KiB" makes valueOf throw IllegalArgumentException.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    private BytesFormatter() {
    }

    /**
     * A size given as text in the given unit, in KB; for example "2048" in B is 2.0.
     */
    public static double convertToKB(String value, Format format) {
        // The text is scaled to bytes and then divided by 1024, so "1.5" in MB gives 1.5 times
        // 1048576 divided by 1024, which is 1536.0; text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(value.trim()) * format.bytes / 1024.0;
    }
}
