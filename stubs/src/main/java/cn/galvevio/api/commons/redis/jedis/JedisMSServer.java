// Stand-in for the platform library's Redis master/slave node (outside code): hands on to Jedis 2.2.1.
package cn.galvevio.api.commons.redis.jedis;

import org.apache.commons.pool.impl.GenericObjectPool;

import redis.clients.jedis.JedisPool;

/**
 * A master/slave pair holding hash slots hashStart..hashEnd: writes go to the master, reads to the
 * slave. Spring: constructor-args (poolConfig, hashStart, hashEnd), properties masterServer and
 * slaveServer ("host:port"), init-method "init".
 */
public class JedisMSServer extends JedisPort {

    private final GenericObjectPool.Config poolConfig;
    private String masterServer;
    private String slaveServer;
    private JedisPool masterPool;
    private JedisPool slavePool;

    public JedisMSServer(GenericObjectPool.Config poolConfig, int hashStart, int hashEnd) {
        this.poolConfig = poolConfig;
        this.hashStart = hashStart;
        this.hashEnd = hashEnd;
    }

    public void setMasterServer(String masterServer) {
        this.masterServer = masterServer;
    }

    public void setSlaveServer(String slaveServer) {
        this.slaveServer = slaveServer;
    }

    public void init() {
        masterPool = JedisPoolFactory.getPool(poolConfig, masterServer);
        slavePool = slaveServer == null ? masterPool : JedisPoolFactory.getPool(poolConfig, slaveServer);
    }

    @Override
    protected JedisPool getReadPool() {
        return slavePool;
    }

    @Override
    protected JedisPool getWritePool() {
        return masterPool;
    }
}
