/*
 * Declares sending a QuotaCommerceGroup batch, which yields a long id, and building a
 * DirectMessage from one.
 */
package cn.galvevio.dm.service;

import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.QuotaCommerceGroup;

public interface CommerceGroupService {
	public long sendBatch2Uids(QuotaCommerceGroup qcg) ;
	public DirectMessage createDm(QuotaCommerceGroup qcg);
}
