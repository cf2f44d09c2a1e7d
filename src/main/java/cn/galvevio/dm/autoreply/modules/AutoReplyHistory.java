/*
 * Holds the uids of an owner and another user with a list of dm ids, and converts itself to and
 * from JSON under the keys ownerUid, otherUid and dmIdList. addDmIdList appends the dmid of each
 * Content carried by a KeywordCheck, and toJson writes a null list as an empty array.
 */
package cn.galvevio.dm.autoreply.modules;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoReplyHistory implements Serializable {

	private static final long serialVersionUID = 5158602933804989962L;
	
	private long ownerUid;
	
	private long otherUid;
	
	/**
	 * Starts empty, but the List constructor and setDmIdList store the given reference as is,
	 * including null.
	 */
	private List<Long> dmIdList = new ArrayList<Long>();
	
	public AutoReplyHistory(){
	}
	
	public AutoReplyHistory(long ownerUid, long otherUid){
		this.ownerUid = ownerUid;
		this.otherUid = otherUid;
	}
	
	public AutoReplyHistory(long ownerUid, long otherUid, List<Long> dmIdList){
		this.ownerUid = ownerUid;
		this.otherUid = otherUid;
		this.dmIdList = dmIdList;
	}
	
	public AutoReplyHistory(long ownerUid, long otherUid, long[] dmIdList){
		this.ownerUid = ownerUid;
		this.otherUid = otherUid;
		if (dmIdList != null) {
			for (Long dmId : dmIdList) {
				this.dmIdList.add(dmId);
			}			
		}
	}
	
	public AutoReplyHistory(String jsonString){
		// If parsing throws, the warning is logged and any field not yet assigned keeps its
		// default: zero for the uids, the empty list from the initializer.
		parseFromJson(jsonString);
	}
	
	public long getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(long uid) {
		this.ownerUid = uid;
	}

	public long getOtherUid() {
		return otherUid;
	}

	public void setOtherUid(long otherUid) {
		this.otherUid = otherUid;
	}
	
	public List<Long> getDmIdList() {
		return dmIdList;
	}
	
	public void setDmIdList(List<Long> reportList) {
		this.dmIdList = reportList;
	}
	
	/**
	 * Returns without change when report or its contents are null; ids are appended, so calling
	 * twice with the same report records each id twice.
	 */
	public void addDmIdList(KeywordCheck report){
		if(report == null)
			return;
		
		List<Content> contents = report.getContents();
		if(contents != null){
			if(dmIdList == null)
				dmIdList = new ArrayList<Long>();
			
			for(Content content : contents){
				dmIdList.add(content.getDmid());
			}
		}
	}
	
	public String toJson(){
		JsonBuilder builder = new JsonBuilder();
		builder.append("ownerUid", ownerUid).append("otherUid", otherUid);
		if(dmIdList == null)
			builder.appendLongList("dmIdList", new ArrayList<Long>());
		else
			builder.appendLongList("dmIdList", dmIdList); 
		return builder.flip().toString();
	}
	
	public void parseFromJson(String jsonString){
		try{
			JsonWrapper jsonWrapper = new JsonWrapper(jsonString);
			this.ownerUid = jsonWrapper.getLong("ownerUid");
			this.otherUid = jsonWrapper.getLong("otherUid");
			// Replaced rather than merged, so ids already on this object are dropped; a null array
			// leaves it empty.
			this.dmIdList = new ArrayList<Long>();
			long[] dmIds = jsonWrapper.getLongArr("dmIdList");
			if (dmIds != null) {
				for (int i = 0; i < dmIds.length; i++) {
					this.dmIdList.add(dmIds[i]);
				}
			}
		}
		catch(Exception e){
			ApiLogger.warn("Fail to convert json String to object[AutoReplyHistory]", e);
		}
	}
}
