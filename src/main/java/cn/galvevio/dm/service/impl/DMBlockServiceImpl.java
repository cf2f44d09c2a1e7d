/*
 * Stores each owner's block list as one Redis hash of blocked uid to block time, with times kept
 * as decimal epoch milliseconds. Every method borrows a Jedis from the pool and returns it in
 * finally. On a connection error it returns the connection as broken instead and rethrows the
 * exception to the caller. The single-uid methods go through their batch forms with a one-element
 * array.
 */
package cn.galvevio.dm.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

import cn.galvevio.dm.service.DMBlockService;

/**
 * Block lists in Redis: one hash per owner, key "dm.block.<owneruid>", field = blocked uid, value
 * = block time in epoch ms.
 */
public class DMBlockServiceImpl implements DMBlockService {

    /**
     * Must be set before any call; every method takes a connection from it.
     */
    private JedisPool jedisPool;

    private static String key(long owneruid) {
        return "dm.block." + owneruid;
    }

    @Override
    public boolean isInBlockList(long owneruid, long otheruid) {
        // A null time in the map means the field is absent, that is, not blocked.
        return checkBlockList(owneruid, new long[] { otheruid }).get(otheruid) != null;
    }

    @Override
    public Map<Long, Date> checkBlockList(long owneruid, long[] otheruids) {
        Map<Long, Date> ret = new LinkedHashMap<Long, Date>();
        // Null or empty input skips Redis and returns an empty map.
        if (otheruids == null || otheruids.length == 0) {
            return ret;
        }
        String[] fields = new String[otheruids.length];
        for (int i = 0; i < otheruids.length; i++) {
            fields[i] = String.valueOf(otheruids[i]);
        }
        List<String> times;
        Jedis jedis = jedisPool.getResource();
        try {
            // HMGET returns one value per field in request order, null for a missing field, so
            // index i below matches otheruids[i].
            times = jedis.hmget(key(owneruid), fields);
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            // Nulling jedis keeps finally from also returning the broken connection as a healthy
            // one.
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
        // With otheruids {5, 7} and only 7 blocked at time 1000, the result is {5=null,
        // 7=Date(1000)}; a duplicate uid puts the same key twice, leaving one entry.
        for (int i = 0; i < otheruids.length; i++) {
            String time = times.get(i);
            ret.put(otheruids[i], time == null ? null : new Date(Long.parseLong(time)));
        }
        return ret;
    }

    @Override
    public Map<Long, Date> getBlockList(long owneruid) {
        Map<String, String> all;
        Jedis jedis = jedisPool.getResource();
        try {
            all = jedis.hgetAll(key(owneruid));
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(all.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                // Compares b to a, so larger, later times sort first; ties keep HGETALL's
                // unordered sequence.
                return Long.valueOf(b.getValue()).compareTo(Long.valueOf(a.getValue()));
            }
        });
        // LinkedHashMap keeps the newest-first order just sorted.
        Map<Long, Date> ret = new LinkedHashMap<Long, Date>();
        for (Map.Entry<String, String> e : entries) {
            ret.put(Long.valueOf(e.getKey()), new Date(Long.parseLong(e.getValue())));
        }
        return ret;
    }

    @Override
    public boolean setBlockUser(long owneruid, long otheruid) {
        return setBlockUsers(owneruid, new long[] { otheruid });
    }

    @Override
    public boolean setBlockUsers(long owneruid, long[] otheruids) {
        Map<String, String> fields = new HashMap<String, String>();
        // All uids of one call share one timestamp, and re-blocking an already blocked uid
        // overwrites its time.
        String now = String.valueOf(System.currentTimeMillis());
        for (long otheruid : otheruids) {
            fields.put(String.valueOf(otheruid), now);
        }
        Jedis jedis = jedisPool.getResource();
        try {
            // HMSET replies OK on success; any other reply gives false.
            return "OK".equals(jedis.hmset(key(owneruid), fields));
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
    }

    @Override
    public boolean deleteBlockUser(long owneruid, long otheruid) {
        return deleteBlockUsers(owneruid, new long[] { otheruid });
    }

    @Override
    public boolean deleteBlockUsers(long owneruid, long[] otheruids) {
        String[] fields = new String[otheruids.length];
        for (int i = 0; i < otheruids.length; i++) {
            fields[i] = String.valueOf(otheruids[i]);
        }
        Jedis jedis = jedisPool.getResource();
        try {
            // The count of removed fields is ignored, so uids that were not blocked still give
            // true.
            jedis.hdel(key(owneruid), fields);
            return true;
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
    }

    @Override
    public boolean deleteAllBlock(long owneruid) {
        Jedis jedis = jedisPool.getResource();
        try {
            // Deletes the whole hash; true even when the owner had no block list.
            jedis.del(key(owneruid));
            return true;
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
