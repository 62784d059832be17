/*
 * Lists the upload kinds the analysis endpoints accept, each with the label shown to users;
 * UNKNOWN is the kind given to files that cannot be analysed.
 */
package ai.brivetix.analysis;

/**
 * The kinds of upload the analysis endpoints take.
 */
public enum LogFileType {
    GC_LOG("GC Log"),
    THREAD_DUMP("Thread Dump"),
    HEAP_DUMP("Heap Dump"),
    UNKNOWN("Unknown");

    private final String displayName;

    LogFileType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
