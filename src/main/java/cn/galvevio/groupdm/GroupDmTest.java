/*
 * Holds a single uid array for Externalizable serialization: an int count followed by each long,
 * read back in the same order. writeExternal needs recvUids to be non-null.
 */
package cn.galvevio.groupdm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GroupDmTest implements Externalizable{	
	public long[] recvUids;
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(recvUids.length);
		for(long uid : recvUids) {
			out.writeLong(uid);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		int uidLen = in.readInt();
		recvUids = new long[uidLen];
		for(int i = 0; i < uidLen; i++) {
			recvUids[i] = in.readLong();
		}
	}
}
