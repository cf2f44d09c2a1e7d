/*
 * Builds paged inbox and conversation views for an owner by combining three sources: ordinary DMs
 * from directMessageService, keyword auto-reply DMs found through autoReplyCheckService, and
 * public DMs from the new store. Each source is filled page by page until count entries survive
 * the invalid-sender filter or the source runs short. The ordinary and keyword lists are merged in
 * descending id order, and that result is merged with the public list the same way. Every merge
 * stops at count entries, so a call returns at most count messages. The collaborators are set by
 * setters before use.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.autoreply.constants.ReplyType;
import cn.galvevio.dm.autoreply.service.AutoReplyCheckService;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.FansServiceDmService;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;

import java.util.ArrayList;
import java.util.List;

public class FansServiceDmServiceImpl implements FansServiceDmService {

    /** 旧私信 */
    protected DirectMessageService directMessageService;

    /** 新私信 */
    protected DirectMessageService directMessageNewService;

    /**
     * Loads the receiver and the user details attached to each message.
     */
    protected UserService userService;
    //新私信表的dao，用于查询公开私信会话
    protected DirectMessageDao directMessageNewDao;
    /**
     * Finds the ids of keyword auto-reply DMs; each query is retried up to three times.
     */
    protected AutoReplyCheckService autoReplyCheckService;

    @Override
    public List<DirectMessage> getInboxByCursor(long owneruid, long sinceId, long maxId, long cursor, int count) {
        // Filters out messages from invalid senders by default.
        return this.getInboxByCursor(owneruid, sinceId, maxId, cursor, count, true);
    }

    @Override
    public List<DirectMessage> getInboxByCursor(long owneruid, long sinceId, long maxId, long cursor, int count,
        boolean filterInvalidSender) {
        // The receiver is loaded once and reused for every batch load below.
        SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
        List<DirectMessage> dms = new ArrayList<DirectMessage>();
        long lastDmId = cursor;
        // Repeats until count messages pass the filter, or a page comes back null or shorter than
        // count. Example: with count 20, a full page of 20 ids with 5 invalid senders keeps 15 and
        // fetches another page.
        while (true) {
            List<Long> dmIdList = directMessageService.getDMIdsByCursor(owneruid, sinceId, maxId, lastDmId, count, true);
            List<DirectMessage> tmpDms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(dmIdList),
                owneruid, receiver);
            DmApiUtil.loadUserInfo(tmpDms, receiver, (byte) 2, userService);
            for (DirectMessage dm : tmpDms) {
                if (filterInvalidSender && dm.sender.isInvalidUser()) {
                    continue;
                }
                dms.add(dm);
            }
            // The size test is on the accumulated list, so it can exceed count. The later merges
            // are what cap the page.
            if (dms.size() >= count || dmIdList == null || dmIdList.size() < count) {
                break;
            }
            // The next page starts one past the last id of this page.
            lastDmId = dmIdList.get(dmIdList.size() - 1) + 1;
        }

        //加上关键字回复的数据
        List<Long> dmKeywordIdList = null;
        // If all three attempts throw, the id list stays null and the keyword messages are loaded
        // from that null list. The query uses the caller's original cursor.
        for (int i = 0; i < 3; i++) {
            try {
                dmKeywordIdList = autoReplyCheckService.queryAutoreplyInbox(owneruid, ReplyType.DM.value(), count, cursor)
                    .getDmIdList();
                break;
            } catch (Exception e) {
                ApiLogger
                    .error(
                        "[FansServiceDmServiceImpl][getInboxByCursor]autoReplyCheck.queryAutoreplyInbox error!\towneruid="
                            + owneruid + "\tretryTimes=" + i + "\t", e);
            }
        }
        List<DirectMessage> dmKeywordDMList = directMessageService.getDms(CollectionUtil.listToArr(dmKeywordIdList));

        if (dmKeywordDMList != null && dmKeywordDMList.size() > 0) {
            List<DirectMessage> tmpDmAggregate = new ArrayList<DirectMessage>(count);
            // A two-way merge that assumes both lists are in descending id order. Ties go to the
            // ordinary DM, and k caps the output at count. Example: ordinary ids [9, 7, 4] and
            // keyword ids [8, 3] with count 4 give [9, 8, 7, 4].
            int i = 0, j = 0, k = 0;
            for (; i < dms.size() && j < dmKeywordDMList.size() && k < count; k++) {
                if (dms.get(i).id >= dmKeywordDMList.get(j).id) {
                    tmpDmAggregate.add(dms.get(i));
                    i++;
                } else {
                    tmpDmAggregate.add(dmKeywordDMList.get(j));
                    j++;
                }
            }
            // When one list runs out before count is reached, the rest of the other list is copied
            // until count.
            if (k < count) {
                if (i < dms.size()) {
                    for (; i < dms.size() && k < count; i++, k++) {
                        tmpDmAggregate.add(dms.get(i));
                    }
                } else {
                    for (; j < dmKeywordDMList.size() && k < count; j++, k++) {
                        tmpDmAggregate.add(dmKeywordDMList.get(j));
                    }
                }
            }
            dms = tmpDmAggregate;
        }

        // Example: cursor 0 with maxId 500 starts the public query at 500. Cursor 900 with maxId
        // 500 also uses 500. When both are 0, the cursor stays 0.
        if (cursor == 0 || (maxId > 0 && maxId < cursor)) {//cursor为0或maxId更小时，以maxId作为公开私信的游标
            cursor = maxId;
        }
        List<DirectMessage> pubDms = new ArrayList<DirectMessage>();
        lastDmId = cursor;
        while (true) {
            // Same paging rule as the ordinary loop, but on the new store, with no loadUserInfo
            // call.
            List<Long> pubDmIdList = directMessageNewService.getDMIds(owneruid, sinceId, lastDmId,
                1, count);

            List<DirectMessage> tmpPubDms = directMessageNewService.getDmsIncludeBatch(
                CollectionUtil.listToArr(pubDmIdList), owneruid, receiver);

            for (DirectMessage pubDm : tmpPubDms) {
                //新表中的私信都标记为公开私信
                pubDm.isPublic = true;
                // isPublic is set before filtering, so every message kept from this store is
                // marked public.
                if (filterInvalidSender && pubDm.sender.isInvalidUser()) {
                    continue;
                }
                pubDms.add(pubDm);
            }
            if (pubDms.size() >= count || pubDmIdList == null || pubDmIdList.size() < count) {
                break;
            }
            lastDmId = pubDmIdList.get(pubDmIdList.size() - 1) + 1;
        }

        List<DirectMessage> retDms = new ArrayList<DirectMessage>(count);
        {
            // Same descending-id merge as the keyword step, now between the combined ordinary list
            // and the public list, capped at count.
            int i = 0, j = 0, k = 0;
            for (; i < dms.size() && j < pubDms.size() && k < count; k++) {
                if (dms.get(i).id >= pubDms.get(j).id) {
                    retDms.add(dms.get(i));
                    i++;
                } else {
                    retDms.add(pubDms.get(j));
                    j++;
                }
            }
            if (k < count) {
                if (i < dms.size()) {
                    for (; i < dms.size() && k < count; i++, k++) {
                        retDms.add(dms.get(i));
                    }
                } else {
                    for (; j < pubDms.size() && k < count; j++, k++) {
                        retDms.add(pubDms.get(j));
                    }
                }
            }
        }
        return retDms;
    }

    @Override
    public List<DirectMessage> getConversionByCursor(long owneruid, long otheruid, long sinceId, long maxId,
        long cursor, int count) {
        // Follows the inbox flow for one conversation between owner and other, with three
        // differences: a third stop condition on each loop, pages that step downward, and no
        // cursor-zero substitution for maxId.
        SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
        List<DirectMessage> dmWiths = new ArrayList<DirectMessage>();
        long lastDmId = cursor;
        while (true) {
            List<Long> dmWithIdList = directMessageService.getDMWithIdsByCursor(owneruid, otheruid, sinceId, maxId,
                lastDmId, count);

            List<DirectMessage> tmpDmWiths = directMessageService.getDmsIncludeBatch(
                CollectionUtil.listToArr(dmWithIdList), owneruid, receiver);
            DmApiUtil.loadUserInfo(tmpDmWiths, receiver, (byte) 1, userService);

            int oldCount = dmWiths.size();
            for (DirectMessage dm : tmpDmWiths) {
                // The owner's own messages are kept even when the sender is invalid; only the
                // other side's invalid messages are dropped.
                if (dm.sender.id != owneruid && dm.sender.isInvalidUser()) {
                    continue;
                }
                dmWiths.add(dm);
            }
            // Also stops when a page adds nothing new, so a page of only filtered messages cannot
            // keep the loop going.
            if (dmWiths.size() >= count || dmWithIdList.size() < count || dmWiths.size() == oldCount) {
                break;
            }
            // Unlike the inbox, the next page starts one below the last id. Example: a page ending
            // at id 120 continues from 119.
            lastDmId = dmWithIdList.get(dmWithIdList.size() - 1) - 1;
        }

        //加上关键字回复的数据
        List<Long> dmKeywordIdList = null;
        // Three attempts at the keyword history. On total failure the list stays null, as in the
        // inbox.
        for (int i = 0; i < 3; i++) {
            try {
                dmKeywordIdList = autoReplyCheckService.queryAutoReplyHistory(owneruid, otheruid, ReplyType.DM.value(), count, cursor);
                break;
            } catch (Exception e) {
                ApiLogger
                    .error(
                        "[FansServiceDmServiceImpl][getConversionByCursor]autoReplyCheck.queryAutoReplyHistory error!\towneruid="
                            + owneruid + "\totheruid=" + otheruid + "\tretryTimes=" + i + "\t", e);
            }
        }
        List<DirectMessage> dmKeywordDMList = directMessageService.getDms(CollectionUtil.listToArr(dmKeywordIdList));
        if (dmKeywordDMList != null && dmKeywordDMList.size() > 0) {
            List<DirectMessage> tmpDmAggregate = new ArrayList<DirectMessage>(count);
            // The same descending-id merge as in the inbox, with ties going to the conversation
            // message.
            int i = 0, j = 0, k = 0;
            for (; i < dmWiths.size() && j < dmKeywordDMList.size() && k < count; k++) {
                if (dmWiths.get(i).id >= dmKeywordDMList.get(j).id) {
                    tmpDmAggregate.add(dmWiths.get(i));
                    i++;
                } else {
                    tmpDmAggregate.add(dmKeywordDMList.get(j));
                    j++;
                }
            }
            if (k < count) {
                if (i < dmWiths.size()) {
                    for (; i < dmWiths.size() && k < count; i++, k++) {
                        tmpDmAggregate.add(dmWiths.get(i));
                    }
                } else {
                    for (; j < dmKeywordDMList.size() && k < count; j++, k++) {
                        tmpDmAggregate.add(dmKeywordDMList.get(j));
                    }
                }
            }
            dmWiths = tmpDmAggregate;
        }

        // Only a positive, smaller maxId replaces the cursor; a cursor of 0 is kept as is.
        if (maxId > 0 && maxId < cursor) {
            cursor = maxId;
        }
        List<DirectMessage> pubDmWiths = new ArrayList<DirectMessage>();
        lastDmId = cursor;
        while (true) {
            // Public conversation ids come straight from the DAO; the messages are then loaded
            // through the new service. They are not flagged isPublic here.
            List<Long> pubDmWithIdList = directMessageNewDao.getDMWith(owneruid, otheruid, sinceId, lastDmId,
                0, count);

            List<DirectMessage> tmpPubDmWiths = directMessageNewService.getDmsIncludeBatch(
                CollectionUtil.listToArr(pubDmWithIdList), owneruid, receiver);

            int oldCount = pubDmWiths.size();
            for (DirectMessage dm : tmpPubDmWiths) {
                // Here every invalid sender is dropped, the owner included.
                if (dm.sender.isInvalidUser()) {
                    continue;
                }
                pubDmWiths.add(dm);
            }
            // Same three stop conditions as the ordinary conversation loop; the next page again
            // steps one below the last id.
            if (pubDmWiths.size() >= count || pubDmWithIdList.size() < count || pubDmWiths.size() == oldCount) {
                break;
            }
            lastDmId = pubDmWithIdList.get(pubDmWithIdList.size() - 1) - 1;
        }

        List<DirectMessage> retDmWiths = new ArrayList<DirectMessage>(count);
        {
            // The final merge caps the conversation page at count, preferring the ordinary message
            // when ids tie.
            int i = 0, j = 0, k = 0;
            for (; i < dmWiths.size() && j < pubDmWiths.size() && k < count; k++) {
                if (dmWiths.get(i).id >= pubDmWiths.get(j).id) {
                    retDmWiths.add(dmWiths.get(i));
                    i++;
                } else {
                    retDmWiths.add(pubDmWiths.get(j));
                    j++;
                }
            }
            if (k < count) {
                if (i < dmWiths.size()) {
                    for (; i < dmWiths.size() && k < count; i++, k++) {
                        retDmWiths.add(dmWiths.get(i));
                    }
                } else {
                    for (; j < pubDmWiths.size() && k < count; j++, k++) {
                        retDmWiths.add(pubDmWiths.get(j));
                    }
                }
            }
        }
        return retDmWiths;
    }

    public DirectMessageService getDirectMessageService() {
        return directMessageService;
    }

    public void setDirectMessageService(DirectMessageService directMessageService) {
        this.directMessageService = directMessageService;
    }

    public DirectMessageService getDirectMessageNewService() {
        return directMessageNewService;
    }

    public void setDirectMessageNewService(DirectMessageService directMessageNewService) {
        this.directMessageNewService = directMessageNewService;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public DirectMessageDao getDirectMessageNewDao() {
        return directMessageNewDao;
    }

    public void setDirectMessageNewDao(DirectMessageDao directMessageNewDao) {
        this.directMessageNewDao = directMessageNewDao;
    }

    public void setAutoReplyCheckService(AutoReplyCheckService autoReplyCheckService) {
        this.autoReplyCheckService = autoReplyCheckService;
    }
}
