/*
 * Runs remote content checks before a direct message is published, batch-published or deleted, and
 * answers a few user and id lookups over HTTP. Each check builds a JSON description of the
 * message, URL-encodes it, sends it by GET in the query or by POST as form fields, and hands the
 * reply's errno to handleErrno (or handleDeleteDmsSassErrno for deletes), which returns true or
 * throws DMException. Switches read on every call decide whether checks run at all, whether POST
 * is used and whether the async client calls are used. The mobile-binding and real-verify lookups
 * first read a per-uid integer from commonStorage and write the remote answer back. The
 * collaborators are set through setters and must be in place before the methods that use them run;
 * only the HTTP client setter is annotated for autowiring.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.Status;
import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.data.model.Comment;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.ApiService;
import cn.galvevio.dm.service.DMVerifyService;
import cn.galvevio.dm.storage.impl.CommonStorage;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.RequestThreadLocal;
import cn.galvevio.dm.util.SwitchController;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiServiceImpl implements ApiService{
	/**
	 * sassBaseUrl serves the POST variants, which send s, t and a as form fields; the three GET
	 * URLs carry s=3 with t=5 for publish, t=15 for batch and t=10 for delete, and end in "a=" so
	 * the encoded JSON can be appended directly.
	 */
	private String sassBaseUrl = "http://audit-gateway.example/v4/common.php";
    private String sassDmUrl = "http://audit-gateway.example/v4/common.php?s=3&t=5&a=";
    private String sassBatchDmUrl = "http://audit-gateway.example/v4/common.php?s=3&t=15&a=";
    private String sassDeleteDmUrl = "http://audit-gateway.example/v4/common.php?s=3&t=10&a=";
    /**
     * Ends in "mid=" so queryIdByMid can append the mid and then "&type=".
     */
    private String queryIdUrl = "http://status-api.example/2/statuses/queryid.json?source=YOUR_APP_SOURCE&mid=";
    private String getCsrUidsUrl = "http://csr-service.example/admin/csr/getCsrUids.json";
    private String getCsrByUidUrl = "http://csr-service.example/admin/csr/getCsrByUid.json?uid=";
    private String getStaffUidsUrl = "http://employee-directory.example/cgi/employee/weibouid.php?key=YOUR_API_KEY";

    /**
     * These two URLs end with the uid parameter name, and the numeric uid is concatenated straight
     * onto them.
     */
    private String mobileurl = "http://phone-service.example/getmobile?uid=";
    private String sassRealverifyUrl = "http://audit-gateway.example/api/retrieveRealVerify_JSON.php?u=";
    /**
     * SimpleDateFormat keeps mutable state while formatting, so calls from this class go through
     * formatDateTime, which locks this shared static instance.
     */
    public static DateFormat dataTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Produces the reg_time field from the sender's created_at, e.g. "2015-03-01 08:05:09"; the
	 * lock keeps concurrent requests from corrupting each other's output.
	 */
	private static String formatDateTime(Object date) {
		synchronized (dataTimeFormat) {
			return dataTimeFormat.format(date);
		}
	}
	/**
	 * None of these is created here; a method that uses one before its setter has run fails, and
	 * most methods then log the exception and fall back to their default result.
	 */
	private ApacheHttpClient httpclient;
	private DMVerifyService verifyService;
	private CommonStorage commonStorage;
	private UserService userService;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	@Autowired
	public void setHttpclient(ApacheHttpClient httpclient) {
		this.httpclient = httpclient;
	}
	public void setVerifyService(DMVerifyService verifyService) {
		this.verifyService = verifyService;
	}
	
	public void setCommonStorage(CommonStorage commonStorage) {
		this.commonStorage = commonStorage;
	}
	/**
	 * 根据mid获取id
	 */
	@Override
	public long queryIdByMid(String mid, int type) {
		// A blank mid gives 0 without any request, while request or parse failures below give -1,
		// so callers can tell the two cases apart.
		if (StringUtils.isBlank(mid)) {
			return 0;
		}
		String url = queryIdUrl + mid + "&type=" + type;// 基础url
		String result = null;
		int retry = 0;
		// retry is compared before it is incremented, so the loop body runs for retry values 0, 1
		// and 2, which means at most three requests; a blank reply or an exception moves on to the
		// next attempt, and the first non-blank reply breaks out.
		while (retry++ <= 2) {
			try {
				result = httpclient.get(url);				
				if (!StringUtils.isNotBlank(result)) {
					continue;
				}
				break;
			} catch (Exception e) {
				ApiLogger.error("ApiServiceImpl queryIdUrl error, mid=" + mid + ", type=" + type, e);
			}
		}
		// Reached with a blank result only when all three attempts failed or returned nothing.
		if (StringUtils.isBlank(result)) {
			ApiLogger.warn("ApiServiceImpl queryIdUrl request fail, mid=" + mid + " ,type=" + type);
			return -1;
		}
		try {
			JsonWrapper msg = new JsonWrapper(result);
			// Any failure to parse the reply or read "id" is logged together with the raw result
			// and turned into -1.
			return msg.getLong("id");
		} catch (Exception e) {
			ApiLogger.error("ApiServiceImpl queryIdUrl error, mid=" + mid + ", type=" + type + ",result=" + result, e);
			return -1;
		}
	}

	@Override
	public boolean canDMPublish(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams, String loginStat, boolean isMsgGroup) throws DMException {
		// With the safety switch off every message passes and no remote call is made.
		if (!SwitchController.SAFE_CHECK.get()) {
			return true;
		}
		//发送给员工--全部放过
		try {
			// An exception here is only logged, so the message falls through to the remote check
			// instead of being rejected or passed by this step.
			boolean isStaffReship = verifyService.isStaffReship(dm.sender.id, dm.recipient.id);
			if (isStaffReship) {
				return true;
			}
		} catch (Exception e1) {
			ApiLogger.warn("Error, when check isStaffReship, ", e1);
		}

		// Both transports build the same JSON through getSaasCheckParam and share handleErrno, so
		// the switch changes only how the request travels.
		if (SwitchController.SAAS_CHECK_BY_HTTPPOST.get()) {
			return saasCheckByHttpPost(dm, ip, appid, verifyMiddleParams, loginStat,isMsgGroup);
		}
		return saasCheckByHttpGet(dm, ip, appid, verifyMiddleParams, loginStat,isMsgGroup);
	}
	
	@Override
	public boolean canDMPublish(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams, String loginStat) throws DMException {
		// isMsgGroup is fixed to false here, so the ismsggroup field is left out of the request.
		return canDMPublish(dm, ip, appid, verifyMiddleParams, loginStat,false);
	}

	@Override
	public boolean canDMBatchPublish(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams) throws DMException {
		// Unlike the single-message path, the batch path makes no staff check before calling the
		// remote service.
		if(!SwitchController.SAFE_CHECK.get()){
			return true;
		}
		
		if (SwitchController.SAAS_CHECK_BY_HTTPPOST.get()) {
			return saasBatchCheckByHttpPost(dm, ip, appid, verifyMiddleParams);
		}
		return saasBatchCheckByHttpGet(dm, ip, appid, verifyMiddleParams);
	}
	
	private boolean saasCheckByHttpGet(DirectMessage dm, String ip, int appid, 
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams, String loginStat, boolean isMsgGroup) throws DMException {
		try {
			// The one-argument URLEncoder.encode uses the platform default charset, so the encoded
			// text of non-ASCII content depends on the JVM's default.
			String urlencode_url = sassDmUrl + URLEncoder.encode(getSaasCheckParam(dm, ip, appid, verifyMiddleParams, loginStat,isMsgGroup));
			long start = System.currentTimeMillis();
			String rt = "";
			// Both client calls hand back the reply body as a string, so the code below does not
			// depend on which one ran.
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.getAsync(urlencode_url);
			}
			else{
				rt = httpclient.get(urlencode_url);
			}
			long end = System.currentTimeMillis();
			// A slow call over 100 ms is only logged; its result is still used.
			if ((end - start) > 100L) {
				ApiLogger.warn("saas check by htttp-get is too slow, cost time=" + (end - start));

			}
			
			// An empty or null reply lets the message through, as do an unparsable body and a body
			// without a readable errno below.
			if (rt == null || "".equals(rt)) {
				ApiLogger.warn("saas check by htttp-get result is null: " + rt);
				return true;
			}
			
			JsonWrapper msg = null;
			int errno = 0;
			try {
				msg = new JsonWrapper(rt);
				errno = msg.getInt("errno");
			} catch (Exception e) {
				ApiLogger.warn("saas check by htttp-get result is not a valid json format, rt=" + rt, e);
				return true;
			}
			
			// The skipCheck flag from verifyMiddleParams is what lets handleErrno waive errno 4,
			// 7, -4 and -6.
			return handleErrno(errno, dm, msg, 
					DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.skipCheck));
			
		} catch (DMException e) {
			// DMException must be caught before Exception: handleErrno signals a rejection by
			// throwing it, and the generic handler below would otherwise turn that rejection into
			// a pass.
			throw e;
		} catch (Exception e) {
			ApiLogger.error("saas check by htttp-get error, dm:" + dm.toJsonV4(false), e);
			return true;
		}
	}
	
	private boolean saasCheckByHttpPost(DirectMessage dm, String ip, int appid, 
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams, String loginStat, boolean isMsgGroup) throws DMException {
		try {
			Map<String, Object> saasCheckParams = new HashMap<String, Object>();
			// s=3 and t=5 repeat the query values of sassDmUrl, so the POST form reaches the same
			// operation as the GET URL.
			saasCheckParams.put("s", 3);
			saasCheckParams.put("t", 5);
			// The JSON is URL-encoded here just as in the GET variant before being handed to the
			// client.
			saasCheckParams.put("a", URLEncoder.encode(getSaasCheckParam(dm, ip, appid, verifyMiddleParams, loginStat,isMsgGroup)));
			
			long start = System.currentTimeMillis();
			String rt = "";
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.postAsync(sassBaseUrl, saasCheckParams);
			}
			else{
				rt = httpclient.post(sassBaseUrl, saasCheckParams);
			}
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("saas check by htttp-post is too slow, cost time=" + (end - start));
			}
			
			if (rt == null || "".equals(rt)) {
				ApiLogger.warn("saas check by htttp-post result is null: " + rt);
				return true;
			}
			
			JsonWrapper msg = null;
			int errno = 0;
			try {
				msg = new JsonWrapper(rt);
				errno = msg.getInt("errno");
			} catch (Exception e) {
				ApiLogger.warn("saas check by htttp-post result is not a valid json format, rt=" + rt, e);
				return true;
			}
			
			return handleErrno(errno, dm, msg, 
					DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.skipCheck));

		} catch (DMException e) {
			throw e;
		} catch (Exception e) {
			ApiLogger.error("saas check by htttp-post error, dm:" + dm.toJsonV4(false), e);
			return true;
		}
	}
	
	private boolean saasBatchCheckByHttpGet(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams) throws DMException {
		try {
			String urlencode_url = sassBatchDmUrl
					+ URLEncoder.encode(getSaasBatchCheckParam(dm, ip, appid));
			long start = System.currentTimeMillis();
			String rt = "";
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.getAsync(urlencode_url);
			}
			else{
				rt = httpclient.get(urlencode_url);
			}
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("sass batch check by http-get is too slow, cost time=" + (end - start));
			}
			if (rt == null || "".equals(rt)) {
				ApiLogger.warn("sass batch check by http-get return is null: " + rt);
				return true;
			}
			
			JsonWrapper msg = null;
			int errno = 0;
			try {
				msg = new JsonWrapper(rt);
				errno = msg.getInt("errno");
			} catch (Exception e) {
				ApiLogger.warn("saas batch check by htttp-get result is not a valid json format, rt=" + rt, e);
				return true;
			}
			return handleErrno(errno, dm, msg, 
					DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.skipCheck));
		} catch (DMException e) {
			throw e;
		} catch (Exception e) {
			// Batch failures are logged at warn level, where the single-message paths use error,
			// and the message still passes.
			ApiLogger.warn("sass batch check by http-get error, dm:" + dm.toJsonV4(false), e);
			return true;
		}
	}
	
	private boolean saasBatchCheckByHttpPost(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams) throws DMException {
		try {
			Map<String, Object> saasBatchCheckParams = new HashMap<String, Object>();
			saasBatchCheckParams.put("s", 3);
			// t=15 matches the batch GET URL, so both transports reach the same batch operation.
			saasBatchCheckParams.put("t", 15);
			saasBatchCheckParams.put("a", URLEncoder.encode(getSaasBatchCheckParam(
					dm, ip, appid)));
			long start = System.currentTimeMillis();
			String rt = "";
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.postAsync(sassBaseUrl, saasBatchCheckParams);
			}
			else{
				rt = httpclient.post(sassBaseUrl, saasBatchCheckParams);
			}
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("sass batch check by http-post is too slow, cost time=" + (end - start));
			}
			if (rt == null || "".equals(rt)) {
				ApiLogger.warn("sass batch check by http-post return is null: " + rt);
				return true;
			}
			JsonWrapper msg = null;
			int errno = 0;
			try {
				msg = new JsonWrapper(rt);
				errno = msg.getInt("errno");
			} catch (Exception e) {
				ApiLogger.warn("saas batch check by htttp-post result is not a valid json format, rt=" + rt, e);
				return true;
			}
			
			return handleErrno(errno, dm, msg, 
					DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.skipCheck));

		} catch (DMException e) {
			throw e;
		} catch (Exception e) {
			ApiLogger.warn("sass batch check by http-post error, dm:" + dm.toJsonV4(false), e);
			return true;
		}
	}
	
	private String getSaasCheckParam(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams, String loginStat, boolean isMsgGroup) {
		// Fields are appended one by one; uid, content, levels, user types, ip, touid and verify
		// flags all describe the sender and recipient of this one message.
		JsonBuilder json = new JsonBuilder();
		json.append("uid", dm.sender.id);
		json.append("content", dm.text);
		SinaUser user = dm.sender;
		json.append("userlevel", user.level);
		json.append("usertype", user.user_type);
		// A -1 from the user attribute lookup is sent as 0; any other value is sent unchanged.
		int uquality = DmRpcUtil.getUserAttr(dm.sender.id,"value",userService);
		if(uquality == -1)
			uquality = 0;
		json.append("uquality", uquality);
		json.append("tousertype", dm.recipient.user_type);
		json.append("ulevel", user.ulevel);
		json.append("toulevel", dm.recipient.ulevel);
		json.append("appid", appid);
		JSONArray array = new JSONArray();
		array.add(ip);
		if(!StringUtils.isBlank(dm.rip)){
			array.add(dm.rip);
		}
		json.append("ip", new JsonBuilder(array.toString(), true));
		json.append("touid", dm.recipient.id);
		json.append("vtype", dm.sender.getVerifiedType());
		json.append("role", DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isAttention));
		json.append("hashistory", DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.hasDmBefore));
		json.append("login_stat", loginStat);
		
		// Attachment ids are joined with commas, e.g. [11, 22, 33] becomes "11,22,33"; a null or
		// empty list gives "", and attachid is still sent.
		String idString = "";
		if (dm.att_ids != null) {
			List<Long> ids = dm.att_ids;
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					idString += ",";
				}
				idString += ids.get(i);
			}
		}
		// msg_type is added only when openFansService is true and is absent otherwise.
		if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.openFansService)) {
			json.append("msg_type", 1);
		}
		// Concatenating with "" sends mid as a JSON string rather than a number.
		json.append("mid", dm.status_id+"");   
		json.append("attachid", idString);
		json.append("reg_time", formatDateTime(user.created_at));
        // isSpecialSource wins over isWeiYouCall: both true gives 1, only isWeiYouCall gives 2,
        // neither gives 0.
        if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isSpecialSource)) {
			json.append("special_source", 1);
		}else if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isWeiYouCall)) {
			json.append("special_source", 2);
		} else {
			json.append("special_source", 0);
		}
        // The flag is sent only when true; a plain message carries no ismsggroup field at all.
        if(isMsgGroup){
        	json.append("ismsggroup", true);
        }
		return json.flip().toString();
	}
	
	/**
	 * Compared with the single-message request, this one drops recipient fields, uquality, rip and
	 * the verify flags, and adds count from dm.batch_count.
	 */
	private String getSaasBatchCheckParam(DirectMessage dm, String ip, int appid) {
		JsonBuilder json = new JsonBuilder();
		json.append("uid", dm.sender.id);
		json.append("content", dm.text);
		SinaUser user = dm.sender;
		json.append("userlevel", user.level);
		json.append("usertype", user.user_type);
		json.append("ulevel", user.ulevel);
		json.append("appid", appid);
		JSONArray array = new JSONArray();
		array.add(ip);
		json.append("ip", new JsonBuilder(array.toString(), true));
		json.append("vtype", dm.sender.getVerifiedType());
		
		json.append("count", dm.batch_count);
		
		String idString = "";
		if (dm.att_ids != null) {
			List<Long> ids = dm.att_ids;
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					idString += ",";
				}
				idString += ids.get(i);
			}
		}
		json.append("mid", dm.status_id+"");
		json.append("attachid", idString);
		json.append("reg_time", formatDateTime(user.created_at));
		return json.flip().toString();
	}
	
	@Override
	public boolean canDMDelete(SinaUser user, long msgid, String ip, int appid, boolean skip_check) throws DMException {
		if(!SwitchController.SAFE_CHECK.get()){
			return true;
		}
		try {
			JsonBuilder json = new JsonBuilder();
			json.append("uid", user.id);
			json.append("userlevel", user.level);
			json.append("usertype", user.user_type);
			json.append("appid", appid);
			JSONArray array = new JSONArray();
			array.add(ip);
			json.append("ip", new JsonBuilder(array.toString(), true));
			json.append("msgid", msgid);
			// The JSON is encoded onto the t=10 delete URL.
			String urlencode_url = sassDeleteDmUrl + URLEncoder.encode(json.flip().toString());
			ApiLogger.debug("sass deleteDm request url ---------" + urlencode_url);
			long start = System.currentTimeMillis();
			String rt = "";
		    if(SwitchController.HTTPCLIENT_ASYNC.get()){
		    	rt = httpclient.getAsync(urlencode_url);
		    }
		    else{
		    	rt = httpclient.get(urlencode_url);
		    }
			long end = System.currentTimeMillis();
			ApiLogger.debug("sass deleteDm request dm time:" + (end - start) + ", return  ---------" + rt);
			if ((end - start) > 100L) {
				ApiLogger.warn("sass deleteDm request too slow, cost time=" + (end - start));
			}
			if (rt == null || "".equals(rt)) {
				ApiLogger.warn("sass deleteDm request return error:" + rt);
				return true;
			}
			// Unlike the publish checks, a reply that cannot be parsed is not caught locally; it
			// reaches the outer Exception handler and the delete passes.
			JsonWrapper jsonMsg = new JsonWrapper(rt);
			return handleDeleteDmsSassErrno(jsonMsg, skip_check);
		} catch (DMException e) {
			throw e;
		} catch (Exception e) {
			ApiLogger.warn("Error: when deleteDm with sass check,uid=" + user.id + ",msgid=" + msgid, e);
			return true;
		}
	}
	
	/**
	 * Only errno 1 returns true; -1 and -12 throw their own factors, and every other value,
	 * including other positive codes, throws the generic factor with the reply's errmsg.
	 */
	public boolean handleDeleteDmsSassErrno(JsonWrapper msg, boolean skip_check) {
		int errno = msg.getInt("errno");
		switch (errno) {
		case 1:
			break;
		case -1:
			throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS1);
		case -12:
			throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS12);
		default:
			throw new DMException(ExcepFactor.E_SINA, msg.get("errmsg"));
		}
		return true;
	}

	/**
	 * (规则验证) API 返回验证错误码 返回规则 
	 * @param errno 验证返回的错误码
	 * @param obj 当前获得的对象
	 * @param msg 返回消息体
	 * @param skip_check 是否跳过检查
	 * @return 是否通过验证
	 * @throws DMException
	 */
	public boolean handleErrno(int errno, Object obj, JsonWrapper msg, boolean skip_check) {
		// obj.getClass() and msg.toString() run for every call, so neither obj nor msg may be
		// null.
		ApiLogger.debug("sass handleErrno---------errno:" + errno +" obj:"+obj.getClass().getName()+" msg:"+ msg.toString() +" skip_check"+skip_check);
		// Zero falls into the else branch and matches no case, so errno 0 throws the generic error
		// rather than passing.
		if (errno > 0) { 
			switch (errno) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				// For errno 3 the mentions list of a Status or Comment is replaced by an empty one
				// and the call passes; for any other object type it just passes.
				if (obj instanceof Status) {
					Status status = (Status) obj;
					status.mentions = new ArrayList<>();
				} else if (obj instanceof Comment) {
					Comment comment = (Comment) obj;
					comment.mentions = new ArrayList<>();
				}
				break;
			case 4:
				// Codes 4 and 7 reject the message unless skip_check is set, in which case they
				// pass.
				if (!skip_check) { 
					ApiLogger.debug("-----skip_check:" + skip_check);
					throw new DMException(ExcepFactor.E_INPUT_SAFE_PLUS4);
				}
				break;
			case 5: 
				// Errno 5 passes but is stored in the request's thread-local so later steps of the
				// same request can read it.
				RequestThreadLocal.setErrno(errno);
				break;
			case 7:
				if (!skip_check) { 
					ApiLogger.debug("-----skip_check:" + skip_check);
					throw new DMException(ExcepFactor.E_INPUT_SAFE_PLUS7);
				}
				break;
			// Unlisted positive codes, e.g. 6, pass without any side effect.
			default:
				break;
			}
		} else {
			switch (errno) {
			case -1:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS1);
			case -2:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS2);
			case -3:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS3);
			case -4:
				// -4 and -6 are the only negative codes that skip_check can waive; every other
				// listed negative code throws its own factor.
				if (!skip_check) { 
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS4);
				}
				break;
			case -5:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS5);
			case -6:
				if (!skip_check) { 
					ApiLogger.debug("-----skip_check:" + skip_check);
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS6);
				}
				break;
			case -7:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS7);
			case -8:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS8);
			case -9:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS9);
			case -10:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS10);
			case -12:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS12);
			case -15:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS15);
			case -25:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS25);
			case -30:
				throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS30);
			// Unlisted negative codes, e.g. -11, throw the generic error carrying the remote
			// errmsg.
			default:
				throw new DMException(ExcepFactor.E_SINA, msg.get("errmsg"));
			}
		}
		return true;
	}


	/**
	 * 判断用户是否绑定了手机号
	 */
	@Override
	public boolean isBindMobile(long uid) {
		// Any exception leaves result false and writes nothing to the cache, so the next call asks
		// the remote service again.
		boolean result = false;
		try {
			//检查缓存中是否有该结果
			if(SwitchController.OPEN_COMMON_CACHE.get()){
				// A cached 1 or 0 answers at once; any other stored value falls through to the
				// remote lookup.
				int status = commonStorage.getInteger(uid, ".cb");
				if(status == 1) {
					return true;
				}
				else if(status == 0) {
					return false;
				}
			}
			
			long start = System.currentTimeMillis();
			String rt = "";
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.getAsync(mobileurl + uid);
			}
			else{
				rt = httpclient.get(mobileurl + uid);
			}
			ApiLogger.debug("ismobile return  ---------" + rt);
			JsonWrapper msg = new JsonWrapper(rt);
			String status = msg.get("status");
			int cacheValue=0;
			// Only status "suc" together with code "A00106" gives true and caches 1; "suc" with
			// another code gives false and caches 0.
			if ("suc".equals(status)) {
				String code = msg.get("code");
				if ("A00106".equals(code)) {
					result = true;
					cacheValue=1;
				} else {
					result = false;
				}
			}
			//将结果存储到缓存中
			if(SwitchController.OPEN_COMMON_CACHE.get() && "suc".equals(status)){
				commonStorage.set(uid, ".cb", cacheValue);
			}
			// The timing started before the request, so the slow-call warning also covers the
			// parse and the cache write.
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("isBindMobile too slow,t=" + (end - start));
			}
		} catch (Exception e) {
			ApiLogger.error("Error: isBindMobile uid:" + uid, e);
		}

		return result;
	}
	
	
	@Override
	public boolean isRealVerifyUser(long uid) {
		boolean result = false;
		try {
			//检查缓存中是否有该结果
			if(SwitchController.OPEN_COMMON_CACHE.get()){
				// Same cache pattern as isBindMobile, under its own key suffix.
				int status = commonStorage.getInteger(uid, ".cr");
				if(status == 1) {
					return true;
				}
				else if(status == 0) {
					return false;
				}
			}
			
			long start = System.currentTimeMillis();
			String rt = "";
			if(SwitchController.HTTPCLIENT_ASYNC.get()){
				rt = httpclient.getAsync(sassRealverifyUrl + uid);
			}
			else{
				rt = httpclient.get(sassRealverifyUrl + uid);
			}
			ApiLogger.debug("isRealVerifyUser return  ---------" + rt);
			JsonWrapper msg = new JsonWrapper(rt);
			// Errno 1 gives true; every other errno gives false.
			int status = msg.getInt("errno");
			int cacheValue=0;
			if (1 == status) {		
				result = true;
				cacheValue = 1;
			} else {
				result = false;			
			}
			//将结果存储到缓存中
			if(SwitchController.OPEN_COMMON_CACHE.get()){
				commonStorage.set(uid, ".cr", cacheValue);
			}
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("isRealVerifyUser too slow,t=" + (end - start));
			}
		} catch (Exception e) {
			ApiLogger.error("Error: isRealVerifyUser uid:" + uid, e);
		}

		return result;
	}


	@Override
	public Set<Long> getCsrUids() {
		// null means the request gave nothing or failed, as opposed to an empty set from an empty
		// array.
		Set<Long> uids = null;
		try {
			long start = System.currentTimeMillis();
			String result = httpclient.get(getCsrUidsUrl);
			long end = System.currentTimeMillis();
			// The list lookups warn above 500 ms, while single lookups warn above 100 ms.
			if ((end - start) > 500L) {
				ApiLogger.warn("getCsrUids too slow, t=" + (end - start));
			}
			
			if (result == null) {
				return uids;
			}
			JsonWrapper jsonMsg = new JsonWrapper(result);
			JsonNode root = jsonMsg.getRootNode();
			if (root != null) {
				uids = new HashSet<Long>();
				// Each element's text is parsed as a long; a non-numeric element throws, and
				// because uids is already assigned the ids added so far are still returned after
				// the error is logged.
				Iterator<JsonNode> it = root.getElements();
				while (it.hasNext()) {
					uids.add(Long.parseLong(it.next().getValueAsText()));
				}
			}
		} catch (Exception e) {
			ApiLogger.error("Error: getCsrUids", e);
		}
		return uids;
	}

	@Override
	public long getCsrByUid(long vUid) {
		try {
			long start = System.currentTimeMillis();
			String url = getCsrByUidUrl + vUid;
			String result = httpclient.get(url);
			long end = System.currentTimeMillis();
			if ((end - start) > 100L) {
				ApiLogger.warn("getCsrByUid too slow, t=" + (end - start) + ",vUid="
						+ vUid);
			}
			// A null reply and any parsing error both give 0.
			if (result == null) {
				return 0;
			}
			JsonWrapper jsonMsg = new JsonWrapper(result);
			return jsonMsg.getLong("id");
		} catch (Exception e) {
			ApiLogger.error("Error: getCsrByUid", e);
		}
		return 0;
	}

	@Override
	public Set<Long> getStaffUids() {
		Set<Long> uids = null;
		try {
			long start = System.currentTimeMillis();
			String result = httpclient.get(getStaffUidsUrl);
			long end = System.currentTimeMillis();
			if ((end - start) > 500L) {
				ApiLogger.warn("getStaffUids too slow, t=" + (end - start));
			}
			if (result == null) {
				return uids;
			}
			JsonWrapper jsonMsg = new JsonWrapper(result);
			JsonNode root = jsonMsg.getRootNode();
			if (root != null) {
				uids = new HashSet<Long>();
				Iterator<JsonNode> it = root.getElements();
				while (it.hasNext()) {
					uids.add(Long.parseLong(it.next().getValueAsText()));
				}
			}
		} catch (Exception e) {
			ApiLogger.error("Error: getStaffUids", e);
		}
		return uids;
	}

	/**
	 * Only the DM check, queryid and mobile URLs can be replaced through setters; the other
	 * endpoints keep their field values.
	 */
	public void setSassDmUrl(String sassDmUrl) {
		this.sassDmUrl = sassDmUrl;
	}
	
	public void setQueryIdUrl(String queryIdUrl) {
		this.queryIdUrl = queryIdUrl;
	}
	
	public void setMobileurl(String mobileurl) {
		this.mobileurl = mobileurl;
	}
	
	
	/**
	 * Wires a client and a verify service, then prints isRealVerifyUser for a sample uid;
	 * commonStorage is left unset, so with the cache switch on the call ends in its catch block
	 * and prints false.
	 */
	public static void main(String[] args) throws Exception {
		ApiServiceImpl apiServiceImpl = new ApiServiceImpl();
		DMVerifyService verifyService = new DMVerifyServiceImpl();
		ApacheHttpClient client = new ApacheHttpClient(150, 2000, 2000, 1024*1024);
		apiServiceImpl.setHttpclient(client);
		apiServiceImpl.setVerifyService(verifyService);
		SinaUser user = new SinaUser();
		user.user_type = 1;
		user.level = 2;
		user.id = 1657336905L;
		// Builds the same delete-check JSON that canDMDelete sends, with a literal ip and msgid,
		// and encodes it onto the delete URL.
		JSONObject obj = new JSONObject();
		obj.put("uid", user.id);
		obj.put("userlevel", user.level);
		obj.put("usertype", user.user_type);
		obj.put("appid", 1);
		JSONArray array = new JSONArray();
		array.add("127.0.0.1");
		obj.put("ip", array.toString());
		obj.put("msgid", 11111111111111L);
		String urlencode_url = "http://audit-gateway.example/v4/common.php?s=3&t=10&a=" + URLEncoder.encode(obj.toString());
		
		System.out.println(apiServiceImpl.isRealVerifyUser(user.id));
	}
}
