/*
 * Declares counters kept per pair of owner uid and other uid, with read, reset, set, single
 * increment and batch increment operations.
 */
package cn.galvevio.groupdm.storage;

public interface GroupConversationCountStorage {
	public int getConversationCount(long owneruid,long otheruid);
	public boolean resetConversationCount(long owneruid,long otheruid);
	public boolean setConversationCount(long owneruid,long otheruid,int count);
	public boolean addConversationCount(long owneruid,long otheruid,int num);
	public boolean addConversationCountMulti(long[] owneruids,long otheruid,int num);
}
