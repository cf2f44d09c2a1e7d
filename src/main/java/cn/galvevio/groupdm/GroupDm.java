/*
 * Holds one direct message with its recipient uid arrays, a completion code, a cell uid, push text
 * and a block-check flag, and serializes them by hand through Externalizable. writeExternal writes
 * dm's protobuf bytes behind an int length, then each uid array as an int count plus longs, then
 * complete, cellUid, pushText as a short length plus UTF-8 bytes (-1 for null), and the flag.
 * readExternal must read the same fields in the same order. Writing needs dm, recvUids and
 * ignoreIdxUids to be non-null.
 */
package cn.galvevio.groupdm;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.DirectMessagePBUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDm implements Externalizable{

	private static final Logger log = LoggerFactory.getLogger(GroupDm.class);
	
	public static final int COMPLETE_CELL = 1;
	public static final int COMPLETE_ALL = 2;
	
	public DirectMessage dm;
	public long[] recvUids;
	public long[] ignoreIdxUids;
	public int complete;
	public long cellUid;// processing cell
	public String pushText;
	public boolean isCheckBlock;
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final byte[] dmData = DirectMessagePBUtil.toPB(dm);
		out.writeInt(dmData.length);
		out.write(dmData);
		
		out.writeInt(recvUids.length);
		for(long uid : recvUids) {
			out.writeLong(uid);
		}
		
		out.writeInt(ignoreIdxUids.length);
		for(long uid : ignoreIdxUids) {
			out.writeLong(uid);
		}
		
		out.writeInt(complete);
		out.writeLong(cellUid);
		writeSafeUtf8(out, this.pushText);
		out.writeBoolean(this.isCheckBlock);
	}

	
	/**
	 * Loops because a single read may return fewer bytes than asked. It stops once len bytes
	 * arrive or read returns 0 or -1; any bytes not read stay zero in the returned array.
	 */
	private static byte[] readLenData(final ObjectInput in, final int len) throws IOException {
		byte[] data = new byte[len];
		int readLen = 0;
		int n = 0;
		while ((n = in.read(data, readLen, len - readLen)) > 0) {
			readLen += n;
			if (readLen >= len)
				break;
		}
		if(log.isDebugEnabled()) {
			log.debug("GroupDm readLenData end, len:" + len + ", readLen:" + readLen);
		}
		return data;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// If the protobuf parser returns null, the method throws a RuntimeException and stops
		// reading the stream.
		int dmLen = in.readInt();
		final byte[] dmData = readLenData(in, dmLen); 
		dm = DirectMessagePBUtil.parseFromPB(dmData);
		if(dm == null) {
			ApiLogger.warn("GroupDm parse error! dm error! dmLen:" + dmLen);
			throw new RuntimeException("GroupDm parse dm error! dmLen:" + dmLen);
		}

		int uidLen = in.readInt();
		recvUids = new long[uidLen];
		for(int i = 0; i < uidLen; i++) {
			recvUids[i] = in.readLong();
		}
		
		uidLen = in.readInt();
		ignoreIdxUids = new long[uidLen];
		for(int i = 0; i < uidLen; i++) {
			ignoreIdxUids[i] = in.readLong();
		}
		
		complete = in.readInt();
		cellUid = in.readLong();
		this.pushText = readSafeUtf8(in);
		this.isCheckBlock = in.readBoolean();
	}

	private static void writeSafeUtf8(ObjectOutput out, String s) throws IOException {
		if (s == null) {
			out.writeShort(-1);
		} else {
			byte[] bb = s.getBytes("utf-8");
			out.writeShort(bb.length);
			out.write(bb);
		}
	}

	private static String readSafeUtf8(ObjectInput in) throws IOException {
		// Reads a signed short, so the -1 written for a null string comes back as a negative
		// length and yields null.
		int len = in.readShort();
		if (len < 0)
			return null;
		byte[] bb = readLenData(in, len);
		return new String(bb, "utf-8");
	}
}
