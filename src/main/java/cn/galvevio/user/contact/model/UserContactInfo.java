/*
 * Holds per-account contact summary figures: a source code, a phone-number count, a user count and
 * a time. telCount is written under the key "count" and uidCount under "user_count", and both
 * parse methods read the same keys back. parse(String) tolerates null or malformed text by
 * returning null and logging, and it falls back to the current time. parse(JsonWrapper) does
 * neither and falls back to null for the time.
 */
package cn.galvevio.user.contact.model;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;

import java.util.Date;

public class UserContactInfo {

	private long uid;
	private int telCount;
	private int source;
	private int uidCount;
	private Date time;
	
	public UserContactInfo() {
		
	}
	
	/**
	 * The counts come before source in this signature, for example (1111L, 4, 2, 4, now) sets
	 * telCount 4, uidCount 2 and source 4.
	 */
	public UserContactInfo(long uid, int telCount, int uidCount, int source, Date time) {
		this.uid = uid;
		this.telCount = telCount;
		this.uidCount = uidCount;
		this.source = source;
		this.time = time;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public int getTelCount() {
		return telCount;
	}

	public void setTelCount(int telCount) {
		this.telCount = telCount;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setUidCount(int uidCount) {
		this.uidCount = uidCount;
	}

	public int getUidCount() {
		return uidCount;
	}

	public String toJson() {
		return toJson(false);
	}
	
	/**
	 * Passing true drops only the uid key. The no-argument toJson passes false, so it includes
	 * uid.
	 */
	public String toJson(boolean trimUid) {
		JsonBuilder jb = new JsonBuilder();
		if (!trimUid) {
			jb.append("uid", this.uid);
		}
		jb.append("source", this.source);
		jb.append("count", this.telCount);
		jb.append("user_count", this.uidCount);		
		jb.append("time", ApiUtil.formatDate(this.time, ""));
		jb.flip();
		return jb.toString();
	}
	
	/**
	 * Writes the same fields as toJson(false), but it returns the builder instead of a string so
	 * that UserContactBatchProcessModel can nest it under "info".
	 */
	public JsonBuilder toJsonBuilder() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", this.uid);
		jb.append("source", this.source);
		jb.append("count", this.telCount);
		jb.append("user_count", this.uidCount);		
		jb.append("time", ApiUtil.formatDate(this.time, ""));
		jb.flip();
		return jb;
	}
	
	public static UserContactInfo parse(String msg) {
		if (msg == null) {
			return null;
		}
		JsonWrapper wrapper  = null;
		try {
			wrapper = new JsonWrapper(msg);
		} catch (Exception e) {
			// Malformed text is logged and yields null instead of an exception, unlike the batch
			// model's constructor, which throws.
			ApiLogger.error("UserContactInfo parse error", e);
			return null;
		}
		UserContactInfo userContactInfo = new UserContactInfo();
		userContactInfo.setUid(wrapper.getLong("uid"));
		userContactInfo.setSource(wrapper.getInt("source"));
		userContactInfo.setTelCount(wrapper.getInt("count"));
		userContactInfo.setUidCount(wrapper.getInt("user_count"));
		userContactInfo.setTime(ApiUtil.parseDate(wrapper.get("time"), new Date()));
		return userContactInfo;
	}
	
	/**
	 * Expects a non-null wrapper, since wrapper.getLong on null throws NullPointerException.
	 */
	public static UserContactInfo parse(JsonWrapper wrapper) {
		UserContactInfo userContactInfo = new UserContactInfo();
		userContactInfo.setUid(wrapper.getLong("uid"));
		userContactInfo.setSource(wrapper.getInt("source"));
		userContactInfo.setTelCount(wrapper.getInt("count"));
		userContactInfo.setUidCount(wrapper.getInt("user_count"));
		userContactInfo.setTime(ApiUtil.parseDate(wrapper.get("time"),null));
		return userContactInfo;
	}
}
