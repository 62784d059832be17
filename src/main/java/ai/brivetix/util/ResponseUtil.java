/*
 * Sends every JSON error reply in one shape, setting the status and content type before writing
 * through the response's writer. Null inputs are replaced, so the error and message keys are
 * always present.
 */
package ai.brivetix.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * JSON error replies, for the context servlet, the chat servlet and the auth filter:
 * {"success": false, "error": code, "message": message}.
 */
public final class ResponseUtil {

    private static final Gson gson = new Gson();

    private ResponseUtil() {
    }

    public static void writeJsonError(HttpServletResponse resp, int status, String code, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json; charset=UTF-8");
        Map<String, Object> data = new HashMap<>();
        data.put("success", false);
        data.put("error", code != null ? code : "ERROR");
        data.put("message", message != null ? message : "");
        // Uses getWriter, so a response whose output stream is already in use cannot take an error
        // reply.
        resp.getWriter().write(gson.toJson(data));
    }
}
