/*
 * Converts a comma-separated list of message ids between uuid and mid forms on a GET. process
 * checks the type parameter, parses ids through getReqParam and calls the matching service lookup.
 * It passes the resulting map to toJson, which pairs each input id with its converted value. A
 * parameter problem surfaces as a DMException before any service call.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBgIdConvertServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = 4634215862074648368L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		String type = request.getParameter("type");
		if (StringUtils.isBlank(type)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "type" });
		}
		type = type.trim();
		// The ids are parsed before type is checked against 1 and 2. A request with bad ids and
		// type 3 therefore reports the ids error.
		long[] ids = getReqParam(request);

		Map<Long, Long> result = null;
		// uuid --> mid
		if ("1".equals(type)) {
			result = directMessageService.getMidsByUUIDs(ids);
		} else if ("2".equals(type)) {
			// mid --> uuid
			result = directMessageService.getUUidsByMids(ids);
		} else {
			// type is trimmed first, so " 2 " is accepted while any value other than 1 or 2 lands
			// here.
			throw new DMException(ExcepFactor.E_PARAM_ERROR);
		}

		String json = toJson(user.getUid(), ids, result, type);
		try {
			this.processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageBgIdConvertServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	private long[] getReqParam(HttpServletRequest request) {
		String uids = request.getParameter("ids");
		if (StringUtils.isBlank(uids)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "ids" });
		}
		// The size limit is checked on the raw split, before parsing. split drops trailing empty
		// strings, so "5,7," counts as two ids. In "5,,7" the empty entry fails parsing with
		// PARAM_NOT_DIGIT.
		String[] idArr = uids.split(",");
		if (idArr.length > DMApiConstants.DEFAULT_BATCH_IDS_SIZE)
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);

		long[] ids = new long[idArr.length];
		for (int i = 0; i < idArr.length; i++) {
			try {
				long id = Long.parseLong(idArr[i].trim());
				// Zero and negative ids raise PARAM_NOT_LESS_THAN. That DMException is not a
				// NumberFormatException, so it passes the catch below unchanged.
				if (id <= 0) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN,
							new Object[] { "ids", Integer.valueOf(0) });
				} else {
					ids[i] = id;
				}
			} catch (NumberFormatException e) {
				ApiLogger.error("parse long fail : " + idArr[i], e);
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
			}
		}
		return ids;
	}

	public String toJson(long uid, long[] ids, Map<Long, Long> result, String type) {
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", uid);
		jb.append("type", type);

		StringBuilder temp = new StringBuilder("[");
		for (Long id : ids) {
			// Ids with no entry in the result map are left out of the array, while count still
			// reports every requested id. For ids 5,7 with only 5 mapped, the array holds one pair
			// and count is 2.
			if (result.containsKey(id)) {
				JsonBuilder tbuilder = new JsonBuilder();

				if ("1".equals(type)) {
					tbuilder.append("uuid", id.longValue());
					tbuilder.append("mid", result.get(id).longValue());
				} else if ("2".equals(type)) {
					tbuilder.append("mid", id.longValue());
					tbuilder.append("uuid", result.get(id).longValue());
				}
				temp.append(tbuilder.flip().toString()).append(',');
			}
		}
		if (temp.charAt(temp.length() - 1) == ',') {
			temp.setLength(temp.length() - 1);
		}
		temp.append(']');
		jb.append("ids", temp.toString());
		jb.append("count", ids.length);
		return jb.flip().toString();
	}

	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		} else {
			return false;
		}
	}
}
