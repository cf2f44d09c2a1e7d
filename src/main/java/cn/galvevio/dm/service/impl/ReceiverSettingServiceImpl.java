/*
 * Stores per-user direct-message receiver settings in Redis as one key per uid holding the value
 * 1. Each public operation turns the uid into a string, hashes it to a slot with getHashNum, picks
 * the first server whose contains check matches that slot, and runs set, del or get on it. A
 * missing server or an exception inside the Redis call yields false. The servers list and hash
 * settings are injected through setters before use, and init ends the process when no servers were
 * set.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.redis.jedis.JedisMSServer;
import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.service.ReceiverSettingService;

import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * 基于Redis的私信接收设置存储
 * kv存储方式为: uid:1
 * 提供根据uid查询, 添加, 删除, 是否有设置的功能
 */
public class ReceiverSettingServiceImpl implements ReceiverSettingService {
	
	public enum HASHALGS {
		NONE,
		CRC32,
		MD5,
		SHA1
	};
	
	public void init(){
		// Stops the JVM with status -1 on a null or empty server list, because every lookup
		// iterates servers.
		if (null == this.servers || 0 == this.servers.size()) {
			ApiLogger.error("DMHashCounterRedisStorageImpl.servers null");
			System.exit(-1);
		}
	}

	/** {@inheritDoc} */
	public boolean addReceiverSetting(long uid){
		
		String strUid = String.valueOf(uid);
		JedisPort jedisPort = getJedisPort(strUid);
		if (null == jedisPort) {
			return false;
		}
		
		try {
			// Writes 1 under the uid key and passes on set's own boolean result.
			return jedisPort.set(strUid, 1);
		} catch (Exception e) {
			ApiLogger.error("[ReceiverSettingServiceImpl] addReceiverSetting error! uid\t" + strUid);
			return false;
		}
	}
	
	/** {@inheritDoc} */
	public boolean removeReceiverSetting(long uid){
		
		String strUid = String.valueOf(uid);
		JedisPort jedisPort = getJedisPort(strUid);
		if (null == jedisPort) {
			return false;
		}
		
		try {
			return jedisPort.del(strUid);
		} catch (Exception e) {
			ApiLogger.error("[ReceiverSettingServiceImpl] removeReceiverSetting error! uid\t" + strUid);
			return false;
		}
	}
	
	/** {@inheritDoc} */
	public boolean queryReceiverSetting(long uid){
		String strUid = String.valueOf(uid);
		JedisPort jedisPort = getJedisPort(strUid);
		if (null == jedisPort) {
			return false;
		}
		try {
			String ret = jedisPort.get(strUid);
			// Only the exact string "1" counts as enabled; an absent key (null) or any other
			// stored value gives false.
			if(!"1".equals(ret)){
				return false;
			}
			return true;
		}catch(Exception e){
			ApiLogger.error("[ReceiverSettingServiceImpl] queryReceiverSetting error! uid\t" + strUid);
			return false;
		}
	}
	
	/** {@inheritDoc} */
	public boolean hasSetReceiverSetting(long uid){
		
		String strUid = String.valueOf(uid);
		JedisPort jedisPort = getJedisPort(strUid);
		if (null == jedisPort) {
			return false;
		}
		
		try {
			String ret = jedisPort.get(strUid);
			// Unlike queryReceiverSetting, any stored value counts as set, so a key holding
			// something other than "1" is set but not enabled.
			if(null!=ret){
				return true;
			}
			return false;
		} catch (Exception e) {
			ApiLogger.error("[ReceiverSettingServiceImpl] hasSetReceiverSetting error! uid\t" + strUid);
			return false;
		}
	}
	
