/*
 * Serves JSON API requests as a template: process sets UTF-8 and a JSON content type, rejects
 * unsupported HTTP methods, resolves the caller, logs the uid, runs precheck and then hands off to
 * the subclass's abstract process. The caller comes from getUserFromJerry for IPs in jerryIpSet or
 * adminIpSet, or for queryid URIs carrying a cuid header, and from getAuthUser otherwise. Each
 * exception is turned into a JSON error body whose HTTP status comes from the exception's factor;
 * DMException and WeiboApiException keep their own codes and anything else maps to E_SINA.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonUtil;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.VersionName;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.SwitchController;

import com.weibo.api.ApiVersion;
import com.weibo.api.WeiboApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDMServlet extends BaseDMServlet {

	private static final long serialVersionUID = -549755125810952156L;

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) {
		// Starts null so the DMException handler can tell whether the failure happened before the
		// caller was resolved, and logs the uid only when it is known.
		AuthUser user = null;

		String verName = getVersionName();
		String uri = request.getRequestURI();
		String ip = request.getRemoteHost();

		try {

			// Set before any parameter is read, since the servlet container ignores a request
			// encoding set after parameters have been parsed.
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");

			response.setContentType("application/json; charset=utf-8");

			if (!isSupported(request.getMethod())) {
				throw new DMException(ExcepFactor.E_METHOD_ERROR);
			}

			// trusted internal/admin IPs resolve the user without OAuth
			if(jerryIpSet.contains(ip) || adminIpSet.contains(ip)) {
				user = getUserFromJerry(request);
			} else if (uri.contains("queryid") && null != request.getHeader("cuid")) {
				user = getUserFromJerry(request);
			} else {
				user = getAuthUser(request, response);
			}

			ApiLogger.info(verName + ",class=" + this.getClass().getSimpleName() + ",uid=" + user.getUid());

			// Runs after the caller is known and before the subclass, so an E_IP_RATE_LIMIT thrown
			// here becomes an error response and the subclass process never runs.
			precheck(user,request,response) ;

			process(user, request, response);
		} catch (DMException e) { // 可预知异常
			ApiLogger.warn(verName + "dm api process fail:", e);
			try {
				// The exception message is inserted as is, while the URI goes through
				// JsonUtil.toJsonStr, giving a body like
				// {"error":"msg","error_code":N,"request":"uri"}.
				String excRep = String.format("{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}", e.getMessage(), e.getExcepFactor().getErrorCode(), JsonUtil.toJsonStr(request.getRequestURI()));
				response.setStatus(e.getExcepFactor().getStatus().getStatusCode());
				processResponse(request, response, excRep, false, true);
				if (user == null) {
					ApiLogger.warn(verName + " process fail: " + excRep);
				} else {
					ApiLogger.warn(verName + " process fail uid= " + user.getUid() + ": " + excRep);
				}
			} catch (IOException e1) {
				ApiLogger.error("AbstractDMServlet " + verName + " process : fail to write repsone", e1);
			}
		} catch (WeiboApiException e) { // 可预知异常
			ApiLogger.warn(verName + "dm api process fail:", e);
			// The error text comes from the ApiVersion that matches the URI, falling back to the
			// default version, and this is the only branch that passes true as the first flag to
			// processResponse.
			ApiVersion version = ApiVersion.getVersion(uri, ApiVersion.getDefaultVersion());
			String errorMsg = version.formatException(e, uri);
			try {
				response.setStatus(e.getFactor().getStatus().getStatusCode());
				processResponse(request, response, errorMsg, true, true);
				ApiLogger.warn(verName + " process fail: " + "WeiboApiException" + errorMsg + "ip\t" + ip + "cause\t" + e.getFactor().toString());
			} catch (IOException e1) {
				ApiLogger.error("AbstractDMServlet " + verName + " process : fail to write repsone", e1);
			}
		} catch (Exception e) {
			ApiLogger.warn(verName + "dm api process fail:", e);
			try {
				// The body uses only the fixed E_SINA message, code and status, so the real cause
				// shows up in the logs and never reaches the client.
				String excRep = String.format("{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}", ExcepFactor.E_SINA.getErrorMsg(), ExcepFactor.E_SINA.getErrorCode(), JsonUtil.toJsonStr(request.getRequestURI()));
				response.setStatus(ExcepFactor.E_SINA.getStatus().getStatusCode());
				processResponse(request, response, excRep, false, true);
			} catch (IOException e1) {
				ApiLogger.error("AbstractDMServlet " + verName + " process : fail to write repsone", e1);
			}
			ApiLogger.error(this.getClass() + " " + verName + " api process fail", e);
		}
	}

	@Override
	public String getVersionName() {
		// Used as the prefix of every log line in process; subclasses may override it.
		return VersionName.v4.toString();
	}

	/**
	 * Applies only while START_IPO is on and the uid is in the big-uid list. IPO_STATE 1 admits
	 * only JERRY_APP_KEY, 2 also admits WDS_APP_KEY, 3 also admits PP_APP_KEY, and any other state
	 * admits everyone. For example, state 2 with app key PP_APP_KEY throws E_IP_RATE_LIMIT.
	 */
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

	/**
	 * Returns true whenever the switch is off; while it is on, only big-uid-list users get false.
	 */
	protected boolean needPrintLog(AuthUser user){
		if(!SwitchController.START_IPO.get()){ return true ; }
		return ! dmWhiteListService.isInBigUidList(user.getUid()) ;
	}

	public abstract void process(AuthUser user, HttpServletRequest request, HttpServletResponse response);


	/**
	 * Either the authenticated app key or the raw source parameter alone is enough to count as
	 * mobile.
	 */
	protected boolean reqFromMobile(AuthUser user, HttpServletRequest req) {
		String originalSource = req.getParameter("source");
		return "MOBILE_APP_KEY".equals(user.getAppkey()) || "MOBILE_APP_KEY".equals(originalSource);
	}

	/**
	 * Builds the same error JSON as the DMException handler for E_INPUT_SAFE_PLUS4, using a fixed
	 * URI, and prints it to stderr.
	 */
	public static void main(String[] args) {
		List<ExcepFactor> excps = new ArrayList<ExcepFactor>();
		
		excps.add(ExcepFactor.E_INPUT_SAFE_PLUS4);
		
		for (ExcepFactor ecxExcepFactor : excps) {
			try {

				throw new DMException(ecxExcepFactor);
			} catch (DMException e) {
				String excRep = String.format("{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}", e.getMessage(), e.getExcepFactor().getErrorCode(), JsonUtil.toJsonStr("/2/direct_messages/new.json"));
				System.err.println(excRep);
			}
		}
	}
}
