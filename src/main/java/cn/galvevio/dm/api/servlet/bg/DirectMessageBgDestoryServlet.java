/*
 * Handles POST or DELETE to remove one direct message for uid and answers with that message as
 * JSON. It loads the message by id and fails with E_DM_NOTEXIST when none is found. It then
 * deletes the message from the owner's inbox or outbox side and formats the loaded copy as the
 * response.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmTextUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBgDestoryServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = -6662423486053833345L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long owneruid = getLongParam(request, true, null, "uid", 0l, null);
		long id = getLongParam(request, true, null, "id", 0l, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);

		ApiLogger.info("bg,delete:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid + ",id=" + id);
		DirectMessage dm = directMessageService.getDm(id);
		if (dm == null) {
			throw new DMException(DirectMessageExcepFactor.E_DM_NOTEXIST);
		}

		// Only an owner equal to the recipient counts as inbox. Any other owner, the sender
		// included, deletes on the outbox side.
		boolean inbox = (dm.recipient.id == owneruid);
		directMessageWriter.deleteDirectMessage(dm, inbox, user.getIp());
		// Formatting happens after the delete, so an error here is only logged and does not undo
		// the deletion.
		try {
			if (dm.isLargeDm) {
				dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
			}
			if (isEncode != 0) {
				dm.text = CommonUtil.encode(dm.text);
			}
			dm.isSend = (dm.sender.id == owneruid);
			processResponse(request, response, dm.toJsonV4(false), false, false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageDestoryServlet fail to write response owneruid=" + owneruid + " id=" + id, e);
		}
	}

	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("POST", type) || StringUtils.equals("DELETE", type)) {
			return true;
		} else {
			return false;
		}
	}
}
