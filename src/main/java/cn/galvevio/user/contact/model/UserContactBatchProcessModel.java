/*
 * Carries one batch of contact changes for a single account: contacts to insert, update, re-time
 * and delete, plus optional summary info. It converts the batch to and from a JSON message. The
 * String constructor reads the keys uid, info, insert, update, updateTime and delete, and toJson
 * writes those same keys. Null or empty lists and a null info are left out of the output, so a
 * receiver rebuilding the batch sees those keys absent rather than holding empty arrays.
 */
package cn.galvevio.user.contact.model;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class UserContactBatchProcessModel {
	private long uid;
	private List<UserContact> insertList;
	private List<UserContact> updateList;
	private List<UserContact> deleteList;
	private List<UserContact> updateTimeList;
	private UserContactInfo userContactInfo;
	
	
	
	/**
	 * The parameter order puts updateTimeList before deleteList, which is not the field order, so
	 * callers passing positional nulls must follow this signature.
	 */
	public UserContactBatchProcessModel(long uid,
			List<UserContact> insertList, List<UserContact> updateList,
			List<UserContact> updateTimeList, List<UserContact> deleteList,
			UserContactInfo userContactInfo) {
		super();
		this.uid = uid;
		this.insertList = insertList;
		this.updateList = updateList;
		this.deleteList = deleteList;
		this.updateTimeList = updateTimeList;
		this.userContactInfo = userContactInfo;
	}

	/**
	 * A message that JsonWrapper cannot parse is rethrown wrapped in an unchecked
	 * RuntimeException, so callers get no checked exception to handle.
	 */
	public UserContactBatchProcessModel(String msg) {
		super();
		JsonWrapper wrapper  = null;
		try {
			wrapper = new JsonWrapper(msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		this.uid = wrapper.getLong("uid");
		JsonWrapper info = wrapper.getNode("info");
		// Info is parsed only when the node exists. UserContactInfo.parse(JsonWrapper) has no null
		// check of its own.
		if (info != null) {
			userContactInfo = UserContactInfo.parse(info);
		}
		insertList = this.toList(wrapper.getJsonNode("insert"));
		updateList = this.toList(wrapper.getJsonNode("update"));
		updateTimeList = this.toList(wrapper.getJsonNode("updateTime"));
		deleteList = this.toList(wrapper.getJsonNode("delete"));
	}
	
	public UserContactInfo getUserContactInfo() {
		return userContactInfo;
	}

	public void setUserContactInfo(UserContactInfo userContactInfo) {
		this.userContactInfo = userContactInfo;
	}

	public long getUid() {
		return uid;
	}
	
	public void setUid(long uid) {
		this.uid = uid;
	}
	
	public List<UserContact> getInsertList() {
		return insertList;
	}
	
	public void setInsertList(List<UserContact> insertList) {
		this.insertList = insertList;
	}
	
	public List<UserContact> getUpdateList() {
		return updateList;
	}
	
	public void setUpdateList(List<UserContact> updateList) {
		this.updateList = updateList;
	}
	
	public List<UserContact> getDeleteList() {
		return deleteList;
	}
	
	public void setDeleteList(List<UserContact> deleteList) {
		this.deleteList = deleteList;
	}
	
	public List<UserContact> getUpdateTimeList() {
		return updateTimeList;
	}

	public void setUpdateTimeList(List<UserContact> updateTimeList) {
		this.updateTimeList = updateTimeList;
	}

	/**
	 * For example, main's batch prints uid 1111, an info object and an insert array of two
	 * entries, with no update, updateTime or delete keys because those lists are null.
	 */
	public String toJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("uid", this.uid);
		if (this.userContactInfo != null) {
			jb.append("info", userContactInfo.toJsonBuilder());
		}
		if (insertList != null && !insertList.isEmpty()) {
			jb.appendJsonArr("insert", this.toJsonList(insertList));
		}
		if (updateList != null && !updateList.isEmpty()) {
			jb.appendJsonArr("update", this.toJsonList(updateList));
		}
		if (this.updateTimeList != null && !this.updateTimeList.isEmpty()) {
			jb.appendJsonArr("updateTime", this.toJsonList(this.updateTimeList));
		}
		if (deleteList != null && !deleteList.isEmpty()) {
			jb.appendJsonArr("delete", this.toJsonList(deleteList));
		}
		jb.flip();
		return jb.toString();
	}

	/**
	 * Each contact becomes its own builder with the keys tel, uid and time, the shape
	 * UserContact.toJson also produces. A null element in the list throws NullPointerException at
	 * getTel.
	 */
	private List<JsonBuilder> toJsonList(List<UserContact> list) {
		List<JsonBuilder> jsonList = new ArrayList<JsonBuilder>();
		for (UserContact userContact : list) {
			JsonBuilder insert = new JsonBuilder();
			insert.append("tel", userContact.getTel());
			insert.append("uid", userContact.getWeiboUid());
			insert.append("time", ApiUtil.formatDate(userContact.getTime(), ""));
			insert.flip();
			jsonList.add(insert);
		}			
		return jsonList;
	}
	
	/**
	 * Returns null only when the node is null. An empty array gives an empty list.
	 */
	private List<UserContact> toList(JsonNode node) {
		if (node != null) {
			List<UserContact> list = new ArrayList<UserContact>();
			Iterator<JsonNode> it = node.getElements();
			while (it.hasNext()) {
				JsonNode subNode = it.next();
				UserContact userContact = new UserContact();
				// Every element must carry tel, uid and time. If one is missing, get returns null
				// and the chained call throws NullPointerException, which aborts the whole
				// constructor.
				userContact.setTel(subNode.get("tel").getTextValue());
				userContact.setWeiboUid(subNode.get("uid").getLongValue());
				// A time that cannot be read falls back to null here, whereas
				// UserContactInfo.parse(String) falls back to the current time.
				userContact.setTime(ApiUtil.parseDate(subNode.get("time").getTextValue(), null));
				list.add(userContact);
			}
			return list;
		}
		return null;
	}
	
	/**
	 * Manual check of the serializer. Its contacts are built without a time, so formatDate
	 * receives null for each entry.
	 */
	public static void main(String[] args)throws Exception {
		List<UserContact> insert = new ArrayList<UserContact>();
		UserContact userContact = new UserContact("1111111111111111", 222222L);
		insert.add(userContact);
		
		userContact = new UserContact("22222222222222", 33333L);
		insert.add(userContact);
		UserContactInfo info = new UserContactInfo(1111L, 4, 2, 4, new Date());
		UserContactBatchProcessModel userContactBatchProcessModel = new UserContactBatchProcessModel(1111L, insert, null, null, null, info);
		System.out.println(userContactBatchProcessModel.toJson());
	}

}
