// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.auth;

/** Whether a request must be signed in. */
public enum AuthType {
    REQUIRED
}
