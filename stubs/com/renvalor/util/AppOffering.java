// Stand-in for the maker's edition and billing service com.renvalor.util.AppOffering (not
// available here). It always answers as the free, unpaid edition: no enterprise features and the
// free tier's upload size.
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

public final class AppOffering {

    /** The free tier's upload limit: 10 MB. */
    public static final long FREE_UPLOAD_SIZE = 10L * 1024 * 1024;

    private AppOffering() {
    }

    public static boolean isEnterprise() {
        return false;
    }

    public static long permittedUploadSize(HttpServletRequest request) {
        return FREE_UPLOAD_SIZE;
    }
}
