/*
 * Asks a remote content-check service over HTTP whether a batch DirectMessage may go out, then
 * turns the numeric reply code into either true or a DMException. canDMBatchPublish packs the
 * sender's id, levels, type, verified type and registration time into a JSON payload. The payload
 * also holds the text, app id, ip, batch count, status id and attachment ids. It is URL-encoded
 * onto a fixed base URL and sent as a GET, and handleErrno maps the reply's errno. Two
 * SwitchController flags steer the flow: SAFE_CHECK turns the whole check off, and
 * HTTPCLIENT_ASYNC picks the client call. The httpclient must be injected before any check runs.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.Status;
import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.data.model.Comment;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.GroupApiService;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.RequestThreadLocal;
import cn.galvevio.dm.util.SwitchController;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.springframework.beans.factory.annotation.Autowired;

public class GroupApiServiceImpl implements GroupApiService {
	private String sassBatchDmUrl = "http://safecheck.example/v4/common.php?s=3&t=15&a=";
	public static DateFormat dataTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private ApacheHttpClient httpclient;

	@Autowired
	public void setHttpclient(ApacheHttpClient httpclient) {
		this.httpclient = httpclient;
	}
	
	@Override
	public boolean canDMBatchPublish(DirectMessage dm, String ip, int appid,
			Map<VerifyMiddleParam, Boolean> verifyMiddleParams) throws DMException {
		// With SAFE_CHECK off no request is made and every message passes.
		if (!SwitchController.SAFE_CHECK.get()) {
			return true;
		}
		try {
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
			// The ip is sent as a one-element JSON array string, not as a plain value.
			json.append("ip", new JsonBuilder(array.toString(),true));
			json.append("vtype", dm.sender.getVerifiedType());
			json.append("count", dm.batch_count);
			// Attachment ids are joined with commas and no trailing separator, so [11, 22] gives
			// "11,22"; a null list sends an empty string.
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
			json.append("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(user.created_at));
			// The whole JSON text becomes the value of the final query parameter, so it is
			// URL-encoded to survive as a single value.
			String urlencode_url = sassBatchDmUrl
					+ URLEncoder.encode(json.flip().toString());
			ApiLogger.debug("sass request dm batch url ---------"+urlencode_url);
			long s = System.currentTimeMillis();
			String rt = "";
			if (SwitchController.HTTPCLIENT_ASYNC.get()) {
				rt = httpclient.getAsync(urlencode_url);
			} else {
				rt = httpclient.get(urlencode_url);
			}
			
			long e = System.currentTimeMillis();
			ApiLogger.debug("sass request dm batch time:"+(e - s)+", return  ---------"+rt);
			// The elapsed time is measured around the call, and a reply slower than 100 ms is only
			// logged; its result is still used.
			if ((e-s) > 100) {
				ApiLogger.warn("sass request dm batch too slow, cost time="+(e-s));
			}
			// A null or empty reply skips handleErrno and falls through to the final return true.
			if (rt != null && !"".equals(rt)) {
				JsonWrapper msg = new JsonWrapper(rt);
				int errno = msg.getInt("errno");
				// The skipCheck entry of verifyMiddleParams, read through DmApiUtil, decides
				// whether codes 4, 7, -4 and -6 pass or throw.
				return handleErrno(errno, dm, msg,
						DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.skipCheck));
			} else {
				ApiLogger.warn("sass request dm return error:" + rt);
			}
		} catch (DMException e) {
			// Rejections raised by handleErrno are rethrown here so that the generic catch below
			// cannot absorb them.
			throw e;
		} catch (Exception e) {
			ApiLogger.warn("Error: when check dm, dm:" + dm.toJsonV4(false), e);
			// return true是非常危险的
		}
		// This line is reached after an empty reply or after any exception other than DMException,
		// and in both cases the message is let through.
		return true;
	}

    /**
     * Returns true or throws, so callers never see false. The obj argument is only inspected for
     * case 3 and for the debug log line, and the log line calls getClass on it, so obj must be
     * non-null. msg supplies errmsg for unlisted negative codes.
     */
    public boolean handleErrno(int errno, Object obj, JsonWrapper msg , boolean skip_check){
    	ApiLogger.debug("sass handleErrno---------"+"errno:"+errno+" obj:"+obj.getClass().getName()+" msg:"+msg.toString()+" skip_check"+skip_check);
        // Positive codes pass, except 4 and 7, which throw unless skip_check is set. For example,
        // errno 7 with skip_check false raises E_INPUT_SAFE_PLUS7.
        if (errno > 0){
	        switch (errno){
	        	case 1:{
					//sass system error, do nothing
	        		return true;
	        	}
				case 2:{
					//unknow error
					return true;
				}
				case 3:{
					//sass clean @xxx
					if (obj instanceof Status) {
						Status status = (Status) obj; 
						status.mentions = new ArrayList<>();
					} else if (obj instanceof Comment) {
						Comment comment = (Comment) obj;
						comment.mentions = new ArrayList<>();
					}
					return true;
				}
				case 4:{
					//sass notice admin
					if (!skip_check) {
						ApiLogger.debug("-----skip_check:"+skip_check);
						throw new DMException(ExcepFactor.E_INPUT_SAFE_PLUS4);	
					} else {
						return true;
					}
				}
				case 5:{
					//sass correct content
					RequestThreadLocal.setErrno(errno);
					return true;
				}
				case 7:{
					//跳过批量私信内容的安全检查
					if (!skip_check) {
						ApiLogger.debug("-----skip_check:"+skip_check);
						throw new DMException(ExcepFactor.E_INPUT_SAFE_PLUS7);	
					} else {
						return true;
					}
				}
				default:{
					return true;
				}
	        }
        }else{
        	// Any errno not above zero takes this switch. -4 and -6 return true when skip_check is
        	// set; every other listed code always throws its matching E_INPUT_SAFE_MINUS factor.
        	switch (errno){
				case -1:{
					//参数缺少或类型错误
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS1);
				}
				case -2:{
					//token参数缺少或类型错误
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS2);
				}
				case -3:{
					//操作维护中
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS3);
				}
				case -4:{
					//intercept
					if (!skip_check) {
						throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS4);	
					} else {
						return true;
				    }
				}
				case -5:{
					//发送用户被封禁
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS5);
				}
				case -6:{
					//接收用户被封禁
					if (!skip_check) {
						ApiLogger.debug("-----skip_check:"+skip_check);
						throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS6);	
					} else {
						return true;
				    }
				}
				case -7:{
					//对方未关注发送用户，或对方只允许收特定用户的私信
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS7);
				}
				case -8:{
					//对方与发送用户已不是好友关系
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS8);
				}
				case -9:{
					//发送用户未绑定手机
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS9);
				}
				case -10:{
					//无可用加微博权限
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS10);
				}
				case -12:{
					//屏蔽
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS12);
				}
				case -15:{
					//发送用户IP是白名单用户，但是认证失败
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS15);
				}
				case -25:{
					//对方不允许陌生人私信 接收用户未关注发送用户
					throw new DMException(ExcepFactor.E_INPUT_SAFE_MINUS25);
				}
				// An unlisted code throws the general E_SINA factor carrying the reply's errmsg
				// field.
				default:{
					//sass other error
					throw new DMException(ExcepFactor.E_SINA, msg.get("errmsg"));
				}
        	}
        }
	
    }
	
}
