/*
 * Declares one check of whether a DirectMessage may be batch-published from an ip and app number;
 * the check may throw DMException.
 */
package cn.galvevio.dm.service;

import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;

import java.util.Map;

public interface GroupApiService {
	boolean canDMBatchPublish(DirectMessage dm, String ip, int appNo, Map<VerifyMiddleParam, Boolean> verifyMiddleParams) throws DMException;
	
}
