/*
 * Removes the caller's receiver setting. process calls
 * receiverSettingService.removeReceiverSetting and retries once if it returns false. If the retry
 * also fails it throws REMOVE_RECEIVER_SETTING_FAILURE; otherwise it writes the fixed body
 * {"result":true} through processResponse.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectMessageRemoveInboxSettingServlet extends AbstractDMServlet{
	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		ApiLogger.info("v4 remove_receiver_setting.json:\tuid=\t"+user.getUid());
		long uid = user.getUid();
		
		boolean ret = false;
		ret = receiverSettingService.removeReceiverSetting(uid);
		if (!ret) {
			//失败后重试一次
			ret = receiverSettingService.removeReceiverSetting(uid);
		}
		// Reaching this point means both attempts returned false, so the request fails rather than
		// reporting success.
		if(!ret) {
			ApiLogger.info("DirectMessageRemoveInboxSettingServlet remove user setting error! uid\t" + uid);
			throw new DMException(DirectMessageExcepFactor.REMOVE_RECEIVER_SETTING_FAILURE);
		}
		
		String result = "{\"result\":true}";
		
		try {
			processResponse(request,response,result,false,false);
		} catch (IOException e) {
			// The removal has already succeeded here, so a write failure is only logged.
			ApiLogger.error("DirectMessageRemoveInboxSettingServlet write response error! uid\t" + uid);
		}
	}
}
