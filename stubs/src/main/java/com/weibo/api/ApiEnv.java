// Stand-in for the platform library's environment flags (outside code): only the members this project calls.
package com.weibo.api;

public class ApiEnv {

    /** Intranet mode (no per-user rate limit): the JVM system property api.intranet=true. */
    public static boolean isIntranetMode() {
        return Boolean.getBoolean("api.intranet");
    }
}
