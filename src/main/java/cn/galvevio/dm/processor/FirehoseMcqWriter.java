/*
 * Publishes direct-message add and delete events to a firehose as protobuf-encoded FirehoseMessage
 * records. Each public method skips messages without a recipient, copies the dm into the api data
 * model, encodes it, and writes it to one of two queues chosen by encoded size. Any exception is
 * logged and swallowed. Both writers must be set before use; the size threshold has a default.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.model.FirehoseMessage;
import cn.galvevio.api.data.model.FirehoseMessagePBUtil;
import cn.galvevio.api.mcq.McqBaseWriter;
import cn.galvevio.dm.model.DirectMessage;

public class FirehoseMcqWriter {

	/**
	 * Size threshold in bytes of the encoded message: strictly smaller messages go to pbMcqWriters
	 * and the rest to pbSpecialMcqWriters, so with the default 3999 bytes takes the normal queue
	 * and 4000 the special one.
	 */
	private int minFirehoseSpecialMsgSize = 4000;
	private McqBaseWriter pbMcqWriters;
	private McqBaseWriter pbSpecialMcqWriters;
	
	
	public void addDirectMessage(DirectMessage dm) {		
		try {
			if (needWrite(dm)) {
				FirehoseMessage firehoseMessage = new FirehoseMessage();
				firehoseMessage.type = "direct_message";
				firehoseMessage.event = "add";
				firehoseMessage.dm = toDataDm(dm);
				writeFirehosePbMsg(firehoseMessage);
			}
		} catch(Exception e) {
			// Logged with the dm and not rethrown, so a firehose failure does not interrupt the
			// caller.
			ApiLogger.error(new StringBuilder(256)
					.append("FirehoseMcqWriter addDirectMessage error, msg=").append(dm.toDBJson())
					, e);
		}
	}
	
	public void deleteDirectMessage(DirectMessage dm) {
		try {
			if (needWrite(dm)) {
				FirehoseMessage firehoseMessage = new FirehoseMessage();
				firehoseMessage.type = "direct_message";
				firehoseMessage.event = "delete";
				firehoseMessage.dm = toDataDm(dm);
				writeFirehosePbMsg(firehoseMessage);
			}
		} catch(Exception e) {
			ApiLogger.error(new StringBuilder(256)
					.append("FirehoseMcqWriter deleteDirectMessage error, msg=").append(dm.toDBJson())
					, e);
		}
	}
	
	/**
	 * The only condition checked is a non-null recipient.
	 */
	private boolean needWrite(DirectMessage dm) {
		if (dm.recipient == null) {
			return false;
		}
		return true;
	}
	
	protected void writeFirehosePbMsg(FirehoseMessage firehoseMessage) {
		if (firehoseMessage == null) {
			return;
		}
		byte[] msg = FirehoseMessagePBUtil.toPB(firehoseMessage);
		if (msg.length < minFirehoseSpecialMsgSize) {
			pbMcqWriters.writeMsg(msg);
		}  else {
			pbSpecialMcqWriters.writeMsg(msg);
		}
	}

	
	/**
	 * Field-by-field copy into the api data model type of the same simple name, hence the fully
	 * qualified names. Fields not listed here are not carried into the firehose message.
	 */
	private cn.galvevio.api.data.model.DirectMessage toDataDm(DirectMessage dm) {
		cn.galvevio.api.data.model.DirectMessage dataDm = new cn.galvevio.api.data.model.DirectMessage();
		dataDm.mid = dm.mid;
		dataDm.recipient = dm.recipient;
		dataDm.sender = dm.sender;
		dataDm.text = dm.text;
		dataDm.created_at = dm.created_at;
		dataDm.status_id = dm.status_id;
		dataDm.dmType = dm.dmType;
		dataDm.att_ids = dm.att_ids;
		dataDm.id = dm.id;
		dataDm.postSource = dm.postSource;
		dataDm.extensions = dm.extensions;
		dataDm.latitude = dm.latitude;
		dataDm.longitude = dm.longitude;
		return dataDm;
	}

	public void setMinFirehoseSpecialMsgSize(int minFirehoseSpecialMsgSize) {
		this.minFirehoseSpecialMsgSize = minFirehoseSpecialMsgSize;
	}

	public void setPbMcqWriters(McqBaseWriter pbMcqWriters) {
		this.pbMcqWriters = pbMcqWriters;
	}

	public void setPbSpecialMcqWriters(McqBaseWriter pbSpecialMcqWriters) {
		this.pbSpecialMcqWriters = pbSpecialMcqWriters;
	}
	
}
