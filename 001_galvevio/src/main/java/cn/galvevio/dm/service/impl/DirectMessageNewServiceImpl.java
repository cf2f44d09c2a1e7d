package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DMPubCounterService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.storage.impl.BaseStorage.UpdateType;
import cn.galvevio.dm.storage.impl.WithPubStorage;
import cn.galvevio.dm.util.CollectionUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The public ("pub") box: messages from users the owner has no DM relation with. One relation
 * row per owner and message, received and sent alike (directMessageNewDao), the newest 150 of
 * them with their other uid cached by withPubStorage, and the box total in dmPubCounterService.
 * There are no contacts, friends or conversations lists here; those operations are unsupported.
 */
public class DirectMessageNewServiceImpl implements DirectMessageService {

    /** Read size per database query, equal to the cached list size of withPubStorage. */
    private static final int DB_BATCH = 150;

    protected DirectMessageDao directMessageNewDao;
    protected DMPubCounterService dmPubCounterService;
    protected WithPubStorage withPubStorage;
    protected UserService userService;

    /**
     * Writes the relation row of each side whose box type is PUB (and the content for PUB or
     * BOTH), adds it to that side's cached list and raises that side's box total. The recipient's
     * count of the day rises too.
     */
    @Override
    public DirectMessage saveDirectMessage(DirectMessage dm) {
        DirectMessage ret = directMessageNewDao.saveDirectMessage(dm);
        if (DmBoxType.PUB.value().equals(dm.receiver_box_type)) {
            withPubStorage.update(dm.recipient.id, dm.sender.id, dm.id, UpdateType.add);
            dmPubCounterService.incrTotalCount(dm.recipient.id);
            dmPubCounterService.incrCountByDay(dm.recipient.id,
                    new SimpleDateFormat("yyyyMMdd").format(UuidHelper.getDateFromId(dm.id)));
        }
        if (DmBoxType.PUB.value().equals(dm.sender_box_type)) {
            withPubStorage.update(dm.sender.id, dm.recipient.id, dm.id, UpdateType.add);
            dmPubCounterService.incrTotalCount(dm.sender.id);
        }
        return ret;
    }

    @Override
    public void saveDevReply(DirectMessage developer, DirectMessage expandUser) {
        saveDirectMessage(developer);
        saveDirectMessage(expandUser);
    }

    /**
     * The box page (uid, sinceId, maxId, page, count), received and sent together, newest first.
     * The cached newest ids are used first; older ones come from the database.
     */
    @Override
    public List<Long> getDMIds(long owneruid, long sinceId, long maxId, int page, int count) {
        int totalCount = page * count;
        Set<Long> ids = new TreeSet<Long>(Collections.reverseOrder());
        List<Long> cached = withPubStorage.getDMids(owneruid);
        long lowest = 0;
        for (long id : cached) {
            lowest = id;
            if (ids.size() < totalCount && (sinceId <= 0 || id >= sinceId) && (maxId <= 0 || id <= maxId)) {
                ids.add(id);
            }
        }
        if (ids.size() < totalCount && cached.size() >= DB_BATCH && !(sinceId > 0 && lowest <= sinceId)) {
            long dbMaxId = (maxId > 0 && maxId < lowest) ? maxId : lowest - 1;
            for (int offset = 0; ids.size() < totalCount; offset += DB_BATCH) {
                List<Long> batch = directMessageNewDao.getDMAll(owneruid, sinceId, dbMaxId, offset, DB_BATCH);
                for (long id : batch) {
                    if (ids.size() < totalCount) {
                        ids.add(id);
                    }
                }
                if (batch.size() < DB_BATCH) {
                    break;
                }
            }
        }
        return CollectionUtil.fetchFromIds(new ArrayList<Long>(ids), sinceId, maxId, page, count);
    }

    @Override
    public DirectMessage getDm(long dmId) {
        List<DirectMessage> dms = getDms(new long[] { dmId });
        return dms.isEmpty() ? null : dms.get(0);
    }

    @Override
    public DirectMessage getDm(long dmId, long uid) {
        return isDmExist(dmId, uid) ? getDm(dmId) : null;
    }

    @Override
    public List<DirectMessage> getDms(long[] dmIds) {
        return getDmsIncludeBatch(dmIds, 0, null);
    }

    @Override
    public List<DirectMessage> getDms(long[] dmIds, long uid) {
        return getDms(CollectionUtil.listToArr(getDMIdsExist(dmIds, uid)));
    }

    /**
     * The dms of dmIds in the same order, missing ones left out, with sender and recipient filled.
     */
    @Override
    public List<DirectMessage> getDmsIncludeBatch(long[] dmIds, long selfUid, SinaUser selfUserResource) {
        if (dmIds == null || dmIds.length == 0) {
            return new ArrayList<DirectMessage>();
        }
        return DirectMessageServiceImpl.orderAndFillUsers(dmIds, directMessageNewDao.getDMs(dmIds), selfUid,
                selfUserResource, userService);
    }

    @Override
    public List<DirectMessage> getDmsIncludeBatchWithCompleteParm(long[] dmIds, long selfUid,
            SinaUser selfUserResource, boolean isSailfish) {
        return getDmsIncludeBatch(dmIds, selfUid, selfUserResource);
    }

    @Override
    public boolean updateDm(DirectMessage dm) {
        return directMessageNewDao.updateContent(dm);
    }

