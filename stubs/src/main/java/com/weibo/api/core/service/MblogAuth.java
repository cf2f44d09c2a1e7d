// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.core.service;

/** The app a signed-in request came through. */
public class MblogAuth {

    private final int app_id;
    private final String app_key;

    public MblogAuth(int appId, String appKey) {
        this.app_id = appId;
        this.app_key = appKey;
    }

    public int getApp_id() {
        return app_id;
    }

    public String getApp_key() {
        return app_key;
    }
}
