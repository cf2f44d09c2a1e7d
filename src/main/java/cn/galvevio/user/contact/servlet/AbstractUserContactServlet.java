/*
 * Template for the contact endpoints. process(request, response) prepares UTF-8 JSON output,
 * rejects HTTP methods that the subclass's isSupported refuses, builds the caller from headers
 * through getAuthUser, then hands off to the subclass's process(user, ...). Every exception from
 * those steps or from the subclass is turned into a JSON error body here. Subclasses therefore
 * only write success output and throw DMException for failures.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonUtil;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.VersionName;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 抽象好友服务
 *
 */
public abstract class AbstractUserContactServlet extends BaseUserContactServlet {

	private static final long serialVersionUID = -549755125810952156L;

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) {
		AuthUser user = null;
		String verName = getVersionName();

		try {
			// Encoding is set before anything reads parameters, because the request charset only
			// affects parameters parsed after it is set.
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");
			
			if(!isSupported(request.getMethod())){
				throw new DMException(ExcepFactor.E_METHOD_ERROR);
			}
			
			// cuid this para must be added
			user = getAuthUser(request);
			ApiLogger.info(verName + ",class=" + getClass().getSimpleName() + ",uid=" + user.getUid());
			process(user, request, response);
		} catch (DMException e) {
			// The error body carries the exception message, its error code and the request URI,
			// and the HTTP status comes from the same factor.
			try {
				String excRep = String.format("{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}", e.getMessage(),
						e.getExcepFactor().getErrorCode(), JsonUtil.toJsonStr(request.getRequestURI()));
				response.setStatus(e.getExcepFactor().getStatus().getStatusCode());
				response.getWriter().println(excRep);
				
				// user is still null when the method check or header parsing failed, so the uid
				// can only be logged after authentication succeeded.
				if(user == null){
					ApiLogger.warn(verName + " process fail: " + excRep);
				}else{
					ApiLogger.warn(verName + " process fail uid= " + user.getUid() + ": " + excRep);
				}
			} catch (IOException e1) {
				ApiLogger.error("AbstractUserContactServlet " + verName + " process : fail to write repsone", e1);
			}

		} catch (Exception e) {
			// 增加异常捕获处理
			try {
				// Any other exception gets one fixed generic error instead of its own message; a
				// non-numeric cuid header, for example, lands here as a NumberFormatException.
				String excRep = String.format("{\"error\":\"%s\",\"error_code\":%d,\"request\":\"%s\"}",
						ExcepFactor.E_SINA.getErrorMsg(), ExcepFactor.E_SINA.getErrorCode(), JsonUtil.toJsonStr(request.getRequestURI()));
				response.setStatus(ExcepFactor.E_SINA.getStatus().getStatusCode());
				response.getWriter().println(excRep);
			} catch (IOException e1) {
				ApiLogger.error("AbstractUserContactServlet " + verName + " process : fail to write repsone", e1);
			}

			ApiLogger.error(getClass() + " " + verName + " api process fail", e);
		}

	}

	@Override
	public String getVersionName() {
		return VersionName.v4.toString();
	}

	public abstract void process(AuthUser user, HttpServletRequest request, HttpServletResponse response);

}
