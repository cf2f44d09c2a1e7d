/*
 * Shared base for the direct-message HTTP servlets: GET, POST and DELETE all go to the abstract
 * process method, and DELETE first parses its form-encoded body into a map stored as the request
 * attribute message_body_map. init looks up every collaborating service by bean name in the Spring
 * web application context, and the setters assign the same fields directly. Subclasses identify
 * the caller through the auth service, with optional per-user/IP rate limiting, or from forwarded
 * headers. They read typed parameters through the get*Param helpers, which fall back to the DELETE
 * body map, and write output with processResponse, which wraps it as JSONP when a valid callback
 * is given. Other helpers build a JSON log line for a message and drop messages involving blocked
 * plugin users.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.data.service.CommerceFriendService;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.api.user.service.UserCheckService;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.autoreply.service.AutoReplyCheckService;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.DirectMessageWriter;
import cn.galvevio.dm.processor.ReplyHandler;
import cn.galvevio.dm.service.ApiService;
import cn.galvevio.dm.service.DMBlockService;
import cn.galvevio.dm.service.DMPubCounterService;
import cn.galvevio.dm.service.DMTotalCounterService;
import cn.galvevio.dm.service.DMUnreadHashCounterService;
import cn.galvevio.dm.service.DMVerifyService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPluginUserListService;
import cn.galvevio.dm.service.DmPushToMobileService;
import cn.galvevio.dm.service.DmWhiteListService;
import cn.galvevio.dm.service.FansServiceDmService;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.service.ReceiverSettingService;
import cn.galvevio.dm.service.ShortURLService;
import cn.galvevio.dm.service.WeiboCounterService;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.JsonpUtil;
import cn.galvevio.remind.service.IRemindServiceV5;

import com.weibo.api.ApiEnv;
import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;
import com.weibo.api.auth.AuthFactory;
import com.weibo.api.auth.AuthRequest;
import com.weibo.api.auth.AuthResponse;
import com.weibo.api.auth.AuthType;
import com.weibo.api.auth.limit.RateLimitService;
import com.weibo.api.auth.request.HttpServletAuthRequest;
import com.weibo.api.common.remind.service.RemindCountRPCService;
import com.weibo.api.core.service.MblogAuth;
import com.weibo.api.util.EscapeUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Subclasses supply process. The dependency fields are filled once in init and then shared by
 * every request this servlet instance handles.
 */
public abstract class BaseDMServlet extends HttpServlet {
	private static final long serialVersionUID = -7955953561454577816L;

	protected ReplyHandler replyHandler;

	public DirectMessageWriter directMessageWriter;
	
	protected McqBaseWriter webimMcqWriter;
	
	protected PostSourceService postSourceService;
	protected ShortURLService shortURLService;
	
	protected ApiService apiService;
	
	public DMVerifyService verifyService;
	
	protected DirectMessageService directMessageService;
	
	protected UserService userService;
	
	protected DmWhiteListService dmWhiteListService;
	
	protected WeiboCounterService weiboCounterService;
	protected DMUnreadHashCounterService dmUnreadHashCounterService;
	protected DMTotalCounterService dmTotalCounterService;
	/**
	 * These two have the same DirectMessageService type as directMessageService, and
	 * autoReplyCounterService has the same type as dmPubCounterService; init tells them apart only
	 * by the bean name it fetches.
	 */
	protected DirectMessageService directMessageNewService;
	protected DirectMessageService autoReplyDmService;
	protected DMPubCounterService dmPubCounterService;
	protected DMPubCounterService autoReplyCounterService;
	
	protected DMBlockService dmBlockService;
	
	protected IRemindServiceV5 remindServiceV5;
	
	protected UserCheckService userCheckService;
	
	public CommerceFriendService commerceFriendService;
	
	protected DmPluginUserListService dmPluginUserListService;
	
	protected AutoReplyCheckService autoReplyCheckService;
	
