/*
 * Logs the given message as an error and ignores the type argument.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;

public class FailoverHandler {

	public void process(String msg, String type) {
		ApiLogger.error("FailoverHandler " + msg);
	}
}
