package cn.galvevio.dm.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

import cn.galvevio.dm.service.DMUnreadHashCounterService;

/**
 * Unread counts in Redis: one hash per owner, key "dm.unread.<owneruid>", field = other uid,
 * value = unread count.
 */
public class DMUnreadHashCounterServiceImpl implements DMUnreadHashCounterService {

    private JedisPool jedisPool;

    private static String key(long owneruid) {
        return "dm.unread." + owneruid;
    }

    @Override
    public Map<Long, Integer> getUnreadWithCount(long owneruid, long[] otheruids) {
        Map<Long, Integer> ret = new HashMap<Long, Integer>();
        if (otheruids == null || otheruids.length == 0) {
            return ret;
        }
        String[] fields = new String[otheruids.length];
        for (int i = 0; i < otheruids.length; i++) {
            fields[i] = String.valueOf(otheruids[i]);
        }
        List<String> counts;
        Jedis jedis = jedisPool.getResource();
        try {
            counts = jedis.hmget(key(owneruid), fields);
        } catch (JedisConnectionException e) {
            jedisPool.returnBrokenResource(jedis);
            jedis = null;
            throw e;
        } finally {
            if (jedis != null) {
                jedisPool.returnResource(jedis);
            }
        }
        for (int i = 0; i < otheruids.length; i++) {
            String count = counts.get(i);
            ret.put(otheruids[i], count == null ? 0 : Integer.parseInt(count));
        }
        return ret;
    }

    @Override
    public boolean incrUnreadCount(long owneruid, long otheruid) {
        Jedis jedis = jedisPool.getResource();
        try {
            jedis.hincrBy(key(owneruid), String.valueOf(otheruid), 1);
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
    public boolean resetUnreadCount(long owneruid, long otheruid) {
        Jedis jedis = jedisPool.getResource();
        try {
            jedis.hdel(key(owneruid), String.valueOf(otheruid));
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
