/*
 * Adds a receiver setting for the authenticated user: it calls addReceiverSetting with the user's
 * uid, retries once on failure, and throws ADD_RECEIVER_SETTING_FAILURE if both attempts fail.
 * Otherwise it writes {"result":true} through processResponse.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectMessageAddInboxSettingServlet extends AbstractDMServlet {
		
	
	
	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		ApiLogger.info("v4 add_receiver_setting.json:\t"
				+ "uid=\t" + user.getUid());
		
		long uid = user.getUid();
		
		boolean ret = false;
		ret = receiverSettingService.addReceiverSetting(uid);
		// A false result gets exactly one more attempt before the request fails.
		if(ret == false) {
			ret = receiverSettingService.addReceiverSetting(uid);
		}
		if(ret == false) {
			ApiLogger.info("DirectMessageReceiverSettingServlet add user setting error! uid\t" + uid);
			throw new DMException(DirectMessageExcepFactor.ADD_RECEIVER_SETTING_FAILURE);
		}
		
		String result = "{\"result\":true}";
		
		try {
			this.processResponse(request, response, result, false, false);
		} catch(IOException e) {
			// A write failure is only logged, because the setting has already been added by this
			// point.
			ApiLogger.error("DirectMessageAddInboxSettingServlet write response error! uid\t" + uid);
		}
	}
}
