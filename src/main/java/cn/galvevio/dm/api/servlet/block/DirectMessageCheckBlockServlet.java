/*
 * Answers, for a GET list of uids, whether the caller has blocked each one. process sorts the ids:
 * text that parses to a positive long goes into a set of ids sent to
 * dmBlockService.checkBlockList, and anything else is kept as raw text in illegalUidSet. toJson
 * then writes one object per uid, keyed by the uid as text. Entries with a date get blocked true
 * and the formatted time. Rejected input and entries whose date is null get blocked false and an
 * empty time.
 */
package cn.galvevio.dm.api.servlet.block;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageCheckBlockServlet extends AbstractDMServlet {
    private static final long serialVersionUID = -9082433841316429223L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));
        // get param : uids
        String uids = request.getParameter("uids");
        if (StringUtils.isBlank(uids)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "uids" });
        }

        // The limit counts the raw parts, including duplicates and bad values.
        String[] uidArray = uids.split(",");
        if (uidArray.length > DMApiConstants.DEFAULT_BATCH_IDS_SIZE) {
            throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
        }

        String json = "";

        Set<Long> uidSet = new HashSet<Long>();
        Set<String> illegalUidSet = new HashSet<String>();
        for (String uid : uidArray) {
            try {
                // No trimming happens here, so " 5" fails to parse and is reported back as not
                // blocked under the key " 5". "05" and "5" both become 5 and collapse into one
                // entry in the set.
                Long uidLong = Long.valueOf(uid);
                if (uidLong <= 0L) {
                    illegalUidSet.add(uid);
                } else {
                    uidSet.add(uidLong);
                }
            } catch (NumberFormatException e) {
                illegalUidSet.add(uid);
            }
        }

        long[] otheruids = new long[uidSet.size()];
        Iterator<Long> it = uidSet.iterator();
        int j = 0;
        while (it.hasNext()) {
            otheruids[j] = it.next();
            j++;
        }

        // Only ids that passed parsing reach the service; a uid missing from the returned map gets
        // no key in the reply.
        Map<Long, Date> ret = dmBlockService.checkBlockList(user.getUid(), otheruids);

        json = toJson(ret, illegalUidSet);

        try {
            super.processResponse(request, response, json, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageCheckBlockServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * illegalUidSet is changed in place: uids that the service returned with a null date are added
     * to it, so the second loop reports them as not blocked along with the rejected input. For
     * uids "7,abc" where 7 is blocked, the reply holds "7" with blocked true and its time, and
     * "abc" with blocked false and "".
     */
    private String toJson(Map<Long, Date> blockuids, Set<String> illegalUidSet) {
        JsonBuilder jsonBuilder = new JsonBuilder();
        for (Map.Entry<Long, Date> blockuid : blockuids.entrySet()) {

            JsonBuilder tempBuilder = new JsonBuilder();
            try {
                if (blockuid.getValue() == null) {
                    illegalUidSet.add(String.valueOf(blockuid.getKey()));
                    continue;
                }
                tempBuilder.append("blocked", true);
                tempBuilder.append("blocked_time", ApiUtil.formatDate(blockuid.getValue(), ""));
            } catch (Exception e) {
                ApiLogger.warn("blockuid is not a digital number, uid:" + blockuid.getKey());
                continue;
            }
            jsonBuilder.append(String.valueOf(blockuid.getKey()), tempBuilder.flip());
        }

        for (Iterator<String> it = illegalUidSet.iterator(); it.hasNext();) {
            JsonBuilder tempBuilder = new JsonBuilder();
            tempBuilder.append("blocked", false);
            tempBuilder.append("blocked_time", "");
            jsonBuilder.append(it.next(), tempBuilder.flip());
        }

        return jsonBuilder.flip().toString();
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