    @Override
    public List<Long> getDMIdsExist(long[] dmIds, long uid) {
        List<Long> ids = directMessageNewDao.getDMIdsExist(dmIds, uid);
        return ids == null ? new ArrayList<Long>() : ids;
    }

    @Override
    public boolean isDmExist(long dmId, long uid) {
        return directMessageNewDao.getDMIdExist(dmId, uid) > 0;
    }

    @Override
    public DirectMessage deleteDirectMessage(long dmId, long owneruid) {
        return deleteDirectMessage(getDm(dmId), owneruid);
    }

    /**
     * Removes the dm from owneruid's box only. Returns the dm, or null when owneruid did not have
     * it.
     */
    @Override
    public DirectMessage deleteDirectMessage(DirectMessage dm, long owneruid) {
        if (dm == null) {
            return null;
        }
        long otheruid = (dm.sender.id == owneruid) ? dm.recipient.id : dm.sender.id;
        if (!directMessageNewDao.deleteDirectMessage(dm.id, owneruid, otheruid)) {
            return null;
        }
        withPubStorage.update(owneruid, otheruid, dm.id, UpdateType.delete);
        dmPubCounterService.decrTotalCount(owneruid, 1);
        return dm;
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
     * Removes every message with withUid from selfUid's box.
     */
    @Override
    public boolean deleteDirectMessagesWith(long selfUid, long withUid) {
        List<Long> ids = new ArrayList<Long>();
        for (int offset = 0;; offset += DB_BATCH) {
            // {msgid, otheruid}, newest first
            List<long[]> batch = directMessageNewDao.getWithAll(selfUid, offset, DB_BATCH);
            for (long[] msgAndOther : batch) {
                if (msgAndOther[1] == withUid) {
                    ids.add(msgAndOther[0]);
                }
            }
            if (batch.size() < DB_BATCH) {
                break;
            }
        }
        if (ids.isEmpty()) {
            return true;
        }
        int count = directMessageNewDao.deletePubDirectMessages(ids, selfUid, withUid);
        withPubStorage.deletePubWithCache(selfUid);
        dmPubCounterService.decrTotalCount(selfUid, count);
        return true;
    }

    @Override
    public boolean deleteDirectMessageWith(long selfUid, long withUid) {
        return deleteDirectMessagesWith(selfUid, withUid);
    }

    /**
     * Empties uid's box.
     */
    @Override
    public boolean deleteAllDirectMessagesByUid(long uid) {
        directMessageNewDao.deleteDirectMessageIdxAll(uid);
        withPubStorage.deletePubWithCache(uid);
        dmPubCounterService.decrTotalCount(uid, dmPubCounterService.getTotalCount(uid));
        return true;
    }

    @Override
    public boolean deleteAllDirectMessagesByUid(long uid, boolean isAdmin) {
        return deleteAllDirectMessagesByUid(uid);
    }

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

    /**
     * The cached newest messages with otheruid.
     */
    @Override
    public List<Long> getDMWithIdsFromCache(long uid, long otherUid) {
        return withPubStorage.getDMwithOther(uid, otherUid);
    }

    @Override
    public Map<Long, Long> getRecentMessages(long uid, long[] otherUids) {
        Map<Long, Long> recent = new HashMap<Long, Long>();
        for (long otheruid : otherUids) {
            List<Long> ids = withPubStorage.getDMwithOther(uid, otheruid);
            recent.put(otheruid, ids.isEmpty() ? 0L : ids.get(0));
        }
        return recent;
    }

    @Override
    public List<Long> getDMIds(long uid, long sinceId, long maxId, int page, int count, boolean inbox) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> getDMIdsByCursor(long uid, long sinceId, long maxId, long cursor, int count, boolean inbox) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> getDMWithIds(long uid, long otheruid, long sinceId, long maxId, int page, int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> getDMWithIdsByCursor(long uid, long otheruid, long sinceId, long maxId, long cursor,
            int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> getDMContact(long uid, int cursor, int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> getUidContact(long uid, int cursor, int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<long[]> getUidAndDmContact(long uid, int cursor, int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasDmReshipBefore(long uid, long otheruid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Long, Long> getMidsByUUIDs(long[] uuids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Long, Long> getUUidsByMids(long[] mids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void transferText2Card(long uid, String appkey, List<DirectMessage> lstDirect) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void transferText2Card(long uid, String appkey, DirectMessage direct) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Set<CardInfo>> transferTexts2Card(long uid, String appkey, List<String> texts) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SinaUser> getDMFriends(long uid, int cursor, int count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deleteDMFriend(long uid, long friendUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addDMFriendForOccupying(long user, long otherUser, long time) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<long[]> getCommerceDmContact(long uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean resetAllUnread(long uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDMAndGroupChatContact(AuthUser user, int cursor, int count, int refreshUser,
            CallFromType callFrom, List<Contact> retContacts) {
        throw new UnsupportedOperationException();
    }

    public void setDirectMessageNewDao(DirectMessageDao directMessageNewDao) {
        this.directMessageNewDao = directMessageNewDao;
    }

    public void setDmPubCounterService(DMPubCounterService dmPubCounterService) {
        this.dmPubCounterService = dmPubCounterService;
    }

    public void setWithPubStorage(WithPubStorage withPubStorage) {
        this.withPubStorage = withPubStorage;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
