package ai.brivetix.fileupload;

import ai.brivetix.dto.FileUploadResult;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the files of a multipart request, stores them and hands them to the LLM provider where it
 * can read them.
 */
public interface LlmFileUploaderService {

    /**
     * Request-level failures (not multipart, limits) throw; a failure of one file is reported in
     * the result's errors.
     */
    FileUploadResult upload(HttpServletRequest req, long perFileTimeoutMs) throws Exception;
}
