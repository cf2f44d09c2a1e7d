/*
 * Turns direct-message operations into queue messages. Each method builds a JSON string, either
 * through MCQMessageParser or by filling a literal template, and hands it to one of several
 * injected McqBaseWriter queues. The queue is chosen by the operation and, for adds, by the
 * large-DM flag. All collaborators are set through setters and must be in place before a method
 * that uses them is called. Add and content paths escape dm.text only for serialization, put the
 * raw text back afterwards, and rethrow runtime errors after logging. Most delete paths catch and
 * log the failure (four of them also write a redo line) and return normally, while
 * deleteDirectMessageAll and deleteDirectMessageWith let queue errors propagate.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.storage.impl.Mid2UUIDStorage;

import java.util.Date;
import java.util.List;

public class DirectMessageMcqWriter implements DirectMessageWriter {

	private Mid2UUIDStorage mid2uuidStorage;
	private MCQMessageParser messageParser;
	private UuidFactory uuidFactory;
	/**
	 * Each McqBaseWriter is a separate queue, chosen per method: newDmWriters or largeDmWriters by
	 * dm.isLargeDm, batchDmsWriters or largeGroupDmWriters by the info.isLargeDm flag inside the
	 * built JSON, apiDmWriters for deletes and forwarded messages, and one dedicated queue each
	 * for commerce group messages and batch notes.
	 */
	private McqBaseWriter dmBatchNoteWriters;
	private McqBaseWriter commerceDmsWriters;
	private McqBaseWriter batchDmsWriters;
	private McqBaseWriter apiDmWriters;
	private McqBaseWriter newDmWriters;
	private McqBaseWriter largeDmWriters;
	private McqBaseWriter largeGroupDmWriters;
	
	
	/**
	 * Delegates with null annotations.
	 */
	@Override
	public DirectMessage addDirectMessage(DirectMessage dm, long uid, String ip) {
		return addDirectMessage(dm, uid, ip, null);
	}


	@Override
	public DirectMessage addDirectMessage(DirectMessage dm, long uid,String ip, String annotations) {
		try {
			// A fresh id is always assigned here, overwriting any id the caller set; mid is its
			// decimal string, so id 12345 gives mid "12345".
			dm.id = uuidFactory.nextId();
			dm.mid = String.valueOf(dm.id);
			dm.created_at = new Date();
			String rawText = dm.text;
			// Text is escaped only for serialization; the raw value saved above is restored after
			// the write so the returned dm carries the caller's text.
			dm.text = Util.toEscChar(dm.text);
			
			// A second nextId() is taken for the parser besides the dm id, so each call consumes
			// two ids from the factory.
			String jsonMsg = this.messageParser.toReadMqUpdateDMJson(dm
					,uuidFactory.nextId()
					, 97, annotations);
			if (!dm.isLargeDm) {
				newDmWriters.writeMsg(jsonMsg);
			} else {
				largeDmWriters.writeMsg(jsonMsg);
			}
			dm.text = rawText;
			
			return dm;
		}
		catch (RuntimeException e) {
			// Logged with the dm, uid and ip, then rethrown so the caller sees the failure.
			ApiLogger.error(new StringBuilder(256)
					.append("DirectMessageMcqWriter addDirectMessage error, msg=").append(dm.toDBJson())
					.append(", uid=").append(uid)
					.append(", ip=").append(ip)
					, e);
			throw e;
		}
		
	}
	
	/**
	 * Content-only variant that delegates with the DM_ONLY_CONTENT process type.
	 */
	public DirectMessage addDirectMessageContent(DirectMessage dm, long uid,
			String ip) {
		return _addDirectMessageContent(dm, uid, ip, McqProcessType.DM_ONLY_CONTENT.value());
	}
	
	private DirectMessage _addDirectMessageContent(DirectMessage dm, long uid,
			String ip, String type) {
		try {
			// Unlike addDirectMessage, a valid id already on the dm is kept and only logged, so a
			// caller can fix the id in advance; only an invalid id is replaced.
			if(UuidHelper.isValidId(dm.id)){
				ApiLogger.info("dm already has msgid : " + dm.id);
			}else{
				dm.id = uuidFactory.nextId();
			}
			dm.mid = String.valueOf(dm.id);
			dm.created_at = new Date();
			String rawText = dm.text;
			dm.text = Util.toEscChar(dm.text);
			
			String jsonMsg = this.messageParser.toReadDMOnlyContentJson(dm
					,uuidFactory.nextId(), type);
			// Routing to the large-group or normal batch queue happens inside writeBatchMessages,
			// based on the JSON's info.isLargeDm flag. Queue errors are swallowed there, so they
			// never reach the catch below.
			writeBatchMessages(jsonMsg);
			dm.text = rawText;
			
			return dm;
		}
		catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
					.append("DirectMessageMcqWriter addDirectMessage error, msg=").append(dm.toDBJson())
					.append(", uid=").append(uid)
					.append(", ip=").append(ip)
					, e);
			throw e;
		}
		
	}
	
	public DirectMessage recoveryAddDirectMessageContent(DirectMessage dm, long uid, String ip) {
		try {
			// Recovery replays an existing message, so a zero or invalid id is rejected instead of
			// generating a new one; the exception is logged by the catch below and rethrown.
			if (dm.id == 0 || !UuidHelper.isValidId(dm.id)) {
				throw new RuntimeException(getClass().getName()+ "; recoveryAddDirectMessageContent() dm.id exception;" + "; dm.id:" + dm.id);
			}
			dm.mid = String.valueOf(dm.id);
			// created_at is derived from the id rather than set to now, so the replayed message
			// keeps its original time.
			dm.created_at = UuidHelper.getDateFromId(dm.id);
			String rawText = dm.text;
			dm.text = Util.toEscChar(dm.text);
			
			String jsonMsg = this.messageParser.toReadDMOnlyContentJson(dm
					,uuidFactory.nextId(), McqProcessType.DM_ONLY_CONTENT.value());
			writeBatchMessages(jsonMsg);
			dm.text = rawText;
			
			return dm;
		}
		catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
					.append("DirectMessageMcqWriter addDirectMessage error, msg=").append(dm.toDBJson())
					.append(", uid=").append(uid)
					.append(", ip=").append(ip)
					, e);
			throw e;
		}
		
	}
	
	
	@Override
	public DirectMessage deleteDirectMessage(DirectMessage dm,
			boolean inbox, String ip) {
		// Built once before the id lookup so the catch block still has a message to log and redo
		// if getMidByUUID fails.
		String jsonMsg = this.messageParser.toReadMqDeleteDMJson(dm, inbox, "6");
		try {
			// The mid comes from the stored mapping for dm.id, and the JSON is rebuilt with it.
			long mid = this.mid2uuidStorage.getMidByUUID(dm.id);
			dm.mid = String.valueOf(mid);
			jsonMsg = this.messageParser.toReadMqDeleteDMJson(dm, inbox, "6");
			writeMsgForApi(jsonMsg);
		}catch (Exception e) {
			ApiLogger.error("directMessageMcqWriter deleteDirectMessage fail :" + jsonMsg, e);
			ApiLogger.logRedo("redo_before_into_mq:" + jsonMsg, e);
		}
		
		return dm;
	}
	@Override
	public void deleteDirectMessages(List<DirectMessage> dms, String ip, long owneruid) {
		String jsonMsg = "";
		try {
			jsonMsg = this.messageParser.toMqBatchDeleteDMJson(dms, owneruid, "96");
			writeMsgForApi(jsonMsg);
		}catch (Exception e) {
			ApiLogger.error("directMessageMcqWriter deleteDirectMessages fail :" + jsonMsg, e);
			ApiLogger.logRedo("redo_before_into_mq:" + jsonMsg, e);
		}
	}

	@Override
	public DirectMessage deletePubMessage(DirectMessage dm, boolean inbox, String ip) {
		String jsonMsg = this.messageParser.toReadMqDeleteDMJson(dm, inbox, "232");
		try {
			// Unlike deleteDirectMessage, mid here is simply the id as a string, with no storage
			// lookup.
			dm.mid = String.valueOf(dm.id);
			jsonMsg = this.messageParser.toReadMqDeleteDMJson(dm, inbox, "232");
			writeMsgForApi(jsonMsg);
		}catch (Exception e) {
			ApiLogger.error("directMessageMcqWriter deletePubMessage fail :" + jsonMsg, e);
			ApiLogger.logRedo("redo_before_into_mq:" + jsonMsg, e);
		}
		
		return dm;
	}

	@Override
	public boolean deletePubMessages(List<DirectMessage> dms, String ip, long owneruid) {
		String jsonMsg = "";
		boolean r = true;
		try {
			jsonMsg = this.messageParser.toMqBatchDeleteDMJson(dms, owneruid, "264");
			writeMsgForApi(jsonMsg);
		}catch (Exception e) {
			ApiLogger.error("directMessageMcqWriter deleteDirectMessages fail :" + jsonMsg, e);
			ApiLogger.logRedo("redo_before_into_mq:" + jsonMsg, e);
			// The result turns false only when building or writing the batch message threw.
			r = false;
		}
		return r;
	}

	@Override
	public boolean deletePubMessageAll(long ownerUid) {
		try {
		    // Uses the same JsonBuilder pattern as deletePubMessagesWith: append fields, flip(),
		    // then toString(). Any exception yields false after a warning.
		    JsonBuilder delWithJson = new JsonBuilder();
			delWithJson.append("type", McqProcessType.DEL_ALL_PUB_DM.value());
			delWithJson.append("owneruid", ownerUid);
			String ret = delWithJson.flip().toString();
			writeMsgForApi(ret);
			return true;
		} catch (Exception e) {
			ApiLogger.warn("deletePubMessageAll write to mcq failed, ownerUid=" + ownerUid);
			return false;
		}
	}

	@Override
	public boolean deleteDirectMessageAll(long uid) {
		// The uid is substituted into a literal template. writeMsgForApi has no catch, so queue
		// errors propagate, and true is returned only when the write did not throw.
		String message = "{\"type\":\"19\",\"owneruid\":$owneruid$}".replace("$owneruid$", String.valueOf(uid));
		writeMsgForApi(message);
		return true;
	}
	
	@Override
	public boolean deleteDirectMessageWith(long ownerUid, long otherUid, String ip) {
		String message = ("{\"type\":\"9\",\"owneruid\":$owneruid$," +
				"\"otheruid\":$otheruid$,\"ip\":\"$ip$\",\"ctime\":$ctime$}").replace("$owneruid$", String.valueOf(ownerUid));
		message = message.replace("$otheruid$", String.valueOf(otherUid));
		// ip is inserted verbatim between quotes; String.replace throws NullPointerException for a
		// null replacement, so ip must be non-null.
		message = message.replace("$ip$", ip);
		// ctime is in whole seconds: current milliseconds divided by 1000, so 5999 ms gives 5.
		message = message.replace("$ctime$", String.valueOf((new Date().getTime()/1000)));
		writeMsgForApi(message);
		return true;
	}
	
	

	
	@Override
	public void writeWeiboImDm(DirectMessage dm,String ip) {
		String rawText = dm.text;
		try {
			// An id is generated only when the dm has no valid one, and mid is set only in that
			// case, so a dm arriving with a valid id keeps whatever mid it already had.
			if(!UuidHelper.isValidId(dm.id)){
				long nextId = uuidFactory.nextId();
				dm.id = nextId;
				dm.mid = String.valueOf(dm.id);				
			}
			dm.text = Util.toEscChar(dm.text);			
			// Here the dm's own id is passed to the parser, unlike addDirectMessage, which passes
			// a second fresh id.
			String jsonMsg = this.messageParser.toReadMqUpdateDMJson(dm
			                     ,dm.id, 99);
			writeMsgForApi(jsonMsg);
			dm.text = rawText;
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
			.append("DirectMessageMcqWriter writeWeiboImDm error, msg=").append(dm.toDBJson())
			.append(", ip=").append(ip)
			, e);
			// Text is restored on the failure path too before rethrowing.
			dm.text = rawText;
			throw e;
		}
	}

	/**
	 * Passes an already formed message straight to the api queue without parsing; failures are
	 * logged and rethrown.
	 */
	public void forwardMsgFromWebim(String msg) {
		try {
			writeMsgForApi(msg);
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
			.append("DirectMessageMcqWriter forwardMsgFromWebim error, msg=").append(msg)
			, e);
			throw e;
		}
	}
	
	/**
	 * Parses the JSON only to read info.isLargeDm for routing. Any exception, from parsing or from
	 * the queue, is logged and swallowed, so callers get no write failure from here.
	 */
	protected void writeBatchMessages(String msg) {
		try {
			JsonWrapper json = new JsonWrapper(msg);
			if (json.getNode("info").getBoolean("isLargeDm")) {
				largeGroupDmWriters.writeMsg(msg);
			} else {
				batchDmsWriters.writeMsg(msg);
			}
		} catch(Exception e) {
			ApiLogger.error("write batch dms error ", e);
		}
	}
	
	/**
	 * Same swallow-and-log rule as writeBatchMessages, for the single commerce queue.
	 */
	protected void writeCommerceGroupMessages(String msg) {
		try {
			commerceDmsWriters.writeMsg(msg);
		} catch(Exception e) {
			ApiLogger.error("write commerce group dms error ", e);
		}
	}
	
	/**
	 * No catch here: each caller decides whether a failed write is logged, redone or propagated.
	 */
	protected void writeMsgForApi(String msg){
		apiDmWriters.writeMsg(msg);
	}
	
	/**
	 * Uses the same batch routing as content messages; only runtime errors from building the JSON
	 * reach the rethrow, since writeBatchMessages swallows queue errors.
	 */
	public void addDMRelationAndContact(DirectMessage dm, Long receiverUid, DmBoxType receiverBoxType, DmBoxType senderBoxType) {
		try {
			String jsonMsg = this.messageParser.toReadDmRelationAndContactJson(dm, receiverUid, receiverBoxType.value(), senderBoxType.value(), 
					McqProcessType.DM_RELATION_AND_CONTACT.value());
			writeBatchMessages(jsonMsg);
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
			.append("DirectMessageMcqWriter addDMRelationAndContact error, msg=").append(dm.toDBJson())
			.append(", receiverUid=").append(receiverUid)
			.append(", recievierBoxType=").append(receiverBoxType.value())
			, e);
			throw e;
		}
	}
	
	/**
	 * Mirrors deletePubMessageAll with an extra fromuid field: false if building or writing
	 * throws, true otherwise.
	 */
	@Override
	public boolean deletePubMessagesWith(long fromUid,long ownerUid, String ip) {
		try {
			JsonBuilder delWithJson = new JsonBuilder();
			delWithJson.append("type", "280");
			delWithJson.append("owneruid", ownerUid);
			delWithJson.append("fromuid", fromUid);
			String ret = delWithJson.flip().toString();
			writeMsgForApi(ret);
			return true;
		} catch (Exception e) {
			ApiLogger.warn("deletePubMessagesWith write to mcq failed, ownerUid=" + ownerUid + " fromUid=" + fromUid);
			return false;
		}
	}
	
	/**
	 * Writes through writeCommerceGroupMessages, which swallows queue errors, so only parser
	 * runtime errors reach the rethrow below.
	 */
	public void publicCommerceGroupDm(DirectMessage dm, String receiverIds, DmBoxType receiverBoxType, 
			String jdbcKey, String logicDbName, String pushText) {
		try {
			String jsonMsg = this.messageParser.toPublicCommerceDmJson(dm, receiverIds, receiverBoxType, jdbcKey, logicDbName, pushText);
			writeCommerceGroupMessages(jsonMsg);
		} catch (RuntimeException e) {
			ApiLogger.error(new StringBuilder(256)
			.append(this.getClass().getName() + " publicCommerceGroupDm error, msg=").append(dm.toDBJson())
			.append(", receiverUids=").append(receiverIds)
			.append(", recievierBoxType=").append(receiverBoxType.value())
			.append(", jdbcKey").append(jdbcKey)
			.append(", logicDbName").append(logicDbName)
			, e);
			throw e;
		}
	}
	
	public void addDmBatchNote(DirectMessage dm, List<Long> dmBoxUids, List<Long> pubBoxUids) {
		try {
			String dmBatchNoteMsg = this.messageParser.toReadDMBatchNoteJson(dm, dmBoxUids, pubBoxUids);
			// The batch-note queue is optional: when it was never set, the note is dropped with a
			// warning instead of failing.
			if(dmBatchNoteWriters != null){
				dmBatchNoteWriters.writeMsg(dmBatchNoteMsg);
			}else{
				ApiLogger.warn("directMessageWrite dmBatchMcqWriter is null");
			}
			
		} catch (Exception e) {
			// Errors are logged with the two list sizes and swallowed.
			ApiLogger.error(new StringBuilder(256)
			.append("DirectMessageMcqWriter addDmBatchNote error, msg=").append(dm.toDBJson())
			.append(", dmBoxCount=").append(dmBoxUids.size())
			.append(", pubBoxSize=").append(pubBoxUids.size())
			, e);
		}
	}
	
	@Override
	public void deleteDirectMessageFriends(long owneruid, long[] otheruids, String appKey) {
		// Logged on failure but, unlike the other single and batch deletes, no redo line is
		// written.
		String jsonMsg = "";
		try {
			jsonMsg = this.messageParser.toBatchDeleteDMFriendsJson(owneruid, otheruids, appKey);
			writeMsgForApi(jsonMsg);
		}catch (Exception e) {
			ApiLogger.error("directMessageMcqWriter deleteDirectMessageFriends fail :" + jsonMsg, e);
		}
	}
	
	/**
	 * Injection setters. Every writer a method uses must be set before that method runs, except
	 * dmBatchNoteWriters, which addDmBatchNote checks for null.
	 */
	public void setMid2uuidStorage(Mid2UUIDStorage mid2uuidStorage) {
		this.mid2uuidStorage = mid2uuidStorage;
	}

	public void setMessageParser(MCQMessageParser messageParser) {
		this.messageParser = messageParser;
	}
	public void setUuidFactory(UuidFactory uuidFactory) {
		this.uuidFactory = uuidFactory;
	}
	public void setCommerceDmsWriters(McqBaseWriter commerceDmsWriters) {
		this.commerceDmsWriters = commerceDmsWriters;
	}
	public void setDmBatchNoteWriters(McqBaseWriter dmBatchNoteWriters) {
		this.dmBatchNoteWriters = dmBatchNoteWriters;
	}
	public void setApiDmWriters(McqBaseWriter apiDmWriters) {
		this.apiDmWriters = apiDmWriters;
	}
	public void setNewDmWriters(McqBaseWriter newDmWriters) {
		this.newDmWriters = newDmWriters;
	}
	public void setBatchDmsWriters(McqBaseWriter batchDmsWriters) {
		this.batchDmsWriters = batchDmsWriters;
	}
	public void setLargeDmWriters(McqBaseWriter largeDmWriters) {
		this.largeDmWriters = largeDmWriters;
	}
	public void setLargeGroupDmWriters(McqBaseWriter largeGroupDmWriters) {
		this.largeGroupDmWriters = largeGroupDmWriters;
	}

}
