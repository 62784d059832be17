// Stand-in for the maker's shared platform utility com.renvalor.util.ExceptionUtil (not available
// here): renders a throwable for log lines.
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The full stack trace, causes included.
     */
    public static String getDetails(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The class and message of the throwable and of its root cause, on one line.
     */
    public static String getBriefDetails(Throwable t) {
        if (t == null) {
            return "";
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String brief = t.getClass().getName() + ": " + t.getMessage();
        return root == t ? brief : brief + " (cause " + root.getClass().getName() + ": " + root.getMessage() + ")";
    }
}
