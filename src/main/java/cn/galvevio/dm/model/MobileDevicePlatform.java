package cn.galvevio.dm.model;

public enum MobileDevicePlatform {
	ANDROID, IOS, OTHER;

	/**
	 * IOS and OTHER are never produced by this lookup.
	 */
	public static MobileDevicePlatform valueOf(int appId) {
		// appId is ignored; always ANDROID
		return ANDROID;
	}
}
