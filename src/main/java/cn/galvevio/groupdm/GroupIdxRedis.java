/*
 * Stores and reads per-user lists of group direct-message index entries in Redis, spread over one
 * or more primary servers and optional replica servers. After the server lists are set, init
 * builds one JedisPool per "host:port" entry. Each user id is routed to a pool by the hash
 * strategy, or straight to the only pool when there is just one. Its list lives under an 8-byte
 * key built from the id, and each entry packs a sender id and a message id into 16 bytes. Every
 * call borrows a connection and returns it in finally, or returns it as broken when the connection
 * fails.
 */
package cn.galvevio.groupdm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.Client;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class GroupIdxRedis {
    private static final Logger log = LoggerFactory.getLogger(GroupIdxRedis.class);

    /**
     * Set only when exactly one primary server is configured, so getPool can skip hashing.
     */
    private JedisPool pool;
    /**
     * Same shortcut as pool, for the replica list.
     */
    private JedisPool poolSlave;
    private List<JedisPool> pools = new ArrayList<JedisPool>();
    private List<JedisPool> poolsSlave = new ArrayList<JedisPool>();
    private List<String> servers;
    private List<String> serversSlave = new ArrayList<String>();

    /**
     * Pool settings applied to every JedisPool; when null, init uses a default JedisPoolConfig.
     */
    private GenericObjectPool.Config config;

    /**
     * Can be replaced through setHashStrategy. It must return an index below the server count it
     * is given, because that index is used directly with List.get.
     */
    private IHashStrategy<Long> hashStrategy = new Crc32HashStrategy<Long>();

    /**
     * setServers must be called first, because servers starts out null; the replica list defaults
     * to empty, so replicas are optional.
     */
    public void init() {
    log.info("RedisClient init, servers:"+servers+", slaves:"+serversSlave);

    GenericObjectPool.Config poolConfig = new JedisPoolConfig();
    if (config != null) {
        poolConfig = config;
    }

    for (String server : servers) {
        String[] ss = server.split(":");
        // Each entry must have the form "host:port", as produced by GroupIdxRedisFactory; the last
        // argument is the connection timeout in milliseconds.
        JedisPool pool = new JedisPool(poolConfig, ss[0], Integer.parseInt(ss[1]), 2000);
        pools.add(pool);
    }

    for (String server : serversSlave) {
      String[] ss = server.split(":");
      JedisPool pool = new JedisPool(poolConfig, ss[0], Integer.parseInt(ss[1]), 2000);
      poolsSlave.add(pool);
    }

    if (pools.size() == 1)
        pool = pools.get(0);
    if (poolsSlave.size() == 1)
      poolSlave = poolsSlave.get(0);
    }

    public void destroy() {
        for (JedisPool pool : pools)
        pool.destroy();
        for (JedisPool pool : poolsSlave)
        pool.destroy();
    }

    public void setServers(String[] servers) {
        this.servers = new ArrayList<String>();
        for (String s : servers)
        this.servers.add(s);
    }

    public void setServersSlave(String[] servers) {
        this.serversSlave = new ArrayList<String>();
        for (String s : servers)
        this.serversSlave.add(s);
    }

    public List<String> getServerList() {
        return this.servers;
    }

    public List<String> getServerSlaveList() {
        return this.serversSlave;
    }
    public void setConfig(GenericObjectPool.Config config) {
        this.config = config;
    }

    /**
     * Routes a user id to a primary pool, so every write for one id goes to the same server.
     */
    private final JedisPool getPool(long uid) {
        if (pool != null)
        return  pool;
        return pools.get(hashStrategy.hash(uid, pools.size()));
    }

    /**
     * Reads prefer replicas; with no replicas configured, they fall back to the primary chosen by
     * getPool.
     */
    private final JedisPool getPoolSlave(long uid) {
        if (poolsSlave.isEmpty())
          return getPool(uid);

        if (poolSlave != null)
          return poolSlave;

        return poolsSlave.get(hashStrategy.hash(uid, poolsSlave.size()));
    }

    /**
     * The id is written big-endian in 8 bytes, so uid 1 becomes seven zero bytes followed by 0x01.
     */
    private byte[] getKey(long uid) {
    byte[] key = new byte[8];
    ByteBuffer buf = ByteBuffer.wrap(key);
    buf.putLong(uid);
    return key;
    }

    /**
     * Entry layout is senderId then dmid, each an 8-byte big-endian long, 16 bytes in all; getIdx
     * reads the same order back.
     */
    private byte[] getData(GroupDmIdx idx) {
        byte[] data = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.putLong(idx.senderId);
        buf.putLong(idx.dmid);
        return data;
    }

    private GroupDmIdx getIdx(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        GroupDmIdx idx = new GroupDmIdx();
        idx.senderId = buf.getLong();
        idx.dmid = buf.getLong();
        // An entry with a zero sender or message id decodes to null and is skipped by readers; the
        // all-zero entry that lpush and rpush write for an empty list is dropped this way.
        if (idx.senderId == 0 || idx.dmid == 0)
            return null;
        return idx;
    }

    public void del(long uid) {
    JedisPool pool = getPool(uid);
    Jedis jedis = pool.getResource();
    try {
        jedis.del(getKey(uid));
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
          pool.returnResource(jedis);
    }
    }

    /**
     * Pipeline subclass that keeps its own reference to the client, so lrangex can queue an LRANGE
     * and register a byte-array-list response for it.
     */
    static private class PipelineX extends Pipeline {
    private Client clientx;
    @Override
    public void setClient(Client client) {
        clientx = client;
        super.setClient(client);
    }

    public Response<List<byte[]>> lrangex(byte[] key, final long start,
                  final long end) {
        clientx.lrange(key, start, end);

        return getResponse(BuilderFactory.BYTE_ARRAY_LIST);
    }
    }

    /**
     * Batch read over primaries: it opens one pipeline per distinct pool, queues one LRANGE per
     * uid, and returns one decoded list per uid in the same order as uids.
     */
    public List<List<GroupDmIdx>> lranges(List<Long> uids, int start, int end) {
        List<List<GroupDmIdx>> list = new ArrayList<List<GroupDmIdx>>();
        Map<JedisPool, Jedis> jedises = new HashMap<JedisPool, Jedis>();
        Map<JedisPool, PipelineX> resources = new HashMap<JedisPool, PipelineX>();

        try {
            PipelineX p;
            List<Response<List<byte[]>>> resps = new ArrayList<Response<List<byte[]>>>();

            for (Long uid : uids) {
                JedisPool pool = getPool(uid);

                p = resources.get(pool);
                if (p == null) {
                    Jedis jedis = pool.getResource();
                    p = new PipelineX();
                    p.setClient(jedis.getClient());
                    resources.put(pool, p);
                    jedises.put(pool, jedis);
                }

                Response<List<byte[]>> resp = p.lrangex(getKey(uid), start, end);
                resps.add(resp);
            }

            // Responses are filled in only after their pipeline syncs, so every pool must be
            // synced before any resp.get() below.
            for (PipelineX px : resources.values()) {
                px.sync();
            }

            for (Response<List<byte[]>> resp : resps) {
                List<byte[]> idxDatas = resp.get();
                List<GroupDmIdx> idxs = new ArrayList<GroupDmIdx>(idxDatas.size());
                for (byte[] d : idxDatas) {
                    GroupDmIdx idx = getIdx(d);
                    if (idx != null)
                        idxs.add(idx);
                }
                list.add(idxs);
            } 
        }
        catch (JedisConnectionException e) {
            // On a connection failure, every connection borrowed for the batch is handed back as
            // broken. The map is then cleared so the finally block does not return them a second
            // time.
            for (Map.Entry<JedisPool, Jedis> entry : jedises.entrySet()) {
                JedisPool pool = entry.getKey();
                Jedis jedis = entry.getValue();
                pool.returnBrokenResource(jedis);
            }
            jedises.clear();
            throw e;
        }
        finally {
            for (Map.Entry<JedisPool, Jedis> entry : jedises.entrySet()) {
                JedisPool pool = entry.getKey();
                Jedis jedis = entry.getValue();
                pool.returnResource(jedis);
            }
        }

        return list;
    }

    /**
     * Single-user read from a replica when any exist; start and end follow Redis LRANGE rules, so
     * 0 and -1 read the whole list.
     */
    public List<GroupDmIdx> lrange(long uid, int start, int end) {
    JedisPool pool = getPoolSlave(uid);
    Jedis jedis = pool.getResource();
    try {
        List<byte[]> data = jedis.lrange(getKey(uid), start, end);
        List<GroupDmIdx> list = new ArrayList<GroupDmIdx>(data.size());
        for (byte[] d : data) {
        GroupDmIdx idx = getIdx(d);
        if (idx != null)
            list.add(idx);
        }
        return list;
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
          pool.returnResource(jedis);
    }
    }

    public void ltrim(long uid, int start, int end) {
    JedisPool pool = getPool(uid);
    Jedis jedis = pool.getResource();
    try {
        jedis.ltrim(getKey(uid), start, end);
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
          pool.returnResource(jedis);
    }
    }

    /**
     * Prepends entries to the user's list. Redis LPUSH inserts one element at a time, so the last
     * entry in idxs ends up at the head.
     */
    public void lpush(long uid, List<GroupDmIdx> idxs) {
    JedisPool pool = getPool(uid);
    Jedis jedis = pool.getResource();

    try {
        // Only the first MAX_INDEXCOUNT_IN_REDIS entries are kept.
        if (idxs.size() > Constants.MAX_INDEXCOUNT_IN_REDIS)
        idxs = idxs.subList(0, Constants.MAX_INDEXCOUNT_IN_REDIS);

        if (!idxs.isEmpty()) {
            List<byte[]> data = new ArrayList<byte[]>(idxs.size());
            for (GroupDmIdx idx : idxs) {
                data.add(getData(idx));
            }

            long n = jedis.lpush(getKey(uid), data.toArray(new byte[0][]));
            // LPUSH returns the list's new length, which equals the batch size only if the key was
            // empty or absent. Otherwise the key is deleted and a warning is logged.
            if (n != data.size()) {
                log.warn(this.getClass().getSimpleName()+" lpush error! n:"+n+", size:"+data.size());
                jedis.del(getKey(uid));
            }
        } else {
            // An empty input still creates the key, holding one all-zero entry that readers skip,
            // so exists can tell an empty list from a missing one.
            long n = jedis.lpush(getKey(uid), new byte[16]);
            if (n != 1) {
                log.warn(this.getClass().getSimpleName()+" lpush empty error! n:"+n);
                jedis.del(getKey(uid));
            }
        }
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
        pool.returnResource(jedis);
    }
    }

    /**
     * Same as lpush, but appends, so entries keep their order at the tail.
     */
    public void rpush(long uid, List<GroupDmIdx> idxs) {
    JedisPool pool = getPool(uid);
    Jedis jedis = pool.getResource();

    try {
        if (idxs.size() > Constants.MAX_INDEXCOUNT_IN_REDIS)
        idxs = idxs.subList(0, Constants.MAX_INDEXCOUNT_IN_REDIS);

        if (!idxs.isEmpty()) {
            List<byte[]> data = new ArrayList<byte[]>(idxs.size());
            for (GroupDmIdx idx : idxs) {
                data.add(getData(idx));
            }

            long n = jedis.rpush(getKey(uid), data.toArray(new byte[0][]));
            if (n != data.size()) {
                log.warn(this.getClass().getSimpleName()+" rpush error! n:"+n+", size:"+data.size());
                jedis.del(getKey(uid));
            }
        } else {
            long n = jedis.rpush(getKey(uid), new byte[16]);
            if (n != 1) {
                log.warn(this.getClass().getSimpleName()+" rpush empty error! n:"+n);
                jedis.del(getKey(uid));
            }
        }
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
        pool.returnResource(jedis);
    }
    }

    /**
     * Checked on a replica when one exists; a list holding only the all-zero entry still counts as
     * existing.
     */
    public boolean exists(long uid) {
    JedisPool pool = getPoolSlave(uid);
    Jedis jedis = pool.getResource();
    try {
        return jedis.exists(getKey(uid));
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
          pool.returnResource(jedis);
    }
    }

    /**
     * unixTime is an absolute expiry in seconds, as Redis EXPIREAT expects.
     */
    public void expireAt(long uid, long unixTime) {
    JedisPool pool = getPool(uid);
    Jedis jedis = pool.getResource();
    try {
        jedis.expireAt(getKey(uid), unixTime);
    } catch (JedisConnectionException e) {
        pool.returnBrokenResource(jedis);
        jedis = null;
        throw e;
    } finally {
        if (jedis != null)
          pool.returnResource(jedis);
    }
    }

    /**
     * Pairs a borrowed connection with its pipeline so sync can return the connection to the right
     * pool.
     */
    static private class JedisPipeline {
        Jedis jedis;
        Pipeline pipeline;

        JedisPipeline(Jedis jedis, Pipeline pipeline) {
            this.jedis = jedis;
            this.pipeline = pipeline;
        }
    }

    /**
     * Batches writes across pools. Each pool's connection is borrowed on the first call that
     * routes to it and held until sync, so callers must call sync to return the connections.
     */
    public class JPipeline {
        Map<JedisPool, JedisPipeline> resources = new HashMap<JedisPool, JedisPipeline>();

        private Pipeline get(long uid) {
            JedisPool pool = getPool(uid);
            JedisPipeline jp = resources.get(pool);
            if (jp != null)
                return jp.pipeline;

            Jedis jedis = pool.getResource();
            Pipeline pipeline = jedis.pipelined();
            resources.put(pool, new JedisPipeline(jedis, pipeline));
            return pipeline;
        }

        public Response<Long> lpushx(long uid, GroupDmIdx idx) {
            // LPUSHX only prepends when the key already exists, so users with no cached list are
            // left untouched.
            return get(uid).lpushx(getKey(uid), getData(idx));
        }

        public Response<String> ltrim(long uid, final int start, final int end) {
            return get(uid).ltrim(getKey(uid), start, end);
        }

        /**
         * Syncs every pool even after one fails, so each connection is returned. The first
         * connection error is rethrown at the end, and later errors are dropped.
         */
        public void sync() {
            JedisConnectionException error = null;
            for (Map.Entry<JedisPool, JedisPipeline> entry : resources.entrySet()) {
                JedisPipeline jp = entry.getValue();
                JedisPool pool = entry.getKey();

                try {
                    jp.pipeline.sync();
                } catch (JedisConnectionException e) {
                    pool.returnBrokenResource(jp.jedis);
                    jp.jedis = null;
                    if (error == null)
                        error = e;
                } finally {
                    if (jp.jedis != null)
                        pool.returnResource(jp.jedis);
                }
            }
            // Clearing the map lets the same JPipeline borrow fresh connections for another batch.
            resources.clear();
            if (error != null)
                throw error;
        }
    }

    public JPipeline pipelined() {
        return new JPipeline();
    }

    public void setHashStrategy(IHashStrategy<Long> hashStrategy) {
        this.hashStrategy = hashStrategy;
    }
}
