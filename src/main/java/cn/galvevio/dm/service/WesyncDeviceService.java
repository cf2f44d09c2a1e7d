package cn.galvevio.dm.service;

import cn.galvevio.dm.model.WesyncDevice;

import java.util.List;
import java.util.Map;

/**
 * 点点通用户服务
 * 
 * 
 */
public interface WesyncDeviceService {
	/**
	 * 
	 * 根据点点通用户uid，获取所有点点通设备信息
	 * 
	 * @param uid
	 * @return
	 */
	public List<WesyncDevice> getAllWesyncDeviceByUid(long uid);
	/**
	 * 
	 * 根据点点通用户uids，批量获取所有点点通设备信息
	 * 
	 * @param uids
	 * @return
	 */
	public Map<Long,List<WesyncDevice>> getAllWesyncDeviceByUids(Long... uids);
}
