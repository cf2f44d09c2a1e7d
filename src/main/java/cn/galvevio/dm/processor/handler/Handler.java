package cn.galvevio.dm.processor.handler;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

/**
 * One receiver of stored and deleted direct messages; DirectMessageHandler fans out to a list of them.
 */
public interface Handler {

    DirectMessage saveDirectMessage(DirectMessage dm);

    DirectMessage deleteDirectMessageByAdmin(long dmId);

    DirectMessage deleteDirectMessage(long dmId, long owneruid);

    DirectMessage deleteDirectMessage(DirectMessage dm, long owneruid);

    boolean deleteDirectMessageWith(long owneruid, long otheruid);

    List<DirectMessage> deleteDirectMessagesByAdmin(List<Long> ids);

    List<DirectMessage> deleteDirectMessages(List<Long> ids, long owneruid);

    boolean deleteAllDirectMessagesByUid(long uid, boolean inbox);

    boolean deleteAllDirectMessagesByUid(long uid);
}
