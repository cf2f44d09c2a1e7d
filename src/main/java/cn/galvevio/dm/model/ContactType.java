/*
 * Classifies a contact as an ordinary user (1) or a group chat (2); valueOf(int) returns OTHER (0)
 * for any other code.
 */
package cn.galvevio.dm.model;

public enum ContactType { 
	ORDINARY_USER (1), GROUP_CHAT(2), OTHER(0);

	private final int value;

	private ContactType(int value) {
		this.value = value;
	}
	
	public int get () {
		return value;
	}
	
	public static ContactType valueOf (int value) {
		for (ContactType type : ContactType.values()) {
			if (value == type.value) {
				return type;
			}
		}
		return OTHER;
	}
}