	protected RemindCountRPCService remindCountRPCService;
	
	protected RateLimitService rateLimitService;
	
	protected FriendService friendService;
	
	protected Set<String> jerryIpSet;
	
	protected Set<String> adminIpSet;
	
	protected UuidFactory uuidFactory;
	
	protected FansServiceDmService fansServiceDmService;
	
	protected DmPushToMobileService dmPushToMobileService;
	
	protected ReceiverSettingService receiverSettingService;
			
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		this.process(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		this.process(request, response);
	}
	
	/**
	 * The map must be stored before process runs, because readBodyParam looks it up under the same
	 * attribute name whenever a query parameter is blank.
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) {
		// 将DELETE请求body中的参数读成map，存入request属性，供后续取参使用
		Map<String, String> map = this.readFromBody(request);
		request.setAttribute("message_body_map", map);
		this.process(request, response);
	}
			
	public abstract void process(HttpServletRequest request, HttpServletResponse response);

	
	protected AuthUser getAuthUser(HttpServletRequest request, HttpServletResponse response) throws WeiboApiException {
		return this.doAuthUser(request, response, true);
	}
	
	/**
	 * Authenticates with AuthType.REQUIRED and copies uid, app id, app key and client IP from the
	 * auth response into a new AuthUser; any failure leaves this method as a WeiboApiException.
	 */
	protected AuthUser doAuthUser(HttpServletRequest request, HttpServletResponse response, boolean checkIntranetMode) {
		AuthUser user = new AuthUser();

		WeiboApiException weiboException = null;
		try {
			AuthRequest authRequest = new HttpServletAuthRequest(request);
			AuthResponse authResponse = AuthFactory.getInstance()
					.getAuthService().auth(authRequest, AuthType.REQUIRED);

			MblogAuth mAuth = authResponse.getMblogAuth();
			long uid = authResponse.getUid();
			int appid = mAuth.getApp_id();
			String appkey = mAuth.getApp_key();
			String ip = authResponse.getIp();
			user.setUid(uid);
			user.setAppid(appid);
			user.setAppkey(appkey);
			user.setIp(ip);
			
			// Rate limiting by user and IP runs only when the caller asks for it, a
			// RateLimitService is present and ApiEnv is not in intranet mode; getAuthUser always
			// asks for it.
			if (checkIntranetMode && rateLimitService != null && !ApiEnv.isIntranetMode()) {
				if(ApiLogger.isDebugEnabled())
					ApiLogger.debug("check rate limit.");
				rateLimitService.checkRateLimit(mAuth, uid, ip, RateLimitService.RateLimit.USER_IP);
			}
		} catch (Exception e) {
			// A WeiboApiException from auth or the rate limiter is rethrown unchanged, while any
			// other exception is logged and replaced by a generic E_DEFAULT error.
			if (e instanceof WeiboApiException) {
				weiboException = (WeiboApiException) e;
			} else {
				ApiLogger.error("SystemError:\t" + e.getMessage(), e);
				weiboException = new WeiboApiException(ExcepFactor.E_DEFAULT);
			}
			
			throw weiboException;
		}

		return user;
	}
	
	protected AuthUser getUserFromJerry(HttpServletRequest request) {
		return this.doUserFromJerry(request);
	}
	
	/**
	 * Builds the user from the cuid, cip, appid and appkey request headers instead of calling the
	 * auth service; rate limiting is not applied here.
	 */
	protected AuthUser doUserFromJerry (
			HttpServletRequest request) {

		// cuid is the only required header; without it the request is rejected as illegal, and a
		// non-numeric value makes Long.parseLong throw NumberFormatException.
		if (request.getHeader("cuid") == null) {
			throw new DMException(cn.galvevio.dm.api.ExcepFactor.E_ILLEGAL_REQUEST);
		}
		
		AuthUser user = new AuthUser();
		long uid = Long.parseLong(request.getHeader("cuid"));
		String ip = request.getHeader("cip");
		int appid = CommonUtil.parseInteger(request.getHeader("appid"));
		String appkey = request.getHeader("appkey");

		// header中没有appkey时，取source参数
		if(appkey == null){
			appkey = request.getParameter("source");
		}
		
		user.setUid(uid);
		user.setAppid(appid);
		user.setAppkey(appkey);
		user.setIp(ip);

		return user;
	}

