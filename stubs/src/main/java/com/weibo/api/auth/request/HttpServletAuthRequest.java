// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.auth.request;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import com.weibo.api.auth.AuthRequest;

public class HttpServletAuthRequest implements AuthRequest {

    private static final String OAUTH2 = "OAuth2 ";

    private final HttpServletRequest request;

    public HttpServletAuthRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getAccessToken() {
        String token = request.getParameter("access_token");
        if (StringUtils.isNotBlank(token)) {
            return token.trim();
        }
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith(OAUTH2) && StringUtils.isNotBlank(header.substring(OAUTH2.length()))) {
            return header.substring(OAUTH2.length()).trim();
        }
        return null;
    }

    @Override
    public String getIp() {
        return request.getRemoteAddr();
    }
}
