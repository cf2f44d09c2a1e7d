/*
 * Keeps per-pair counters in a list of Redis ports, sharded by owner uid, so every key for one
 * owner goes to the port picked by hashStrategy.hash(owneruid, port count). Single-pair calls
 * build the owner_other key and run one command on that port. The batch increment groups owners by
 * port and sends one pipeline per port. jedisPorts must be set before any call.
 */
package cn.galvevio.groupdm.storage.impl;

import cn.galvevio.api.commons.redis.jedis.JedisPipelineWriteCallback;
import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.redis.jedis.JedisWritePipeline;
import cn.galvevio.groupdm.Crc32HashStrategy;
import cn.galvevio.groupdm.IHashStrategy;
import cn.galvevio.groupdm.storage.GroupConversationCountStorage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroupConversationCountStorageImpl implements
		GroupConversationCountStorage {
	private Logger logger = Logger.getLogger(GroupConversationCountStorageImpl.class);
	private List<JedisPort> jedisPorts;
	/**
	 * Defaults to a CRC32-based strategy and can be replaced through setHashStrategy.
	 */
	private IHashStrategy<Long> hashStrategy = new Crc32HashStrategy<Long>();
	
	public void setJedisPorts(List<JedisPort> jedisPorts) {
		this.jedisPorts = jedisPorts;
	}

	public void setHashStrategy(IHashStrategy<Long> hashStrategy) {
		this.hashStrategy = hashStrategy;
	}

	/**
	 * Joins the two uids with an underscore, e.g. 12 and 34 give "12_34".
	 */
	private static String getKey(long owneruid,long otheruid)
	{
		
		return String.valueOf(owneruid) + "_" + String.valueOf(otheruid);
	}
	
	@Override
	public int getConversationCount(long owneruid, long otheruid) {
		int cellIdx = hashStrategy.hash(owneruid, jedisPorts.size());
		String rtn = jedisPorts.get(cellIdx).get(getKey(owneruid,otheruid));
		// A missing key counts as zero.
		if(rtn==null)
		{
			return 0;
		}
		else
		{
			try
			{
				int rtnInt = Integer.parseInt(rtn);
				// A negative stored value is logged, its key is deleted and zero is returned, so
				// callers never get a negative count.
				if(rtnInt<0)
				{
					logger.warn("fix error conversation count,owneruid:" + owneruid + ",otheruid:" + otheruid + ",count:" + rtnInt);
					this.resetConversationCount(owneruid, otheruid);
					rtnInt = 0;
				}
				return rtnInt;
			}catch(Exception ex)
			{
				
			}
		}
		// Reached only when the stored text is not an integer; the exception is swallowed and zero
		// is returned.
		return 0;
	}

	@Override
	public boolean resetConversationCount(long owneruid, long otheruid) {
		int cellIdx = hashStrategy.hash(owneruid, jedisPorts.size());
		return jedisPorts.get(cellIdx).del(getKey(owneruid,otheruid));
	}

	@Override
	public boolean setConversationCount(long owneruid, long otheruid,
			int count) {
		int cellIdx = hashStrategy.hash(owneruid, jedisPorts.size());
		// Writes the count as four big-endian bytes, ByteBuffer's default order, e.g. 5 becomes 00
		// 00 00 05.
		byte[] countByte = new byte[4];
		ByteBuffer byteBuffer = ByteBuffer.wrap(countByte);
		byteBuffer.putInt(count);
		return jedisPorts.get(cellIdx).set(getKey(owneruid,otheruid), countByte);
	}
	
	@Override
	public boolean addConversationCount(long owneruid, long otheruid, int num) {
		int cellIdx = hashStrategy.hash(owneruid, jedisPorts.size());
		// True only when the value after the increment is positive, so a decrement that reaches
		// zero or below reports false.
		return jedisPorts.get(cellIdx).incrBy(getKey(owneruid,otheruid), num)>0;
	}

	@Override
	public boolean addConversationCountMulti(long[] owneruids, 
			final long otheruid, final int num) {
		//put the users to hashedGroup
		Map< Integer, List<Long> > ownerUidHashedList = new HashMap<Integer, List<Long>>();
		// Buckets owners by port index so each port gets a single pipeline.
		for(long owneruid:owneruids)
		{
			int cellIdx = hashStrategy.hash(owneruid, jedisPorts.size());
			List<Long> ownerUidList = ownerUidHashedList.get(cellIdx);
			if(ownerUidList==null)
			{
				ownerUidList = new ArrayList<Long>();
				ownerUidHashedList.put(cellIdx, ownerUidList);
			}
			ownerUidList.add(owneruid);
		}
		for(final Map.Entry<Integer, List<Long>> entry:ownerUidHashedList.entrySet())
		{
			// otheruid and num are final so the anonymous callback can capture them.
			jedisPorts.get(entry.getKey()).pipeline(new JedisPipelineWriteCallback() {
				@Override
				public void call(JedisWritePipeline pipeline) {
					List<Long> ownerUidsInCell = entry.getValue();
					for(long owneruid:ownerUidsInCell){
						pipeline.incrBy(getKey(owneruid, otheruid), num);
					}
				}
			});
		}
		return true;
	}

}
