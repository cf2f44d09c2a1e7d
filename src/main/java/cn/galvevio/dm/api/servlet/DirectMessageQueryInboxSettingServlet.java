/*
 * Reports the caller's receiver setting as {"result":true} or {"result":false}. process takes the
 * uid from the authenticated user, asks receiverSettingService.queryReceiverSetting for it, builds
 * the object with JsonBuilder, and writes it through processResponse.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectMessageQueryInboxSettingServlet extends AbstractDMServlet{
	
	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		ApiLogger.info("v4 query_receiver_setting.json:\tuid=\t"+user.getUid());
		long uid = user.getUid();
		
		boolean ret = receiverSettingService.queryReceiverSetting(uid);
		
		JsonBuilder builder = new JsonBuilder();
		builder.append("result", ret);
		
		try {
			processResponse(request,response,builder.flip().toString(),false,false);
		} catch (IOException e) {
			// The write failure is logged without the exception, and the setting was already read.
			ApiLogger.error("DirectMessageQueryInboxSettingServlet write response error! uid\t" + uid);
		}
	}
}
