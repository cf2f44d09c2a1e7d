/*
 * Converts direct-message events into protobuf DmMsg records and turns serialized records back
 * into JSON strings. Four event families each have a builder, a byte-array wrapper that builds and
 * serializes, a copier from protobuf into a DmMsg object, and a JSON renderer: new message, delete
 * single message, delete conversation and delete all. The builders read a DirectMessage and/or a
 * JSON object. The copiers read only the fields the record marks as present. pbToJsonStr parses
 * bytes and picks the renderer from the record's event_type string. Each builder calls
 * RequestTraceContext.init("dm_single") and then stores the refresh id as request_id. Dates from
 * DirectMessage go through one shared SimpleDateFormat, guarded by synchronizing on it.
 */
package cn.galvevio.dm.util;

import cn.galvevio.api.commons.thead.RequestTraceContext;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.model.DmEventType;
import cn.galvevio.dm.model.DmMsg;
import cn.galvevio.dm.model.DmMsgWrap;

import com.google.protobuf.InvalidProtocolBufferException;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class DmMsgProtoBufUtil {

	/**
	 * Builds the new-message record and serializes it to protobuf wire bytes; the type argument
	 * ends up in the record's type field.
	 */
	public static byte[] newDmToPB(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType, String type){
		return newDmToPbObject(dm, dmJson, dmEventType, type).build().toByteArray();
	}

	/**
	 * Same build-then-serialize step for a single deleted message; the owner uid is taken from
	 * dmJson.
	 */
	public static byte[] deleteDantiaoDmToPB(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		return deleteDantiaoDmToPbObject(dm, dmJson, dmEventType).build().toByteArray();
	}

	public static byte[] deleteDmConversationToPB(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		return deleteDmConversationToPbObject(dm, dmJson, dmEventType).build().toByteArray();
	}

	public static byte[] deleteAllToPB(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		return deleteAllToPbObject(dm, dmJson, dmEventType).build().toByteArray();
	}

	/**
	 * Returns null both for null input and for bytes that fail to parse; only the parse failure is
	 * logged as a warning.
	 */
	public static DmMsgWrap.DmMsg parseFromPB(byte[] bytes){
		if(bytes != null){
			try {
				DmMsgWrap.DmMsg pb = DmMsgWrap.DmMsg.parseFrom(bytes);
				return pb;
			} catch (InvalidProtocolBufferException e) {
				ApiLogger.warn("[DmMsgProtoBufUtil.parseFromPB] unexpected protobuf msg: ", e);
			}
		}
		return null;
	}

	public static String pbToJsonStr(byte[] bytes){

		DmMsgWrap.DmMsg pb = parseFromPB(bytes);
		if(pb == null){
			return null;
		}
		String event_type = null;
		if(pb.hasEventType()){
			event_type = pb.getEventType();
		}

		// A null event_type is passed through as is, so a record without the field relies on how
		// parseKey treats null.
		DmEventType dmEventType = DmEventType.parseKey(event_type);

		// The im/interface and dm/pubdm variants share a renderer because their builders fill the
		// same fields; other and any unmatched value give null.
		switch (dmEventType){
		case new_dm_im:
		case new_dm_interface:
			return pbToNewDmJsonStr(pb);
		case delete_dm_dantiao:
		case delete_pubdm_dantiao:
			return pbToDeleteDantiaoDmJsonStr(pb);
		case delete_dm_conversation:
		case delete_pubdm_conversation:
			return pbToDeleteDmConversationJsonStr(pb);
		case delete_dm_all:
		case delete_pubdm_all:
			return pbToDeleteAllJsonStr(pb);
		case other:
			return null;
		default:
			return null;
		}
	}


	/**
	 * 新私信转为pb
	 * @param dm dm对象
	 * @param dmEventType 事件类型
	 */
	public static DmMsgWrap.DmMsg.Builder newDmToPbObject(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType, String type){

		// Both dm and dmEventType are required; with either one null no builder is created and
		// null is returned.
		if(dm != null && dmEventType != null){
			DmMsgWrap.DmMsg.Builder b = DmMsgWrap.DmMsg.newBuilder();
			b.setBusinessType("dm");
			b.setEventType(dmEventType.name());
			b.setId(dm.id);
			try {
				// DirectMessage holds mid as a string. If it is null or not numeric, the stack
				// trace is printed and the record simply has no mid.
				b.setMid(Long.parseLong(dm.mid));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			b.setContent(dm.text);

			//sender
			if(dm.sender != null){
				b.setSenderId(dm.sender.id);
				b.setSenderName(dm.sender.screen_name);
			}

			//recipient
			if(dm.recipient != null){
				b.setRecipientId(dm.recipient.id);
				b.setRecipientName(dm.recipient.screen_name);
			}

			b.setMediaType(dm.media_type);
			b.setIsLargeDM(dm.isLargeDm);

			if(dm.postSource != null){
				b.setAppid(dm.postSource.id);
			}
			if(dm.created_at != null){
				// Formatted as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone by the shared
				// formatter.
				b.setTime(DmMsgProtoBufUtil.getNormalDate(dm.created_at));
			}
			// The record's ip field is a string, so the numeric ip on the message is turned into
			// text here.
			b.setIp(IpConvert.intToIp(dm.ip));
			b.setDmType(dm.dmType);
			b.setContentBoxType(dm.content_box_type);

			b.setSenderBoxType(dm.sender_box_type);
			b.setReceiverBoxType(dm.receiver_box_type);

			// Attachment ids are written only when the collection is non-empty. They go in as the
			// collection's toString output, one string and not a repeated field.
			if(dm.att_ids !=null && dm.att_ids.size() > 0){
				b.setAttIds(dm.att_ids.toString());
			}
			// Null, empty and whitespace-only extensions are all skipped.
			if(StringUtils.isNotBlank(dm.extensions)){
				b.setExtensions(dm.extensions);
			}

			if(dm.longitude != null){
				b.setLongitude(dm.longitude);
			}
			if(dm.latitude != null){
				b.setLatitude(dm.latitude);
			}

			//status_id
			b.setStatusId(dm.status_id);
			b.setOriImageId(dm.oriImageId);

			b.setType(type);
			// The trace context is initialised before reading the refresh id, so each built record
			// carries the id current at build time.
			RequestTraceContext.init("dm_single");
			b.setRequestId(RequestTraceContext.getRefreshId());
			return b;
		}
		return null;
	}

	/**
	 * Copies each present field into a new DmMsg; absent fields keep whatever default DmMsg gives
	 * them. Returns null only for a null record.
	 */
	public static DmMsg pbToNewDmObject(DmMsgWrap.DmMsg pb){

		if(pb != null){
			DmMsg dmMsg = new DmMsg();
			if(pb.hasBusinessType()){
				dmMsg.business_type = pb.getBusinessType();
			}
			if(pb.hasEventType()){
				dmMsg.event_type = pb.getEventType();
			}

			if(pb.hasId()){
				dmMsg.id = pb.getId();
			}
			if(pb.hasMid()){
				dmMsg.mid = pb.getMid();
			}
			if(pb.hasSenderId()){
				dmMsg.sender_id = pb.getSenderId();
			}
			if(pb.hasSenderName()){
				dmMsg.sender_name = pb.getSenderName();
			}
			if(pb.hasRecipientId()){
				dmMsg.recipient_id = pb.getRecipientId();
			}
			if(pb.hasRecipientName()){
				dmMsg.recipient_name = pb.getRecipientName();
			}
			if(pb.hasContent()){
				dmMsg.content = pb.getContent();
			}
			if(pb.hasMediaType()){
				dmMsg.media_type = pb.getMediaType();
			}
			if(pb.hasIsLargeDM()){
				dmMsg.isLargeDM = pb.getIsLargeDM();
			}
			if(pb.hasAppid()){
				dmMsg.appid= pb.getAppid();
			}

			if(pb.hasTime()){
				dmMsg.time= pb.getTime();
			}

			if(pb.hasIp()){
				dmMsg.ip= pb.getIp();
			}

			if(pb.hasDmType()){
				dmMsg.dm_type= pb.getDmType();
			}

			if(pb.hasContentBoxType()){
				dmMsg.content_box_type= pb.getContentBoxType();
			}
			if(pb.hasSenderBoxType()){
				dmMsg.sender_box_type= pb.getSenderBoxType();
			}
			if(pb.hasReceiverBoxType()){
				dmMsg.receiver_box_type= pb.getReceiverBoxType();
			}

			if(pb.hasRequestId()){
				dmMsg.request_id= pb.getRequestId();
			}
			if(pb.hasOriImageId()){
				dmMsg.oriImageId = pb.getOriImageId();
			}

			if(pb.hasExtensions()){
				dmMsg.extensions = pb.getExtensions();
			}
			if(pb.hasAttIds()){
				dmMsg.att_ids= pb.getAttIds();
			}
			if(pb.hasLatitude()){
				dmMsg.latitude= pb.getLatitude();
			}
			if(pb.hasLongitude()){
				dmMsg.longitude= pb.getLongitude();
			}
			dmMsg.status_id = pb.getStatusId();
			if (pb.hasType()) {
				dmMsg.type = pb.getType();
			}
			return dmMsg;
		}

		return null;
	}

	/**
	 * Output shape is {business_type, event_type, body: {base_info: {...}}}. Every field the
	 * new-message copier can fill is written under base_info.
	 */
	public static String pbToNewDmJsonStr(DmMsgWrap.DmMsg pb){

		DmMsg dmMsg = pbToNewDmObject(pb);
		if(dmMsg != null){
			JSONObject msg = new JSONObject();
			JSONObject body = new JSONObject();
			msg.put("business_type", dmMsg.business_type);
			msg.put("event_type", dmMsg.event_type);

			{
				JSONObject base_info = new JSONObject();
				base_info.put("id", dmMsg.id);
				base_info.put("mid", dmMsg.mid);
				base_info.put("sender_id", dmMsg.sender_id);
				base_info.put("sender_name", dmMsg.sender_name);
				base_info.put("recipient_id", dmMsg.recipient_id);
				base_info.put("recipient_name", dmMsg.recipient_name);
				base_info.put("content", dmMsg.content);
				base_info.put("media_type", dmMsg.media_type);
				base_info.put("isLargeDM", dmMsg.isLargeDM);
				base_info.put("appid", dmMsg.appid);
				base_info.put("time", dmMsg.time);
				base_info.put("ip", dmMsg.ip);
				base_info.put("dm_type", dmMsg.dm_type);
				base_info.put("content_box_type", dmMsg.content_box_type);
				base_info.put("sender_box_type", dmMsg.sender_box_type);
				base_info.put("receiver_box_type", dmMsg.receiver_box_type);

				base_info.put("request_id", dmMsg.request_id);
				base_info.put("oriImageId", dmMsg.oriImageId);
				base_info.put("extensions", dmMsg.extensions);
				base_info.put("att_ids", dmMsg.att_ids);
				base_info.put("latitude", dmMsg.latitude);
				base_info.put("longitude", dmMsg.longitude);
				base_info.put("status_id", dmMsg.status_id);
				base_info.put("type", dmMsg.type);

				body.put("base_info", base_info);
			}

			msg.put("body", body);
			return msg.toString();
		}
		return null;

	}

	//删除单条私信
	public static DmMsgWrap.DmMsg.Builder deleteDantiaoDmToPbObject(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		// dmJson is required here because the owner uid comes from its "owneruid" key. The sender
		// and recipient of dm are dereferenced without null checks.
		if(dm != null && dmJson != null && dmEventType != null){
			DmMsgWrap.DmMsg.Builder b = DmMsgWrap.DmMsg.newBuilder();
			b.setBusinessType("dm");
			b.setEventType(dmEventType.name());
			b.setId(dm.id);
			try {
				b.setMid(Long.parseLong(dm.mid));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			b.setContent(dm.text);
			b.setIp(IpConvert.intToIp(dm.ip));
			// time and pushtime both receive the message's creation time in the same format.
			b.setTime(DmMsgProtoBufUtil.getNormalDate(dm.created_at));

			long owneruid = dmJson.getLong("owneruid");
			long otheruid = 0;
			// The other party is whoever is not the owner. With sender 10 and recipient 20, owner
			// 20 gives other 10 and owner 10 gives other 20. If the owner matches neither, the
			// sender is chosen.
			if(dm.sender.id == owneruid){
				otheruid = dm.recipient.id;
			}else{
				otheruid = dm.sender.id;
			}
			b.setOwneruid(owneruid);
			// Names are resolved by matching the uid against sender first, then recipient, so an
			// unmatched uid gives a null name.
			b.setOwnername(DmMsgProtoBufUtil.getUserName(dm, owneruid));
			b.setOtheruid(otheruid);
			b.setOthername(DmMsgProtoBufUtil.getUserName(dm, otheruid));
			b.setDmType(dm.dmType);
			b.setReceiverBoxType(dm.receiver_box_type);
			// fuid is always the owner's uid on this path.
			b.setFuid(owneruid);

			b.setPushtime(DmMsgProtoBufUtil.getNormalDate(dm.created_at));
			RequestTraceContext.init("dm_single");
			b.setRequestId(RequestTraceContext.getRefreshId());
			return b;
		}
		return null;
	}

	/**
	 * Copies the fields a single-message delete can carry; absent fields keep DmMsg defaults and a
	 * null record gives null.
	 */
	public static DmMsg pbToDeleteDantiaoDmObject(DmMsgWrap.DmMsg pb){
		if(pb != null){
			DmMsg dmMsg = new DmMsg();
			if(pb.hasBusinessType()){
				dmMsg.business_type = pb.getBusinessType();
			}
			if(pb.hasEventType()){
				dmMsg.event_type = pb.getEventType();
			}
			if(pb.hasId()){
				dmMsg.id = pb.getId();
			}
			if(pb.hasMid()){
				dmMsg.mid = pb.getMid();
			}
			if(pb.hasContent()){
				dmMsg.content = pb.getContent();
			}
			if(pb.hasIp()){
				dmMsg.ip = pb.getIp();
			}
			if(pb.hasTime()){
				dmMsg.time = pb.getTime();
			}

			if(pb.hasOwneruid()){
				dmMsg.owneruid = pb.getOwneruid();
			}
			if(pb.hasOwnername()){
				dmMsg.ownername = pb.getOwnername();
			}
			if(pb.hasOtheruid()){
				dmMsg.otheruid = pb.getOtheruid();
			}
			if(pb.hasOthername()){
				dmMsg.othername = pb.getOthername();
			}
			if(pb.hasDmType()){
				dmMsg.dm_type = pb.getDmType();
			}
			if(pb.hasReceiverBoxType()){
				dmMsg.receiver_box_type = pb.getReceiverBoxType();
			}
			if(pb.hasFuid()){
				dmMsg.fuid = pb.getFuid();
			}
			if(pb.hasPushtime()){
				dmMsg.pushtime = pb.getPushtime();
			}
			if(pb.hasRequestId()){
				dmMsg.request_id = pb.getRequestId();
			}
			return dmMsg;
		}
		return null;
	}

	public static String pbToDeleteDantiaoDmJsonStr(DmMsgWrap.DmMsg pb){
		DmMsg dmMsg = pbToDeleteDantiaoDmObject(pb);
		if(dmMsg != null){
			JSONObject msg = new JSONObject();
			JSONObject body = new JSONObject();
			msg.put("business_type", dmMsg.business_type);
			msg.put("event_type", dmMsg.event_type);

			{
				JSONObject base_info = new JSONObject();
				base_info.put("id", dmMsg.id);
				base_info.put("mid", dmMsg.mid);
				base_info.put("content", dmMsg.content);
				base_info.put("ip", dmMsg.ip);
				base_info.put("time", dmMsg.time);
				base_info.put("owneruid", dmMsg.owneruid);
				base_info.put("otheruid", dmMsg.otheruid);
				base_info.put("ownername", dmMsg.ownername);
				base_info.put("othername", dmMsg.othername);
				base_info.put("dm_type", dmMsg.dm_type);
				base_info.put("receiver_box_type", dmMsg.receiver_box_type);
				// fuid is written from owneruid rather than dmMsg.fuid; the builder sets both to
				// the same value.
				base_info.put("fuid", dmMsg.owneruid);
				base_info.put("pushtime", dmMsg.pushtime);
				base_info.put("request_id", dmMsg.request_id);

				body.put("base_info", base_info);
			}

			msg.put("body", body);
			return msg.toString();
		}
		return null;
	}


	//删除私信会话
	public static DmMsgWrap.DmMsg.Builder deleteDmConversationToPbObject(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		// Only dmJson and dmEventType are checked; every value written comes from dmJson or the
		// event type.
		if(dmJson != null && dmEventType != null){
			DmMsgWrap.DmMsg.Builder b = DmMsgWrap.DmMsg.newBuilder();
			b.setBusinessType("dm");
			b.setEventType(dmEventType.name());
			long owneruid = dmJson.getLong("owneruid");
			long otheruid = 0;
			// The other uid is taken from "otheruid" first, then "fromuid", and stays 0 when
			// neither key exists.
			if(dmJson.containsKey("otheruid")){
				otheruid = dmJson.getLong("otheruid");
			}else if(dmJson.containsKey("fromuid")){
				otheruid = dmJson.getLong("fromuid");
			}

			if(dmJson.containsKey("ctime")){
				// ctime is in seconds and Date needs milliseconds, hence the factor of 1000: ctime
				// 5 becomes 5000 ms. pushtime is set only in this branch.
				String time = ConvertUtil.formateDateTime(new Date(dmJson.getLong("ctime")*1000));
				b.setTime( time);
				b.setPushtime(time);
			}else{
				// Without ctime, time becomes the literal text "null" and pushtime is left unset.
				b.setTime( "null");
			}

			// Like time, a missing ip is stored as the text "null", not left absent.
			if(dmJson.containsKey("ip")){
				String ip = dmJson.getString("ip");
				b.setIp(ip);
			}else{
				b.setIp("null");
			}

			b.setOwneruid( owneruid);
			b.setOtheruid( otheruid);
			// The box type follows the event name: delete_pubdm_conversation contains "pub" and
			// gets the PUB value, delete_dm_conversation gets DM.
			b.setReceiverBoxType(dmEventType.name().contains("pub") ? DmBoxType.PUB.value() : DmBoxType.DM.value());

			RequestTraceContext.init("dm_single");
			b.setRequestId(RequestTraceContext.getRefreshId());
			return b;
		}
		return null;
	}

	/**
	 * Same field set as the single-delete copier, so either record shape can pass through it.
	 */
	public static DmMsg pbToDeleteDmConversationObject(DmMsgWrap.DmMsg pb){
		if(pb != null){
			DmMsg dmMsg = new DmMsg();
			if(pb.hasBusinessType()){
				dmMsg.business_type = pb.getBusinessType();
			}
			if(pb.hasEventType()){
				dmMsg.event_type = pb.getEventType();
			}
			if(pb.hasId()){
				dmMsg.id = pb.getId();
			}
			if(pb.hasMid()){
				dmMsg.mid = pb.getMid();
			}
			if(pb.hasContent()){
				dmMsg.content = pb.getContent();
			}
			if(pb.hasIp()){
				dmMsg.ip = pb.getIp();
			}
			if(pb.hasTime()){
				dmMsg.time = pb.getTime();
			}

			if(pb.hasOwneruid()){
				dmMsg.owneruid = pb.getOwneruid();
			}
			if(pb.hasOwnername()){
				dmMsg.ownername = pb.getOwnername();
			}
			if(pb.hasOtheruid()){
				dmMsg.otheruid = pb.getOtheruid();
			}
			if(pb.hasOthername()){
				dmMsg.othername = pb.getOthername();
			}
			if(pb.hasDmType()){
				dmMsg.dm_type = pb.getDmType();
			}
			if(pb.hasReceiverBoxType()){
				dmMsg.receiver_box_type = pb.getReceiverBoxType();
			}
			if(pb.hasFuid()){
				dmMsg.fuid = pb.getFuid();
			}
			if(pb.hasPushtime()){
				dmMsg.pushtime = pb.getPushtime();
			}
			if(pb.hasRequestId()){
				dmMsg.request_id = pb.getRequestId();
			}
			return dmMsg;
		}
		return null;
	}

	public static String pbToDeleteDmConversationJsonStr(DmMsgWrap.DmMsg pb){

		DmMsg dmMsg = pbToDeleteDmConversationObject(pb);
		// Testing pb is equivalent to testing dmMsg here, because the copier returns null only
		// when pb is null.
		if(pb != null){
			JSONObject msg = new JSONObject();
			JSONObject body = new JSONObject();
			msg.put("business_type", dmMsg.business_type);
			msg.put("event_type", dmMsg.event_type);

			{
				JSONObject base_info = new JSONObject();
				base_info.put("ip", dmMsg.ip);
				base_info.put("time", dmMsg.time);
				base_info.put("owneruid", dmMsg.owneruid);
				base_info.put("otheruid", dmMsg.otheruid);
				base_info.put("receiver_box_type", dmMsg.receiver_box_type);
				// pushtime in the JSON repeats dmMsg.time. The builder gives both the same value
				// when ctime is present, and pushtime is unset otherwise.
				base_info.put("pushtime", dmMsg.time);
				base_info.put("request_id", dmMsg.request_id);
				body.put("base_info", base_info);
			}

			msg.put("body", body);
			return msg.toString();
		}
		return null;
	}

	//删除全部私信
	public static DmMsgWrap.DmMsg.Builder deleteAllToPbObject(DirectMessage dm, JSONObject dmJson, DmEventType dmEventType){
		// Only owneruid is read from dmJson. The event time is the moment the record is built, not
		// a time supplied by the caller.
		if(dmJson != null && dmEventType != null){
			DmMsgWrap.DmMsg.Builder b = DmMsgWrap.DmMsg.newBuilder();
			b.setBusinessType("dm");
			b.setEventType(dmEventType.name());
			long owneruid = dmJson.getLong("owneruid");
			String time = ConvertUtil.formateDateTime(new Date(System.currentTimeMillis()));
			b.setTime( time);
			b.setOwneruid( owneruid);

			RequestTraceContext.init("dm_single");
			b.setRequestId(RequestTraceContext.getRefreshId());
			return b;
		}
		return null;
	}

	/**
	 * Only business type, event type, owner uid, time and request id are copied, matching what
	 * deleteAllToPbObject writes.
	 */
	public static DmMsg pbToDeleteAllObject(DmMsgWrap.DmMsg pb){
		if(pb != null){
			DmMsg dmMsg = new DmMsg();
			if(pb.hasBusinessType()){
				dmMsg.business_type = pb.getBusinessType();
			}
			if(pb.hasEventType()){
				dmMsg.event_type = pb.getEventType();
			}
			if(pb.hasOwneruid()){
				dmMsg.owneruid = pb.getOwneruid();
			}
			if(pb.hasTime()){
				dmMsg.time = pb.getTime();
			}

			if(pb.hasRequestId()){
				dmMsg.request_id = pb.getRequestId();
			}
			return dmMsg;
		}
		return null;
	}

	/**
	 * Renders just time, owner uid and request id under base_info, the fields a delete-all record
	 * carries.
	 */
	public static String pbToDeleteAllJsonStr(DmMsgWrap.DmMsg pb){
		DmMsg dmMsg = pbToDeleteAllObject(pb);
		if(pb != null){
			JSONObject msg = new JSONObject();
			JSONObject body = new JSONObject();
			msg.put("business_type", dmMsg.business_type);
			msg.put("event_type", dmMsg.event_type);

			{
				JSONObject base_info = new JSONObject();
				base_info.put("time", dmMsg.time);
				base_info.put("owneruid", dmMsg.owneruid);
				base_info.put("request_id", dmMsg.request_id);
				body.put("base_info", base_info);
			}

			msg.put("body", body);
			return msg.toString();
		}
		return null;
	}


	/* 获取用户名   */
	private static String getUserName(DirectMessage dm, long uid){
		if(dm == null){
			return null;
		}
		if(dm.sender.id == uid) {
			return dm.sender.screen_name;
		} else if (dm.recipient.id == uid) {
			return dm.recipient.screen_name;
		}
		return null;
	}

	private static String getNormalDate(Date date) {

		// SimpleDateFormat keeps mutable state while formatting, so callers sharing the single
		// instance must hold its lock.
		synchronized (simpleDateFormat) {
			return simpleDateFormat.format(date);
		}

	}

	/**
	 * One formatter is shared by all threads; every format call goes through getNormalDate's lock.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
