/*
 * Returns the caller's block list as a paged GET response. process loads the full map of blocked
 * uid to block time from dmBlockService, and filterPage cuts one page out of it by position.
 * toJson renders each entry with the user's profile and the formatted block time. total_number is
 * the size of the full list, not of the page, and it still counts users that toJson drops because
 * no profile was found.
 */
package cn.galvevio.dm.api.servlet.block;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBlockListServlet extends AbstractDMServlet {
    private static final long serialVersionUID = 6148460218405431458L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));
        // count, page and is_encoded are read through getIntParam. count and page drive
        // filterPage, and any nonzero is_encoded becomes the second flag passed to toJsonV4.
        int count = super.getIntParam(request, false, 20, "count", 0, 201);
        int page = super.getIntParam(request, false, 1, "page", 0, null);
        int isEncode = super.getIntParam(request, false, 0, "is_encoded", null, null);

        Map<Long, Date> blockList = new HashMap<Long, Date>();

        blockList = this.dmBlockService.getBlockList(user.getUid());
        // The page follows the iteration order of the map the service returns.
        Map<Long, Date> filterBlockList = this.filterPage(blockList, count, page);
        int totalCount = blockList.size();
        String json = toJson(filterBlockList, isEncode, totalCount);
        try {
            super.processResponse(request, response, json, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageBlockListServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    private String toJson(Map<Long, Date> blockList, int isEncode, int totalCount) {
        boolean encode = isEncode != 0;
        StringBuilder builder = new StringBuilder("{\"users\":[");
        if (blockList != null && blockList.size() != 0) {
            for (Map.Entry<Long, Date> entry : blockList.entrySet()) {
                Long blockUid = entry.getKey();
                Date blockTime = entry.getValue();
                SinaUser blockedUser = DmRpcUtil.getSinaUser(blockUid.longValue(), true, this.userService);
                if (blockedUser == null)
                    // if user not found, continue and not append it
                    continue;

                builder.append("{\"user\":").append(blockedUser.toJsonV4(false, encode)).append(",");
                builder.append("\"blocked_time\":\"").append(ApiUtil.formatDate(blockTime, "")).append("\"")
                        .append("},");
            }
        }

        // Each entry ends in "},", so the last comma is dropped here. With no entries the builder
        // ends in "[" and is left alone, giving {"users":[],"total_number":N}.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }

        builder.append("],\"total_number\":").append(totalCount).append("}");
        return builder.toString();
    }

    /**
     * Keeps entries whose 1-based position lies from count*(page-1)+1 through count*page, copied
     * into a LinkedHashMap so their order is kept. With 45 entries, count 20 and page 3 it keeps
     * positions 41 to 45. Page 4 takes the early return because 45 <= 60, so it gives an empty
     * map.
     */
    private Map<Long, Date> filterPage(Map<Long, Date> blockList, int count, int page) {
        int i = 0;
        Map<Long, Date> result = new LinkedHashMap<Long, Date>();
        if (blockList.size() <= count * (page - 1)) {
            return result;
        } else {
            for (Map.Entry<Long, Date> entry : blockList.entrySet()) {
                i++;
                if (i >= (count * (page - 1) + 1) && i <= (count * page)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;

    }

    @Override
    public boolean isSupported(String type) {
        // Only GET is accepted, compared case-sensitively.
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        return false;
    }

}
