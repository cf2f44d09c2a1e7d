package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DMPubCounterService;
import cn.galvevio.dm.storage.impl.BaseStorage.UpdateType;
import cn.galvevio.dm.storage.impl.WithPubStorage;
import cn.galvevio.dm.util.CollectionUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The public ("pub") box: messages from users the owner has no DM relation with. One relation
 * row per owner and message, received and sent alike (directMessageNewDao), the newest 150 of
 * them with their other uid cached by withPubStorage, and the box total in dmPubCounterService.
 * There are no contacts, friends or conversations lists here; those operations are unsupported.
 */
public class DirectMessageNewServiceImpl extends BaseDirectMessageServiceImpl {

    /** Read size per database query, equal to the cached list size of withPubStorage. */
    private static final int DB_BATCH = 150;

    protected DirectMessageDao directMessageNewDao;
    protected DMPubCounterService dmPubCounterService;
    protected WithPubStorage withPubStorage;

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

    /**
     * The box page (uid, sinceId, maxId, page, count), received and sent together, newest first.
     * The cached newest ids are used first; older ones come from the database.
     */
    @Override
    public List<Long> getDMIds(long owneruid, long sinceId, long maxId, int page, int count) {
        Set<Long> ids = collectIds(withPubStorage.getDMids(owneruid), DB_BATCH, sinceId, maxId, page * count,
                DB_BATCH, (dbMaxId, offset, n) -> directMessageNewDao.getDMAll(owneruid, sinceId, dbMaxId, offset, n));
        return CollectionUtil.fetchFromIds(new ArrayList<Long>(ids), sinceId, maxId, page, count);
    }

    @Override
    public List<DirectMessage> getDms(long[] dmIds, long uid) {
        return getDms(CollectionUtil.listToArr(getDMIdsExist(dmIds, uid)));
    }

    @Override
    protected DirectMessageDao boxDao() {
        return directMessageNewDao;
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
}
