package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.dm.constant.DataType;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.dm.service.DMTotalCounterService;
import cn.galvevio.dm.service.DMUnreadHashCounterService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.service.WeiboCounterService;
import cn.galvevio.dm.storage.impl.BaseStorage.UpdateType;
import cn.galvevio.dm.storage.impl.ContactStorage;
import cn.galvevio.dm.storage.impl.DMCacheStorage;
import cn.galvevio.dm.storage.impl.FriendsOperaStorage;
import cn.galvevio.dm.storage.impl.InStorage;
import cn.galvevio.dm.storage.impl.OutStorage;
import cn.galvevio.dm.storage.impl.WithStorage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.groupchat.service.GroupChatService;

import com.weibo.nc.service.PushSettingsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The plain direct-message service over the DM box: relation rows and contacts in the database
 * (directMessageDao), the newest ids per box in memcached (inStorage, outStorage, withStorage,
 * contactStorage). Every id list is newest first; sinceId and maxId are inclusive and 0 leaves a
 * bound open. Writes go to the database first and then patch the caches.
 */
public abstract class DirectMessageServiceImpl extends BaseDirectMessageServiceImpl {

    /** Read size per database query, equal to the cached list size of the in, out and with boxes. */
    private static final int DB_BATCH = 200;

    /** Read size per contact query, equal to the cached contact list size. */
    private static final int CONTACT_BATCH = 500;

    protected DirectMessageDao directMessageDao;
    protected InStorage inStorage;
    protected OutStorage outStorage;
    protected WithStorage withStorage;
    protected ContactStorage contactStorage;
    protected FriendsOperaStorage friendsOperaStorage;
    protected DMTotalCounterService dmTotalCounterService;
    protected DMUnreadHashCounterService dmUnreadHashCounterService;
    protected DMBlockService dmBlockService;
    protected CommerceGroupDmService commerceGroupDmService;
    protected PostSourceService postSourceService;
    protected WeiboCounterService weiboCounterService;
    protected FriendService friendService;
    protected GroupChatService groupChatService;
    protected PushSettingsService ncPushSettingsService;

    /**
     * Writes content, relation rows and contacts through the DAO (each side only when its box type
     * is DM), then adds the id to that side's cached lists. A DM into the recipient's inbox raises
     * the recipient's unread count with the sender and the day's inbox count.
     */
    @Override
    public DirectMessage saveDirectMessage(DirectMessage dm) {
        DirectMessage ret = directMessageDao.saveDirectMessage(dm);
        long senderId = dm.sender.id;
        long recipientId = dm.recipient.id;
        if (DmBoxType.DM.value().equals(dm.sender_box_type)) {
            outStorage.update(dm.id, UpdateType.add, senderId);
            withStorage.update(dm.id, UpdateType.add, senderId, recipientId);
            contactStorage.update(senderId, recipientId, dm.id, 0, UpdateType.add);
        }
        if (DmBoxType.DM.value().equals(dm.receiver_box_type)) {
            inStorage.update(dm.id, UpdateType.add, recipientId);
            withStorage.update(dm.id, UpdateType.add, recipientId, senderId);
            contactStorage.update(recipientId, senderId, dm.id, 0, UpdateType.add);
            if (senderId != recipientId) {
                dmUnreadHashCounterService.incrUnreadCount(recipientId, senderId);
            }
        }
        // Keyword matches skip the inbox but still count as received that day.
        if (DmBoxType.DM.value().equals(dm.receiver_box_type) || dm.matchKeyword) {
            String day = new SimpleDateFormat("yyyyMMdd").format(UuidHelper.getDateFromId(dm.id));
            dmTotalCounterService.incrInCountByDay(recipientId, day);
            if (dm.matchKeyword) {
                dmTotalCounterService.incrInKeywordCount(recipientId, day);
            }
        }
        return ret;
    }

    /**
     * Inbox (inbox true) or outbox page: the first page * count ids in [sinceId, maxId], then page
     * number page of size count.
     */
    @Override
    public List<Long> getDMIds(long owneruid, long sinceId, long maxId, int page, int count, boolean inbox) {
        Set<Long> ids = getInboxRecByCount(owneruid, 0, sinceId, maxId, page * count,
                inbox ? DataType.IN : DataType.OUT, DB_BATCH, inbox ? inStorage : outStorage);
        return CollectionUtil.fetchFromIds(new ArrayList<Long>(ids), sinceId, maxId, page, count);
    }

