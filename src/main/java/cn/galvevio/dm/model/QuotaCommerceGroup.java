/*
 * Plain mutable holder of values for one group send, including a uid array and flags; isCheckBlock
 * starts true, isComplete false.
 */
package cn.galvevio.dm.model;

public class QuotaCommerceGroup {

	public AuthUser authuser;
	public String dm_type;
	public long[] uidAry;
	public Long type;
	public Long statusId;
	public String data;
	public String annotations;
	public long dmId;
	public boolean isCheckBlock = true;
	public boolean isComplete = false;
	public long cellUid;
	public String pushText;
	
}
