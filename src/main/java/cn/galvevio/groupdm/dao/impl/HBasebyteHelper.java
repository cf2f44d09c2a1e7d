/*
 * Encodes and decodes the 16-byte column qualifiers of the group message index, storing
 * Long.MAX_VALUE minus the message id so that, for non-negative ids, ascending byte order lists
 * higher ids first.
 */
package cn.galvevio.groupdm.dao.impl;

import org.apache.hadoop.hbase.util.Bytes;

public class HBasebyteHelper {

	public enum idxType {
		INBOX, CONVERSATION
	}

	/**
	 * Conversation qualifiers put the other uid first so one sender's columns share a prefix.
	 * Inbox qualifiers put the inverted id first so the whole inbox sorts by id.
	 */
	public byte[] getColumnBytes(long otherUid, long dmid, idxType type)
			throws Exception {
		if (type == idxType.CONVERSATION)
			return Bytes.add(Bytes.toBytes(otherUid),
					Bytes.toBytes(Long.MAX_VALUE - dmid));
		else if (type == idxType.INBOX)
			return Bytes.add(Bytes.toBytes(Long.MAX_VALUE - dmid),
					Bytes.toBytes(otherUid));
		else
			throw new Exception("idx type not supported");
	}

	public long getDmidFromColumn(byte[] column, idxType type)
			throws Exception {
		if (type == idxType.CONVERSATION) {
			return Long.MAX_VALUE - Bytes.toLong(column, 8);
		} else if (type == idxType.INBOX)
			return Long.MAX_VALUE - Bytes.toLong(column, 0);
		else
			throw new Exception("idx type not supported");
	}

	public long getOtherUidFromColumn(byte[] column, idxType type)
			throws Exception {
		if (type == idxType.CONVERSATION)
			return Bytes.toLong(column, 0);
		else if (type == idxType.INBOX)
			return Bytes.toLong(column, 8);
		else
			throw new Exception("idx type not supported");
	}
}