	/**
	 * Writes responseStr as-is unless a callback parameter passes the JS callback check, in which
	 * case it is wrapped in a JSONP call whose code field is 1 for success and 0 for an error
	 * message.
	 */
	protected void processResponse(HttpServletRequest request, HttpServletResponse response, String responseStr, Boolean isAuthError, Boolean isErrorMsg) throws IOException {
		//Without callback
		String callback = request.getParameter("callback");
		// Without a usable callback, normal responses end with a line separator through println,
		// while auth errors are written with print and get none.
		if(!EscapeUtils.isValidateJsCallback(callback)){
			if(!isAuthError){
				response.getWriter().println(responseStr);
			}else{
				response.getWriter().print(responseStr);
			}
			return;
		}
		callback = JsonpUtil.encodeURL(callback);

		boolean isJson = true;
		boolean success = !isErrorMsg;
		
		// acceptContentType reads the content type already set on the response, so callers must
		// set it before this call; otherwise the body is replaced with error 10007 and code is
		// forced to 0.
		if(!acceptContentType(response)){
			//只允许主流的HTTP协议响应
			success = false;
			responseStr = "{\"request\":\"" + request.getRequestURI() + "\",\"error_code\":\"10007\",\"error\":\"Unsupport mediatype\"}";
		}else if(!JsonpUtil.isJson(responseStr)){
			responseStr = StringEscapeUtils.escapeJavaScript(responseStr);
			isJson = false;
		}
		
		// With callback cb and body {"a":1} on success this builds
		// try{cb({"code":1,"data":{"a":1}\r\n});}catch(e){}.
		StringBuilder buf = new StringBuilder();
		buf.append("try{").append(callback).append("(").append("{\"code\":").append(success ? 1 : 0)
		.append(",").append("\"data\":");
		if(isJson) {
			buf.append(responseStr);
		} else {
			buf.append("\"").append(responseStr).append("\"");
		}
		// Auth errors skip the CRLF after the data, matching the print/println choice in the
		// no-callback branch.
		if(!isAuthError){
			buf.append("\r\n");
		}
		buf.append("});").append("}catch(e){}");

		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Content-Type", "application/javascript");
		response.getWriter().print(buf.toString());
	}
	
	private static boolean acceptContentType(HttpServletResponse response){
		String contentType = response.getContentType();
		if(null != contentType && ((contentType.startsWith("text/") || contentType.contains("application/json")))){
			return true;
		}
		return false;
	}

	
	protected boolean isSupported(String type){
		return true;
	}

	/**
	 * A blank optional parameter is returned as read, so the caller may get null, an empty string
	 * or whitespace.
	 */
	protected String getStringParam(HttpServletRequest request, boolean isNeed, String name) {
		String value = request.getParameter(name);

		if (StringUtils.isBlank(value) && isNeed) {
			// 必填字段却没写
			throw new DMException(cn.galvevio.dm.api.ExcepFactor.E_PARAM_MISS_ERROR, name);
		}
		return value;
	}

