/*
 * Validates string message type names through MsgTypeDefinitionService, turns them into integer
 * type IDs, and stores or reads messages through MsgListDao. The DAO, the type service and the id
 * factory are injected through setters, and every method depends on them. Each public method wraps
 * its work in a try block. On an exception it logs, then returns false or an empty collection, so
 * callers never receive null or an exception from here.
 */
package cn.galvevio.msg_center.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.msg_center.dao.MsgListDao;
import cn.galvevio.msg_center.model.Message;
import cn.galvevio.msg_center.service.MsgListService;
import cn.galvevio.msg_center.service.MsgTypeDefinitionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息和消息列表相关的服务类 提供如:设置消息,获取消息列表
 */
public class MsgListServiceImpl implements MsgListService {

	@Override
	public boolean saveMsg(long uid, long fromuid, String type, String content) {
		// The type is checked before an id is drawn, so an illegal type writes nothing and uses up
		// no id.
		try {
			// 校验类型
			if (!this.msgTypeDefinitionService.isLegalType(type)) {
				ApiLogger.warn(new StringBuilder()
						.append("MsgListServiceImpl saveMsg,  illegal type. uid:")
						.append(uid).append(", fromuid:").append(fromuid)
						.append(", type:").append(type).append(", remark:")
						.append(content));
				return false;
			}
			// 生成Message
			Message msg = new Message();
			// The id comes from the injected factory, and createTime is the current wall-clock
			// time in epoch milliseconds.
			msg.id = this.uuidFactory.nextId();
			msg.uid = uid;
			msg.fromUid = fromuid;
			// The name-to-ID lookup runs only after isLegalType has accepted the name.
			msg.typeID = this.msgTypeDefinitionService.getTypeIDByName(type);
			msg.createTime = new Date().getTime();
			msg.remark = content;
			// 保存消息
			boolean ret = this.msgListDao.saveNewMsg(msg);
			// A false from the DAO is logged and passed through. Callers get the same false for an
			// illegal type, a failed write or an exception.
			if (false == ret) {
				ApiLogger
						.warn(new StringBuilder(128)
								.append("MsgListServiceImpl saveMsg fail: uid:")
								.append(msg.getUid()).append(", fromuid:")
								.append(msg.getFromUid()).append(", type:")
								.append(type).append(", remark:")
								.append(msg.getRemark()));
			}
			return ret;
		} catch (Exception e) {
			ApiLogger.error(new StringBuilder()
					.append("MsgListServiceImpl saveMsg error. uid:").append(uid)
					.append(", fromuid:").append(fromuid).append(", type:")
					.append(type).append(", remark:").append(content), e);
		}
		// Reached only when the try block threw.
		return false;
	}

	@Override
	public List<Message> getMsgList(long uid, String type) {
		try {
			List<Message> retMsgs = new ArrayList<Message>();
			// An illegal type gives an empty mutable list rather than null.
			if (!this.msgTypeDefinitionService.isLegalType(type)) {
				ApiLogger.warn(new StringBuilder()
						.append("MsgListServiceImpl getMsgList,  illegal type. uid:")
						.append(uid).append(", type:").append(type));
				return retMsgs;
			}
			int typeID = this.msgTypeDefinitionService.getTypeIDByName(type);
			// The DAO's list is returned as is, without copying or filtering.
			retMsgs = this.msgListDao.getMsgsByType(uid, typeID);
			return retMsgs;
		} catch (Exception e) {
			ApiLogger.error(new StringBuilder()
					.append("MsgListServiceImpl getMsgList error. uid:")
					.append(uid).append(", type:").append(type), e);
		}
		return new ArrayList<Message>();
	}

	@Override
	public Map<String, List<Message>> getMsgList(long uid, List<String> types) {
		try {
			Map<String, List<Message>> ret = new HashMap<String, List<Message>>();
			// A null or empty request means every type the definition service reports as
			// supported.
			if (null == types || types.isEmpty()) {
				types = this.msgTypeDefinitionService.getAllSupportType();
			}
			Map<String, Integer> typeNameAndIDMap = this.msgTypeDefinitionService
					.getTypeIDByName(types);
			// If no requested name resolved to an ID, this returns an empty map and the DAO is
			// never queried.
			if (typeNameAndIDMap.isEmpty()) {
				return ret;
			}
			List<Integer> typeIDs = new ArrayList<Integer>(
					typeNameAndIDMap.values());
			Map<Integer, List<Message>> dbRet = this.msgListDao
					.getMsgsByType(uid, typeIDs);
			// The loop walks the name map, not the DAO result, so every resolved name gets a key.
			// For example, names a→1 and b→2 with a DAO result of {1:[m]} produce {a:[m], b:[]}.
			for (Map.Entry<String, Integer> entry : typeNameAndIDMap.entrySet()) {
				String typeName = entry.getKey();
				// The Integer is unboxed here and reboxed for containsKey and get, so the lookup
				// matches on value.
				int typeID = entry.getValue();
				if (dbRet.containsKey(typeID)) {
					ret.put(typeName, dbRet.get(typeID));
				} else {
					ret.put(typeName, new ArrayList<Message>());
				}
			}
			return ret;
		} catch (Exception e) {
			ApiLogger.error(new StringBuilder()
					.append("MsgListServiceImpl getMsgList error. uid:")
					.append(uid).append(", types:").append(types.toString()), e);
		}
		return new HashMap<String, List<Message>>();
	}

	public void setMsgListDao(MsgListDao msgListDao) {
		this.msgListDao = msgListDao;
	}

	public void setMsgTypeDefinitionService(
			MsgTypeDefinitionService msgTypeDefinitionService) {
		this.msgTypeDefinitionService = msgTypeDefinitionService;
	}

	public void setUuidFactory(UuidFactory uuidFactory) {
		this.uuidFactory = uuidFactory;
	}

	/**
	 * Set by the setters and shared by all calls on this instance.
	 */
	protected MsgListDao msgListDao;
	protected MsgTypeDefinitionService msgTypeDefinitionService;
	private UuidFactory uuidFactory;
}
