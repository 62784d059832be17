// Stand-in for the maker's receiver servlet com.renvalor.ycrash.api.YCReceiverServlet (not
// available here): only the API-key lookup this project calls.
package com.renvalor.ycrash.api;

import javax.servlet.http.HttpServletRequest;

public final class YCReceiverServlet {

    private YCReceiverServlet() {
    }

    /**
     * The caller's API key: the apiKey parameter, else the ApiKey header, else null.
     */
    public static String getAPIKey(HttpServletRequest request) {
        String apiKey = request.getParameter("apiKey");
        return apiKey != null ? apiKey : request.getHeader("ApiKey");
    }
}
