/*
 * Returns a page of the authenticated user's inbox messages, outbox messages or both, as JSON with
 * a total count. Only verified users whose verified type lies between 1 and 7 are served. msg_type
 * 1 reads the inbox (directMessageService), 2 reads the outbox (directMessageNewService), and 0
 * merges both by id, newest first. Ids from each source are resolved into one id-descending map,
 * then user info is loaded, blocked entries are filtered and the result is serialized by toJson.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取发件箱和收件箱消息
 */
public class DirectMessageHomeTimeLineServlet extends AbstractDMServlet {

    private static final long serialVersionUID = 5574967813599372851L;

    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        sb.append("v4 home_timeline.json:").append("\tmsg_type=").append(request.getParameter("msg_type")).append("\tip=").append(user.getIp())
                .append("\tappid=").append(user.getAppid()).append("\towneruid=").append(user.getUid()).append("\tsince_id=")
                .append(request.getParameter("since_id")).append("\tmax_id=").append(request.getParameter("max_id")).append("\tcount=")
                .append(request.getParameter("count")).append("\tpage=").append(request.getParameter("page")).append("\tis_encoded=")
                .append(request.getParameter("is_encoded"));
        ApiLogger.info(sb.toString());

        SinaUser sinaUser = DmRpcUtil.getBareSinaUser(user.getUid(), userService);

        // A null lookup result, an unverified account or a verified type outside 1 to 7 all end in
        // E_DM_BLUE_V_POWER before any parameter is read.
        if ((sinaUser == null) || (!sinaUser.isVerified()) || sinaUser.getVerifiedType() < 1 || sinaUser.getVerifiedType() > 7) {
            throw new DMException(DirectMessageExcepFactor.E_DM_BLUE_V_POWER);
        }

        final long msgType = getLongParam(request, false, 0l, "msg_type", -1l, 3l);
        final long sinceId = getLongParam(request, false, 0l, "since_id", -1l, null);
        final long maxId = 0;
        int count = getIntParam(request, false, 20, "count", 0, 201);
        int page = getIntParam(request, false, 1, "page", 0, null);
        final int isEncode = getIntParam(request, false, 0, "is_encoded", -1, 2);

        // 表示查询哪种类型的私信
        boolean isGetDm = (msgType == 1 || msgType == 0);
        boolean isGetPub = (msgType == 2 || msgType == 0);

        // 表示是否要混合排序
        boolean isMix = (msgType == 0);

        int totalCount = 0;
        // The reverse-ordered keys make the output list run from highest id to lowest, whatever
        // order the services return.
        Map<Long, DirectMessage> aggregateMap = new TreeMap<Long, DirectMessage>(Collections.reverseOrder());

        final int originalParamPage = page;
        final int originalParamCount = count;
        if (isMix) {
            // For example, page 3 with count 50 gives 150, so each source is read as page 1 of 150
            // and the requested page is cut from the merged list afterwards. Page 5 with count 100
            // gives 500, which is over 400, so only the inbox is read, using the original page and
            // count.
            final int tailRecNum = page * count; // 通过计算截至结束页要展示的条数着手

            // 当tailRecNum<=400时，page=1，count=tailRecNum.目的是为了不全量获取数据进行排序，取一定量数据进行排序。最后再按照要求做分页，返回结果集。
            if (tailRecNum <= 400) {
                page = 1;
                count = tailRecNum;
            } else { // 数量过多时不做混合排序，退化成单取其中一种消息
                isGetPub = false;
                isMix = false;
            }
        }

        // 收件箱
        List<Long> dmIdList = null;
        if (isGetDm) {
            dmIdList = directMessageService.getDMIds(user.getUid(), sinceId, maxId, page, count, true);
            // Outside mixed mode the ids are resolved at once; in mixed mode resolution waits
            // until the merged page is known.
            if (!isMix) {
                fillAggregateMapByDmIdList(directMessageService, dmIdList, aggregateMap);
            }

            // The total comes from the counters rather than from the fetched lists, so after the
            // over-400 fallback it covers the inbox alone.
            totalCount += dmTotalCounterService.getInCount(user.getUid());
        }

