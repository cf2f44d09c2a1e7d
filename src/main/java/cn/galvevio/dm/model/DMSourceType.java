/*
 * Maps message source codes to constants (FROM_SHAKE 1, FROM_WESYNC 3); valueOf(int) returns OTHER
 * for any unlisted code, including 2.
 */
package cn.galvevio.dm.model;

public enum DMSourceType {
	FROM_WESYNC (3), FROM_SHAKE(1), OTHER(0);

	private final int value;

	private DMSourceType(int value) {
		this.value = value;
	}
	
	public int get () {
		return value;
	}
	
	public static DMSourceType valueOf (int value) {
		for (DMSourceType type : DMSourceType.values()) {
			if (value == type.value) {
				return type;
			}
		}
		return OTHER;
	}
}
