/*
 * Translates direct-message ids into mids and mids into ids for GET requests. process reads "type"
 * (1 means id to mid, 2 means mid to id) and "is_batch", delegates to processIdToMid or
 * processMidToId, and writes the JSON string they return through processResponse. Both paths use
 * getReqIds to split and cap the comma-separated "ids" parameter, and parse every entry into a
 * long array. They then ask directMessageService for the mapping and build the JSON by hand: an
 * array of single-key objects in batch mode, or one object otherwise. Mids are returned
 * Base62-encoded, and mid input may itself be Base62 when isBase62=1.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Base62Parse;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 根据mid查询私信id，根据私信id查询mid
 */
public class DirectMessageQueryIdServlet extends AbstractDMServlet {

	private static final long serialVersionUID = 4634215862074648368L;

	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		String type = request.getParameter("type");
		// Only the exact string "1" turns on batch mode; an absent or any other value means single
		// mode.
		boolean isBatch = "1".equals(request.getParameter("is_batch"));
		if (StringUtils.isBlank(type)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "type" });
		}
		
		// Trimming lets a value such as " 2" still match the type comparisons below.
		type = type.trim();
		String json = "";
		if ("1".equals(type)) {
			json = processIdToMid(request, isBatch);
		} else if ("2".equals(type)) {
			json = processMidToId(request, isBatch);
		} else {
			throw new DMException(ExcepFactor.E_PARAM_ERROR);
		}
		
		try {
			// A write failure is only logged, so the client gets no error body in that case.
			processResponse(request,response,json,false,false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageQueryIdServlet fail to write reponse : owneruid:" + user.getUid(),e);
		}

	}

	/**
	 * 处理ID->mid 的请求
	 * @param request
	 * @param isBatch
	 * @return
	 */
	private String processIdToMid(HttpServletRequest request, boolean isBatch) {
		// In single mode getReqIds guarantees exactly one element, which is what makes ids[0]
		// below valid.
		String[] sidArr = getReqIds(request, isBatch);
		long[] ids = new long[sidArr.length];
		for (int i = 0; i < sidArr.length; i++) {
			try {
				long id = Long.parseLong(sidArr[i].trim());
				// Zero and negative ids fail the whole request on the first offending entry.
				if (id <= 0) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "ids", 0 });
				}
				ids[i] = id;
			} catch (NumberFormatException e) {
				// Only NumberFormatException is caught here, so the DMException thrown for a
				// non-positive id passes through unchanged.
				ApiLogger.error("parse long fail : " + sidArr[i], e);
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
			}
		}
		Map<Long, Long> result = directMessageService.getMidsByUUIDs(ids);
		if (isBatch) { // 批量
			return idsToMidsJson(result);
		} else { // 单个
			return idToMidJson(result, ids[0]);
		}
	}

	/**
	 * 处理mid->ID 的请求
	 * @param request
	 * @param isBatch
	 * @return
	 */
	private String processMidToId(HttpServletRequest request, boolean isBatch) {
		// This flag decides whether each entry is decoded as Base62 text or parsed as a decimal
		// long.
		boolean isBase62 = "1".equals(request.getParameter("isBase62"));
		String[] sidArr = getReqIds(request, isBatch);
		Map<String, Long> base62MidMap = new HashMap<String, Long>();
		long[] mids = new long[sidArr.length];
		if (isBase62) {
			for (int i = 0; i < sidArr.length; i++) {
				try {
					long mid = Base62Parse.decode(sidArr[i]);
					mids[i] = mid;
					// Keeping the client's original text against its decoded mid lets the JSON
					// builders look up results by the string that was sent.
					base62MidMap.put(sidArr[i], mid); // 记住映射
				} catch (Exception e) {
					ApiLogger.error(e);
					// Any decoding failure, whatever its kind, is reported as the generic
					// parameter error.
					throw new DMException(ExcepFactor.E_PARAM_ERROR);
				}
			}
		} else {
			for (int i = 0; i < sidArr.length; i++) {
				try {
					// Unlike the id path, entries are not trimmed before parsing here.
					long id = Long.parseLong(sidArr[i]);
					if (id <= 0) {
						throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "ids", 0 });
					}
					mids[i] = id;
				} catch (NumberFormatException e) {
					ApiLogger.error("parse long fail : " + sidArr[i], e);
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
				}
			}
		}
		Map<Long, Long> result = directMessageService.getUUidsByMids(mids);
		if (isBatch) { // 批量
			return midsToIdsJson(sidArr, base62MidMap, result, isBase62);
		} else { // 单个
			return midToIdJson(sidArr[0], base62MidMap, result, isBase62);
		}
	}

	/**
	 * 获取请求里的ids字段，并对是否合法进行合法性检查
	 * @param request
	 * @param isBatch
	 * @return
	 */
	private String[] getReqIds(HttpServletRequest request, boolean isBatch) {
		String param = request.getParameter("ids");
		if (StringUtils.isBlank(param)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "ids" });
		}
		// String.split keeps inner empty entries but drops trailing ones. For example, "1,,2"
		// yields three entries and the empty one later fails parsing, while "5," yields just "5".
		String[] idArr = param.split(",");
		// The size cap is checked before the single-mode check, so an oversized list always gets
		// the limit error.
		if (idArr.length > DMApiConstants.DEFAULT_BATCH_IDS_SIZE) {
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
		}
		// In single mode any comma-separated list is rejected, even when it is under the cap.
		if (!isBatch && idArr.length != 1) {
			throw new DMException(ExcepFactor.E_PARAM_INVALID_ERROR, new Object[] { "ids", "no ',' string", param });
		}
		return idArr;
	}
	
	/**
	 * 将id->mid 映射的Map转换成 id->mids 的json字符串
	 */
	@SuppressWarnings("boxing")
	private String idsToMidsJson(Map<Long, Long> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int count = 0;
		Set<Long> set = map.keySet();
		// Output follows the service map's key order, and ids the service left out of the map
		// produce no entry. For example, a map holding 12 to some mid renders as [{"12":"<base62
		// mid>"}].
		for (Long id : set) {
			if (count++ > 0) {
				sb.append(",");
			}
			sb.append("{\"").append(id).append("\":");
			String mid = null;
			if (!map.containsKey(id)) {
				mid = "";
			} else {
				mid = Base62Parse.encode(map.get(id));
			}
			sb.append("\"").append(mid).append("\"}");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * 将id->mid 映射的Map转换成 id->mid 的json字符串
	 */
	@SuppressWarnings("boxing")
	private String idToMidJson(Map<Long, Long> map, long id) {
		String mid = "";
		StringBuilder sb = new StringBuilder();
		sb.append("{\"mid\":");
		// A missing id yields {"mid":""} rather than an error.
		if (!map.containsKey(id)) {
			mid = "";
		} else {
			mid = Base62Parse.encode(map.get(id));
		}
		sb.append("\"").append(mid).append("\"}");
		return sb.toString();
	}
	
	/**
	 * 将mid->id 映射的Map转换成 mids->ids 的json字符串
	 */
	@SuppressWarnings("boxing")
	private String midsToIdsJson(String[] mids, Map<String, Long> base62MidMap, Map<Long, Long> map, boolean isBase62) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int count = 0;
		// This loop walks the request strings, not the map, so the keys echo the client's input in
		// order, including repeats.
		for (String smid : mids) {
			if (count++ > 0) {
				sb.append(",");
			}
			sb.append("{\"").append(smid).append("\":");
			Long mid;
			if (isBase62) {
				mid = base62MidMap.get(smid);
			} else {
				// Parsing again recovers the same long that was stored in mids, so it matches the
				// key in the service result.
				mid = Long.parseLong(smid);
			}
			Long id = map.get(mid);
			// Both a missing mapping and a stored 0 are reported as -1. For example, input "5"
			// with no match renders {"5":"-1"}.
			if (id == null || id.longValue() == 0L) {
				id = -1L;
			}
			sb.append("\"").append(id).append("\"}");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * 将mid->id 映射的Map转换成 mid->id 的json字符串
	 */
	@SuppressWarnings("boxing")
	private String midToIdJson(String smid, Map<String, Long> base62MidMap, Map<Long, Long> map, boolean isBase62) {
		long id = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("{\"id\":");
		Long mid;
		if (isBase62) {
			mid = base62MidMap.get(smid);
		} else {
			mid = Long.parseLong(smid);
		}
		// Single mode uses -1 only when the key is absent; a stored 0 is printed as 0.
		id = map.containsKey(mid) ? map.get(mid) : -1;
		sb.append("\"").append(id).append("\"}");
		return sb.toString();
	}

	@Override
	public boolean isSupported(String type) {
		// Only GET is accepted by this endpoint.
		if (StringUtils.equals("GET", type)) {
			return true;
		} else {
			return false;
		}
	}

}
