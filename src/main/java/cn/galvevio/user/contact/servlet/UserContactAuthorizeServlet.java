/*
 * Handles a POST that switches the caller's contact permission on or off. The required contact
 * parameter must match one of the two ContactPermType values; that value is saved through
 * userContactService, and the reply is {"result":true}.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.user.contact.contacts.UserContactConstants;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UserContactAuthorizeServlet extends AbstractUserContactServlet {

	private static final long serialVersionUID = -6397178132807128020L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse resp) {
		ApiLogger.info("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip="
				+ IpConvert.getRealIpAddr(request));
		// The parameter is required, so the default 1 is never used. The lower bound -1 is
		// exclusive, so negative values fail before the permission check.
		int cp = this.getIntParam(request, true, 1, "contact", -1, null);
		if (UserContactConstants.ContactPermType.ALLOW.value() == cp) {
			// 打开好友关注
			userContactService.saveUserContactAuth(user.getUid(), UserContactConstants.ContactPermType.ALLOW.value());
		} else if (UserContactConstants.ContactPermType.NOT_ALLOW.value() == cp) {
			// 关闭好友关注
			userContactService.saveUserContactAuth(user.getUid(), UserContactConstants.ContactPermType.NOT_ALLOW.value());
		} else {
			// Any non-negative value other than the two permission values lands here, with an
			// error message naming 0 or 1 and the value that was sent.
			throw new DMException(ExcepFactor.E_PARAM_INVALID_ERROR, new Object[] { "contact", "0 or 1", cp });
		}

		try {
			resp.getWriter().println("{\"result\":true}");
		} catch (IOException e) {
			ApiLogger.error("UserContactAuthorizeServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("POST", type)) {
			return true;
		}
		
		return false;
	}

}
