/*
 * Answers a GET asking whether the authenticated user may send a direct message to the user named
 * by the required uid parameter. The receiver and the sender are both looked up, and either
 * missing user throws E_USER_NOTEXIST. The decision comes from verifyService.isCapable and is
 * written as {"result":true} or {"result":false}.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 判断某uid到另一个uid发送私信是否合法.
 */
public class DirectMessageIsCapableServlet extends AbstractDMServlet {
    private static final long serialVersionUID = 8595855175155315312L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip="
                + IpConvert.getRealIpAddr(request));

        // uid is required with 0 as its lower bound, and it is looked up before the sender. An
        // unknown receiver therefore fails without the sender being looked up.
        long otheruid = getLongParam(request, true, null, "uid", 0l, null);
        final SinaUser receiver = DmRpcUtil.getBareSinaUser(otheruid, false, userService);
        if (receiver == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        final SinaUser sender = DmRpcUtil.getBareSinaUser(user.getUid(), false, userService);
        if (sender == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }

        String result = "";
        // The receiver's id is passed first and the sender's id second.
        boolean isCapable = verifyService.isCapable(receiver.id, sender.id);

        if (isCapable) {
            result = "{\"result\":true}";
        } else {
            result = "{\"result\":false}";
        }

        try {
            // A failed write is only logged, and the method returns without rethrowing.
            processResponse(request, response, result, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageIsCapableServlet fail to write response " + " owneruid=" + user.getUid(), e);
        }
    }

    public boolean isSupported(String type) {
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        return false;
    }
}
