/*
 * Turns a QuotaCommerceGroup into a mock servlet request and drives NewsCommerceGroupDmServlet
 * with it. sendBatch2Uids runs the servlet's process and returns the dmid it reports. createDm
 * builds, validates and stores a message's content. Both paths share buildRequest, and the servlet
 * must be set through the setter before either public method is called.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.dm.api.servlet.CommerGroupMockServletResponse;
import cn.galvevio.dm.api.servlet.CommerceGroupMockServletRequest;
import cn.galvevio.dm.api.servlet.NewsCommerceGroupDmServlet;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.QuotaCommerceGroup;
import cn.galvevio.dm.service.CommerceGroupService;

public class CommerceGroupServiceImpl implements CommerceGroupService {

	
	/**
	 * Injected through setNewsCommerceGroupDmServlet; every public method dereferences it.
	 */
	private NewsCommerceGroupDmServlet newsCommerceGroupDmServlet;

	public long sendBatch2Uids(QuotaCommerceGroup qcg) {
		// uidAry must be non-null and non-empty: a null array fails here on .length, and an empty
		// one is rejected before any request is built.
		if(qcg.uidAry.length==0){
			throw new RuntimeException("uidAry paramameter exception; uidAry length is 0");
		}
		
		// 发送Direct Message，获取DMID
		AuthUser user = qcg.authuser;
		CommerceGroupMockServletRequest request = buildRequest(qcg);
		CommerGroupMockServletResponse response = new CommerGroupMockServletResponse();
		newsCommerceGroupDmServlet.process(user, request, response);
		// The reply value is turned into a string before parsing, so a missing "dmid" key becomes
		// "null" and parseLong throws NumberFormatException.
		long dmid = Long.parseLong("" + response.returnMap.get("dmid"));
		
		return dmid;
	}
	
	private CommerceGroupMockServletRequest buildRequest(QuotaCommerceGroup qcg) {
		CommerceGroupMockServletRequest request = new CommerceGroupMockServletRequest();
		if (qcg.uidAry != null) {
			StringBuilder sb = new StringBuilder();
			for (long uid : qcg.uidAry) {
				// Every uid is followed by a comma, so the ids 5 and 7 give "5,7," with a trailing
				// separator.
				sb.append(uid).append(",");
			}
			request.setParam("uids", sb.toString());
		} 
		// is_check_block is sent only when it is false; otherwise the parameter is left out of the
		// request.
		if (!qcg.isCheckBlock){
			request.setParam("is_check_block", false);
		}
		request.setParam("is_complete", qcg.isComplete);
		request.setParam("cell_id", qcg.cellUid);
		request.setParam("type", qcg.type);
		request.setParam("status_id", qcg.statusId);
		request.setParam("dm_type", qcg.dm_type);
		request.setParam("data", qcg.data);
		request.setParam("annotations", qcg.annotations);
		if(qcg.pushText != null){
			request.setParam("push_text", qcg.pushText);
		}
		// The match ignores case, so "Articles" also adds media_type.
		if ("articles".equalsIgnoreCase(qcg.dm_type)){
			request.setParam("media_type", 2);
		}
		// A dmId of 0 means no existing id, and dm_id is then left out of the request.
		if (qcg.dmId != 0){
			request.setParam("dm_id", qcg.dmId);
		}
		return request;
	}
	
	public DirectMessage createDm(QuotaCommerceGroup qcg){
		StringBuilder timeHolder = new StringBuilder();
		AuthUser user = qcg.authuser;
		CommerceGroupMockServletRequest request = buildRequest(qcg);
		// The same timeHolder is handed to validDm, so whatever buildDm records in it is shared
		// between the two calls.
		DirectMessage dm = newsCommerceGroupDmServlet.buildDm(user, request, timeHolder);
		newsCommerceGroupDmServlet.validDm(dm, user, request, timeHolder);
		// The box types are set before addDirectMessageContent reads the message, with content
		// marked BOTH and sender and receiver marked NONE.
		dm.receiver_box_type = DmBoxType.NONE.value();
		dm.sender_box_type = DmBoxType.NONE.value();
		dm.content_box_type = DmBoxType.BOTH.value();
		dm = newsCommerceGroupDmServlet.addDirectMessageContent(dm, user);
		// The reset is applied to the message returned by addDirectMessageContent, which is the
		// one handed back to the caller.
		dm.content_box_type = DmBoxType.NONE.value();
		return dm;
	}

	public void setNewsCommerceGroupDmServlet(NewsCommerceGroupDmServlet newsCommerceGroupDmServlet) {
		this.newsCommerceGroupDmServlet = newsCommerceGroupDmServlet;
	}

}
