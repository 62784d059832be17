/*
 * Describes what a chat is about: the kind of context, the application, and a data map keyed by
 * what the context came from. The factories set either "stacktrace" or "reportSessionKey" in that
 * map. The GC and FT report factories both go through report, so they differ only in the type the
 * caller passes. ChatServlet turns the type, application and every map entry into prompt text.
 */
package ai.brivetix.context;

import java.util.HashMap;
import java.util.Map;

/**
 * What the chat talks about: the kind of context, the application and the data that describes it
 * ("stacktrace" for an app-log error, "reportSessionKey" for a report).
 */
public class BriveTixContext {
    private final BriveTixContextType type;
    private final String appName;
    /**
     * Mutable and handed out as is by getData, so a caller that changes the map changes the
     * context and the text the chat sends.
     */
    private final Map<String, Object> data = new HashMap<>();

    private BriveTixContext(BriveTixContextType type, String appName) {
        this.type = type;
        this.appName = appName;
    }

    /**
     * The type is whatever the caller passes; nothing ties it to the app-log-error kind.
     */
    public static BriveTixContext appLogError(String stacktrace, String appName, BriveTixContextType ctxType) {
        BriveTixContext ctx = new BriveTixContext(ctxType, appName);
        ctx.data.put("stacktrace", stacktrace);
        return ctx;
    }

    public static BriveTixContext gcReport(String reportSessionKey, String appName, BriveTixContextType ctxType) {
        return report(reportSessionKey, appName, ctxType);
    }

    public static BriveTixContext ftReport(String reportSessionKey, String appName, BriveTixContextType ctxType) {
        return report(reportSessionKey, appName, ctxType);
    }

    /**
     * Only the session key is stored, not the report itself, so the chat gets the key as text.
     */
    private static BriveTixContext report(String reportSessionKey, String appName, BriveTixContextType ctxType) {
        BriveTixContext ctx = new BriveTixContext(ctxType, appName);
        ctx.data.put("reportSessionKey", reportSessionKey);
        return ctx;
    }

    public BriveTixContextType getType() {
        return type;
    }

    public String getAppName() {
        return appName;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
