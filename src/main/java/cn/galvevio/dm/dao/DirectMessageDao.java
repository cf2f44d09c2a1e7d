/*
 * Persistence contract for direct messages: saving them, the per-owner relation rows that link an
 * owner, the other party, a message id and a box type, contact lists, counts, and friend-operation
 * records. It extends DirectMessageContentDao and Mid2UUIDDao, so one implementation also serves
 * content and mid/UUID access. List queries take the owner uid first and page with offset/count,
 * some also with sinceId/maxId bounds.
 */
package cn.galvevio.dm.dao;

import cn.galvevio.dm.model.DMFriendType;
import cn.galvevio.dm.model.DMFriendsOpera;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.DirectMessageRelation;

import java.util.Date;
import java.util.List;

public interface DirectMessageDao extends DirectMessageContentDao,Mid2UUIDDao{
	
	/**
	 * DirectMessageNewDaoImpl returns the same instance it was given after writing content and
	 * relation rows according to the box types.
	 */
	public DirectMessage saveDirectMessage(DirectMessage dm);
	
	
	/**
	 * Not to be confused with deleteDirectMessage(long id, long ownerid, long otheruid), which
	 * takes the message id first and has no hasuid or DirectMessage arguments.
	 */
	public boolean deleteDirectMessage(long ownerUid, long otherUid, long msgId, boolean hasuid, DirectMessage dms);
	
	public int deleteDirectMessages(List<Long> ids, long ownerUid, long otherUid, boolean hasuid, DirectMessage dms);
	
	public boolean deleteDirectMessageWith(long ownerUid,long otherUid , long id);

	/**
	 * Overloaded with deleteDirectMessageIdx(long id, long dmId); the byte box type decides which
	 * one a call binds to.
	 */
	public boolean deleteDirectMessageIdx(long ownerUid, byte boxType, long dmId);
	
	public boolean deleteDirectMessageIdx(long id, long dmId);
	
	public boolean deleteContactByMaxId(long ownerUid, long otheruid);
	
	public boolean deleteContactByOtheruid(long 	ownerUid,long otherUid);
	
	/**
	 * The three-argument form adds an explicit maxId to deleteContactByMaxId(ownerUid, otheruid).
	 */
	public boolean deleteContactByMaxId(long ownerUid,long otherUid ,long maxId);
	
	public boolean deleteDirectMessageIdxAll(long uid);
	
	public Date getCreatedAtById(long id);
	
	/**
	 * 参照getDmsInAndOut
	 * 
	 * @param id
	 * @param i
	 * @param j
	 * @return
	 */
	public List<Long> getDMIn(long id, int i, int j);

	/**
	 * 参照 getDms
	 * 
	 * @param id
	 * @param sinceId
	 * @param maxId
	 * @param i
	 * @param j
	 * @return
	 */
	public List<Long> getDMIn(long id, long sinceId, long maxId, int i, int j);
	
	/**
	 * 取得属于owneruid并且boxType的消息列表，参照getDmsWithOtheruid
	 * 
	 * 
	 * @return
	 */
	public List<Long> getDmsWithOtheruid(long owneruid, byte boxtype,int offset,int count);
	
	public long getMaxDmIdByUid(long owneruid, byte boxtype) ;
	
	public List<Long> getDMOut(long id, int i, int j);

	public List<Long> getDMOut(long id, long sinceId, long maxId, int i, int j);

	public List<Long> getDMWith(long ownerid, long otherid);
	/**
	 * 取uid与otherid的消息列表，参照getDmsWithOtheruid，
	 * 并且如果有分页参数，参照getDirectMessageIdsBySinceAndMax
	 * @return
	 */
	public List<Long> getDMWith(long uid, long otherid, int offset,int count);
	
	public List<Long> getDMWith(long uid, long otherid, long sinceId,long maxId, int offset,int count);
	
	public List<long[]> getContact(long owneruid, int offset,int count);
	
	public List<long[]> getContact(long owneruid, long maxId,int offset,int count);
	
	public boolean updateContact(long owneruid,long otheruid,long mid,DirectMessage dms);
	
	public int getInCount(long owneruid);
	
	public int getOutCount(long owneruid);

	public int getContactCount(long owneruid);

	/**
	 * 获取私信总数和未读数 参照getDirectMessageWithCount
	 * @param owneruid
	 * @return
	 */
	public int[] getWithCount(long owneruid,long otheruid);

	
	public List<Long> getDMIdsExist(
			long[] msgids,
			long owneruid);
	
	/**
	 * 判断私信是否存在
	 * @param ownerid 拥有者
	 * @param msgid 私信id
	 * @return 存在此消息，返回此消息。
	 */
	public long getDMIdExist(long ownerid,long msgid);
	
	
	public List<DirectMessageRelation> getDmsWithOtheruid(long ownerUid,long otherUid,long cursor);
	
	public void deleteDmsWith(long uid,long otheruid,long mid,long maxMid);
	
	/**
	 * In DirectMessageNewDaoImpl each element is a two-element array {msgid, otheruid}, newest
	 * msgid first.
	 */
	public List<long[]> getWithAll(long owneruid,int offset,int count);

	/**
	 * In DirectMessageNewDaoImpl a sinceId or maxId of zero or less drops that bound, and any
	 * bound that is applied is inclusive.
	 */
	public List<Long> getDMAll(long id, long sinceId, long maxId, int i, int j);

	/**
	 * In DirectMessageNewDaoImpl only ownerid's relation rows are removed and otheruid appears
	 * only in the error log; the returned count comes from deleteRelations.
	 */
	public int deletePubDirectMessages(List<Long> ids, long ownerid, long otheruid);

	public boolean deleteDirectMessage(long id, long ownerid, long otheruid);
	
	
	// DIRECTMESSAGE_CONTENT
	public boolean updateContent(DirectMessage dm);
	
	
	public void multiSaveRelation(String tableSuffix, long i, List<Long> msgIds, List<Byte> boxTypes, List<Date> newdate, List<Long> sendouids);

	
	
	public List<DMFriendsOpera> getDMFriendsOpera(long ownerUid,int offset, int count);
	
	
	public DMFriendsOpera getDMFriendOpera(long ownerUid, long otheruid, DMFriendType type);
	
	/**
	 * 内部有try-catch，请悉知返回值。
	 * @param opera
	 * @return
	 */
	public boolean saveDMFriendsOpera(DMFriendsOpera opera);

}
