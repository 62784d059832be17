/*
 * Collects one upload request's outcome: a reference for each stored file and a message for each
 * failed one. It is serialized by Gson with both lists present, even when empty.
 */
package ai.brivetix.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one upload request that succeeded, and a message for each one that failed.
 */
public class FileUploadResult {
    public final List<FileReference> fileRefs = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
}
