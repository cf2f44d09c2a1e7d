// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.auth;

/** What sign-in reads from a request. */
public interface AuthRequest {

    /** The access token sent as access_token parameter or "Authorization: OAuth2 <token>" header; null if none. */
    String getAccessToken();

    /** The caller's IP. */
    String getIp();
}
