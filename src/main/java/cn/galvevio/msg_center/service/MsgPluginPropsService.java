package cn.galvevio.msg_center.service;

import java.util.Map;

/**
 * 盘子属性接口会提供: 设置属性,取得属性
 */
public interface MsgPluginPropsService {
	/**
	 * 设置盘子的属性
	 * 
	 * @param uid
	 *            该盘子的拥有者的uid
	 * @param pluginID
	 *            要设置的盘子的pluginID
	 * @param props
	 *            一次性批量要设置的属性
	 * @return 设置是否成功的结果(成功或者失败),返回JSON格式的string
	 */
	public String setMsgPluginProps(long uid, Byte pluginID,
			Map<String, String> props);

	/**
	 * 获取多个盘子的属性
	 * 
	 * @param uid
	 *            该盘子的拥有者的uid
	 * @param pluginNames
	 *            要获取的盘子的pluginName数组
	 * @param propsName
	 *            想获得的属性,为数组格式
	 * @return 批量获取的属性结果
	 */
	public String getMsgPluginProps(long uid, String[] pluginNames,
			String[] propsName);
}
