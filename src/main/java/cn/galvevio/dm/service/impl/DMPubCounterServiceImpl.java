/*
 * Keeps per-user counters as plain Redis string keys built from the configured prefix, so one
 * class serves several counter sets that differ only in prefix. Public methods build the key and
 * call get, set or incr, except decrTotalCount, which issues its own commands. Each Redis call
 * borrows a pooled Jedis and returns it in finally; on a connection error the connection goes back
 * as broken and the exception is rethrown.
 */
package cn.galvevio.dm.service.impl;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

import cn.galvevio.dm.service.DMPubCounterService;

/**
 * Public-box counters in Redis, one string key per counter: "<prefix>.total.<uid>",
 * "<prefix>.unread.<uid>", "<prefix>.kw.<uid>.<keyword>", "<prefix>.day.<uid>.<day>". The prefix
 * keeps the public box (dmPubCounterService) and the keyword replies (autoReplyCounterService)
 * apart.
 */
public class DMPubCounterServiceImpl implements DMPubCounterService {

    private JedisPool jedisPool;
    /**
     * Set per bean; with prefix "dm.pub" and uid 42 the unread key is "dm.pub.unread.42", and a
     * null prefix gives keys starting with "null.".
     */
    private String prefix;

    @Override
    public boolean incrUnreadCount(long uid) {
        return incr(prefix + ".unread." + uid, 1);
    }

    @Override
    public boolean incrTotalCount(long uid) {
        return incr(prefix + ".total." + uid, 1);
    }

    @Override
    public boolean decrTotalCount(long uid, long count) {
        String key = prefix + ".total." + uid;
        Jedis jedis = jedisPool.getResource();
        try {
            // DECRBY treats a missing key as 0, so decrementing a fresh total by 3 gives -3, which
            // SET then resets to "0"; the counter never stays negative after this call.
            if (jedis.decrBy(key, count) < 0) {
                jedis.set(key, "0");
            }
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
    public boolean resetUnreadCount(long uid) {
        // Resets by overwriting the value with 0 rather than deleting the key.
        return set(prefix + ".unread." + uid, 0);
    }

    @Override
    public int getUnreadCount(long uid) {
        return get(prefix + ".unread." + uid);
    }

    @Override
    public int getTotalCount(long uid) {
        return get(prefix + ".total." + uid);
    }

    @Override
    public int getInKeywordCount(long uid, String keyword) {
        // One key per user and keyword; the keyword is put into the key unchanged.
        return get(prefix + ".kw." + uid + "." + keyword);
    }

    @Override
    public boolean incrInKeywordCount(long uid, String keyword) {
        return incr(prefix + ".kw." + uid + "." + keyword, 1);
    }

    @Override
    public boolean setInKeywordCount(long uid, String keyword, long count) {
        return set(prefix + ".kw." + uid + "." + keyword, count);
    }

    @Override
    public int getCountByDay(long uid, String keyword) {
        // The second argument fills the last key segment after ".day.<uid>.", so each distinct
        // value gets its own counter.
        return get(prefix + ".day." + uid + "." + keyword);
    }

    @Override
    public boolean incrCountByDay(long uid, String keyword) {
        return incr(prefix + ".day." + uid + "." + keyword, 1);
    }

    @Override
    public boolean setCountByDay(long uid, String keyword, long count) {
        return set(prefix + ".day." + uid + "." + keyword, count);
    }

    private int get(String key) {
        Jedis jedis = jedisPool.getResource();
        try {
            String value = jedis.get(key);
            // A missing key reads as 0; a non-numeric value or one beyond int range makes parseInt
            // throw NumberFormatException, which passes through to the caller.
            return value == null ? 0 : Integer.parseInt(value);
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

    private boolean set(String key, long value) {
        Jedis jedis = jedisPool.getResource();
        try {
            // SET replies OK on success; any other reply gives false.
            return "OK".equals(jedis.set(key, String.valueOf(value)));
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

    private boolean incr(String key, long by) {
        Jedis jedis = jedisPool.getResource();
        try {
            // INCRBY treats a missing key as 0; its new value is discarded, so callers learn only
            // that the command went through.
            jedis.incrBy(key, by);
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

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
