/*
 * Keeps several uid and IP lists parsed from settings and answers membership checks against them,
 * and counts each uid's calls per calendar day in Redis against callLimitPerDay. Each list setter
 * replaces its set wholesale through the uids or ips parser. incrCallCount borrows a Jedis
 * connection from jedisPool and hands it back on every path, so the pool must be set before the
 * first call.
 */
package cn.galvevio.dm.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

import cn.galvevio.dm.service.DmWhiteListService;

/**
 * The lists come from settings as comma-separated text. Call counts are kept in Redis per uid and
 * day, key "dm.call.<uid>.<yyyyMMdd>", kept two days.
 */
public class DmWhiteListServiceImpl implements DmWhiteListService {

    /**
     * Two days in seconds: 2 * 24 * 3600 = 172800, longer than the day named in the key.
     */
    private static final int CALL_COUNT_TTL = 2 * 24 * 3600;

    private Set<Long> whiteUids = new HashSet<Long>();
    private Set<Long> bgUids = new HashSet<Long>();
    private Set<Long> bigUids = new HashSet<Long>();
    private Set<Long> noticeInviteUids = new HashSet<Long>();
    private Set<Long> commonAttationUids = new HashSet<Long>();
    private Set<String> whiteIps = new HashSet<String>();
    private Set<String> whiteApiIps = new HashSet<String>();
    /**
     * Left at 0 when never set, so every incrCallCount returns false, since the first count is
     * already 1.
     */
    private int callLimitPerDay;
    private JedisPool jedisPool;

    @Override
    public boolean isInWhiteUidList(long uid) {
        return whiteUids.contains(uid);
    }

    @Override
    public boolean isInBgUidList(long uid) {
        return bgUids.contains(uid);
    }

    @Override
    public boolean isInBigUidList(long uid) {
        return bigUids.contains(uid);
    }

    @Override
    public boolean isInNoticeInviteUidList(long uid) {
        return noticeInviteUids.contains(uid);
    }

    @Override
    public boolean isIncommonAttationUidList(long uid) {
        return commonAttationUids.contains(uid);
    }

    @Override
    public boolean isInWhiteIpList(String ip) {
        return whiteIps.contains(ip);
    }

    @Override
    public boolean isInWhiteApiIpList(String ip) {
        return whiteApiIps.contains(ip);
    }

    @Override
    public boolean incrCallCount(long uid) {
        // The date part comes from the server's default time zone, so a new key, and a new count,
        // starts at local midnight.
        String key = "dm.call." + uid + "." + new SimpleDateFormat("yyyyMMdd").format(new Date());
        Jedis jedis = jedisPool.getResource();
        try {
            // INCR creates a missing key at 1 and increments atomically in Redis, so concurrent
            // servers share one count.
            long count = jedis.incr(key);
            // Only the day's first increment sets the expiry, so later calls do not push it back.
            if (count == 1) {
                jedis.expire(key, CALL_COUNT_TTL);
            }
            // With a limit of 100 the 100th call returns true and the 101st false; the counter
            // keeps rising past the limit.
            return count <= callLimitPerDay;
        } catch (JedisConnectionException e) {
            // After a connection failure the connection goes back as broken, and nulling it stops
            // the finally block from returning it a second time; other exceptions return it
            // normally.
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
    }

    private static Set<Long> uids(String list) {
        Set<Long> uids = new HashSet<Long>();
        // Same splitting as the plugin list: commas and spaces separate, empty tokens are dropped,
        // null gives an empty set, and a non-numeric token throws.
        for (String uid : StringUtils.split(StringUtils.defaultString(list), ", ")) {
            uids.add(Long.valueOf(uid));
        }
        return uids;
    }

    private static Set<String> ips(String list) {
        Set<String> ips = new HashSet<String>();
        for (String ip : StringUtils.split(StringUtils.defaultString(list), ", ")) {
            // IPs stay as text and are matched exactly, so no ranges or prefixes.
            ips.add(ip);
        }
        return ips;
    }

    /**
     * A null or blank setting clears the list.
     */
    public void setWhiteUidList(String list) {
        this.whiteUids = uids(list);
    }

    public void setBgUidList(String list) {
        this.bgUids = uids(list);
    }

    public void setBigUidList(String list) {
        this.bigUids = uids(list);
    }

    public void setNoticeInviteUidList(String list) {
        this.noticeInviteUids = uids(list);
    }

    public void setCommonAttationUidList(String list) {
        this.commonAttationUids = uids(list);
    }

    public void setWhiteIpList(String list) {
        this.whiteIps = ips(list);
    }

    public void setWhiteApiIpList(String list) {
        this.whiteApiIps = ips(list);
    }

    public void setCallLimitPerDay(int callLimitPerDay) {
        this.callLimitPerDay = callLimitPerDay;
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
