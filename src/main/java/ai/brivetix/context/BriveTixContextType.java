/*
 * Lists the three context kinds the servlet accepts and maps the ctxType request parameter onto
 * them.
 */
package ai.brivetix.context;

import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum BriveTixContextType {
    APP_LOG_ERROR,
    GC_REPORT,
    FT_REPORT;
    private static final Logger logger = LogManager.getLogger(BriveTixContextType.class);


    /**
     * Matches exact constant names only, so "GC_REPORT" resolves but "gc_report" gives null. A bad
     * name is logged, and missing input also returns null.
     */
    public static BriveTixContextType resolveContextType(String ctxTypeParam) {
        if (StringUtil.isValid(ctxTypeParam)) {
            try {
                return BriveTixContextType.valueOf(ctxTypeParam);
            } catch (IllegalArgumentException ex) {
                logger.warn("Invalid ctxTypeParam '{}' - defaulting based on payload", ctxTypeParam);
                return null;
            }
        }
        return null;
    }

}