        // 发件箱
        List<Long> pubIdList = null;
        if (isGetPub) {
            pubIdList = directMessageNewService.getDMIds(user.getUid(), sinceId, maxId, page, count);
            if (!isMix) {
                fillAggregateMapByDmIdList(directMessageNewService, pubIdList, aggregateMap);
            }
            totalCount += dmPubCounterService.getTotalCount(user.getUid());
        }

        // 混合排序
        if (isMix) {
            // The set drops duplicate ids and orders both sources together by descending id.
            Set<Long> aggregateIdSet = new TreeSet<Long>(Collections.reverseOrder());
            if (dmIdList != null) {
                for (Long id : dmIdList) {
                    aggregateIdSet.add(id);
                }
            }

            if (pubIdList != null) {
                for (Long id : pubIdList) {
                    aggregateIdSet.add(id);
                }
            }

            List<Long> totalIdList = new ArrayList<Long>();
            for (Long id : aggregateIdSet) {
                totalIdList.add(id);
            }

            // 获取分页后的消息ID
            List<Long> retIdList = CollectionUtil.fetchFromIds(totalIdList, sinceId, maxId, originalParamPage, originalParamCount);
            // The merged list no longer records which source each id came from, so both services
            // are asked for the same ids. Results share the map keyed by id, and a later put
            // replaces an earlier one with the same id.
            fillAggregateMapByDmIdList(directMessageService, retIdList, aggregateMap);
            fillAggregateMapByDmIdList(directMessageNewService, retIdList, aggregateMap);
        }

        List<DirectMessage> returnDmList = new ArrayList<DirectMessage>();
        for (DirectMessage dm : aggregateMap.values()) {
            returnDmList.add(dm);
        }

        DmApiUtil.loadUserInfo(returnDmList, sinaUser, (byte) 2, userService);
        returnDmList = filterBlockPluginUserDirectMessages(user.getUid(), returnDmList);

        final String json = toJson(returnDmList, user.getUid(), isEncode, totalCount);
        try {
            processResponse(request, response, json, false, false);
        } catch (Exception e) {
            ApiLogger.error(this.getClass().getName() + " fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    private void fillAggregateMapByDmIdList(final DirectMessageService directMessageService, final List<Long> dmIdList,
            final Map<Long, DirectMessage> aggregateMap) {
        // A null message list and null entries are skipped, so ids that fail to resolve simply
        // drop out of the page.
        final long[] dmIdAry = CommonUtil.listLong2Array(dmIdList);
        final List<DirectMessage> dmList = directMessageService.getDms(dmIdAry);
        if (dmList != null) {
            for (DirectMessage dm : dmList) {
                if (dm != null) {
                    aggregateMap.put(dm.id, dm);
                }
            }
        }
    }

    /**
     * Builds {"direct_messages":[...],"total_number":N}. A message that throws while being
     * converted is logged with its id and left out, so the array can hold fewer entries than were
     * passed in.
     */
    public String toJson(final List<DirectMessage> dms, final long uid, final int isEncode, final int totalCount) {
        final StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    // isSend is needed here so that messages from an invalid sender are dropped
                    // only when the user received them.
                    dm.isSend = (dm.sender.id == uid);

                    if (dm.sender.isInvalidUser() && !dm.isSend)
                        continue;

                    // 早于该id的私信需要替换新浪链接
                    if (dm.id < 3353690557382657L) {
                        dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
                    }

                    // Large messages are cut before encoding, so the limit applies to the text
                    // itself and no encoded sequence is split.
                    if (dm.isLargeDm) {
                        // Truncation runs before the optional encoding, so the length limit
                        // measures raw text.
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    if (isEncode != 0) {
                        dm.text = CommonUtil.encode(dm.text);
                    }

                    dm.isSend = false;

                    builder.append(dm.toJsonV4(false)).append(",");
                } catch (Exception e) {
                    ApiLogger.warn("V4Recive toJson error, dm.id=" + dm.id, e);
                }
            }
        }

        // This removes the trailing comma left after the last message. With no messages the last
        // character is '[', so nothing is cut.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("],\"total_number\":");
        builder.append(totalCount).append("}");
        return builder.toString();
    }

}
