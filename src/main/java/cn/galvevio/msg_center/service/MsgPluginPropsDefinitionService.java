package cn.galvevio.msg_center.service;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * 消息盘子属性的定义类 用于检测和支持盘子的属性
 */
public interface MsgPluginPropsDefinitionService {

	/**
	 * 判断是否是合法的插件名
	 * 
	 * @param pluginName
	 *            待测的pluginName
	 * @return 是否合法
	 */
	public boolean isLegalPluginName(String pluginName);

	/**
	 * 根据plugin的名字获取Byte型的pluginID，如果不合法的话返回0
	 * 
	 * @param pluginName
	 *            待获取的pluginName,不合法则返回为0
	 * @return 返回Byte型的pluginID,0代表不合法
	 */
	public Byte getPluginIDByName(String pluginName);

	/**
	 * 根据plugin的名字批量获取Byte型的pluginID，如果不合法的话返回0
	 * 
	 * @param pluginNames
	 *            待获取的pluginName数组
	 * @return pluginName到pluginID的映射,0代表不合法
	 */
	public Map<String, Byte> getPluginIDByName(String[] pluginNames);

	/**
	 * 获取所有插件的pluginName到pluginID的映射
	 * 
	 * @return pluginName到pluginID的映射
	 */
	public Map<String, Byte> getPluginIDByAll();

	/**
	 * 判断预设定盘子属性的是否合法,根据pluginID,提问的propName
	 * 
	 * @param pluginID
	 *            待测的pluginID
	 * @param propName
	 *            待测的propName
	 * @return 返回该盘子属性是否合法
	 */
	public boolean isLegalPluginProperty(Byte pluginID, String propName);

	/**
	 * 根据预定的属性类型判断是否是合法的属性值 (目前只支持String, Byte, Integer和Long型)
	 * 
	 * @param propName
	 *            待测属性名
	 * @param propValue
	 *            待测属性值
	 * @return 属性值是否合法
	 */
	public boolean isLegalPropertyValue(String propName, String propValue);

	/**
	 * 将属性值 转换成jackson的JsonNode类型
	 * 
	 * @param propName
	 *            属性名
	 * @param propValue
	 *            属性值
	 * @return 转换成功返回生成的JsonNode;如果转换不成功,返回null
	 */
	public JsonNode convertPropValueToJsonNode(String propName, String propValue);

	/**
	 * 根据属性名获取属性默认值, 将属性值 转换成jackson的JsonNode类型
	 * 
	 * @param propName
	 *            属性名
	 * @return 转换成功返回生成的JsonNode;如果转换不成功,返回null
	 */
	public JsonNode getPropDefalutValue(String propName);

	/**
	 * 根据pluginId获取支持的属性的列表
	 * 
	 * @param pluginID
	 *            待查询支持的属性列表的pluginID
	 * @return 返回每个pluginID支持的属性列表
	 */
	public List<String> getPluginSupportProps(Byte pluginID);

	/**
	 * 返回需要推送标记的推送策略配置
	 */
	public Map<String, Integer[]> getPushToRemindProps();

	/**
	 * 根据propName获取默认值(目前返回字符串形式)
	 * 
	 * @param propName
	 *            待获取属性值的属性名
	 * @return 默认情况下的属性值
	 */
	public String getPropDefaultValue(String propName);

}
