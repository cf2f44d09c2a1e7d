// Stand-in for the platform's sign-in (outside code, not rebuilt): only the members this project calls.
package com.weibo.api.auth;

/** Holds the sign-in service; the Spring context sets it on the single instance. */
public class AuthFactory {

    private static final AuthFactory INSTANCE = new AuthFactory();

    private AuthService authService;

    public static AuthFactory getInstance() {
        return INSTANCE;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }
}
