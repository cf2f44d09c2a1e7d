// Stand-in for the platform's rate limiter (outside code): only the members this project calls.
package com.weibo.api.auth.limit;

import com.weibo.api.core.service.MblogAuth;

public interface RateLimitService {

    /** Kinds of limits. */
    enum RateLimit {
        USER_IP
    }

    /** Counts one call; throws WeiboApiException when the caller is over its limit. */
    void checkRateLimit(MblogAuth auth, long uid, String ip, RateLimit limit);
}
