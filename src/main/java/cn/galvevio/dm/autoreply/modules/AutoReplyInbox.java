/*
 * Pairs one user uid with a list of dm ids and converts it to and from JSON under the keys uid and
 * dmIdList, in the same way AutoReplyHistory does for its two uids.
 */
package cn.galvevio.dm.autoreply.modules;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoReplyInbox implements Serializable {

	private static final long serialVersionUID = -1836672043486953918L;

	private long uid;
	/**
	 * Empty by default; the List constructor and setDmIdList store whatever reference they get,
	 * including null, which toJson then writes as an empty array.
	 */
	private List<Long> dmIdList = new ArrayList<Long>();
	
	public AutoReplyInbox(){
	}
	
	public AutoReplyInbox(long uid){
		this.uid = uid;
	}
	
	public AutoReplyInbox(long uid, List<Long> dmIdList){
		this.uid = uid;
		this.dmIdList = dmIdList;
	}
	
	public AutoReplyInbox(long uid,long[] dmIdList){
		this.uid = uid;
		if (dmIdList != null) {
			for (Long dmId : dmIdList) {
				this.dmIdList.add(dmId);
			}			
		}
	}
	
	public AutoReplyInbox(String jsonString){
		parseFromJson(jsonString);
	}
	
	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}
	
	public List<Long> getDmIdList() {
		return dmIdList;
	}
	
	public void setDmIdList(List<Long> reportList) {
		this.dmIdList = reportList;
	}
	
	public String toJson(){
		JsonBuilder builder = new JsonBuilder();
		builder.append("uid", uid);
		if(dmIdList == null)
			builder.appendLongList("dmIdList", new ArrayList<Long>());
		else
			builder.appendLongList("dmIdList", dmIdList); 
		return builder.flip().toString();
	}
	
	public void parseFromJson(String jsonString){
		try{
			JsonWrapper jsonWrapper = new JsonWrapper(jsonString);
			this.uid = jsonWrapper.getLong("uid");
			this.dmIdList = new ArrayList<Long>();
			long[] dmIds = jsonWrapper.getLongArr("dmIdList");
			if (dmIds != null) {
				for (int i = 0; i < dmIds.length; i++) {
					this.dmIdList.add(dmIds[i]);
				}
			}
		}
		catch(Exception e){
			// Failures are only logged; because the list is reset before the array is read, a
			// throw while reading it leaves uid set and the list empty.
			ApiLogger.warn("Fail to convert json String to object[AutoReplyHistory]", e);
		}
	}
}
