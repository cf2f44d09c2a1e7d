/*
 * Deletes every direct message of the authenticated user and answers with a JSON result flag. The
 * request is first logged to two scribe channels using the client's real IP. The user must then
 * exist and pass the delete permission check, and either failure throws a DMException. Deletion
 * runs only when the user's combined inbound and outbound counts stay below 100000; otherwise the
 * request is logged and answered with false. Only POST and DELETE are accepted.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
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
 * 删除所有私信.
 */
public class DirectMessageDestroyAllServlet extends AbstractDMServlet {
    private static final long serialVersionUID = 2128784935713778846L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        ApiLogger.info("v4 destroy_all.json:" + "\towneruid=" + user.getUid());

        // The IP resolved from the request goes only into the log lines, while the permission
        // check below uses user.getIp().
        String ip = IpConvert.getRealIpAddr(request);
        String logInfo =
                "uri=" + request.getRequestURI() + "\tuid=" + request.getParameter("uid") + "\towneruid=" + user.getUid() + "\trealIp\t" + ip
                        + "\tsource\t" + user.getAppkey();
        LogUtil.scribeDeleteActionApi(logInfo);

        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\towneruid=" + user.getUid() + "\tip="
                + ip);

        String result = "";

        // 判断用户权限
        final SinaUser userInfo = DmRpcUtil.getBareSinaUser(user.getUid(), userService);
        // A missing user aborts before any counter lookup or deletion happens.
        if (userInfo == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        // A refused permission aborts with E_DM_UP_ILLEGAL, so nothing is deleted and no result
        // JSON is written here.
        if (!apiService.canDMDelete(userInfo, 0, user.getIp(), user.getAppid(), false)) {
            throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
        }
        boolean success = false;
        int inCount = dmTotalCounterService.getInCount(user.getUid());
        int outCount = dmTotalCounterService.getOutCount(user.getUid());
        // For example, 60000 inbound plus 50000 outbound makes 110000, so the batch delete is
        // skipped and the response is {"result":false}, the same as a failed delete.
        if (inCount + outCount < 100000) {
            success = directMessageWriter.deleteDirectMessageAll(user.getUid());
        } else {
            ApiLogger.info("Destroy_all request discard because of the acount of dm need to be delete is too huge. count="
                    + (inCount + outCount));
            success = false;
        }
        if (success) {
            result = "{\"result\":true}";
        } else {
            result = "{\"result\":false}";
        }
        try {
            // A write failure is only logged, so the method still returns normally to its caller.
            processResponse(request, response, result, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageDestoryAllServlet fail to write response " + " owneruid=" + user.getUid(), e);
        }
    }

    /**
     * Any method other than POST or DELETE is reported as unsupported, and the comparison is
     * case-sensitive.
     */
    public boolean isSupported(String type) {
        if (StringUtils.equals("POST", type) || StringUtils.equals("DELETE", type)) {
            return true;
        }
        return false;
    }
}
