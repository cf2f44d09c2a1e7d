package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmRpcUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the DM box service and the public box service share: the operations written in terms of
 * the others, the reads through the box's DAO, and the id reading of a cached box.
 */
public abstract class BaseDirectMessageServiceImpl implements DirectMessageService {

    protected UserService userService;

    /** The DAO of this service's box. */
    protected abstract DirectMessageDao boxDao();

    /** One database batch of a box's ids up to dbMaxId: (dbMaxId, offset, batchCount). */
    interface IdBatchReader {
        List<Long> read(long dbMaxId, int offset, int batchCount);
    }

    /**
     * Up to totalCount ids of a box in [sinceId, maxId], newest first, in a set the caller may
     * change. cached holds the newest ids of the box, at most cacheLimit of them; only when it is
     * full and does not reach far enough are older ids read from the database, batchCount at a
     * time.
     */
    static Set<Long> collectIds(List<Long> cached, int cacheLimit, long sinceId, long maxId, int totalCount,
            int batchCount, IdBatchReader db) {
        Set<Long> ids = new TreeSet<Long>(Collections.reverseOrder());
        long lowest = 0;
        if (cached != null) {
            for (long id : cached) {
                lowest = id;
                if (ids.size() < totalCount && (sinceId <= 0 || id >= sinceId) && (maxId <= 0 || id <= maxId)) {
                    ids.add(id);
                }
            }
        }
        if (ids.size() >= totalCount || cached == null || cached.size() < cacheLimit
                || (sinceId > 0 && lowest <= sinceId)) {
            return ids;
        }
        long dbMaxId = (maxId > 0 && maxId < lowest) ? maxId : lowest - 1;
        for (int offset = 0; ids.size() < totalCount; offset += batchCount) {
            List<Long> batch = db.read(dbMaxId, offset, batchCount);
            for (long id : batch) {
                if (ids.size() < totalCount && (sinceId <= 0 || id >= sinceId)) {
                    ids.add(id);
                }
            }
            if (batch.size() < batchCount) {
                break;
            }
        }
        return ids;
    }

    @Override
    public void saveDevReply(DirectMessage developer, DirectMessage expandUser) {
        saveDirectMessage(developer);
        saveDirectMessage(expandUser);
    }

    @Override
    public DirectMessage getDm(long dmId) {
        List<DirectMessage> dms = getDms(new long[] { dmId });
        return dms.isEmpty() ? null : dms.get(0);
    }

    /**
     * The dm only when uid still has it in a box.
     */
    @Override
    public DirectMessage getDm(long dmId, long uid) {
        return isDmExist(dmId, uid) ? getDm(dmId) : null;
    }

    @Override
    public List<DirectMessage> getDms(long[] dmIds) {
        return getDmsIncludeBatch(dmIds, 0, null);
    }

    /**
     * The dms of dmIds in the same order, missing ones left out, with sender and recipient filled:
     * selfUid is selfUserResource, other users come from the user service. A 1-to-N dm (stored
     * recipient 0) reads back with selfUid, the box's owner, as its recipient.
     */
    @Override
    public List<DirectMessage> getDmsIncludeBatch(long[] dmIds, long selfUid, SinaUser selfUserResource) {
        if (dmIds == null || dmIds.length == 0) {
            return new ArrayList<DirectMessage>();
        }
        return orderAndFillUsers(dmIds, boxDao().getDMs(dmIds), selfUid, selfUserResource);
    }

    @Override
    public List<DirectMessage> getDmsIncludeBatchWithCompleteParm(long[] dmIds, long selfUid,
            SinaUser selfUserResource, boolean isSailfish) {
        return getDmsIncludeBatch(dmIds, selfUid, selfUserResource);
    }

    /**
     * Puts dms in the order of ids and sets their sender and recipient users, looking each user
     * up once.
     */
    private List<DirectMessage> orderAndFillUsers(long[] ids, List<DirectMessage> dms, long selfUid, SinaUser self) {
        Map<Long, DirectMessage> byId = new HashMap<Long, DirectMessage>();
        if (dms != null) {
            for (DirectMessage dm : dms) {
                if (dm != null) {
                    byId.put(dm.id, dm);
                }
            }
        }
        Map<Long, SinaUser> users = new HashMap<Long, SinaUser>();
        if (self != null) {
            users.put(selfUid, self);
        }
        List<DirectMessage> result = new ArrayList<DirectMessage>(byId.size());
        for (long id : ids) {
            DirectMessage dm = byId.get(id);
            if (dm == null) {
                continue;
            }
            // storage keeps only the uids: the users are always read from the user service
            dm.sender = loadUser(dm.sender_id_db, users);
            dm.recipient = loadUser(dm.recipient_id_db == 0 ? selfUid : dm.recipient_id_db, users);
            result.add(dm);
        }
        return result;
    }

    private SinaUser loadUser(long uid, Map<Long, SinaUser> users) {
        SinaUser user = users.get(uid);
        if (user == null) {
            user = DmRpcUtil.getBareSinaUser(uid, true, userService);
            if (user == null) {
                user = new SinaUser(uid);
            }
            users.put(uid, user);
        }
        return user;
    }

    @Override
    public boolean updateDm(DirectMessage dm) {
        return boxDao().updateContent(dm);
    }

    @Override
    public List<Long> getDMIdsExist(long[] dmIds, long uid) {
        List<Long> ids = boxDao().getDMIdsExist(dmIds, uid);
        return ids == null ? new ArrayList<Long>() : ids;
    }

    @Override
    public boolean isDmExist(long dmId, long uid) {
        return boxDao().getDMIdExist(dmId, uid) > 0;
    }

    @Override
    public DirectMessage deleteDirectMessage(long dmId, long owneruid) {
        return deleteDirectMessage(getDm(dmId), owneruid);
    }

    @Override
    public List<DirectMessage> deleteDirectMessages(List<Long> dmIds, long owneruid) {
        List<DirectMessage> deleted = new ArrayList<DirectMessage>();
        for (DirectMessage dm : getDms(CollectionUtil.listToArr(dmIds))) {
            if (deleteDirectMessage(dm, owneruid) != null) {
                deleted.add(dm);
            }
        }
        return deleted;
    }

    @Override
    public void deleteDirectMessagesWith(List<DirectMessage> dms, long uid, long otherUid) {
        for (DirectMessage dm : dms) {
            deleteDirectMessage(dm, uid);
        }
    }

    /**
     * Removes the dm from both the sender's and the recipient's boxes.
     */
    @Override
    public DirectMessage deleteDirectMessageByAdmin(long dmId) {
        DirectMessage dm = getDm(dmId);
        if (dm == null) {
            return null;
        }
        deleteDirectMessage(dm, dm.sender.id);
        if (dm.recipient.id != dm.sender.id) {
            deleteDirectMessage(dm, dm.recipient.id);
        }
        return dm;
    }

    @Override
    public List<DirectMessage> deleteDirectMessagesByAdmin(List<Long> dmIds) {
        List<DirectMessage> deleted = new ArrayList<DirectMessage>();
        for (long dmId : dmIds) {
            DirectMessage dm = deleteDirectMessageByAdmin(dmId);
            if (dm != null) {
                deleted.add(dm);
            }
        }
        return deleted;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
