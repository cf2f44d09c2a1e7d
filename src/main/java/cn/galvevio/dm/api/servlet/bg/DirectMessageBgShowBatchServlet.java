/*
 * Handles a GET that returns several direct messages by id for the owner uid. getReqParam parses
 * and bounds the comma-separated dmids, process looks up the owner and fetches the messages
 * through directMessageService, and toJson writes them as a JSON array. While serializing, it
 * rewrites links in older messages and can encode the text.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 根据dmid批量获取私信(后台).
 */
public class DirectMessageBgShowBatchServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = 8382832901496353707L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long owneruid = getLongParam(request, true, null, "uid", 0L, null);
		long[] ids = getReqParam(request);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		ApiLogger.info("bg,showBatch:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid);

		// The owner's record is passed to the service together with the ids and owner uid.
		SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		List<DirectMessage> list = directMessageService.getDmsIncludeBatch(ids, owneruid, receiver);
		try {
			String json = toJson(list, owneruid, isEncode);
			processResponse(request, response, json, false, false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageShowBatchHandler fail to write response  owneruid=" + owneruid, e);
		}
	}

	/**
	 * 获取DM ids参数并返回long数组.
	 */
	private long[] getReqParam(HttpServletRequest request) {
		String dmids = request.getParameter("dmids");
		if (StringUtils.isBlank(dmids)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "dmids" });
		}
		// Parts are trimmed, so "12, 34" gives [12, 34]; split drops trailing empties, so "1,2,"
		// also gives [1, 2], but "1,,2" fails parsing and reports PARAM_NOT_DIGIT. The size limit
		// is checked before any parsing.
		String[] idArr = dmids.split(",");
		if (idArr.length > DMApiConstants.SHOW_BATCH_DM_SIZE) {
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
		}
		long[] ids = new long[idArr.length];
		for (int i = 0; i < idArr.length; i++) {
			try {
				long id = Long.parseLong(idArr[i].trim());
				// A zero or negative id throws DMException, which the NumberFormatException catch
				// does not intercept, so it is reported as PARAM_NOT_LESS_THAN.
				if (id <= 0) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "dmids", 0 });
				}
				ids[i] = id;
			} catch (NumberFormatException e) {
				ApiLogger.error("parse long fail : " + idArr[i], e);
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "dmids" });
			}
		}
		return ids;
	}

	/**
	 * 转换成json.
	 */
	private String toJson(List<DirectMessage> dms, long owneruid, int isEncode) {
		StringBuilder builder = new StringBuilder("[");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// Ids below this fixed threshold get the link replacement before encoding, so
					// it is the replaced text that gets encoded.
					if (dm.id < 3353690557382657L) {
						// 较早的私信需替换链接
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (isEncode != 0) {
						dm.text = CommonUtil.encode(dm.text);
					}
					dm.isSend = dm.sender.id == owneruid;
					builder.append(dm.toJsonV4(false)).append(",");
				} catch (Exception e) {
					ApiLogger.warn("V4ShowBatch toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Drops the trailing comma; with no messages the last character is '[', so the result is
		// "[]".
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		builder.append("]");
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