	/**
	 * 获取Redis返回的所有存储节点的状态
	 * @return - 所有redis存储的联通状态,如果有一个异常的话返回false,所有节点正常返回true 
	 */
	public boolean isAlive(){
		
		// Returns false at the first server that reports not alive, without checking the rest.
		for (JedisPort server : servers) {
			if (!server.isAlive()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * NONE means plain modulo of the uid in getHashNum.
	 */
	private HASHALGS hashAlg = HASHALGS.NONE;
	private String hashAlgStr;

	/**
	 * Each thread gets its own CRC32, so concurrent getHashNum calls never share one checksum's
	 * running state.
	 */
	private final ThreadLocal<CRC32> crc32Local = new ThreadLocal<CRC32>() {
		/** {@inheritDoc} */
		@Override
		protected synchronized CRC32 initialValue() {
			return new CRC32();
		}
	};

	public String getHashAlg() {
		return hashAlgStr;
	}

	/**
	 * 组成Redis集群中最小单元的节点个数
	 */
	private int consistNum = 1024;
	/**
	 * Redis集群的逻辑节点
	 * JedisPort为单个Redis节点的代理
	 * JedisMSServer为一个Redis集群主从逻辑节点
	 */
	private List<JedisMSServer> servers;

	/**
	 * 用于设置hash算法, 空值时保持原设置
	 * @param hashAlg
	 */
    public void setHashAlg(String hashAlg) {

		if (hashAlg == null || hashAlg.length() <= 0) {
			return;
		}
		
		// The raw text is kept even when unrecognised, while the enum then falls back to NONE.
		this.hashAlgStr = hashAlg;
		if (hashAlg.equalsIgnoreCase("crc32")) {
			this.hashAlg = HASHALGS.CRC32;
		} else if (hashAlg.equalsIgnoreCase("md5")) {
			this.hashAlg = HASHALGS.MD5;
		} else if (hashAlg.equalsIgnoreCase("sha1")) {
			this.hashAlg = HASHALGS.SHA1;
		} else {
			this.hashAlg = HASHALGS.NONE;
		}
	}

	/**
	 * 设置组成Redis集群中最小单元的节点个数
	 */
	public void setConsistNum(int num) {
		// Not checked; a value of 0 makes the % in getHashNum throw ArithmeticException.
		this.consistNum = num;
	}

	public int getConsistNum() {
		return consistNum;
	}

	/**
	 * 设置Redis集群的逻辑节点
	 */
	public void setJedisPort(List<JedisMSServer> servers) {
		this.servers = servers;
	}
	
	/**
	 * 获取Redis集群的逻辑节点
	 * @return
	 */
	public List<JedisMSServer> getJedisPort() {
		return servers;
	}
	
	/*
	 * 根据key获取对应集群节点,如需可用状态需要判断
	 */
	private JedisPort getJedisPort(String fid) {
		// fid always comes from String.valueOf(long) here, so parsing it back cannot fail; null is
		// returned when no server contains the slot.
		int num = getHashNum(Long.parseLong(fid));
		for (JedisPort server : servers) {
			if (server.contains(num)) {
				return server;
			}
		}
		return null;
	}
	
	/*
	 * 按所设hash算法计算一个key的hash散列值
	 */
	private int getHashNum(long v) {
		
		long mod = 0;
		switch (hashAlg) {
		case NONE:
			// Example: uid 2050 with consistNum 1024 gives slot 2; Java's % keeps the sign, so a
			// negative uid gives a negative slot.
			mod = v % consistNum;
			break;
		case CRC32:
			CRC32 crc32 = crc32Local.get();
			crc32.reset();
			crc32.update(Long.toString(v).getBytes());
			// getValue is in 0..2^32-1, so with a positive consistNum the slot lies in
			// 0..consistNum-1 and fits the int cast below.
			mod = (crc32.getValue()) % consistNum;
			break;
		case MD5:
			// setHashAlg accepts md5 and sha1, but every lookup under them throws here, and
			// getJedisPort runs outside the public methods' try blocks, so the exception reaches
			// the caller.
			throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
		case SHA1:
			throw new IllegalArgumentException("hash alg not supported: " + hashAlg);
		default:
			throw new IllegalArgumentException("hash alg error: " + hashAlg);
		}
		return (int) mod;
	}
}
