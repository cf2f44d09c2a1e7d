/*
 * Serializable holder for one reply item: a dm id, rid and cid, an int type code, and text and
 * data strings, read and written through plain getters and setters.
 */
package cn.galvevio.dm.autoreply.modules;

import java.io.Serializable;

public class Content implements Serializable {

	private static final long serialVersionUID = -2661983557321854780L;
	
	public static final int TEXT = 1;
	
	
	private long dmid;
	private long rid;
	private long cid;
	private int type;
	private String text;
	private String data;
	
	public Content(){
	}
	
	/**
	 * dmid is not a parameter and stays zero until setDmid is called, so
	 * AutoReplyHistory.addDmIdList would record zero for an item built only this way.
	 */
	public Content(long rid, long cid, int type, String text, String data){
		this.rid = rid;
		this.cid = cid;
		this.type = type;
		this.text = text;
		this.data = data;
	}
	
	public void setDmid(long dmid){
		this.dmid = dmid;
	}
	
	public void setRid(long rid){
		this.rid = rid;
	}
	
	public void setCid(long cid){
		this.cid = cid;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setData(String data){
		this.data = data;
	}
	
	public long getDmid(){
		return dmid;
	}	
	
	public long getRid(){
		return rid;
	}
	
	public long getCid(){
		return cid;
	}
	
	public int getType(){
		return type;
	}
	
	public String getText(){
		return text;
	}
	
	public String getData(){
		return data;
	}
}
