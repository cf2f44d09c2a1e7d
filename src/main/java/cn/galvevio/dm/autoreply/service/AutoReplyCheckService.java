/*
 * Declares the auto-reply operations: a keyword check that yields a KeywordCheck, per-user switch,
 * mode and status queries, and storage and lookup of reply history and inbox records using
 * AutoReplyHistory and AutoReplyInbox.
 */
package cn.galvevio.dm.autoreply.service;

import cn.galvevio.dm.autoreply.modules.AutoReplyHistory;
import cn.galvevio.dm.autoreply.modules.AutoReplyInbox;
import cn.galvevio.dm.autoreply.modules.KeywordCheck;

import java.util.List;

public interface AutoReplyCheckService{
		
	
	/**
	 * 关注后自动回复
	 */
	public String getAutoReplyContent(long ownerUid, long senderUid, int otherType, String otherValue, boolean needIds);
	
	/**
	 * The returned KeywordCheck can be passed to AutoReplyHistory.addDmIdList to record its dm ids
	 * in a history.
	 */
	public KeywordCheck autoreplyProcess(long uid,long otherUid,String text, long dmid);
	
	public boolean isFansServiceOpen(long uid);
	
	public int getUserMode(long uid);
	
	public boolean switchToAppMode(long uid);
	
	public boolean getReplySwitcher(long uid);
	
	public boolean getMenuSwitcher(long uid);
	
	public String getUserStatus(long uid);
	
	public List<Long> queryAutoReplyHistory(long uid, long otherUid, int type, long count, long smalllestId);
	
	public boolean addAutoReplyHistory(AutoReplyHistory history); 
	
	public boolean addAutoReplyHistory(AutoReplyHistory history, List<Byte> list);
	
	public boolean isKeywordMatch(long ownerUid,long senderUid,String text,long dmId);
	
	public AutoReplyInbox queryAutoreplyInbox(long uid, int otherType, long count, long smalllestId);
}