	/**
	 * Takes the query parameter first; for DELETE requests a blank one falls back to the parsed
	 * body. Both bounds are exclusive: min 0 and max 100 accept 1 to 99, and a null bound is not
	 * checked.
	 */
	protected int getIntParam(HttpServletRequest request, boolean isNeed, Integer defaultValue, String name, Integer min, Integer max){
		//如果request中的参数为空，并且请求方法名称为DELETE，从body中读取参数。
		String value = request.getParameter(name);
		if (StringUtils.isBlank(value)) {
			if(StringUtils.equals("DELETE",request.getMethod())){
				value = this.readBodyParam(request,name);
			}
		}
		
		boolean isEmpty = StringUtils.isBlank(value);

		if (isNeed && isEmpty) {
			// 必填字段却没写
			throw new DMException(cn.galvevio.dm.api.ExcepFactor.E_PARAM_MISS_ERROR, name);
		} else if (isEmpty) {
			// 非必填字段没写
			return defaultValue;
		} else {
			try {
				int intValue = Integer.parseInt(value);

				// in range (min, max)
				if (min != null && max != null) {
					// For min 0, max 100: 0 and 100 both fail here, while 50 passes and is
					// returned.
					if (intValue <= min || intValue >= max) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, name, min, max);
					}
				} else {
					if (min != null && intValue <= min) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, name, min);
					}

