/*
 * Builds one Redis port per comma-separated host and appends ":port" to each host. The
 * master/slave variant pairs the i-th master with the i-th slave and calls init after both
 * addresses are set. The plain variant attaches a pool from JedisPoolFactory to each host.
 */
package cn.galvevio.groupdm.util;

import cn.galvevio.api.commons.redis.jedis.JedisMSServer;
import cn.galvevio.api.commons.redis.jedis.JedisPoolFactory;
import cn.galvevio.api.commons.redis.jedis.JedisPort;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.impl.GenericObjectPool;

public class JedisPortFactory {
	
	public List<JedisPort> createJedisPortsMS(String masters,String slaves,int port,GenericObjectPool.Config poolConfig) throws Exception
	{
		String[] masterArr = masters.split(",");
		String[] slaveArr = slaves.split(",");
		// Pairing is by position, so both lists must have the same length; otherwise it throws
		// before any server is created.
		if(masterArr.length!=slaveArr.length)
		{
			throw new Exception("master num not equal to slaves" + masters + "|" + slaves);
		}
		List<JedisPort> rtn = new ArrayList<JedisPort>();
		for(int i=0;i<masterArr.length;i++)
		{
			JedisMSServer server = new JedisMSServer(poolConfig,0,0);
			server.setMasterServer(masterArr[i] + ":" + port);
			server.setSlaveServer(slaveArr[i] + ":" + port);
			server.init();
			rtn.add(server);
		}
		return rtn;
	}
	
	public List<JedisPort> createJedisPorts(String masters,int port,GenericObjectPool.Config poolConfig) throws Exception
	{
		String[] masterArr = masters.split(",");
		List<JedisPort> rtn = new ArrayList<JedisPort>();
		for(int i=0;i<masterArr.length;i++)
		{
			JedisPort server = new JedisPort();
			server.setServer(masterArr[i] + ":" + port);
			// The same host:port string names the server and keys the pool lookup.
			server.setCustomPool(JedisPoolFactory.getPool(poolConfig, masterArr[i] + ":" + port));
			rtn.add(server);
		}
		return rtn;
	}
}
