/*
 * Keeps a per-user index of group direct messages in the HBase table groupidx, one row per
 * receiving user id, with family i as the inbox and family c as per-sender conversations.
 * Qualifiers come from HBasebyteHelper, so HBase's sorted columns list higher message ids first.
 * init must run once to open the shared HConnection; each HBase operation then borrows a table and
 * closes it in finally. Writes add the inbox and conversation columns together and deletes remove
 * them together.
 */
package cn.galvevio.groupdm.dao.impl;

import cn.galvevio.dm.dao.CommerceGroupDmDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.groupdm.dao.impl.HBasebyteHelper.idxType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.ColumnCountGetFilter;
import org.apache.hadoop.hbase.filter.ColumnPaginationFilter;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

/**
 * 群私信 - 索引使用HBase
 */
public class GroupDmIdxDaoImpl implements CommerceGroupDmDao {
	
	/**
	 * When set through the setter, init uses it as is and ignores zkQuorum, zkParent and
	 * poolCoreSize.
	 */
	private Configuration hBaseConfiguration;
	
	private final String tableName = "groupidx";
	private final String cfInbox = "i";
	private final String cfConversation = "c";

	private HConnection hconnection;

	private HBasebyteHelper byteHelper = new HBasebyteHelper();
	
	/**
	 * Caps how many inbox columns getDmInAndUid returns.
	 */
	private int maxInboxSize = 100;
	
	private String zkQuorum;

	private String zkParent;
	
	private int poolCoreSize = 20;
	
	private final Logger logger = Logger.getLogger(GroupDmIdxDaoImpl.class);
	
	
	public void setPoolCoreSize(int poolCoreSize) {
		this.poolCoreSize = poolCoreSize;
	}

	public void setZkQuorum(String zkQuorum) {
		this.zkQuorum = zkQuorum;
	}

	public void setZkParent(String zkParent) {
		this.zkParent = zkParent;
	}

	public void setMaxInboxSize(int maxInboxSize) {
		this.maxInboxSize = maxInboxSize;
	}

	public void setByteHelper(HBasebyteHelper byteHelper) {
		this.byteHelper = byteHelper;
	}

	public void sethBaseConfiguration(Configuration hBaseConfiguration) {
		this.hBaseConfiguration = hBaseConfiguration;
	}

	/**
	 * Must run before any other method, since every HBase call goes through the connection created
	 * here.
	 */
	public void init() throws IOException {
		if (hBaseConfiguration == null) {
			this.hBaseConfiguration = HBaseConfiguration.create();
			hBaseConfiguration.set("hbase.zookeeper.quorum", zkQuorum);
			hBaseConfiguration.set("zookeeper.znode.parent", zkParent);
			hBaseConfiguration.setInt("hbase.hconnection.threads.core", poolCoreSize);
		}
		logger.info("init hbase :" + hBaseConfiguration);
		hconnection = HConnectionManager.createConnection(hBaseConfiguration);
	}
	
	@Override
	public boolean batchInsert(DirectMessage dm,long[] receiverIdAry,String jdbcKey,String logicDbName) {
		assert(false);
		return false;
	}

	@Override
	public boolean[] batchInsert(DirectMessage dm,long[] receiverIdAry) throws Exception {
		HTableInterface table = null;
		boolean[] rtn = new boolean[receiverIdAry.length];
		try {
			table = hconnection.getTable(tableName);
			List<Put> batch = new ArrayList<Put>();
			for (long receiverId : receiverIdAry) {
				// The qualifiers depend only on the message, so every receiver's row gets the same
				// pair; only the row key differs.
				byte[] inboxColumn = byteHelper.getColumnBytes(dm.getSendId(), dm.id, idxType.INBOX);
				byte[] conversationColumn = byteHelper.getColumnBytes(dm.getSendId(), dm.id, idxType.CONVERSATION);
				Put putInbox = new Put(Bytes.toBytes(receiverId));
				// The value is a single zero byte, which deleteGroupDirectMessage checks before
				// deleting.
				putInbox.add(Bytes.toBytes(cfInbox), inboxColumn, new byte[] {0});
				putInbox.add(Bytes.toBytes(cfConversation), conversationColumn, new byte[] {0});
				batch.add(putInbox);
			}
			// Results come back in the order of the puts, so results[i] belongs to
			// receiverIdAry[i], and a null slot leaves rtn[i] false. An empty receiver array gives
			// an empty batch and an empty result.
			Object[] results = table.batch(batch);
			for (int i = 0; i < receiverIdAry.length; i++) {
				if (results[i] != null) {
					rtn[i] = true;
				}
			}
			return rtn;
		} catch (Exception e) {
			throw e;
		} finally {
			if (table != null) {
				table.close();
			}
		}

	}
	