					if (max != null && intValue >= max) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, name, max);
					}
				}

				return intValue;
			} catch (NumberFormatException e) {
				// 传了个非数字
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, name);
			}
		}
	}

	/**
	 * Same lookup, DELETE fallback and exclusive-bounds rules as getIntParam, but parsed as a
	 * long.
	 */
	protected long getLongParam(HttpServletRequest request, boolean isNeed, Long defaultValue, String name, Long min, Long max) {
		//如果request中的参数为空，并且请求方法名称为DELETE，从body中读取参数。
		String value = request.getParameter(name);
		if(StringUtils.isBlank(value)){
			if(StringUtils.equals("DELETE",request.getMethod())){
				value = this.readBodyParam(request,name);
			}
		}
		
		boolean isEmpty = StringUtils.isBlank(value);
		if (isNeed && StringUtils.isBlank(value)) {
			// 必填字段却没写
			throw new DMException(cn.galvevio.dm.api.ExcepFactor.E_PARAM_MISS_ERROR, name);
		} else if (isEmpty) {
			// 非必填字段没写
			return defaultValue;
		} else {
			try {
				long longValue = Long.parseLong(value);

				// in range (min, max)
				if (min != null && max != null) {
					if (longValue <= min || longValue >= max) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IN_RANGE, name, min, max);
					}
				} else {
					if (min != null && longValue <= min) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, name, min);
					}

					if (max != null && longValue >= max) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, name, max);
					}
				}

				return longValue;
			} catch (NumberFormatException e) {
				// 传了个非数字
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, name);
			}
		}
	}

	/**
	 * Same lookup and DELETE fallback as the numeric getters; a present value is returned
	 * unchanged once it passes the IP pattern check.
	 */
	protected String getIPParam(HttpServletRequest request, boolean isNeed, String defaultValue, String name) {
		//如果request中的参数为空，并且请求方法名称为DELETE，从body中读取参数。
		String value = request.getParameter(name);
		if(StringUtils.isBlank(value)){
			if(StringUtils.equals("DELETE",request.getMethod())){
				value = this.readBodyParam(request,name);
			}
		}
		
		boolean isEmpty = StringUtils.isBlank(value);
		if (isNeed && StringUtils.isBlank(value)) {
			// 必填字段却没写
			throw new DMException(cn.galvevio.dm.api.ExcepFactor.E_PARAM_MISS_ERROR, name);
		} else if (isEmpty) {
			// 非必填字段没写
			return defaultValue;
		}  else {
			try {
				Matcher match = DmApiUtil.ipPattern.matcher(value);
				// find() succeeds as soon as any part of the value matches ipPattern, so how
				// strict this is depends on whether that pattern is anchored.
				if(!match.find()) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IPADDR, name);
				}
				return value;
			} catch (Exception e) {
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_IPADDR, name);
			}
		}
	}
	
	/**
	 * Description： 参数为空的情况下，在body当中读取delete方法携带的参数
	 * 
	 * @param request
	 * @param name
	 * @return
	 */
	protected String readBodyParam(HttpServletRequest request, String name) {
		// Reads the map that doDelete stored, so for GET and POST requests, or a body that was
		// never parsed, this returns null.
		Object attr = request.getAttribute("message_body_map");
		if (attr == null) {
			return null;
		}
		if (!(attr instanceof Map)) {
			ApiLogger.warn("readBodyParam warn, type is not map");
			return null;
		}
		Map<String, String> params = (Map<String, String>)attr;
		return params.get(name);
	} 
	
	/**
	 * 一次性读取请求body，解析为参数map
	 */
	private Map<String, String> readFromBody(HttpServletRequest request){
		// Body lines are trimmed and joined with no separator. Names and values are URL-decoded,
		// and a value runs to the end of its pair: a=1&b=&c=x%3Dy gives {a=1, b=, c=x=y}. A
		// repeated key keeps its last value. A read error is logged and yields an empty map.
		Map<String, String> map = new HashMap<String, String>();
		try{
			StringBuilder builder = new StringBuilder();
			String line = null;
			// The body reader can be consumed only once, which is why doDelete parses it a single
			// time and later lookups use the stored map.
			while((line = request.getReader().readLine()) != null){
				builder.append(line.trim());
			}
			
			String[] params = builder.toString().split("&");
			for(String param : params){
				String[] pair =  param.split("=", 2);
				// A piece without "=" is skipped, so a body of "a&b=2" yields only {b=2}.
				if(pair.length == 2){
					map.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
				}
			}
		}catch (Exception e) {
			ApiLogger.error("readFromBody error, url=" + request.getRequestURI(), e);
		}
		return map;
	}
	

	/**
	 * Produces a compact JSON summary of a message for logging; a null message or any failure
	 * while building it returns an empty string, and failures are also logged.
	 */
	protected String toLogObj(DirectMessage dm) {
		JsonBuilder jb = new JsonBuilder();
		if(dm == null)
			return "";
		
		try {
			jb.append("id", dm.id);
			jb.append("created_at", ApiUtil.formatDate(dm.created_at, ""));

			jb.append("sender_id", dm.sender.id);
			// Falls back to recipient_id_db when the recipient object has not been loaded.
			jb.append("recipient_id", dm.recipient == null ? dm.recipient_id_db : dm.recipient.id);

			//Mention
			if(dm.att_ids != null && dm.att_ids.size() > 0){
				StringBuilder mentionBuf = new StringBuilder(32).append("[");
				for(long fid : dm.att_ids) {
					mentionBuf.append(fid).append(", ");
				}
				// Removes the trailing ", " left by the loop: att_ids 3 and 7 become the raw JSON
				// array [3, 7].
				String rawMentions = mentionBuf.substring(0, mentionBuf.length() - 2) + "]";
				jb.append("att_ids", new JsonBuilder(rawMentions, true));
			}

			//Geo
			if(dm.latitude != null && dm.longitude != null){
				if(Util.isLatitude(dm.latitude) && Util.isLongitude(dm.longitude)){
					String rawData = "{\"type\": \"Point\","
							+ "\"coordinates\": [" 
							+ dm.latitude + ", " + dm.longitude
							+ "]}";
					jb.append("geo", new JsonBuilder(rawData, true));
				}
			}else{
				jb.append("geo", (String)null);
			}

			return jb.flip().toString();
		} catch(Exception e) {
			ApiLogger.error("toLogObj error", e);
			return "";
		}
	}

	/**
	 * Only the exact value "1" enables skipping; "true", "yes" or a missing parameter all return
	 * false.
	 */
	protected boolean isSkipCheck(HttpServletRequest request) {
		String skipCheckParam = request.getParameter("skip_check");
		boolean skipCheck = null != skipCheckParam && "1".equals(skipCheckParam);
		return skipCheck;
	}
	
	/**
	 * Looks up the users this uid has blocked, narrows them to plugin users, and drops every
	 * message whose sender or recipient is one of them.
	 */
	protected List<DirectMessage> filterBlockPluginUserDirectMessages(long uid, List<DirectMessage> oldDmList) {
		Map<Long, Date> blockList = dmBlockService.getBlockList(uid);
		Long[] blockUidArray = new Long[blockList.size()];
		int i = 0;
		for(Long blockUid : blockList.keySet()) {
			blockUidArray[i++] = blockUid;
		}
		Set<Long> blockPluginUserIds = this.dmPluginUserListService.screenPluginUserList(blockUidArray);
		
		// When there is nothing to filter, the same list instance is returned rather than a copy;
		// the block list is still fetched first.
		if(null == oldDmList || null == blockPluginUserIds || blockPluginUserIds.isEmpty()) {
			return oldDmList;
		}
		
		List<DirectMessage> newDmList = new ArrayList<DirectMessage>(oldDmList.size());
		for(DirectMessage dm : oldDmList) {
			// For example, if uid has blocked users 5 and 9 and only 9 is a plugin user, every
			// message sent to or from 9 is removed, while messages with 5 are kept.
			if(!blockPluginUserIds.contains(dm.sender.id) && !blockPluginUserIds.contains(dm.recipient.id)){
				newDmList.add(dm);
			}
		}
		
		return newDmList;
	}
	protected String getVersionName () {
		return "";
	}
	/**
	 * Fetches each dependency by bean name from the root web application context; a missing name
	 * makes getBean throw, so the servlet fails to initialize.
	 */
	@Override
	public void init() {
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());

		//初始化一个Writer
		directMessageWriter = (DirectMessageWriter)context.getBean("directMessageWriter");
		//初始化一个 mcq writer
		webimMcqWriter = (McqBaseWriter)context.getBean("webimMcqWriter");
		
		directMessageService = (DirectMessageService)context.getBean("directMessageService");
		userService = (UserService)context.getBean("userService");
		verifyService = (DMVerifyService)context.getBean("verifyService");
		
		postSourceService = (PostSourceService)context.getBean("postSourceService");
		shortURLService = (ShortURLService)context.getBean("shortURLService");
		
		apiService = (ApiService)context.getBean("apiService");
		
		dmWhiteListService = (DmWhiteListService)context.getBean("dmWhiteListService");
		
		weiboCounterService = (WeiboCounterService)context.getBean("weiboCounterService");
		dmUnreadHashCounterService = (DMUnreadHashCounterService) context.getBean("dmUnreadHashCounterService");
		dmTotalCounterService = (DMTotalCounterService)context.getBean("dmTotalCounterService");
		dmPubCounterService = (DMPubCounterService)context.getBean("dmPubCounterService");
		autoReplyCounterService = (DMPubCounterService)context.getBean("autoReplyCounterService");
		
		dmBlockService = (DMBlockService)context.getBean("dmBlockService");
		
		directMessageNewService = (DirectMessageService)context.getBean("directMessageNewService");
		autoReplyDmService = (DirectMessageService)context.getBean("autoReplyDmService");
		
		remindServiceV5 = (IRemindServiceV5)context.getBean("remind-service-remindServiceV5");
		remindCountRPCService = (RemindCountRPCService)context.getBean("remind-service-rpc-normalRemindServiceV5");
		
		userCheckService = (UserCheckService)context.getBean("userCheckService");
		commerceFriendService = (CommerceFriendService)context.getBean("commerceFriendService");
		
		dmPluginUserListService = (DmPluginUserListService)context.getBean("dmPluginUserListService");
		
		autoReplyCheckService = (AutoReplyCheckService)context.getBean("autoReplyCheckService");
		
		replyHandler = (ReplyHandler)context.getBean("replyHandler");
		
		rateLimitService = (RateLimitService)context.getBean("rateLimitService");
		
		friendService = (FriendService)context.getBean("friendService");	
		
		// The two IP sets are cast without a type check, so their element type is only verified
		// when they are read.
		jerryIpSet = (Set<String>)context.getBean("jerryIpSet");
		
		adminIpSet = (Set<String>)context.getBean("adminIpSet");
		
		uuidFactory= (UuidFactory)context.getBean("uuidFactory");

        fansServiceDmService= (FansServiceDmService)context.getBean("fansServiceDmService");

        dmPushToMobileService= (DmPushToMobileService) context.getBean("dmPushToMobileService");

		receiverSettingService = (ReceiverSettingService) context.getBean("receiverSettingService");
	}

	/**
	 * The setters assign the same fields as init, and a later init call replaces whatever they
	 * set.
	 */
	public void setDirectMessageWriter(DirectMessageWriter directMessageWriter) {
		this.directMessageWriter = directMessageWriter;
	}

	public void setPostSourceService(PostSourceService postSourceService) {
		this.postSourceService = postSourceService;
	}
	
	
	public void setShortURLService(ShortURLService shortURLService) {
		this.shortURLService = shortURLService;
	}

	public void setApiService(ApiService apiService) {
		this.apiService = apiService;
	}

	public void setVerifyService(DMVerifyService verifyService) {
		this.verifyService = verifyService;
	}
	
	public void setDirectMessageService(DirectMessageService directMessageService) {
		this.directMessageService = directMessageService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setDmWhiteListService(DmWhiteListService dmWhiteListService) {
		this.dmWhiteListService = dmWhiteListService;
	}

	public void setWeiboCounterService(WeiboCounterService weiboCounterService) {
		this.weiboCounterService = weiboCounterService;
	}
	
	public void setDmUnreadHashCounterService(DMUnreadHashCounterService dmUnreadHashCounterService) {
		this.dmUnreadHashCounterService = dmUnreadHashCounterService;
	}
	
	public void setDmTotalCounterService(DMTotalCounterService dmTotalCounterService) {
		this.dmTotalCounterService = dmTotalCounterService;
	}

	public void setDirectMessageNewService(DirectMessageService directMessageNewService) {
		this.directMessageNewService = directMessageNewService;
	}

	public void setDmPubCounterService(DMPubCounterService dmPubCounterService) {
		this.dmPubCounterService = dmPubCounterService;
	}

	public void setDmBlockService(DMBlockService dmBlockService) {
		this.dmBlockService = dmBlockService;
	}

	public void setRemindServiceV5(IRemindServiceV5 remindServiceV5) {
		this.remindServiceV5 = remindServiceV5;
	}

	public void setUserCheckService(UserCheckService userCheckService) {
		this.userCheckService = userCheckService;
	}

	public void setCommerceFriendService(CommerceFriendService commerceFriendService) {
		this.commerceFriendService = commerceFriendService;
	}

	public void setRemindCountRPCService(RemindCountRPCService remindCountRPCService) {
		this.remindCountRPCService = remindCountRPCService;
	}

	public void setReplyHandler(ReplyHandler replyHandler) {
		this.replyHandler = replyHandler;
	}

	public void setRateLimitService(RateLimitService rateLimitService) {
		this.rateLimitService = rateLimitService;
	}

	public void setJerryIpSet(Set<String> jerryIpSet) {
		this.jerryIpSet = jerryIpSet;
	}
	public FansServiceDmService getFansServiceDmService() {
		return fansServiceDmService;
	}

	public void setFansServiceDmService(FansServiceDmService fansServiceDmService) {
		this.fansServiceDmService = fansServiceDmService;
	}

	public void setAdminIpSet(Set<String> adminIpSet) {
		this.adminIpSet = adminIpSet;
	}

	public void setReceiverSettingService(ReceiverSettingService receiverSettingService) {
		this.receiverSettingService = receiverSettingService;
	}
}
