// Stand-in for the platform library's Redis node client (outside code): hands on to Jedis 2.2.1.
package cn.galvevio.api.commons.redis.jedis;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * One Redis node ("host:port", setServer) used through a Jedis pool (setCustomPool). It holds the
 * hash slots hashStart..hashEnd (contains); a plain JedisPort holds them all. Reads go to
 * getReadPool and writes to getWritePool, which JedisMSServer splits over slave and master.
 */
public class JedisPort {

    private interface Command<R> {
        R run(Jedis jedis);
    }

    private String server;
    private JedisPool pool;
    protected int hashStart = Integer.MIN_VALUE;
    protected int hashEnd = Integer.MAX_VALUE;

    public void setServer(String server) {
        this.server = server;
    }

    public void setCustomPool(JedisPool pool) {
        this.pool = pool;
    }

    protected JedisPool getReadPool() {
        return pool;
    }

    protected JedisPool getWritePool() {
        return pool;
    }

    public boolean contains(int hash) {
        return hash >= hashStart && hash <= hashEnd;
    }

    public String get(final String key) {
        return run(getReadPool(), new Command<String>() {
            public String run(Jedis jedis) {
                return jedis.get(key);
            }
        });
    }

    public List<String> lrange(final String key, final int start, final int end) {
        return run(getReadPool(), new Command<List<String>>() {
            public List<String> run(Jedis jedis) {
                return jedis.lrange(key, start, end);
            }
        });
    }

    public boolean set(String key, int value) {
        return set(key, String.valueOf(value).getBytes());
    }

    public boolean set(final String key, final byte[] value) {
        return run(getWritePool(), new Command<Boolean>() {
            public Boolean run(Jedis jedis) {
                return "OK".equals(jedis.set(key.getBytes(), value));
            }
        });
    }

    /** True once Redis has run the delete; a key that was not there counts as deleted. */
    public boolean del(final String key) {
        return run(getWritePool(), new Command<Boolean>() {
            public Boolean run(Jedis jedis) {
                return jedis.del(key) != null;
            }
        });
    }

    public long incrBy(final String key, final int num) {
        return run(getWritePool(), new Command<Long>() {
            public Long run(Jedis jedis) {
                return jedis.incrBy(key, num);
            }
        });
    }

    /** Sends the writes the callback queues in one round trip. */
    public void pipeline(final JedisPipelineWriteCallback callback) {
        run(getWritePool(), new Command<Void>() {
            public Void run(Jedis jedis) {
                Pipeline pipeline = jedis.pipelined();
                callback.call(new JedisWritePipeline(pipeline));
                pipeline.sync();
                return null;
            }
        });
    }

    public boolean isAlive() {
        return ping(getWritePool()) && ping(getReadPool());
    }

    private boolean ping(JedisPool target) {
        try {
            return "PONG".equals(run(target, new Command<String>() {
                public String run(Jedis jedis) {
                    return jedis.ping();
                }
            }));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private <R> R run(JedisPool target, Command<R> command) {
        Jedis jedis = target.getResource();
        boolean broken = false;
        try {
            return command.run(jedis);
        } catch (JedisConnectionException e) {
            broken = true;
            throw e;
        } finally {
            if (broken) {
                target.returnBrokenResource(jedis);
            } else {
                target.returnResource(jedis);
            }
        }
    }
}
