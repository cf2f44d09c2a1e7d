/*
 * Storage contract for commerce group direct messages: batch inserts of one message for many uids,
 * a list of long pairs per message id, deletes by message, conversation partner or user, and pages
 * of ids by page number or cursor. All methods but the first batchInsert declare Exception.
 */
package cn.galvevio.dm.dao;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

public interface CommerceGroupDmDao {

	boolean batchInsert(DirectMessage dm, long[] uids, String jdbcKey, String ldbName);
	
	boolean[] batchInsert(DirectMessage dm, long[] fans) throws Exception;
	
	List<long[]> getDmInAndUid(long dmId) throws Exception;
	
	boolean deleteGroupDirectMessage(DirectMessage dm, long uid) throws Exception;
	
	boolean deleteGroupDirectMessageWith(long uid, long with) throws Exception;
	
	boolean deleteGroupDirectMessagesByUid(long uid) throws Exception;
	
	boolean[] deleteGroupDirectMessages(List<DirectMessage> oldDms, long uid) throws Exception;
	
	List<Long> getConversationByPageCount(long uid, long with, int page, int count) throws Exception;
	
	List<Long> getConversationByCursor(long uid, long with, long idBefore, int count) throws Exception;
	
	List<Long> getConversationAll(long uid, long with) throws Exception;
	
	List<long[]>getInboxByPageCount(long uid, int page, int count) throws Exception;
	
}