    /**
     * Received and sent together, paged like getDMIds: (uid, sinceId, maxId, page, count).
     */
    @Override
    public List<Long> getDMIds(long owneruid, long sinceId, long maxId, int page, int count) {
        int totalCount = page * count;
        Set<Long> ids = getInboxRecByCount(owneruid, 0, sinceId, maxId, totalCount, DataType.IN, DB_BATCH, inStorage);
        ids.addAll(getInboxRecByCount(owneruid, 0, sinceId, maxId, totalCount, DataType.OUT, DB_BATCH, outStorage));
        return CollectionUtil.fetchFromIds(new ArrayList<Long>(ids), sinceId, maxId, page, count);
    }

    /**
     * Conversation page with otheruid, both directions.
     */
    @Override
    public List<Long> getDMWithIds(long owneruid, long otheruid, long sinceId, long maxId, int page, int count) {
        Set<Long> ids = getInboxRecByCount(owneruid, otheruid, sinceId, maxId, page * count, DataType.WITH,
                DB_BATCH, withStorage);
        return CollectionUtil.fetchFromIds(new ArrayList<Long>(ids), sinceId, maxId, page, count);
    }

    @Override
    public List<Long> getDMWithIdsFromCache(long owneruid, long otheruid) {
        return withStorage.get(owneruid, otheruid);
    }

    /**
     * Up to totalCount ids of the box in [sinceId, maxId], newest first, in a set the caller may
     * change. The cached list holds the newest ids of the box; only when it is full and does not
     * reach far enough are older ids read from the database, batchCount at a time.
     */
    protected Set<Long> getInboxRecByCount(long owneruid, long otheruid, long sinceId, long maxId, int totalCount,
            DataType type, int batchCount, DMCacheStorage storage) {
        List<Long> cached = (type == DataType.WITH) ? storage.get(owneruid, otheruid) : storage.get(owneruid);
        return collectIds(cached, storage.getSizeLimit(), sinceId, maxId, totalCount, batchCount,
                (dbMaxId, offset, n) -> (type == DataType.WITH)
                        ? directMessageDao.getDMWith(owneruid, otheruid, sinceId, dbMaxId, offset, n)
                        : (type == DataType.IN) ? directMessageDao.getDMIn(owneruid, sinceId, dbMaxId, offset, n)
                        : directMessageDao.getDMOut(owneruid, sinceId, dbMaxId, offset, n));
    }

    /**
     * Up to totalCount contacts keyed by their last dm id, newest first, with values {other uid, dm
     * id}. uniqueOtherId2DmIdMap receives other uid to dm id for each contact returned.
     */
    protected Map<Long, long[]> getContactByCount(long owneruid, int totalCount, DataType type, int batchCount,
            Map<Long, Long> uniqueOtherId2DmIdMap) {
        Map<Long, long[]> contacts = new TreeMap<Long, long[]>(Collections.reverseOrder());
        // {uid, dmid}, newest first
        List<long[]> cached = contactStorage.getDmAndUid(owneruid);
        for (long[] uidAndDm : cached) {
            if (contacts.size() >= totalCount) {
                break;
            }
            addContact(contacts, uniqueOtherId2DmIdMap, uidAndDm[0], uidAndDm[1]);
        }
        if (contacts.size() < totalCount && cached.size() >= batchCount) {
            for (int offset = cached.size(); contacts.size() < totalCount; offset += batchCount) {
                // {otheruid, msgid}, newest first
                List<long[]> batch = directMessageDao.getContact(owneruid, offset, batchCount);
                for (long[] otherAndDm : batch) {
                    if (contacts.size() < totalCount) {
                        addContact(contacts, uniqueOtherId2DmIdMap, otherAndDm[0], otherAndDm[1]);
                    }
                }
                if (batch.size() < batchCount) {
                    break;
                }
            }
        }
        return contacts;
    }

    private void addContact(Map<Long, long[]> contacts, Map<Long, Long> otherToDm, long otheruid, long dmId) {
        if (otherToDm.containsKey(otheruid)) {
            return;
        }
        contacts.put(dmId, new long[] { otheruid, dmId });
        otherToDm.put(otheruid, dmId);
    }

    /**
     * Contacts as {other uid, last dm id}, newest first, positions [cursor, cursor + count).
     */
    @Override
    public List<long[]> getUidAndDmContact(long owneruid, int cursor, int count) {
        Map<Long, long[]> contacts = getContactByCount(owneruid, cursor + count, DataType.CONTACT, CONTACT_BATCH,
                new HashMap<Long, Long>());
        List<long[]> all = new ArrayList<long[]>(contacts.values());
        if (cursor >= all.size()) {
            return new ArrayList<long[]>();
        }
        return new ArrayList<long[]>(all.subList(cursor, Math.min(all.size(), cursor + count)));
    }

