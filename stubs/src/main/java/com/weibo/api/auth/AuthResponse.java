// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.auth;

import com.weibo.api.core.service.MblogAuth;

/** A signed-in caller: uid, app and IP. */
public class AuthResponse {

    private final long uid;
    private final MblogAuth mblogAuth;
    private final String ip;

    public AuthResponse(long uid, MblogAuth mblogAuth, String ip) {
        this.uid = uid;
        this.mblogAuth = mblogAuth;
        this.ip = ip;
    }

    public long getUid() {
        return uid;
    }

    public MblogAuth getMblogAuth() {
        return mblogAuth;
    }

    public String getIp() {
        return ip;
    }
}
