/*
 * Declares the write side of direct messages. It covers adds, single and batch deletes for both
 * the ordinary and the public box, whole-box deletes, per-conversation deletes and a friends
 * delete. Only the signatures are fixed here; what a returned DirectMessage or boolean means rests
 * with the implementation.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

/**
 * Puts direct-message operations on the queues; the queue consumers store them.
 */
public interface DirectMessageWriter {

    DirectMessage addDirectMessage(DirectMessage dm, long uid, String ip);

    /**
     * Same as the overload above, plus an annotations string.
     */
    DirectMessage addDirectMessage(DirectMessage dm, long uid, String ip, String annotations);

    DirectMessage deleteDirectMessage(DirectMessage dm, boolean inbox, String ip);

    void deleteDirectMessages(List<DirectMessage> dms, String ip, long owneruid);

    DirectMessage deletePubMessage(DirectMessage dm, boolean inbox, String ip);

    boolean deletePubMessages(List<DirectMessage> dms, String ip, long owneruid);

    boolean deletePubMessageAll(long ownerUid);

    boolean deleteDirectMessageAll(long uid);

    boolean deleteDirectMessageWith(long ownerUid, long otherUid, String ip);

    void writeWeiboImDm(DirectMessage dm, String ip);

    boolean deletePubMessagesWith(long fromUid, long ownerUid, String ip);

    /**
     * Removes several conversation partners of one owner in one call. The appKey travels alongside
     * them.
     */
    void deleteDirectMessageFriends(long owneruid, long[] otheruids, String appKey);
}
