/*
 * Returns a page of received messages as JSON holding a direct_messages array and a total_number.
 * The inbox is the user's own, or that of a page node given by node_id when the user manages or
 * owns it. process gets the ids from directMessageNewService, loads the messages and their user
 * details, and drops messages via filterBlockPluginUserDirectMessages. It then logs the remaining
 * ids, lets transferText2Card adjust them and renders them with toJson. toJson collapses the
 * messages of each sender flagged as invalid into one system notice and takes the total from
 * dmPubCounterService.
 */
package cn.galvevio.dm.api.servlet.newpub;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmSysType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageNewPubMessagesServlet extends AbstractDMServlet {

    private static final long serialVersionUID = 6386234099713437787L;

    @Override
    public void process(AuthUser user, HttpServletRequest req, HttpServletResponse res) {
        LogUtil.scribeApi("uri=" + req.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(req));

        long sinceId = getLongParam(req, false, 0L, "since_id", -1L, null);
        long maxId = getLongParam(req, false, 0L, "max_id", -1L, null);
        int count = getIntParam(req, false, 20, "count", 0, 201);
        int page = getIntParam(req, false, 1, "page", 0, null);
        int isEncode = getIntParam(req, false, 0, "is_encoded", null, null);
        
        req.getParameter("source");
       
        long receiverUid = user.getUid();
        
        // node_id defaults to 0, which keeps the user's own inbox as the receiver.
        long nodeId = getLongParam(req, false, 0L, "node_id", 0L, null);
        boolean nodeIdSend = false;
        if (nodeId != 0) {
        	// Any exception from the two checks is mapped to E_PARAM_ERROR, including the
        	// DMException thrown when neither check passes, so a failing check looks the same as a
        	// refused node.
        	try {
				nodeIdSend = userCheckService.isManagerOfPages(user.getUid(), nodeId) 
				|| userCheckService.isOwnerofPages(user.getUid(), nodeId);
				if(!nodeIdSend){
					throw new DMException(ExcepFactor.E_PARAM_ERROR);
				}
				receiverUid = nodeId;
			} catch (Exception e) {
				throw new DMException(ExcepFactor.E_PARAM_ERROR);
			}
        }
        

        // A positive since_id is raised by one before the lookup, so since_id=100 is passed on as
        // 101.
        if (sinceId > 0) {
            sinceId++;
        }

        List<Long> list = directMessageNewService.getDMIds(receiverUid, sinceId, maxId, page, count);
        SinaUser receiver = DmRpcUtil.getBareSinaUser(receiverUid, true, userService);
        List<DirectMessage> dms = directMessageNewService.getDmsIncludeBatch(CollectionUtil.listToArr(list), receiverUid, receiver);
        DmApiUtil.loadUserInfo(dms, receiver, (byte) 2, userService);
        // Filtering uses the caller's uid even when receiverUid is a node.
        dms = filterBlockPluginUserDirectMessages(user.getUid(), dms);
        // The log is built after filtering, so it lists only the messages that are returned.
        String scribeLog = makeLog(req, user, dms);
        LogUtil.scribeConvApi(scribeLog);

        // The card transfer runs before toJson so that its changes are what gets rendered.
        directMessageService.transferText2Card(user.getUid(), user.getAppkey(), dms);
        // receiverUid is passed, so isSend and total_number refer to the node when one was given.
        String json = toJson(dms, receiverUid, isEncode);
        try {
            processResponse(req, res, json, false, false);
        } catch (Exception e) {
            ApiLogger.error("DirectMessagePubReciveServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * V4版接收箱
     * **/
    public String toJson(List<DirectMessage> dms, long uid, int isEncode) {
        StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
        if (dms != null && !dms.isEmpty()) {
        	List<DirectMessage> retDms = new ArrayList<DirectMessage>();
        	// The walk goes from the end, so for each flagged sender the last message in the list
        	// is kept and rewritten and the earlier ones are dropped. For example, [a1(X), b,
        	// a2(X)] gives [a2', b], which the reverse turns into [b, a2'].
        	Set<Long> frozenUids = new HashSet<Long>();
        	// 同一异常发送者只保留一条替换后的系统提示私信
        	for (int index = dms.size() - 1; index >= 0; index --) {
        		DirectMessage dm = dms.get(index);
        		if (dm.sender.isInvalidUser()) {
        			if (frozenUids.contains(dm.sender.id))
        				continue;
        			frozenUids.add(dm.sender.id);
        			String screenName = dm.sender.screen_name;
					// The sender is replaced by a fixed account loaded through getBareSinaUser.
					// sysType is set to FROZEN, the text becomes a notice naming the original
					// screen name, and attachments are cleared.
					dm.sender = DmRpcUtil.getBareSinaUser(1642909335L, true, userService);
					dm.sysType = DmSysType.FROZEN.value();
					dm.text = "您好，由于 @" + screenName + " 账号异常，留言被反垃圾系统过滤，给您带来的不便，我们深表歉意。如有问题，详情见:http://help.weibo.com/faq/q/76/13194#13194";
					dm.att_ids = new ArrayList<Long>();
					retDms.add(dm);
        		}
        		else {
        			retDms.add(dm);
        		}
        	}
        	// Reversing restores the order of the input list.
        	Collections.reverse(retDms);
            for (DirectMessage dm : retDms) {
                try {
                    // Truncation runs before encoding, so the length limit applies to the text
                    // itself.
                	if (dm.isLargeDm) {
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    if (isEncode != 0) {
                        dm.text = CommonUtil.encode(dm.text);
                    }
                    // isSend compares the sender with the uid argument, which is the node when
                    // node_id was used.
                    dm.isSend = (dm.sender.id == uid);
                    builder.append(dm.toJsonV4(false)).append(",");
                } catch (Exception e) {
                    ApiLogger.warn("V4Recive toJson error, dm.id=" + dm.id, e);
                }
            }
        }
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }

        builder.append("],\"total_number\":");
        // The total is the counter value for uid, so it ignores the messages collapsed or dropped
        // above.
        int count = dmPubCounterService.getTotalCount(uid);
        builder.append(count).append("}");

        return builder.toString();
    }

    @Override
    public boolean isSupported(String type) {
        // Only GET is accepted.
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        return false;
    }

    /**
     * Builds one tab-separated header followed by id;creation-time-millis;sender-id for each
     * message, with the time taken from UuidHelper.getDateFromId. Null entries are skipped and the
     * trailing comma is trimmed; with no messages the string ends in a tab, which is kept.
     */
    private String makeLog(HttpServletRequest req, AuthUser user, List<DirectMessage> dms) {
        StringBuilder sb = new StringBuilder();
        sb.append("uri=" + req.getRequestURI() + "\tappkey=" + user.getAppkey()
        		+ "\tuid=" + user.getUid()
        		+ "\tip=" + user.getIp() + "\t");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
            	if (dm != null) {
            		sb.append(dm.id).append(";")
            		.append(UuidHelper.getDateFromId(dm.id).getTime()).append(";" + dm.sender.id)
            		.append(",");
            	}
            }
        }
        int len = sb.length();
        if (',' == sb.charAt(len - 1)) {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }

}
