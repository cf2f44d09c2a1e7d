/*
 * Maps a call origin to a stable integer code and back; valueOf(int) scans every constant and
 * returns OTHER for any unrecognized code.
 */
package cn.galvevio.dm.model;

public enum CallFromType {
	PC (1), MOBILE(2), OTHER(0);

	private final int value;

	private CallFromType(int value) {
		this.value = value;
	}
	
	public int get () {
		return value;
	}
	
	public static CallFromType valueOf (int value) {
		for (CallFromType type : CallFromType.values()) {
			if (value == type.value) {
				return type;
			}
		}
		return OTHER;
	}
}
