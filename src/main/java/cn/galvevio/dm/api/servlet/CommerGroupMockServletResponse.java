/*
 * Mock servlet response whose result map lets in-process callers read the new message id instead
 * of output.
 */
package cn.galvevio.dm.api.servlet;

import java.util.HashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletResponse;

public class CommerGroupMockServletResponse extends MockHttpServletResponse {
	public Map<String, Object> returnMap = new HashMap<String, Object>();
}
