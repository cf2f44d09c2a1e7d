/*
 * Plain holder for one message relation between an owner account and another account, carrying its
 * type, creation time and message id, each exposed through a getter and a setter.
 */
package cn.galvevio.dm.model;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class DirectMessageRelation {
	private long owneruid;  // 当前账户
	private long otheruid; // 对方账户
	private int type;  // 类型
	private Date ctime; //创建时间
	private long msgid; //消息 id 
	
	public long getOwneruid() {
		return owneruid;
	}
	public void setOwneruid(long owneruid) {
		this.owneruid = owneruid;
	}
	public long getOtheruid() {
		return otheruid;
	}
	public void setOtheruid(long otheruid) {
		this.otheruid = otheruid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Date getCtime() {
		return ctime;
	}
	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}
	public long getMsgid() {
		return msgid;
	}
	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}
	
	/**
	 * Prints the UTF-8 byte length of a sample string that contains multi-byte characters, then
	 * prints Short.MAX_VALUE (32767).
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String text = "[新浪新闻]韩媒:中国在中朝边境屯兵15万||北京书记与记者聊天:是租房吧||媒体曝光春晚联排节目单";
		byte[] bytes = text.getBytes("utf-8");
		System.out.println(bytes.length);
		
		System.out.println(Short.MAX_VALUE);
	}
}
