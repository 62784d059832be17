// Stand-in for the maker's heap-dump upload helper com.renvalor.heaphero.util.HDS3FormBuilder (not
// available here): the free edition's heap-dump size limits.
package com.renvalor.heaphero.util;

public final class HDS3FormBuilder {

    /** Largest uncompressed heap dump the free edition accepts: 100 MB. */
    public static final long EDITION_LIMIT = 100L * 1024 * 1024;
    /** Largest compressed heap dump the free edition accepts: 50 MB. */
    public static final long EDITION_LIMIT_COMPRESSED = 50L * 1024 * 1024;

    private HDS3FormBuilder() {
    }
}
