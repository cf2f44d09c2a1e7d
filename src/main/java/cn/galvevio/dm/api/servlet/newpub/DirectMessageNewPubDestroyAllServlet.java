/*
 * Deletes all of the authenticated owner's messages through
 * directMessageWriter.deletePubMessageAll, after logging the call with the client ip. The writer's
 * boolean becomes {"result":true} or {"result":false}, which is printed with println straight on
 * the response writer. POST and DELETE are accepted.
 */
package cn.galvevio.dm.api.servlet.newpub;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageNewPubDestroyAllServlet extends AbstractDMServlet {
	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		String ip = IpConvert.getRealIpAddr(request);
        LogUtil.scribeApi("uri=" + request.getRequestURI()
                		+ "\tappkey=" + user.getAppkey() 
                		+ "\towneruid=" + user.getUid() 
                		+ "\tip=" + ip);
		long owneruid = user.getUid();
		// The writer's boolean is the only source of the result, and no exception path is mapped
		// to false here.
		boolean success = directMessageWriter.deletePubMessageAll(owneruid);
		String result;
		if (success) {
			result = "{\"result\":true}";
		} else {
			result = "{\"result\":false}";
		}
		try {
			// The delete has already happened, so a write failure is only logged.
			response.getWriter().println(result);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageNewPubDestroyAllServlet fail to write response " 
					+ " owneruid=" + owneruid, e);
		}
	}
	
	@Override
	public boolean isSupported(String type) {
		// Only POST and DELETE are accepted.
		if (!StringUtils.equals("POST", type)
				&& !StringUtils.equals("DELETE", type)) {
			return false;
		}
		return true;
	}

}
