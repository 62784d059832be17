// Stand-in for the log-analysis API entity io.logsense.entity.LogSenseAPIResponse (not available
// here), read by Gson from a stored ls-api-response.json:
// {"fileErrors":[{"errorCount":[{"id":42,"stacktrace":["line 1","line 2"]}]}]}
package io.logsense.entity;

import java.util.ArrayList;
import java.util.List;

public class LogSenseAPIResponse {

    private List<FileError> fileErrors = new ArrayList<>();

    public List<FileError> getFileErrors() {
        return fileErrors;
    }
}
