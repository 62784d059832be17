// Stand-in for the log-analysis API entity io.logsense.entity.ErrorCount (not available here): one
// distinct error and its stacktrace lines.
package io.logsense.entity;

import java.util.List;

public class ErrorCount {

    private int id;
    private List<String> stacktrace;

    public int getId() {
        return id;
    }

    public List<String> getStacktrace() {
        return stacktrace;
    }
}
