/*
 * Serializable result of a keyword check, carrying flags, a rid and the Content items for a reply;
 * AutoReplyCheckService.autoreplyProcess returns it and AutoReplyHistory.addDmIdList reads its
 * contents to collect dm ids.
 */
package cn.galvevio.dm.autoreply.modules;

import java.io.Serializable;
import java.util.List;

public class KeywordCheck implements Serializable {

	private static final long serialVersionUID = -5971724740147639940L;
	
	private boolean isOpen;
	//文本查询时表示是否命中，增值业务时表示用户图文响应存在
	private boolean isKeyMatch;	
	private long rid;
	private boolean needGroup;
	private boolean action;
	/**
	 * Null after the no-arg constructor until set; addDmIdList checks for null before iterating.
	 */
	private List<Content> contents;
	
	public KeywordCheck(){
	}
	
	/**
	 * The list is kept as the caller's reference, so later changes to it show through getContents.
	 */
	public KeywordCheck(boolean isOpen,boolean isKeyMatch,long rid,boolean needGroup,boolean action,List<Content> contents){
		this.isOpen = isOpen;
		this.isKeyMatch = isKeyMatch;
		this.rid = rid;
		this.needGroup = needGroup;
		this.action = action;
		this.contents = contents;
	}	
	
	public void setContents(List<Content> contents){
		this.contents = contents;
	}
	
	public void setIsOpen(boolean isOpen){
		this.isOpen = isOpen;
	}
	
	public void setIsKeyMatch(boolean isKeyMatch){
		this.isKeyMatch = isKeyMatch;
	}
	
	public void setRid(long rid){
		this.rid = rid;
	}
	
	public void setNeedGroup(boolean needGroup){
		this.needGroup = needGroup;
	}
	
	public void setAction(boolean action){
		this.action = action;
	}
	
	
	public boolean getIsOpen(){
		return isOpen;
	}
	
	public boolean getIsKeyMatch(){
		return isKeyMatch;
	}
	
	public long getRid(){
		return rid;
	}
	
	public List<Content> getContents(){
		return contents;
	}
	
	public boolean getNeedGroup(){
		return needGroup;
	}
	
	public boolean getAction(){
		return action;
	}
}