	@Override
	public List<long[]> getDmInAndUid(long receiverId) throws Exception {
		List<long[]> rtn = new ArrayList<long[]>();
		HTableInterface htable = null;
		try {
			htable = hconnection.getTable(tableName);
			Get get = new Get(Bytes.toBytes(receiverId));
			get.addFamily(Bytes.toBytes(cfInbox));
			// Takes at most maxInboxSize columns from offset 0. Inbox qualifiers begin with
			// Long.MAX_VALUE minus the message id, so these are the row's highest message ids.
			ColumnPaginationFilter filter = new ColumnPaginationFilter(maxInboxSize, 0);
			get.setFilter(filter);
			Result result = htable.get(get);
			if (result.isEmpty()) {
				return rtn;
			}
			NavigableMap<byte[], byte[]> familyMap = result.getFamilyMap(Bytes.toBytes(cfInbox));
			for (byte[] qunitifer : familyMap.keySet()) {
				// Each entry is {other uid, message id}, the reverse of the {message id, other
				// uid} order built by getGroupInbox.
				long[] arr = new long[2];
				arr[0] = byteHelper.getOtherUidFromColumn(qunitifer, idxType.INBOX);
				arr[1] = byteHelper.getDmidFromColumn(qunitifer, idxType.INBOX);
				rtn.add(arr);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (htable != null) {
				htable.close(); 
			}
		}

		return rtn;
	}

	@Override
	public boolean deleteGroupDirectMessage(DirectMessage dm, long owneruid) throws Exception {
		HTableInterface table = null;
		try {
			table = hconnection.getTable(tableName);
			Delete deleteInbox = new Delete(Bytes.toBytes(owneruid));
			deleteInbox.deleteColumn(Bytes.toBytes(cfInbox), byteHelper.getColumnBytes(dm.getSendId(), dm.id, idxType.INBOX));
			deleteInbox.deleteColumn(Bytes.toBytes(cfConversation), byteHelper.getColumnBytes(dm.getSendId(), dm.id, idxType.CONVERSATION));
			// The delete runs only if the conversation column still holds the zero byte written by
			// batchInsert. A missing or different value gives false, so deleting an already
			// removed message reports false.
			return table.checkAndDelete(Bytes.toBytes(owneruid), Bytes.toBytes(cfConversation), 
					byteHelper.getColumnBytes(dm.getSendId(), dm.id, idxType.CONVERSATION), new byte[] {0}, deleteInbox);
		} catch (Exception e) {
			throw e;
		} finally {
			if (table != null) {
				table.close();
			}
		}

	}
	
	@Override
	public boolean deleteGroupDirectMessageWith(long owneruid, long otheruid) throws Exception {
		HTableInterface table = null;
		try {
			table = hconnection.getTable(tableName);
			// Reads every message id the owner holds from otheruid through a separate table
			// handle, then removes both columns of each in one Delete. If there are none, nothing
			// is deleted and true is returned.
			List<Long> dms = getConversationAll(owneruid, otheruid);
			if (dms.isEmpty()) {
				return true;
			}
			Delete deleteInbox = new Delete(Bytes.toBytes(owneruid));
			for (Long dmid : dms) {
				deleteInbox.deleteColumn(Bytes.toBytes(cfInbox), byteHelper.getColumnBytes(otheruid, dmid, idxType.INBOX));
				deleteInbox.deleteColumn(Bytes.toBytes(cfConversation),
						byteHelper.getColumnBytes(otheruid, dmid, idxType.CONVERSATION));
			}
			table.delete(deleteInbox);
			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (table != null) {
				table.close();
			}
		}
	}
	
	@Override
	public boolean deleteGroupDirectMessagesByUid(long uid) throws Exception {
		HTableInterface table = null;
		try {
			table = hconnection.getTable(tableName);
			// A Delete with only a row key removes the whole row, clearing both families for this
			// user.
			Delete delete = new Delete(Bytes.toBytes(uid));
			table.delete(delete);
			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (table != null) {
				table.close();
			}
		}
	}
	
	@Override
	public boolean[] deleteGroupDirectMessages(List<DirectMessage> dms, long owneruid) throws Exception {
		boolean[] rtn = new boolean[dms.size()];
		for (int i = 0; i < rtn.length; i++) {
			rtn[i] = false;
		}
		int i = 0;
		// Each message is deleted with its own check, so rtn[k] reports the k-th message of dms
		// independently of the others.
		for (DirectMessage message : dms) {
			rtn[i++] = deleteGroupDirectMessage(message, owneruid);
		}
		return rtn;
	}

	@Override
	public List<Long> getConversationByPageCount(long receiverId, long senderId, int page, int count) throws Exception {
		FilterList filterList = new FilterList();
		// Conversation qualifiers start with the 8-byte sender id, so this prefix keeps only that
		// sender's columns.
		ColumnPrefixFilter prefixFilter = new ColumnPrefixFilter(Bytes.toBytes(senderId));
		// Pages are zero-based: page 2 with count 10 skips 20 columns and returns the next 10,
		// highest message id first.
		ColumnPaginationFilter pageFilter = new ColumnPaginationFilter(count, page * count);
		filterList.addFilter(prefixFilter);
		filterList.addFilter(pageFilter);
		return getConversation(receiverId, senderId, filterList);
	}

	@Override
	public List<Long> getConversationByCursor(long receiverId, long senderId, long cursor, int count) throws Exception {
		// A cursor of 0 means start from the newest message.
		if (cursor == 0) {
			cursor = Long.MAX_VALUE;
		}
		FilterList filterList = new FilterList();
		ColumnPrefixFilter prefixFilter = new ColumnPrefixFilter(Bytes.toBytes(senderId));
		// The range starts just after the cursor's own qualifier and is exclusive, so only message
		// ids below the cursor pass. Cursor 100 yields ids under 100, highest first, capped at
		// count by the count filter. The open upper end is bounded by the prefix filter.
		ColumnRangeFilter rangeFilter = new ColumnRangeFilter(byteHelper.getColumnBytes(
			senderId, cursor, idxType.CONVERSATION), false, null,false);
		ColumnCountGetFilter counterFilter = new ColumnCountGetFilter(count);
		filterList.addFilter(prefixFilter);
		filterList.addFilter(rangeFilter);
		filterList.addFilter(counterFilter);
		return getConversation(receiverId, senderId, filterList);
	}

	@Override
	public List<long[]> getInboxByPageCount(long receiverId, int page, int count) throws Exception {
		FilterList filterList = new FilterList();
		// Same zero-based offset as the conversation paging, applied to the inbox family.
		ColumnPaginationFilter pageFilter = new ColumnPaginationFilter(count, page * count);
		filterList.addFilter(pageFilter);
		return getGroupInbox(receiverId, filterList);
	}
	
	private List<long[]> getGroupInbox(long receiverId, Filter filter) throws Exception {
		List<long[]> rtn = new ArrayList<long[]>();
		HTableInterface htable = null;
		try {
			htable = hconnection.getTable(tableName);
			Get get = new Get(Bytes.toBytes(receiverId));
			get.addFamily(Bytes.toBytes(cfInbox));
			get.setFilter(filter);
			Result result = htable.get(get);
			if (result.isEmpty()) {
				return rtn;
			}
			NavigableMap<byte[], byte[]> familyMap = result.getFamilyMap(Bytes.toBytes(cfInbox));
			for (byte[] qunitifer : familyMap.keySet()) {
				long dmid = byteHelper.getDmidFromColumn(qunitifer, idxType.INBOX);
				long otheruid = byteHelper.getOtherUidFromColumn(qunitifer, idxType.INBOX);
				rtn.add(new long[] {dmid, otheruid});
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (htable != null) {
				htable.close();
			}
		}

		return rtn;
	}

	/**
	 * senderId is not read here; the filter alone selects the sender's columns, and ids come back
	 * in column order.
	 */
	private List<Long> getConversation(long receiverId, long senderId, Filter filter) throws Exception {
		List<Long> rtn = new ArrayList<Long>();
		HTableInterface htable = null;
		try {
			htable = hconnection.getTable(tableName);
			Get get = new Get(Bytes.toBytes(receiverId));
			get.addFamily(Bytes.toBytes(cfConversation));
			get.setFilter(filter);
			Result result = htable.get(get);
			if (result.isEmpty()) {
				return rtn;
			}
			NavigableMap<byte[], byte[]> familyMap = result.getFamilyMap(Bytes.toBytes(cfConversation));
			for (byte[] qunitifer : familyMap.keySet()) {
				rtn.add(byteHelper.getDmidFromColumn(qunitifer, idxType.CONVERSATION));
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (htable != null) {
				htable.close();
			}
		}

		return rtn;
	}

	@Override
	public List<Long> getConversationAll(long receiverId, long senderId) throws Exception {
		// No paging: returns every message id from senderId in this receiver's conversation
		// family.
		ColumnPrefixFilter prefixFilter = new ColumnPrefixFilter(Bytes.toBytes(senderId));
		return getConversation(receiverId, senderId, prefixFilter);
	}

	
}
