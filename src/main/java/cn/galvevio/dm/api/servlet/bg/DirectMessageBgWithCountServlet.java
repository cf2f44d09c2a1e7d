/*
 * Handles a GET that returns the message count between the owner and another uid as
 * {"with_count":N}, taken from dmTotalCounterService.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBgWithCountServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = -5340807452780448968L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long owneruid = getLongParam(request, true, null, "uid", 0L, null);
		long otheruid = getLongParam(request, true, null, "otheruid", 0L, null);
		ApiLogger.info("bg,withCount:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid + ",otheruid=" + otheruid);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		// The count comes straight from the counter service for the pair in the order owner,
		// other.
		int count = dmTotalCounterService.getWithCount(owneruid, otheruid);
		String json = toJson(count, isEncode);
		try {
			processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageUserListServlet fail to write reponse : owneruid:" + owneruid, e);
		}
	}

	public String toJson(int count, int isEncode) {
		// A count of 7 gives {"with_count":7}.
		StringBuilder builder = new StringBuilder("{\"with_count\":");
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

}
