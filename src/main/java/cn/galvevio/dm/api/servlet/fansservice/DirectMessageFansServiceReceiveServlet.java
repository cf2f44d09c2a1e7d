/*
 * Serves the authenticated user's inbox for a day range as JSON, with total and keyword-matching
 * message counts. process builds a five-calendar-day window, narrowed by the optional since and
 * end parameters, and turns its bounds into ids with UuidHelper.getIdByDate. Messages come from
 * fansServiceDmService either by cursor or, when page is given, by walking batches. getTotalCount
 * sums per-day counters; when the page comes back short, process recounts each day's messages
 * through parseCounterMap, incrMapPre and incrMap, overwrites disagreeing counters and sums again
 * before toJson writes the response.
 */
package cn.galvevio.dm.api.servlet.fansservice;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 用户收件箱
 *
 *
 */
public class DirectMessageFansServiceReceiveServlet extends AbstractDMServlet {

    private static final long serialVersionUID = 7392464520538580923L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        ApiLogger.info("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));

        String since = request.getParameter("since"); // 开始时间
        String end = request.getParameter("end"); // 结束时间
        long cursor = this.getLongParam(request, false, 0l, "cursor", -1L, null);
        int page = this.getIntParam(request, false, 0, "page", 0, null);
        int count = this.getIntParam(request, false, 20, "count", 0, 201);
        int isEncode = this.getIntParam(request, false, 1, "is_encoded", -1, 2); // 非0时对文本进行转义
        // 处理开始时间和结束时间
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Date sinceDate,endDate;
        Date currTime = new Date();
        try {
            // 默认范围：当天零点前推4天至当天结束
            sinceDate = new Date(sdf2.parse(sdf1.format(currTime) + " 00:00:00").getTime() - 345600000L);
            // 86399999 ms is one day minus one millisecond, so endDate is 23:59:59.999 today; with
            // sinceDate 345600000 ms (four days) before midnight, the window covers five calendar
            // days.
            endDate = new Date(sdf2.parse(sdf1.format(currTime) + " 00:00:00").getTime() + 86399999L);
            // 有限制解析入参
            if (StringUtils.isNotBlank(since)) {
                // since is parsed as midnight of that day and replaces sinceDate only when it lies
                // strictly inside the current window; a day outside it is ignored without an
                // error.
                Date sinceParamDate = sdf1.parse(since);
                if (sinceDate.before(sinceParamDate) && endDate.after(sinceParamDate)) {
                    sinceDate = sinceParamDate;
                }
            }
            if (StringUtils.isNotBlank(end)) {
                // end is moved to the last millisecond of its day and applied only when it falls
                // strictly between the current bounds, which already include any narrowed
                // sinceDate.
                Date endParamDate = new Date(sdf1.parse(end).getTime() + 86399999L);
                if (endDate.after(endParamDate) && sinceDate.before(endParamDate)) {
                    endDate = endParamDate;
                }
            }
        } catch (ParseException e) {
            ApiLogger.error("DirectMessageFansServiceReceiveServlet parse sinceDate/endDate error. uid=" + user.getUid() + ", sinceDate=" + since + ", endDate=" + end, e);
            // A since or end that SimpleDateFormat cannot parse as yyyyMMdd aborts the request
            // with PARAM_NOT_DATE.
            throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DATE, "since/end");
        }
        long sinceId = UuidHelper.getIdByDate(sinceDate);
        long maxId = UuidHelper.getIdByDate(endDate);
        // Any nonzero cursor is lowered by one, e.g. 101 becomes 100; page mode resets it to 0
        // regardless.
        if (cursor != 0) {
            cursor = cursor - 1;
        }
        DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
        List<DirectMessage> retDms;// 私信数据
        if (page > 0) {
            // Page mode reads from the start down to the end of the requested page and keeps only
            // its slice: page 3 with count 20 gives needQueryTotalCount 60 and subBegin 40, so
            // items 40 to 59 are kept. The long casts keep page*count from overflowing int.
            long needQueryTotalCount = (long) page * count;
            long subBegin = (long) (page - 1) * count;

            int perQueryCount = 200;

            retDms = new ArrayList<DirectMessage>();
            long fetchedCount = 0;

            cursor = 0;
            List<DirectMessage> tmpDms = null;
            while (true) {
                // The last batch shrinks to what is still needed, e.g. 450 needed gives batches of
                // 200, 200 and 50.
                if (needQueryTotalCount - fetchedCount < perQueryCount) {
                    perQueryCount = (int) (needQueryTotalCount - fetchedCount);
                }
                tmpDms = fansServiceDmService.getInboxByCursor(user.getUid(), sinceId, maxId, cursor, perQueryCount);

                if (null != tmpDms && tmpDms.size() > 0) {
                    // 只保留当前页范围内的私信
                    for (DirectMessage tmpDm : tmpDms) {
                        if (fetchedCount >= subBegin && fetchedCount < needQueryTotalCount) {
                            retDms.add(tmpDm);
                        }
                        fetchedCount++;
                    }
                    // A short batch means the range is exhausted; otherwise the next batch starts
                    // one below the last returned id.
                    if (tmpDms.size() < perQueryCount || fetchedCount >= needQueryTotalCount) {
                        break;
                    }
                    cursor = tmpDms.get(tmpDms.size() - 1).id - 1;
                    tmpDms = null;
                } else {
                    break;
                }
            }
        }else{
        	retDms = fansServiceDmService.getInboxByCursor(user.getUid(), sinceId, maxId, cursor, count);
        }
        boolean repairCounter = false;
        // 取私信列表总数和关键字匹配总数
        int[] counter = getTotalCount(sinceDate, endDate, user);
        int totalCount =  counter[0];
        int totalMatchKeyWordCount = counter[1];
        try {
            // 如果list大小<count，则数量不足，需要比较每天实际数量和计数存储的数量
            if (retDms.size() < count && retDms.size() < totalCount) {
                Date tmpSinceDate = sinceDate;
                Date tmpEndDate = endDate;
                long tmpSinceTime = tmpSinceDate.getTime();
                long tmpEndTime = tmpEndDate.getTime();
                long tmpSinceId = 0;
                long tmpMaxId = 0;
                // Each pass covers one 24-hour step from sinceDate; because sinceDate is a
                // midnight, each step matches one yyyyMMdd counter key.
                while (tmpSinceTime < tmpEndTime) {
                    tmpSinceId = UuidHelper.getIdByDate(new Date(tmpSinceTime));
                    tmpMaxId = UuidHelper.getIdByDate(new Date(tmpSinceTime + 86400000L));
                    // 按天取实际私信，最多200条
                    int repiarRangeCount = 200;
                    List<DirectMessage> tmpDms = fansServiceDmService.getInboxByCursor(user.getUid(), tmpSinceId, tmpMaxId, 0L, repiarRangeCount, false);
                    // A day is recounted only when fewer than 200 messages come back, so the whole
                    // day fit in one read; a full batch of 200 may be incomplete, and that day's
                    // counters are left alone.
                    if (tmpDms == null || tmpDms.isEmpty() || tmpDms.size() < repiarRangeCount) {
                        Map<String, AtomicInteger> tmpCounterMap = parseCounterMap(tmpDms);
                        String dateStr = CommonUtil.formatDate(new Date(tmpSinceTime), "yyyyMMdd");
                        int tmpTotalInDmCount = dmTotalCounterService.getInCountByDay(user.getUid(), dateStr);
                        int tmpTotalInDmMatchKeyWordCount = dmTotalCounterService.getInKeywordCount(user.getUid(), dateStr);
                        int tmpTotalPubDmCount = dmPubCounterService.getCountByDay(user.getUid(), dateStr);
                        int tmpTotalPubDmMatchKeyWordCount = dmPubCounterService.getInKeywordCount(user.getUid(), dateStr);
                        // 私信数量
                        int tmpTotalInDmCountFromDb = getCounterFromMap(tmpCounterMap, dateStr, "_d");
                        int tmpTotalInDmMatchKeyWordCountFromDb = getCounterFromMap(tmpCounterMap, dateStr, "_k");
                        // On a count mismatch both the count and the keyword count are overwritten
                        // with the recounted values; keyword counts are rewritten only together
                        // with a count mismatch.
                        if (tmpTotalInDmCountFromDb != tmpTotalInDmCount) {
                            repairCounter = true;
                            ApiLogger.info("repiar user fan service dm counter, uid=" + user.getUid() + ", tmpTotalInDmCountFromDb=" + tmpTotalInDmCountFromDb + ",tmpTotalInDmCount=" + tmpTotalInDmCount);
                            ApiLogger.info("repiar user fan service dm keyword counter, uid=" + user.getUid() + ", tmpTotalInDmMatchKeyWordCountFromDb=" + tmpTotalInDmMatchKeyWordCountFromDb + ",tmpTotalInDmMatchKeyWordCount=" + tmpTotalInDmMatchKeyWordCount);
                            dmTotalCounterService.setInCountByDay(user.getUid(), dateStr, tmpTotalInDmCountFromDb);
                            dmTotalCounterService.setInKeywordCount(user.getUid(), dateStr, tmpTotalInDmMatchKeyWordCountFromDb);
                        }
                        // 公开私信数量
                        int tmpTotalPubDmCountFromDb = getCounterFromMap(tmpCounterMap, dateStr, "_pd");
                        int tmpTotalPubDmMatchKeyWordCountFromDb = getCounterFromMap(tmpCounterMap, dateStr, "_pk");
                        if (tmpTotalPubDmCountFromDb != tmpTotalPubDmCount) {
                            repairCounter = true;
                            ApiLogger.info("repiar user fan service pub counter, uid=" + user.getUid() + ", tmpTotalPubDmCountFromDb=" + tmpTotalPubDmCountFromDb + ",tmpTotalPubDmCount=" + tmpTotalPubDmCount);
                            ApiLogger.info("repiar user fan service pub keyword counter, uid=" + user.getUid() + ", tmpTotalPubDmMatchKeyWordCountFromDb=" + tmpTotalPubDmMatchKeyWordCountFromDb + ",tmpTotalPubDmMatchKeyWordCount=" + tmpTotalPubDmMatchKeyWordCount);
                            dmPubCounterService.setCountByDay(user.getUid(), dateStr, tmpTotalPubDmCountFromDb);
                            dmPubCounterService.setInKeywordCount(user.getUid(), dateStr, tmpTotalPubDmMatchKeyWordCountFromDb);
                        }
                    }
                    tmpSinceTime += 86400000L;
                }
            }
            // 根据是否需要更新数量判断是否需要重新取值
            if(repairCounter){
                int[] counterNew = getTotalCount(sinceDate, endDate, user);
                totalCount =  counterNew[0];
                totalMatchKeyWordCount = counterNew[1];
            }
        } catch (Exception e) {
            ApiLogger.error("repair counter error, ", e);
        }
        