    /**
     * Last dm id with each requested uid, 0 when they have none.
     */
    @Override
    public Map<Long, Long> getRecentMessages(long owneruid, long[] otheruids) {
        Map<Long, Long> recent = new HashMap<Long, Long>();
        for (long otheruid : otheruids) {
            List<Long> ids = withStorage.get(owneruid, otheruid);
            recent.put(otheruid, (ids != null && !ids.isEmpty()) ? ids.get(0) : 0L);
        }
        return recent;
    }

    /**
     * The dms uid still has in a box, in the order of dmIds.
     */
    @Override
    public List<DirectMessage> getDms(long[] dmIds, long uid) {
        List<Long> exist = getDMIdsExist(dmIds, uid);
        Set<Long> existSet = new HashSet<Long>(exist);
        List<Long> ids = new ArrayList<Long>();
        if (dmIds != null) {
            for (long id : dmIds) {
                if (existSet.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return getDms(CollectionUtil.listToArr(ids));
    }

    @Override
    protected DirectMessageDao boxDao() {
        return directMessageDao;
    }

    /**
     * Whether the two users have any dm between them in uid's boxes, received or sent.
     */
    @Override
    public boolean hasDmReshipBefore(long uid, long otheruid) {
        int[] counts = directMessageDao.getWithCount(uid, otheruid);
        return counts[0] + counts[1] > 0;
    }

    @Override
    public Map<Long, Long> getMidsByUUIDs(long[] uuids) {
        return directMessageDao.getMidsByUUIDs(uuids);
    }

    @Override
    public Map<Long, Long> getUUidsByMids(long[] mids) {
        return directMessageDao.getUUIDsByMids(mids);
    }

    /**
     * Removes the dm from owneruid's boxes only. When it was the conversation's last dm, the
     * contact moves to the one before it, or goes when none is left. A 1-to-N dm (recipient 0) is
     * in owneruid's inbox. Returns the dm, or null when owneruid did not have it.
     */
    @Override
    public DirectMessage deleteDirectMessage(DirectMessage dm, long owneruid) {
        if (dm == null) {
            return null;
        }
        long otheruid = (dm.sender.id == owneruid) ? dm.recipient.id : dm.sender.id;
        List<Long> latest = directMessageDao.getDMWith(owneruid, otheruid, 0, 2);
        boolean withContact = !latest.isEmpty() && latest.get(0).longValue() == dm.id;
        DirectMessage nextDm = (withContact && latest.size() > 1) ? getDm(latest.get(1)) : null;
        if (!directMessageDao.deleteDirectMessage(dm.id, owneruid, otheruid, withContact, nextDm)) {
            return null;
        }
        if (dm.sender.id == owneruid) {
            outStorage.update(dm.id, UpdateType.delete, owneruid);
        }
        if (dm.recipient.id == owneruid || dm.recipient.id == 0) {
            inStorage.update(dm.id, UpdateType.delete, owneruid);
        }
        withStorage.update(dm.id, UpdateType.delete, owneruid, otheruid);
        if (withContact) {
            contactStorage.update(owneruid, otheruid, dm.id, nextDm != null ? nextDm.id : 0, UpdateType.delete);
        }
        return dm;
    }

    /**
     * Removes the whole conversation with withUid from selfUid's boxes; withUid keeps theirs.
     */
    @Override
    public boolean deleteDirectMessageWith(long selfUid, long withUid) {
        directMessageDao.deleteDirectMessageWith(selfUid, withUid, Long.MAX_VALUE);
        directMessageDao.deleteContactByOtheruid(selfUid, withUid);
        inStorage.delete(selfUid);
        outStorage.delete(selfUid);
        withStorage.delete(selfUid, withUid);
        contactStorage.delete(selfUid);
        dmUnreadHashCounterService.resetUnreadCount(selfUid, withUid);
        return true;
    }

    @Override
    public boolean deleteDirectMessagesWith(long selfUid, long withUid) {
        return deleteDirectMessageWith(selfUid, withUid);
    }

    /**
     * Removes every dm of uid's boxes; the other users keep theirs.
     */
    @Override
    public boolean deleteAllDirectMessagesByUid(long uid) {
        List<long[]> contacts = getAllContacts(uid);
        directMessageDao.deleteDirectMessageIdxAll(uid);
        directMessageDao.deleteContactByMaxId(uid, Long.MAX_VALUE);
        clearCaches(uid, contacts);
        for (long[] contact : contacts) {
            dmUnreadHashCounterService.resetUnreadCount(uid, contact[0]);
        }
        return true;
    }

    /**
     * Removes uid's whole inbox (inbox true) or outbox. Each contact then points at the newest dm
     * left with that user, or goes when none is left.
     */
    @Override
    public boolean deleteAllDirectMessagesByUid(long uid, boolean inbox) {
        List<long[]> contacts = getAllContacts(uid);
        directMessageDao.deleteDirectMessageIdx(uid, inbox ? (byte) 0 : (byte) 1, Long.MAX_VALUE);
        for (long[] contact : contacts) {
            List<Long> left = directMessageDao.getDMWith(uid, contact[0], 0, 1);
            if (left.isEmpty()) {
                directMessageDao.deleteContactByOtheruid(uid, contact[0]);
            } else if (left.get(0).longValue() != contact[1]) {
                DirectMessage last = getDm(left.get(0));
                if (last != null) {
                    directMessageDao.updateContact(uid, contact[0], Long.MAX_VALUE, last);
                }
            }
            if (inbox) {
                dmUnreadHashCounterService.resetUnreadCount(uid, contact[0]);
            }
        }
        clearCaches(uid, contacts);
        return true;
    }

    @Override
    public boolean resetAllUnread(long uid) {
        boolean ok = true;
        for (long[] contact : getAllContacts(uid)) {
            ok &= dmUnreadHashCounterService.resetUnreadCount(uid, contact[0]);
        }
        return ok;
    }

    /** Every contact of uid from the database as {other uid, last dm id}. */
    private List<long[]> getAllContacts(long uid) {
        List<long[]> contacts = new ArrayList<long[]>();
        for (int offset = 0;; offset += CONTACT_BATCH) {
            List<long[]> batch = directMessageDao.getContact(uid, offset, CONTACT_BATCH);
            contacts.addAll(batch);
            if (batch.size() < CONTACT_BATCH) {
                return contacts;
            }
        }
    }

    private void clearCaches(long uid, List<long[]> contacts) {
        inStorage.delete(uid);
        outStorage.delete(uid);
        contactStorage.delete(uid);
        for (long[] contact : contacts) {
            withStorage.delete(uid, contact[0]);
        }
    }

    /**
     * No card service is configured, so messages keep their text as it is.
     */
    @Override
    public void transferText2Card(long uid, String appkey, List<DirectMessage> lstDirect) {
        ApiLogger.debug("transferText2Card: no card service, uid=" + uid);
    }

    @Override
    public void transferText2Card(long uid, String appkey, DirectMessage direct) {
        ApiLogger.debug("transferText2Card: no card service, uid=" + uid);
    }

    @Override
    public Map<String, Set<CardInfo>> transferTexts2Card(long uid, String appkey, List<String> texts) {
        return new HashMap<String, Set<CardInfo>>();
    }

    public void setDirectMessageDao(DirectMessageDao directMessageDao) {
        this.directMessageDao = directMessageDao;
    }

    public void setInStorage(InStorage inStorage) {
        this.inStorage = inStorage;
    }

    public void setOutStorage(OutStorage outStorage) {
        this.outStorage = outStorage;
    }

    public void setWithStorage(WithStorage withStorage) {
        this.withStorage = withStorage;
    }

    public void setContactStorage(ContactStorage contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setFriendsOperaStorage(FriendsOperaStorage friendsOperaStorage) {
        this.friendsOperaStorage = friendsOperaStorage;
    }

    public void setDmTotalCounterService(DMTotalCounterService dmTotalCounterService) {
        this.dmTotalCounterService = dmTotalCounterService;
    }

    public void setDmUnreadHashCounterService(DMUnreadHashCounterService dmUnreadHashCounterService) {
        this.dmUnreadHashCounterService = dmUnreadHashCounterService;
    }

    public void setDmBlockService(DMBlockService dmBlockService) {
        this.dmBlockService = dmBlockService;
    }

    public void setCommerceGroupDmService(CommerceGroupDmService commerceGroupDmService) {
        this.commerceGroupDmService = commerceGroupDmService;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }

    public void setWeiboCounterService(WeiboCounterService weiboCounterService) {
        this.weiboCounterService = weiboCounterService;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setGroupChatService(GroupChatService groupChatService) {
        this.groupChatService = groupChatService;
    }

    public void setNcPushSettingsService(PushSettingsService ncPushSettingsService) {
        this.ncPushSettingsService = ncPushSettingsService;
    }
}
