/*
 * Answers a GET with the caller's stored contact permission, written as {"state":n}, where n is
 * the byte returned by userContactService.getUserContactAuth.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UserContactGetAuthorizeServlet extends AbstractUserContactServlet {

	private static final long serialVersionUID = -6397178132807128020L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse resp) {
		ApiLogger.info("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip="
				+ IpConvert.getRealIpAddr(request));
		byte type = userContactService.getUserContactAuth(user.getUid());

		try {
			// The byte is concatenated as a number, so it appears in the body as a bare JSON
			// number rather than a string.
			resp.getWriter().println("{\"state\":" + type + "}");
		} catch (IOException e) {
			ApiLogger.error("UserContactGetAuthorizeServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		}
		
		return false;
	}

}
