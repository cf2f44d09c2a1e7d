/*
 * Removes every block the authenticated caller has set, in one call to
 * dmBlockService.deleteAllBlock. It replies with {"result":true} or {"result":false} according to
 * the value that call returns. The request is logged before anything is removed.
 */
package cn.galvevio.dm.api.servlet.block;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectMessageUnblockAllServlet extends AbstractDMServlet {
    private static final long serialVersionUID = -1329896673182630541L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));

        // get block uids
        Map<Long, Date> blockList = dmBlockService.getBlockList(user.getUid());
        long[] otherUids = new long[blockList.size()];
        int i = 0;
        for (Map.Entry<Long, Date> entry : blockList.entrySet()) {
            otherUids[i++] = entry.getKey().longValue();
        }

        boolean ret = false;
        ret = dmBlockService.deleteAllBlock(user.getUid());

        String json;
        if (ret) {
            json = "{\"result\":true}";
        } else {
            json = "{\"result\":false}";
        }

        // A failed write is only logged; by then the blocks are already deleted.
        try {
            super.processResponse(request, response, json, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageDestoryAllServlet fail to write response owneruid=" + user.getUid(), e);
        }
    }
}
