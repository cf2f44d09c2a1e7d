/*
 * Answers a GET query for one plugin account given by id. process logs the call, rejects ids
 * absent from the plugin user list, and checks whether the caller has blocked that plugin. toJson
 * then builds the reply from the plugin's user record, and processResponse writes it out.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.MessageExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 查询插件信息，参数：id
 */
public class MessagePluginShowServlet extends AbstractMessageServlet {

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey()
                + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));
        long pluginID = getLongParam(request, true, null, "id", 0L, null);

        // 判断pluginID是否存在
        if (!dmPluginUserListService.isInPluginUserList(pluginID)) {
            // Raised before the user record is looked up, so an unknown id never reaches toJson.
            throw new DMException(MessageExcepFactor.PARAM_PLUGIN_NOT_EXIST);
        }
        // 判断pluginID是否在当前用户的黑名单中
        boolean forbidden = dmBlockService.isInBlockList(user.getUid(), pluginID);
        // forbidden is true when the plugin is on the caller's own block list, and it is copied
        // unchanged into the reply.
        String rstJson = toJson(pluginID, forbidden);

        try {
            processResponse(request, response, rstJson, false, false);
        } catch (IOException e) {
            ApiLogger.error(
                    "MessagePluginShowServlet fail to write reponse : currentuid:" + user.getUid(),
                    e);
        }
    }

    private String toJson(long pluginID, boolean forbidden) {
        JsonBuilder ret = new JsonBuilder();
        // id
        ret.append("id", pluginID);
        // name
        SinaUser pluginInfo = DmRpcUtil.getBareSinaUser(pluginID, true, userService);
        // A missing user record still yields the same three keys, each set to an empty string, so
        // the reply keeps one shape.
        if (null != pluginInfo) {
            ret.append("name", Util.toEscChar(pluginInfo.screen_name));
            ret.append("profile_image_url", pluginInfo.getProfileImgUrl());
            ret.append("description",
                    Util.toEscChar(pluginInfo.description == null ? "" : pluginInfo.description));
        } else {
            ret.append("name", "");
            ret.append("profile_image_url", "");
            ret.append("description", "");
        }
        // set_to_top
        ret.append("set_to_top", 0);
        // notice_type
        ret.append("notice_type", 0);
        // forbidden
        ret.append("forbidden", forbidden);
        // config
        ret.append("config", new JsonBuilder().flip());
        return ret.flip().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(String type) {
        // StringUtils.equals is null-safe and case-sensitive, so only the exact string GET is
        // accepted; null or get yields false.
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        return false;
    }

}
