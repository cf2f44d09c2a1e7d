// Stand-in for the platform library's Jedis pool factory (outside code): hands on to Jedis 2.2.1.
package cn.galvevio.api.commons.redis.jedis;

import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.JedisPool;

public class JedisPoolFactory {

    /** A pool of connections to server ("host:port"). */
    public static JedisPool getPool(GenericObjectPool.Config poolConfig, String server) {
        int colon = server.lastIndexOf(':');
        return new JedisPool(poolConfig, server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }
}
