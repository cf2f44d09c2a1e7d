// Stand-in for the platform library's escaping helpers (outside code): only the members this project calls.
package com.weibo.api.util;

import java.util.regex.Pattern;

public class EscapeUtils {

    private static final Pattern JS_CALLBACK = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /** True for a JSONP callback name that is a plain (dotted) JavaScript identifier of up to 128 chars. */
    public static boolean isValidateJsCallback(String callback) {
        return callback != null && callback.length() > 0 && callback.length() <= 128
                && JS_CALLBACK.matcher(callback).matches();
    }
}
