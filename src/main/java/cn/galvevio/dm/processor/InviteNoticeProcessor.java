/*
 * Consumes queue messages for app notices and invites, dispatched on the JSON type field. Replace
 * and update messages are logged, handed to replaceInvite or updateInvite, and return at once;
 * unknown types are warned about and dropped. Notices and invites continue: an invite with
 * source_type 1 and an invite_type that MsgTypeDefinitionService accepts is saved per recipient
 * into the message center. Everything else goes to oneToNHandle. All exceptions are logged and
 * swallowed.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.msg_center.service.MsgListService;
import cn.galvevio.msg_center.service.MsgTypeDefinitionService;

public class InviteNoticeProcessor extends DMAbstractMcqProcessor {

	protected MsgListService msgListService;
	protected MsgTypeDefinitionService msgTypeDefinitionService;
	@SuppressWarnings("deprecation")
	@Override
	public void handleMsq(String dmMsg) {
		try {
			// Timing covers only the notice and invite paths; replace and update return before the
			// check below.
			long start = System.currentTimeMillis();
			JsonWrapper msg = new JsonWrapper(dmMsg);
			String type = msg.get("type");
			
			//日志记录
			if(McqProcessType.DM_APP_NOTICE.value().equals(type)){
				ApiLogger.info("[notice_recv] [dmmq " + getReadKey()+"]:" + dmMsg);				
			}else if(McqProcessType.DM_INVITE.value().equals(type)){
				ApiLogger.info("[invite_recv] [dmmq " + getReadKey()+"]:" + dmMsg);				
			}else if(McqProcessType.DM_INVITE_REPLACE.value().equals(type)){
				ApiLogger.info("[invite_replace_recv] [dmmq " + getReadKey()+"]:" + dmMsg);
        		replaceInvite(msg);
				return;
			}else if (McqProcessType.DM_INVITE_UPDATE.value().equals(type)) {
				ApiLogger.info("[invite_update_recv] [dmmq " + getReadKey()+"]:" + dmMsg);
				updateInvite(msg);
				return;
			}else {
				ApiLogger.warn("InviteNoticeProcessor receives type error!! " + dmMsg); 
				return;
			}
			
			// 记录应用transfer消息
			int source_type = msg.getInt("source_type");
			// Only invites qualify for the message center; an app notice with source_type 1 still
			// goes to oneToNHandle.
			if (source_type == 1 && McqProcessType.DM_INVITE.value().equals(type)
					&& msgTypeDefinitionService.isLegalType(msg.get("invite_type"))) {
				ApiLogger.info("Message: " + dmMsg + " not transfered by direct_message");
				saveAppNoticeIntoMsgCenter(type, msg);
			} else {
				oneToNHandle(type, msg);
			}
			
			long end = System.currentTimeMillis();
			// Calls taking more than 400 ms, such as 401, are warned as slow; exactly 400 is not.
			if (end - start > 400){
				ApiLogger.warn(new StringBuilder(50).append("InviteNoticeProcessor process slow,type=").append(type).append(",cost=").append(end - start));
			}
			
		} catch (Exception e) {
			// Logged with the raw message and not rethrown.
			ApiLogger.error(new StringBuilder(256).append("InviteNotice process error! msg:").append(dmMsg), e);
		}
	}

	/**
	 * 保存邀请消息到消息中心
	 */
	private void saveAppNoticeIntoMsgCenter(String type, JsonWrapper msg) {
		long[] touids = msg.getLongArr("touids");
		// A missing or empty touids array ends the save with a warning and writes nothing.
		if (touids == null || touids.length == 0) {
			ApiLogger.warn("no touids. json: " + msg);
			return;
		}
		long fromuid = msg.getLong("fromuid");
		String msgType = msg.get("invite_type");
		String content = msg.get("text");
		// Each recipient is saved separately; a failed save is only warned about, and the loop
		// continues with the next recipient.
		for (long touid : touids) {
			boolean ret = msgListService.saveMsg(touid, fromuid, msgType, content);
			if (!ret) {
				ApiLogger.warn("Message save into msg_center fail. fromuid: " + fromuid + ",touid: " + touid
						+ ",msgType: " + msgType + "content: " + content);
			}
		}
	}

	public void setMsgListService(MsgListService msgListService) {
		this.msgListService = msgListService;
	}

	public void setMsgTypeDefinitionService(MsgTypeDefinitionService msgTypeDefinitionService) {
		this.msgTypeDefinitionService = msgTypeDefinitionService;
	}
	
	public static void main(String[] args){
		long a=21474836481L;
		System.out.println(a);
	}
}
