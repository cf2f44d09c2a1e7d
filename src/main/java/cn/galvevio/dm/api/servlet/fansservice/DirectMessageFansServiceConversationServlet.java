/*
 * Serves a GET request for the conversation between the authenticated user and the user named by
 * the required uid parameter, as JSON. process reads and logs the parameters, adjusts the cursor
 * and loads one page of messages from fansServiceDmService. toJson then rewrites each message's
 * text in place, sets its isSend flag and serialises it into a single direct_messages array.
 */
package cn.galvevio.dm.api.servlet.fansservice;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 与指定用户的私信列表
 * 
 */
public class DirectMessageFansServiceConversationServlet extends AbstractDMServlet {

	private static final long serialVersionUID = -2287533618053772036L;
	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		long otheruid = this.getLongParam(request, true, null, "uid", 0l, null);
		ApiLogger.info("uri="+request.getRequestURI()+	
				"\tappkey="+user.getAppkey()+
				"\tuid="+user.getUid()+
				"\totheruid="+otheruid+
				"\tip="+IpConvert.getRealIpAddr(request));
		
		long cursor = this.getLongParam(request, false, 0l, "cursor",-1L, null);
		int count = this.getIntParam(request, false, 20, "count",0, 201);
		int isEncode = this.getIntParam(request, false, 1, "is_encoded", -1, 2); //非0时对文本进行转义
		// A positive cursor is passed on one lower, e.g. 101 becomes 100; zero and negative values
		// reach the service unchanged.
		if(cursor>0){
			cursor = cursor - 1;
		}
		List<DirectMessage> retDmWiths = fansServiceDmService.getConversionByCursor(user.getUid(), otheruid, 0L, 0L, cursor, count);
		
		String json = toJson(retDmWiths, user.getUid(), isEncode);
		try {
			// A failure while writing the response is logged and not rethrown.
			this.processResponse(request, response, json, false, false);
		}catch (Exception e) {
			ApiLogger.error("DirectMessageFansServiceConversationServlet fail to write reponse : owneruid:"+ user.getUid() ,e);
		}
	}
	
	/**
	 * 得到私信返回json
	 * 
	 * @param dms
	 * @param owneruid
	 * @param isEncode
	 * @return
	 */
	public String toJson(List<DirectMessage> dms,long owneruid,int isEncode){
		String s = null;
		StringBuilder builder = new StringBuilder();
        //私信
		builder.append("{\"direct_messages\":[");
		// A null or empty list yields {"direct_messages":[]}; the trailing-comma check below then
		// finds '[' and removes nothing.
		if(dms != null && !dms.isEmpty()){
	        for(DirectMessage dm:dms){
	        	try{
		        	if(dm.id<3353690557382657L){
		                dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
		        	}
		        	if(dm.isLargeDm){
	                	//超长信件
	                	dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
		            }
		        	if(isEncode!=0){
		        		dm.text = CommonUtil.encode(dm.text);
		        	}
		        	// isSend is true only when the owner is the sender, so sent and received
		        	// messages in one thread can be told apart.
		        	dm.isSend = (dm.sender.id==owneruid);
		        	
		        	s = dm.toJsonV4(false);
		        	builder.append(s).append(",");
	        	}catch(Exception e){
	        		ApiLogger.warn("V4Conversation toJson error, dm.id="+dm.id,e);
	        		continue;
	        	}
	        }
		}
        // Each written message is followed by a comma, and dropping the last one keeps the array
        // valid JSON.
        if(builder.charAt(builder.length()-1)==','){
        	builder.setLength(builder.length()-1);
        }
        builder.append("]}");
        
        return builder.toString();
	}
	
	@Override
	public boolean isSupported(String type) {
		// Only an exact, case-sensitive "GET" is accepted; StringUtils.equals also returns false
		// for null.
		if (StringUtils.equals("GET", type))
			return true;
		return false;
	}
}
