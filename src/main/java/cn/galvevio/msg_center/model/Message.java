/*
 * Plain holder for one stored notification. Fields are public, and the getters read them back.
 * MsgListServiceImpl.saveMsg fills the fields directly after calling the no-argument constructor.
 */
package cn.galvevio.msg_center.model;

public class Message {
	public Message() {
	};

	/**
	 * Argument order is id, recipient uid, originator uid, numeric type ID, creation time in
	 * milliseconds, then content. The constructor assigns createTime after remark, but the
	 * argument list has it before.
	 */
	public Message(long id, long uid, long fromuid, int type, long createTime,
			String remark) {
		this.id = id;
		this.uid = uid;
		this.fromUid = fromuid;
		this.typeID = type;
		this.remark = remark;
		this.createTime = createTime;
	}

	public long getId() {
		return id;
	}

	public long getUid() {
		return uid;
	}

	public long getFromUid() {
		return fromUid;
	}

	public int getTypeID() {
		return typeID;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getRemark() {
		return remark;
	}

	public long id; // 消息id
	public long uid; // 被通知人uid
	public long fromUid; // 通知产生人uid
	public int typeID; // 消息类型
	public long createTime; // 消息产生时间
	public String remark; // 消息内容
}
