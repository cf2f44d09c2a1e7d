/*
 * Declares the group direct-message inbox operations. One DirectMessage can be saved into the
 * inboxes of an array of uids, with the client ip and source recorded. A user's uids and DM ids
 * can be read in full, by page, or as long-array pairs. Messages can be deleted singly, by list,
 * per conversation or for a whole user, as admin or as owner. A user's conversation indexes with
 * another uid can be counted or paged by page or by cursor.
 */
package cn.galvevio.dm.service;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

public interface CommerceGroupDmService {
	void saveGroupDmInBox(DirectMessage dm,long[] uids, String clienIp, String source);
	
	List<Long> getInUid(long uid);
	
	List<Long> getInDM(long uid);
	List<long[]> getInUidAndDMByPageCount(long uid,int page,int count);
	List<long[]> getUidAndDm(long uid);
	
	DirectMessage deleteDirectMessageByAdmin(long dmId);
	DirectMessage deleteDirectMessage(long uid, long dmId);
	DirectMessage deleteDirectMessage(DirectMessage dm, long uid);
	boolean deleteDirectMessageWith(long uid, long destUid);
	
	boolean deleteDirectMessagesByAdmin(List<Long> dmIds);

	boolean deleteDirectMessages(List<Long> dmIds, long uid);
	
	public boolean deleteAllDirectMessagesByUid(long uid, boolean orderByTime);
	public boolean deleteAllDirectMessagesByUid(long uid);
	
	int getGroupInboxConversationIdxNum(long uid, long destUid);
	List<Long> getGroupInboxConversationIdxByCursor(long uid, long destUid ,long cursor, int count);
	List<Long> getGroupInboxConversationIdxByPageCount(long uid,long destUid, int page, int count); 
}
