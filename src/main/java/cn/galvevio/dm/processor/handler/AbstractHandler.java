/*
 * Supplies do-nothing defaults for the Handler delete methods and four extra hooks, so a concrete
 * handler overrides only the operations it serves. Defaults that return a message or a list give
 * null, and boolean defaults give true, so a caller cannot tell an unimplemented call from a
 * successful one by the boolean result.
 */
package cn.galvevio.dm.processor.handler;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

public abstract class AbstractHandler implements Handler {

	@Override
	public DirectMessage deleteDirectMessageByAdmin(long dmId) {
		return null;
	}

	@Override
	public DirectMessage deleteDirectMessage(long dmId, long owneruid) {
		return null;
	}

	/**
	 * 删除单条私信
	 * 
	 * @param dm
	 *            消息对象
	 * @param owneruid
	 *            消息所属人
	 * @return 删除所得的DirectMessage对象
	 */
	@Override
	public DirectMessage deleteDirectMessage(DirectMessage dm, long owneruid) {
		// Like the other object-returning defaults, this ignores both arguments and returns null;
		// a subclass must override it to get the deleted message described above.
		return null;
	}

	@Override
	public boolean deleteDirectMessageWith(long owneruid, long otheruid) {
		return true;
	}

	@Override
	public List<DirectMessage> deleteDirectMessagesByAdmin(List<Long> ids) {
		return null;
	}

	@Override
	public List<DirectMessage> deleteDirectMessages(List<Long> ids, long owneruid) {
		return null;
	}

	@Override
	public boolean deleteAllDirectMessagesByUid(long uid, boolean inbox) {
		return true;
	}

	@Override
	public boolean deleteAllDirectMessagesByUid(long uid) {
		return true;
	}

	public DirectMessage deletePubDirectMessage(long dmId, long owneruid) {
		return null;
	}

	public List<DirectMessage> deletePubDirectMessages(List<Long> ids, long owneruid) {
		return null;
	}

	public boolean deletePubWithMessages(long owneruid, long otheruid) {
		return true;
	}

	public boolean updateInvite(DirectMessage dm) {
		return true;
	}
}
