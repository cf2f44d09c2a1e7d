/*
 * Shared servlet base that routes GET, POST and DELETE to one process method and pulls the service
 * beans from the Spring web context at init. It also offers helpers that read the caller identity
 * from headers and read bounded numeric parameters. Servlet containers parse form bodies into
 * parameters only for POST, so doDelete decodes the body itself and stores the map as a request
 * attribute. getIntParam and getLongParam fall back to that map through readBodyParam.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.user.contact.service.ContactLimitService;
import cn.galvevio.user.contact.service.UserContactService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class BaseUserContactServlet extends HttpServlet {

	private static final long serialVersionUID = -7955953561454577816L;

	/**
	 * Looked up once in init and shared by every request this servlet instance serves.
	 */
	protected UserService userService;
	protected UserContactService userContactService;
	protected ContactLimitService contactLimitService;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		process(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		process(req, resp);
	}

	@Override
	public void doDelete(HttpServletRequest req, HttpServletResponse resp) {
		// Must run before process so that the parameter helpers can find the body values under the
		// message_body_map attribute.
		Map<String, String> map = readFromBody(req);
		req.setAttribute("message_body_map", map);
		process(req, resp);
	}

	public abstract void process(HttpServletRequest request, HttpServletResponse resp);

	/**
	 * Requires the cuid header: a missing one raises an illegal-request error, and a non-numeric
	 * one makes Long.parseLong throw NumberFormatException. cip and appkey are copied as given,
	 * and appid goes through CommonUtil.parseInteger.
	 */
	protected AuthUser getAuthUser(HttpServletRequest request) {
		if (request.getHeader("cuid") == null) {
			throw new DMException(ExcepFactor.E_ILLEGAL_REQUEST);
		} else {
			AuthUser user = new AuthUser();
			long cuid = Long.parseLong(request.getHeader("cuid"));
			String cip = request.getHeader("cip");
			int appid = CommonUtil.parseInteger(request.getHeader("appid"));
			String appkey = request.getHeader("appkey");
			user.setUid(cuid);
			user.setAppid(appid);
			user.setAppkey(appkey);
			user.setIp(cip);
			return user;
		}
	}

	/**
	 * The default accepts every method, and subclasses narrow it.
	 */
	protected boolean isSupported(String type) {
		return true;
	}

	/**
	 * Bounds are exclusive: with lower 0 and upper 201, the values 1 through 200 pass and 0 or 201
	 * fail. A blank value throws when isNeed is set and otherwise returns defaultValue. A
	 * non-number, or a number past int range such as 3000000000, throws NumberFormatException and
	 * is reported as not a digit.
	 */
	protected int getIntParam(HttpServletRequest request, boolean isNeed, Integer defaultValue, String paramName, Integer lower,
			Integer upper) {
		String value = request.getParameter(paramName);
		// Only DELETE falls back to the body map, because only doDelete fills it.
		if (StringUtils.isBlank(value) && StringUtils.equals("DELETE", request.getMethod())) {
			value = readBodyParam(request, paramName);
		}
		boolean isEmpty = StringUtils.isBlank(value);

		if (isNeed && isEmpty) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { paramName });
		}

		if (isEmpty) {
			return defaultValue;
		}

		// 下面是非空处理
		try {
			int result = Integer.parseInt(value);
			// When both bounds are given, a single range error names both; otherwise only the
			// bound that is set is checked.
			if (lower != null && upper != null) {
				if (result <= lower || result >= upper) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, new Object[] { paramName, lower, upper });
				}
			} else if (lower != null && result <= lower) {
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { paramName, lower });
			} else if (upper != null && result >= upper) {
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, new Object[] { paramName, upper });
			}
			return result;
		} catch (NumberFormatException e) {
			ApiLogger.error("parse int fail : " + value, e);
			throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { paramName });
		}
	}

	/**
	 * Same rules as getIntParam, but with long parsing, so values up to Long.MAX_VALUE are
	 * accepted.
	 */
	protected long getLongParam(HttpServletRequest request, boolean isNeed, Long defaultValue, String paramName, Long lower, Long upper) {
		String value = request.getParameter(paramName);
		if (StringUtils.isBlank(value) && StringUtils.equals("DELETE", request.getMethod())) {
			value = readBodyParam(request, paramName);
		}

		boolean isEmpty = StringUtils.isBlank(value);

		if (isNeed && StringUtils.isBlank(value)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { paramName });
		}

		if (isEmpty) {
			return defaultValue;
		}

		// 下面是非空处理
		try {
			long result = Long.parseLong(value);
			if (lower != null && upper != null) {
				if (result <= lower || result >= upper) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, new Object[] { paramName, lower, upper });
				}
			} else if (lower != null && result <= lower) {
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { paramName, lower });
			} else if (upper != null && result >= upper) {
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, new Object[] { paramName, upper });
			}

			return result;
		} catch (NumberFormatException e) {
			ApiLogger.error("parse long fail : " + value, e);
			throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { paramName });
		}
	}

	/**
	 * Returns null when no body map was stored, which is the case for every method except DELETE.
	 * Also returns null when the attribute is not a Map.
	 */
	protected String readBodyParam(HttpServletRequest req, String param) {
		Object obj = req.getAttribute("message_body_map");
		if (obj == null) {
			return null;
		}

		if (!(obj instanceof Map<?, ?>)) {
			ApiLogger.warn("readBodyParam warn, type is not map");
			return null;
		}

		Map<String, String> map = (Map<String, String>) obj;
		return map.get(param);
	}

	/**
	 * Reads the whole body, trimming each line and joining lines with no separator, then splits on
	 * & and on the first =. For a=1&b=x%20y it yields a=1 and b=x y. Pieces without = are dropped,
	 * and a repeated key keeps its last value. Any read or decode error is logged, and whatever
	 * was parsed so far is returned.
	 */
	private Map<String, String> readFromBody(HttpServletRequest request) {
		Map<String, String> map = new HashMap<>();
		try {
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = request.getReader().readLine()) != null) {
				sb.append(line.trim());
			}

			String[] params = sb.toString().split("&");
			for (String param : params) {
				String[] args = param.split("=", 2);
				if (args.length == 2) {
					map.put(URLDecoder.decode(args[0], "UTF-8"), URLDecoder.decode(args[1], "UTF-8"));
				}
			}
		} catch (Exception e) {
			ApiLogger.error("readFromBody error, url=" + request.getRequestURI(), e);
		}
		return map;
	}

	/**
	 * The base returns an empty name, and AbstractUserContactServlet overrides it for its log
	 * lines.
	 */
	protected String getVersionName() {
		return "";
	}

	@Override
	public void init() {
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		this.userService = (UserService) context.getBean("userService");
		this.userContactService = (UserContactService) context.getBean("userContactService");
		this.contactLimitService = (ContactLimitService) context.getBean("contactLimitService");
	}
}
