/*
 * Fakes an HTTP request whose parameters live in an in-memory map filled by setParam, so code that
 * reads request parameters runs without a real request; the URI is fixed.
 */
package cn.galvevio.dm.api.servlet;

import java.util.HashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

public class CommerceGroupMockServletRequest extends MockHttpServletRequest {

	public static final String PARAM_NAME_IS_CHECK_BLOCK = "is_check_block";
	public static final String PARAM_NAME_DM_ID = "dm_id";
	public static final String PARAM_NAME_IS_COMPLETE = "is_complete";
	public static final String PARAM_NAME_CELLID = "cell_id";
	
	private Map<String, Object> paramMap = new HashMap<String, Object>();
	
	@Override
    public Map getParameterMap() {
		return paramMap;
    }

	@Override
    public String getParameter(String name) {
		Object value = paramMap.get(name);
		if(null == value) {
			return null;
		}
	    // Stored objects come back as their String.valueOf text, so a Long 5 reads as "5".
	    return String.valueOf(value);
    }
	
	public void setParam(String key, Object value) {
		paramMap.put(key, value);
	}
	
	@Override
    public String getRequestURI() {
	    return "/mock/dm/quota_send_batch";
	}
	
}
