// Stand-in for the platform's rate limiter (outside code): limits from the platform.rate_limits table, counts in memory per hour.
package com.weibo.api.auth.limit.impl;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import cn.galvevio.api.stub.PlatformJdbc;

import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;
import com.weibo.api.auth.limit.RateLimitService;
import com.weibo.api.core.service.MblogAuth;

/** Allows rate_limits.per_hour calls per uid and IP in each clock hour; a kind without a row is not limited. */
public class RateLimitServiceImpl extends PlatformJdbc implements RateLimitService {

    private final ConcurrentMap<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    private volatile long hour;

    @Override
    public void checkRateLimit(MblogAuth auth, long uid, String ip, RateLimit limit) {
        List<Integer> perHour = jdbcTemplate.queryForList("select per_hour from rate_limits where kind=?", Integer.class, limit.name());
        if (perHour.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis() / 3600000L;
        if (now != hour) {
            hour = now;
            counts.clear();
        }
        String key = limit.name() + ":" + uid + ":" + ip;
        AtomicInteger count = counts.get(key);
        if (count == null) {
            counts.putIfAbsent(key, new AtomicInteger());
            count = counts.get(key);
        }
        if (count.incrementAndGet() > perHour.get(0)) {
            throw new WeiboApiException(ExcepFactor.E_USER_IP_OUT_LIMIT);
        }
    }
}
