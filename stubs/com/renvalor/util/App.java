// Stand-in for the maker's shared platform enum com.renvalor.util.App (not available here): which
// app this deployment is. Setting: system property "app" or environment variable APP (YC or YCC),
// YC by default.
package com.renvalor.util;

public enum App {
    YC,
    YCC;

    public static App getApp() {
        String value = System.getProperty("app", System.getenv("APP"));
        return "YCC".equalsIgnoreCase(value == null ? null : value.trim()) ? YCC : YC;
    }
}
