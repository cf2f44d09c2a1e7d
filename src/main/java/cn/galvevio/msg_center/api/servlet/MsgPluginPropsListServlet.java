/*
 * Returns a user's plugin properties for a GET request. process logs the call, splits the
 * comma-separated plugin_name and props_name parameters into arrays, and passes them with the uid
 * to the plugin props service. The service's string result is written to the response unchanged.
 */
package cn.galvevio.msg_center.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractMessageServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MsgPluginPropsListServlet extends AbstractMessageServlet {
    
    @Override
    public void process(AuthUser user,HttpServletRequest request,
            HttpServletResponse response){
        LogUtil.scribeApi("uri=" + request.getRequestURI()  
                + "\tappkey=" + user.getAppkey() 
                + "\tuid=" + user.getUid()
                + "\tip=" + IpConvert.getRealIpAddr(request));
        
        String pluginNameStr = request.getParameter("plugin_name");
        // A blank parameter leaves its array null rather than empty, so the service receives null
        // when the filter is not given; plugin_name=a,b gives ["a", "b"].
        String[] pluginNameArr = null;
        if(!StringUtils.isBlank(pluginNameStr)){
            pluginNameArr = pluginNameStr.split(",");
        }
        String propsNameStr = request.getParameter("props_name");
        String[] propsNameArr = null;
        if(!StringUtils.isBlank(propsNameStr)){
            propsNameArr = propsNameStr.split(",");
        }
        String retJson = msgPluginPropsService.getMsgPluginProps(
                user.getUid(), pluginNameArr, propsNameArr);
        // A failed write is only logged.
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
        // Exact, case-sensitive match on "GET"; null returns false.
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        else {
            return false;
        }
    }
}
