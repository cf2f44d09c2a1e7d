/*
 * Answers a GET with the caller's contact summary from userContactService, serialized through
 * UserContactInfo.toJson(true), or with an empty object when the service returns none.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 通讯录好友关注状态
 *
 */
public class UserContactInfoServlet extends AbstractUserContactServlet{

	private static final long serialVersionUID = -5667832653869617039L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse resp) {
		ApiLogger.info("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip="
				+ IpConvert.getRealIpAddr(request));
		
		// Looked up by the uid taken from the cuid header.
		UserContactInfo userContactInfo = this.userContactService.getUserContactInfo(user.getUid());
		
		try {
			String json = toJson(userContactInfo);
			resp.getWriter().println(json);
		} catch (IOException e) {
			ApiLogger.error("UserContactInfoServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}
	
	/**
	 * A null summary yields {} instead of a null dereference, which would otherwise fall into the
	 * generic error handler.
	 */
	private String toJson(UserContactInfo userContactInfo) {
		if(userContactInfo == null){
			return "{}";
		}
		return userContactInfo.toJson(true);
	}
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		}
		
		return false;
	}

}
