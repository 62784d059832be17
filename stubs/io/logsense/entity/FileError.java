// Stand-in for the log-analysis API entity io.logsense.entity.FileError (not available here): the
// errors found in one log file.
package io.logsense.entity;

import java.util.ArrayList;
import java.util.List;

public class FileError {

    private List<ErrorCount> errorCount = new ArrayList<>();

    public List<ErrorCount> getErrorCount() {
        return errorCount;
    }
}
