package cn.galvevio.dm.model;

/**
 * 设备实体
 * 
 */
public class WesyncDevice {

	// 设备id GDId
	public String GDId;
	// pc,mobile platform
	public MobileDevicePlatform platform;
	// 在线状态
	public boolean onlineStatus;
}
