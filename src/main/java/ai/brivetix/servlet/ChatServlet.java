package ai.brivetix.servlet;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FilenameUtils;

/**
 * The assistant's chat API.
 */
public class ChatServlet extends HttpServlet {

    /**
     * The extension of a file name without its dot, "" when it has none.
     */
    public String getFileExtension(String fileName) {
        return fileName == null ? "" : FilenameUtils.getExtension(fileName);
    }
}
