// Stand-in for the maker's licence check com.renvalor.util.APIKeyBuilder (not available here). It
// always refuses: no licence is valid in this build.
package com.renvalor.util;

public final class APIKeyBuilder {

    private APIKeyBuilder() {
    }

    public static String getUserNoFromLicense() {
        throw new IllegalStateException("No valid licence is installed");
    }
}
