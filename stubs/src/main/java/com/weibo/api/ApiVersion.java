// Stand-in for the platform library's API version type (outside code): only the members this project calls.
package com.weibo.api;

import cn.galvevio.api.commons.util.JsonUtil;

/**
 * The API generation a URI belongs to: V4 under "/2/", V3 otherwise. Each formats an error body
 * for its callers: V4 always JSON, V3 XML for ".xml" URIs and JSON otherwise.
 */
public enum ApiVersion {

    V3, V4;

    public static ApiVersion getDefaultVersion() {
        return V4;
    }

    public static ApiVersion getVersion(String uri, ApiVersion defaultVersion) {
        if (uri == null || uri.length() == 0) {
            return defaultVersion;
        }
        return uri.startsWith("/2/") ? V4 : V3;
    }

    public String formatException(WeiboApiException e, String uri) {
        ExcepFactor f = e.getFactor();
        if (this == V3 && uri != null && uri.endsWith(".xml")) {
            return new StringBuilder(128).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hash>\n  <request>")
                    .append(xml(uri)).append("</request>\n  <error_code>").append(f.getErrorCode())
                    .append("</error_code>\n  <error>").append(xml(e.getMessage())).append("</error>\n</hash>").toString();
        }
        return new StringBuilder(128).append("{\"error\":\"").append(JsonUtil.toJsonStr(e.getMessage()))
                .append("\",\"error_code\":").append(f.getErrorCode()).append(",\"request\":\"")
                .append(JsonUtil.toJsonStr(uri)).append("\"}").toString();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
