/*
 * Updates one plugin's properties for a user from a POST request. process logs the call and checks
 * the plugin name. It then looks up the plugin id and the plugin's supported property names, and
 * copies only the matching request parameters into a map for the props service. The service's
 * string result is wrapped as the value under the plugin name.
 */
package cn.galvevio.msg_center.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.MessageExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractMessageServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MsgPluginPropsSetServlet extends AbstractMessageServlet {
    
    @Override
    public void process(AuthUser user,HttpServletRequest request,
            HttpServletResponse response){
        LogUtil.scribeApi("uri=" + request.getRequestURI()  
                + "\tappkey=" + user.getAppkey() 
                + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));
        
        String pluginName = getStringParam(request, true, "plugin_name");
        
        // An unknown name stops the request with a DMException carrying the name, before any
        // lookup or write.
        if (!msgPluginPropsDefinitionService.isLegalPluginName(pluginName)) {
            throw new DMException(
                    MessageExcepFactor.PARAM_MSG_PLUGIN_NOT_EXIST,
                    new Object[]{pluginName});
        }
        
        Byte pluginID = msgPluginPropsDefinitionService.getPluginIDByName(pluginName);
        List<String> pluginSuportProps = msgPluginPropsDefinitionService
                .getPluginSupportProps(pluginID);
        // only request parameters that the plugin supports are stored
        Map<String, String> newSetProps = new HashMap<String, String>();
        Map<String, String> paramsMap = request.getParameterMap();
        // Example: plugin_name=p&color=red&junk=x with supported props [color] gives {color=red};
        // junk and plugin_name are skipped unless listed. getParameter returns only the first
        // value of a repeated parameter, and blank values are stored as "".
        for (String paramName : paramsMap.keySet()) {
            if (pluginSuportProps.contains(paramName)) {
                String paramValue = request.getParameter(paramName);
                if(StringUtils.isBlank(paramValue)){
                    paramValue = "";
                }
                newSetProps.put(paramName, paramValue);
            }
        }
        // A plugin named p and a service result R produce {"p":R}.
        String retJson = "{\""+pluginName+"\":"
                    + msgPluginPropsService.setMsgPluginProps(user.getUid(), 
                            pluginID, newSetProps) + "}";
        try {
            response.getWriter().println(retJson);
        } catch (IOException e) {
            ApiLogger.error(
                    "MsgPluginPropsSetServlet fail to write reponse : "
                            + "currentuid:" + user.getUid(), e);
        }
    }
    
    @Override
    public boolean isSupported(String type) {
        // Only the exact, case-sensitive "POST" returns true.
        if (StringUtils.equals("POST", type)) {
            return true;
        }
        else {
            return false;
        }
    }
}