        String json = toJson(retDms, user.getUid(), isEncode, totalCount,totalMatchKeyWordCount);
        try {
            this.processResponse(request, response, json, false, false);
        } catch (Exception e) {
            ApiLogger.error("DirectMessageFansServiceInboxServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

	/**
	 * Sums four per-day counters for each day from sinceDate while before endDate, stepping 24
	 * hours, and returns {inbox plus public total, inbox plus public keyword total}. The default
	 * window runs the loop five times.
	 */
	private int[] getTotalCount(Date sinceDate, Date endDate, AuthUser user) {
		int totalInDmCount = 0, totalInDmMatchKeyWordCount = 0, totalPubDmCount = 0, totalPubDmMatchKeyWordCount = 0;
		long sinceTime = sinceDate.getTime();
		long endTime = endDate.getTime();
		while (sinceTime < endTime) {
		    String dateStr = CommonUtil.formatDate(new Date(sinceTime), "yyyyMMdd");
		    totalInDmCount += dmTotalCounterService.getInCountByDay(user.getUid(), dateStr);
		    totalInDmMatchKeyWordCount += dmTotalCounterService.getInKeywordCount(user.getUid(), dateStr);
		    totalPubDmCount += dmPubCounterService.getCountByDay(user.getUid(), dateStr);
		    totalPubDmMatchKeyWordCount += dmPubCounterService.getInKeywordCount(user.getUid(), dateStr);
		    sinceTime += 86400000L;
		}
		
		int totalCount = totalInDmCount + totalPubDmCount;// 总量即为私信和公开总和
		int totalMatchKeyWordCount = totalInDmMatchKeyWordCount + totalPubDmMatchKeyWordCount;// 总量即为私信和公开总和
        int[] counter = new int[2];
        counter[0] = totalCount;
        counter[1] = totalMatchKeyWordCount;
        return counter;
	}

    /**
     * 得到私信返回json
     * @param dms
     * @param uid
     * @param isEncode
     * @param totalCount
     * @param totalMatchKeyWordCount
     * @return string
     */
    public String toJson(List<DirectMessage> dms, long uid, int isEncode,int totalCount, int totalMatchKeyWordCount) {
        String s;
        // Builds the same array as the conversation servlet, without setting isSend, and appends
        // the totals after it, e.g. ...],"total_number":5,"total_matchkeyword_number":2}.
        StringBuilder builder = new StringBuilder();
        // 私信
        builder.append("{\"direct_messages\":[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    if (dm.id < 3353690557382657L) {
                        dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
                    }
                    if (dm.isLargeDm) {
                        // 超长信件
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    if (isEncode != 0) {
                        dm.text = CommonUtil.encode(dm.text);
                    }
                    s = dm.toJsonV4(false);
                    builder.append(s).append(",");
                } catch (Exception e) {
                    ApiLogger.warn("V4Recive toJson error, dm.id=" + dm.id, e);
                    continue;
                }
            }
        }
        // The comma is removed only if at least one message was written; otherwise the last
        // character is '['.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("],\"total_number\":").append(totalCount);
        builder.append(",\"total_matchkeyword_number\":").append(totalMatchKeyWordCount);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Counts messages under keys of yyyyMMdd plus a suffix: _d and _k for non-public messages and
     * their keyword matches, _pd and _pk for public ones; batch commerce messages are skipped. A
     * null or empty list gives an immutable empty map, which getCounterFromMap only reads, so
     * every count is 0.
     */
    private Map<String, AtomicInteger> parseCounterMap(List<DirectMessage> tmpDms) {
        if (tmpDms == null || tmpDms.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, AtomicInteger> counterMap = new HashMap<>();
        for (DirectMessage dm : tmpDms) {
            // 过滤批量私信
            if (dm.dmType == DmType.COMMERCE_BATCH_DM.value()) {
                continue;
            }
            // 根据私信类型区分
            if (dm.isPublic) {
                incrMapPre(counterMap, dm, "_pd", "_pk");
            } else {
                incrMapPre(counterMap, dm, "_d", "_k");
            }
        }
        return counterMap;
    }

    private void incrMapPre(Map<String, AtomicInteger> counterMap, DirectMessage dm, String suffix1, String suffix2) {
        // The day comes from the message id, so each message is counted under the day its id
        // encodes.
        String dateStr = CommonUtil.formatDate(UuidHelper.getDateFromId(dm.id), "yyyyMMdd");
        String dateKey1 = dateStr + suffix1;
        String dateKey2 = dateStr + suffix2;
        incrMap(counterMap, dateKey1);
        // Every counted message increments the first key and a keyword match also the second, so
        // within one map _k never exceeds _d for a day.
        if (dm.matchKeyword) {
            incrMap(counterMap, dateKey2);
        }
    }

    /**
     * A key gets a counter at 0 the first time it is seen and is then incremented, so a key seen
     * three times holds 3.
     */
    private void incrMap(Map<String, AtomicInteger> counterMap, String key) {
        AtomicInteger counter = counterMap.get(key);
        if (counter == null) {
            counter = new AtomicInteger(0);
            counterMap.put(key, counter);
        }
        counter.incrementAndGet();
    }

    private int getCounterFromMap(Map<String, AtomicInteger> tmpCounterMap, String datestr, String suffix) {
        String key = datestr + suffix;
        AtomicInteger counter = tmpCounterMap.get(key);
        // A key absent from the map counts as 0.
        return counter == null ? 0 : counter.intValue();
    }

    @Override
    public boolean isSupported(String type) {
        // Only an exact, case-sensitive "GET" is accepted.
        if (StringUtils.equals("GET", type))
            return true;
        return false;
    }
    
    public static void main(String[] args) {
		Map<String,Integer> counterMap = new HashMap<String,Integer>();
		Integer test = new Integer(1);
		counterMap.put("1", test);
		test++;
		System.err.println(counterMap.get("1"));
	}
}
