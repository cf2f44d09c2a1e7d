/*
 * Holds one contact entry, which pairs a phone-number string with a numeric account id and a
 * timestamp, and can also carry a SinaUser object and a previous id. toJson writes only tel, uid
 * and time, so user and oldWeiboUid never reach the JSON. UserContactBatchProcessModel writes each
 * list entry with these same three keys.
 */
package cn.galvevio.user.contact.model;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;

import java.util.Date;

public class UserContact {

	private String tel;

	private long weiboUid;
	
	private Date time;
	
	private SinaUser user;
	
	/**
	 * Set by no constructor, so it stays 0 unless setOldWeiboUid is called.
	 */
	private long oldWeiboUid;

	public UserContact() {
	}

	public UserContact(String tel, long weiboUid) {
		this.tel = tel;
		this.weiboUid = weiboUid;
	}

	public UserContact(String tel, long weiboUid, Date time) {
		this.tel = tel;
		this.weiboUid = weiboUid;
		this.time = time;
	}

	public UserContact(String tel, long weiboUid, SinaUser user, Date time) {
		this.tel = tel;
		this.weiboUid = weiboUid;
		this.time = time;
		this.user = user;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public long getWeiboUid() {
		return weiboUid;
	}

	public void setWeiboUid(long weiboUid) {
		this.weiboUid = weiboUid;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public SinaUser getUser() {
		return user;
	}

	public void setUser(SinaUser user) {
		this.user = user;
	}

	public long getOldWeiboUid() {
		return oldWeiboUid;
	}

	public void setOldWeiboUid(long oldWeiboUid) {
		this.oldWeiboUid = oldWeiboUid;
	}
	
	public String toJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("tel", this.tel);
		jb.append("uid", this.weiboUid);
		// The time is formatted through ApiUtil.formatDate. The batch model reads it back with
		// ApiUtil.parseDate, so the two must agree on the format for a contact to survive a round
		// trip.
		jb.append("time", ApiUtil.formatDate(this.time, ""));
		jb.flip();
		return jb.toString();
	}
}
