/*
 * Provides the base for message-centre servlets on top of AbstractDMServlet. init looks up the
 * services and IP sets in the Spring web application context by bean name, and getAuthUser
 * authenticates with AuthType.REQUIRED and copies the uid, app id, app key and IP into an
 * AuthUser. The parameter helpers read and check request values and throw DMException, so the
 * inherited process turns bad input into a JSON error. The number helpers also read the body for
 * DELETE requests and enforce exclusive bounds. init has to run before any request, since every
 * service field stays null until then.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.MessageExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.dm.service.DmPluginUserListService;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.msg_center.service.MsgListService;
import cn.galvevio.msg_center.service.MsgPluginPropsDefinitionService;
import cn.galvevio.msg_center.service.MsgPluginPropsService;
import cn.galvevio.msg_center.service.MsgTypeDefinitionService;

import com.weibo.api.auth.AuthFactory;
import com.weibo.api.auth.AuthRequest;
import com.weibo.api.auth.AuthResponse;
import com.weibo.api.auth.AuthType;
import com.weibo.api.auth.request.HttpServletAuthRequest;
import com.weibo.api.core.service.MblogAuth;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractMessageServlet extends AbstractDMServlet {

	/**
	 * Assigned only in init.
	 */
	protected MsgPluginPropsDefinitionService msgPluginPropsDefinitionService;
	protected MsgPluginPropsService msgPluginPropsService;
	protected MsgListService msgListService;
	protected MsgTypeDefinitionService msgTypeDefinitionService;
	protected UserService userService;
	/**
	 * Shares its name with the field AbstractDMServlet.precheck reads; the precheck override and
	 * init in this class use this declaration.
	 */
	protected DmWhiteListService dmWhiteListService;

	@Override
	protected AuthUser getAuthUser(HttpServletRequest request, HttpServletResponse response) {
		try {
			AuthRequest authRequest = new HttpServletAuthRequest(request);
			AuthResponse authResponse = AuthFactory.getInstance().getAuthService().auth(authRequest, AuthType.REQUIRED);
			AuthUser user = new AuthUser();
			MblogAuth mAuth = authResponse.getMblogAuth();

			// The uid and IP come from the auth response rather than from the request's remote
			// host, while the app id and key come from its MblogAuth.
			long uid = authResponse.getUid();

			int appid = mAuth.getApp_id();
			String appkey = mAuth.getApp_key();
			String ip = authResponse.getIp();

			user.setUid(uid);
			user.setAppid(appid);
			user.setAppkey(appkey);
			user.setIp(ip);

			return user;

		} catch (Exception e) {
			throw new DMException(MessageExcepFactor.PARAM_MSG_PLUGIN_AUTH_FAIL, e.getMessage());
		}

	}

	@Override
	protected String getStringParam(HttpServletRequest request, boolean isNeed, String name) {
		String value = request.getParameter(name);
		if (StringUtils.isBlank(value) && isNeed) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
		}

		return value;
	}

	@Override
	protected int getIntParam(HttpServletRequest request, boolean isNeed, Integer defaultValue, String name, Integer min, Integer max) {
		String value = request.getParameter(name);

		// DELETE requests may carry their parameters in the body, which is read only when the
		// query value is blank.
		if (StringUtils.isBlank(value) && StringUtils.equals("DELETE", request.getMethod())) {
			value = readBodyParam(request, name);
		}

		boolean isEmpty = StringUtils.isBlank(value);
		if (isNeed && isEmpty) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
		}
		if (isEmpty) {
			return defaultValue;
		}
		try {
			// Text such as "12a", or a number beyond the int range such as "3000000000", raises
			// NumberFormatException and becomes PARAM_NOT_DIGIT; the range DMExceptions thrown
			// inside this try are not caught here.
			int intValue = Integer.parseInt(value);
			if ((min != null) && (max != null)) {
				// Both bounds are exclusive: with min 0 and max 200, the values 0 and 200 are
				// rejected and 1 to 199 pass. When only one bound is given, a different factor
				// names that single bound.
				if ((intValue <= min) || (intValue >= max)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_IN_RANGE, name, min, max);
				}
			} else {
				if ((min != null) && (intValue <= min)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_LESS_THAN, name, min);
				}
				if ((max != null) && (intValue >= max)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_MORE_THAN, name, max);
				}
			}

			return intValue;
		} catch (NumberFormatException e) {
			ApiLogger.error("parse int fail : " + value, e);
			throw new DMException(MessageExcepFactor.PARAM_NOT_DIGIT, name);
		}
	}

	@Override
	protected long getLongParam(HttpServletRequest request, boolean isNeed, Long defaultValue, String name, Long min, Long max) {
		String value = request.getParameter(name);
		if (StringUtils.isBlank(value) && StringUtils.equals("DELETE", request.getMethod())) {
			value = readBodyParam(request, name);
		}
		boolean isEmpty = StringUtils.isBlank(value);
		if (isNeed && StringUtils.isBlank(value)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, name);
		}
		if (isEmpty) {
			return defaultValue;
		}

		try {
			long longValue = Long.parseLong(value);
			if ((min != null) && (max != null)) {
				if ((longValue <= min) || (longValue >= max)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_IN_RANGE, name, min, max);
				}
			} else {
				if ((min != null) && (longValue <= min)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_LESS_THAN, name, min);
				}
				if ((max != null) && (longValue >= max)) {
					throw new DMException(MessageExcepFactor.PARAM_NOT_MORE_THAN, name, max);
				}
			}

			return longValue;
		} catch (NumberFormatException e) {
			ApiLogger.error("parse long fail : " + value, e);
			throw new DMException(MessageExcepFactor.PARAM_NOT_DIGIT, name);
		}
	}

	@Override
	protected void precheck(AuthUser user,HttpServletRequest request,HttpServletResponse response) {
		String source = user.getAppkey();
		if(!SwitchController.START_IPO.get()){ return; }
		if(dmWhiteListService.isInBigUidList(user.getUid())){
			if(SwitchController.IPO_STATE.get() == 1){
				if(! "JERRY_APP_KEY".equals(source)){ 
					throw new DMException(ExcepFactor.E_IP_RATE_LIMIT) ; 
				}
			}else if(SwitchController.IPO_STATE.get() == 2){
				if(!"JERRY_APP_KEY".equals(source) && !"WDS_APP_KEY".equals(source)){ 
					throw new DMException(ExcepFactor.E_IP_RATE_LIMIT) ; 
				}
			}else if(SwitchController.IPO_STATE.get() == 3){
				if(!"JERRY_APP_KEY".equals(source) && !"WDS_APP_KEY".equals(source) && 
						!"PP_APP_KEY".equals(source)){ 
					throw new DMException(ExcepFactor.E_IP_RATE_LIMIT) ; 
				}
			}
		}
	}


	@Override
	public void init() {
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		msgPluginPropsDefinitionService = (MsgPluginPropsDefinitionService) context.getBean("msgPluginPropsDefinitionService");
		msgPluginPropsService = (MsgPluginPropsService) context.getBean("msgPluginPropsService");
		msgListService = (MsgListService) context.getBean("msgListService");
		userService = (UserService) context.getBean("userService");
		msgTypeDefinitionService = (MsgTypeDefinitionService) context.getBean("msgTypeDefinitionService");
		jerryIpSet = (Set<String>) context.getBean("jerryIpSet");
		adminIpSet = (Set<String>) context.getBean("adminIpSet");
		dmWhiteListService = (DmWhiteListService) context.getBean("dmWhiteListService") ;
		dmPluginUserListService = (DmPluginUserListService) context.getBean("dmPluginUserListService") ;
		dmBlockService = (DMBlockService) context.getBean("dmBlockService");
	}

}
