// Stand-in for the maker's shared platform utility com.renvalor.util.StringUtil (not available
// here): only the member this project calls.
package com.renvalor.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for a non-null string that holds more than white space.
     */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
