/*
 * Keeps in-memory configuration tables for message plugins. They map plugin names to byte IDs,
 * list the properties each plugin supports, and give each property a value type, range and
 * default, plus the bit layout used to pack properties into a push value. init() fills every
 * table, and until it runs all lookups report unknown or illegal. Callers combine the methods in
 * order: resolve a plugin name to an ID, check that the plugin supports a property, check the
 * value against that property's range, then convert it to a Jackson node by its declared type.
 */
package cn.galvevio.msg_center.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.msg_center.service.MsgPluginPropsDefinitionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.IntNode;
import org.codehaus.jackson.node.LongNode;
import org.codehaus.jackson.node.TextNode;

public class MsgPluginPropsDefinitionServiceImpl implements
		MsgPluginPropsDefinitionService {

	/**
	 * 初始化一些配置变量
	 */
	public void init() {
		// 1. 定义有哪些插件
		this.pluginNameToIDMap.put("pubmsgbox", (byte) 1);
		// ID 0 is never assigned, so the 0 that getPluginIDByName returns for unknown names cannot
		// clash with a registered plugin.
		this.pluginNameToIDMap.put("sinapapers", (byte) 2);
		this.pluginNameToIDMap.put("newspapers", (byte) 3);

		// 2.定义每一种插件支持哪些属性
		List<String> props = new ArrayList<String>();
		props.add("remind_type");
		this.pluginSupportProps.put((byte) 1, props);

		// A fresh list is needed here. Plugins 2 and 3 share this one instance, so a change made
		// through either ID is seen by both.
		props = new ArrayList<String>();
		props.add("remind_type");
		props.add("set_top");
		this.pluginSupportProps.put((byte) 2, props);
		this.pluginSupportProps.put((byte) 3, props);

		// 3. 定义每一个属性的值类型,默认值,最大值,最小值
		Map<String, String> ValueConfig = new HashMap<String, String>();
		// The keys type, Min, Max and Default are the ones read by the validation and conversion
		// methods. A type outside String, Byte, Integer and Long makes the property fail
		// validation and convert to null.
		ValueConfig.put("type", "Byte");
		ValueConfig.put("Min", "0");
		ValueConfig.put("Max", "2");
		ValueConfig.put("Default", "1");
		// remind_type accepts integers 0 to 2 inclusive and defaults to 1.
		this.propsValueType.put("remind_type", ValueConfig);

		ValueConfig = new HashMap<String, String>();
		// set_top has the same range, but it is declared Long, so it converts to a LongNode
		// instead of an IntNode.
		ValueConfig.put("type", "Long");
		ValueConfig.put("Min", "0");
		ValueConfig.put("Max", "2");
		ValueConfig.put("Default", "1");
		this.propsValueType.put("set_top", ValueConfig);

		// 推送提醒属性的相关设置: {起始位, 位长}
		// 属性值取低"位长"位后左移"起始位"位,合入推送值
		pushToRemindProps.put("remind_type", new Integer[] { 0, 3 });
	}

	/**
	 * 判断是否是合法的插件名
	 * 
	 * @param pluginName
	 *            待测的pluginName
	 * @return 是否合法
	 */
	@Override
	public boolean isLegalPluginName(String pluginName) {
		if (this.pluginNameToIDMap.containsKey(pluginName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据plugin的名字获取Byte型的pluginID，如果不合法的话返回0
	 * 
	 * @param pluginName
	 *            待获取的pluginName,不合法则返回为0
	 * @return 返回Byte型的pluginID,0代表不合法
	 */
	@Override
	public Byte getPluginIDByName(String pluginName) {
		// Unknown names, including null, fall through to the literal 0, which is autoboxed to Byte
		// 0.
		if (this.pluginNameToIDMap.containsKey(pluginName)) {
			return this.pluginNameToIDMap.get(pluginName);
		} else {
			return 0;
		}
	}

	/**
	 * 根据plugin的名字批量获取Byte型的pluginID，如果不合法的话返回0
	 * 
	 * @param pluginNames
	 *            待获取的pluginName数组
	 * @return pluginName到pluginID的映射,0代表不合法
	 */
	@Override
	public Map<String, Byte> getPluginIDByName(String[] pluginNames) {
		// A null array gives an empty map. Unknown names are kept with value 0 instead of being
		// dropped, and repeated names collapse into one key.
		Map<String, Byte> retPluginIDs = new HashMap<String, Byte>();
		if (pluginNames == null) {
			return retPluginIDs;
		}
		for (String pluginName : pluginNames) {
			Byte pluginId = this.getPluginIDByName(pluginName);
			retPluginIDs.put(pluginName, pluginId);
		}
		return retPluginIDs;
	}

	/**
	 * 获取所有插件的pluginName到pluginID的映射
	 * 
	 * @return pluginName到pluginID的映射
	 */
	@Override
	public Map<String, Byte> getPluginIDByAll() {
		// The entries are copied into a new map, so callers cannot change the name table through
		// the result.
		Map<String, Byte> retPluginIDs = new HashMap<String, Byte>();
		for (Map.Entry<String, Byte> item : this.pluginNameToIDMap.entrySet()) {
			retPluginIDs.put(item.getKey(), item.getValue());
		}
		return retPluginIDs;
	}

	/**
	 * 判断预设定盘子属性的是否合法,根据pluginID,提问的propName
	 * 
	 * @param pluginID
	 *            待测的pluginID
	 * @param property
	 *            待测的propName
	 * @return 返回该盘子属性是否合法
	 */
	@Override
	public boolean isLegalPluginProperty(Byte pluginID, String property) {
		// Lookup uses Byte value equality, so any Byte holding 1, 2 or 3 matches, and a null ID
		// returns false.
		if (!this.pluginSupportProps.containsKey(pluginID)) {
			return false;
		}
		List<String> props = this.pluginSupportProps.get(pluginID);
		if (props.contains(property)) {
			return true;
		}
		return false;
	}

	/**
	 * 根据预定的属性类型判断是否是合法的属性值 (目前只支持String, Byte, Integer和Long型)
	 * 
	 * @param property
	 *            待测属性名
	 * @param value
	 *            待测属性值
	 * @return 属性值是否合法
	 */
	@Override
	public boolean isLegalPropertyValue(String property, String value) {
		if (!this.propsValueType.containsKey(property)) {
			return false;
		}
		Map<String, String> valueType = this.propsValueType.get(property);
		// 如果是String型,直接返回是
		if ("String".equals(valueType.get("type"))) {
			return true;
		}
		// 如果是Byte或者int型,检查范围
		else if ("Byte".equals(valueType.get("type"))
				|| "Integer".equals(valueType.get("type"))) {
			try {
				// Bounds are inclusive. For remind_type, "2" passes, while "3" fails the range and
				// "abc" or null fails parsing; both failures return false.
				int val = Integer.parseInt(value);
				int min = Integer.parseInt(valueType.get("Min"));
				int max = Integer.parseInt(valueType.get("Max"));
				if ((val < min) || (val > max)) {
					return false;
				}
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		} else if ("Long".equals(valueType.get("type"))) {
			try {
				// For set_top, "1" passes and "4" is rejected, as the main method below shows.
				long val = Long.parseLong(value);
				long min = Long.parseLong(valueType.get("Min"));
				long max = Long.parseLong(valueType.get("Max"));
				if ((val < min) || (val > max)) {
					return false;
				}
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// Reached when the declared type is none of the four handled names.
		return false;
	}

	/**
	 * 将属性值 转换成jackson的JsonNode类型
	 * 
	 * @param property
	 *            属性名
	 * @param value
	 *            属性值
	 * @return 转换成功返回生成的JsonNode;如果转换不成功,返回null
	 */
	@Override
	public JsonNode convertPropValueToJsonNode(String property, String value) {
		try {
			// Checks type only, not range. With remind_type, "9" still yields IntNode 9, because
			// the range is enforced only by isLegalPropertyValue.
			if (!this.propsValueType.containsKey(property)) {
				return null;
			}
			Map<String, String> valueType = this.propsValueType.get(property);
			// 如果是String型,直接生成文本节点
			if ("String".equals(valueType.get("type"))) {
				return new TextNode(value);
			}
			// 如果是Byte或者int型,转换为整数节点
			else if ("Byte".equals(valueType.get("type"))
					|| "Integer".equals(valueType.get("type"))) {
				int val = Integer.parseInt(value);
				// A Byte-declared property also becomes an IntNode; there is no separate
				// byte-sized node.
				return new IntNode(val);
			} else if ("Long".equals(valueType.get("type"))) {
				long val = Long.parseLong(value);
				return new LongNode(val);
			}
		} catch (Exception e) {
			ApiLogger
					.error(new StringBuilder(128)
							.append("MsgPluginPropsDefinitionServiceImpl convertPropValueToJsonNode error, property=")
							.append(property).append(",value=").append(value),
							e);
		}
		// Returned for an unrecognized declared type, and after a parse failure has been logged.
		return null;
	}

	/**
	 * 根据属性名获取属性默认值, 将属性值 转换成jackson的JsonNode类型
	 * 
	 * @param property
	 *            属性名
	 * @return 转换成功返回生成的JsonNode;如果转换不成功,返回null
	 */
	@Override
	public JsonNode getPropDefalutValue(String property) {
		try {
			if (!this.propsValueType.containsKey(property)) {
				return null;
			}
			Map<String, String> valueType = this.propsValueType.get(property);
			// 如果是String型,直接生成文本节点
			if ("String".equals(valueType.get("type"))) {
				return new TextNode(valueType.get("Default"));
			}
			// 如果是Byte或者int型,转换为整数节点
			else if ("Byte".equals(valueType.get("type"))
					|| "Integer".equals(valueType.get("type"))) {
				// The default string is parsed on each call. remind_type gives IntNode 1 and
				// set_top gives LongNode 1.
				int val = Integer.parseInt(valueType.get("Default"));
				return new IntNode(val);
			} else if ("Long".equals(valueType.get("type"))) {
				long val = Long.parseLong(valueType.get("Default"));
				return new LongNode(val);
			}
		} catch (Exception e) {
			ApiLogger
					.error(new StringBuilder(128)
							.append("MsgPluginPropsDefinitionServiceImpl getPropDefalutValue error, property=")
							.append(property), e);
		}
		return null;
	}

	/**
	 * 根据pluginId获取支持的属性的列表
	 * 
	 * @param pluginID
	 *            待查询支持的属性列表的pluginID
	 * @return 返回每个pluginID支持的属性列表
	 */
	@Override
	public List<String> getPluginSupportProps(Byte pluginID) {
		// An unknown ID gets a new empty list. A known ID gets the internal list itself, so
		// changing it changes the configuration.
		if (!this.pluginSupportProps.containsKey(pluginID)) {
			return new ArrayList<String>();
		}
		return this.pluginSupportProps.get(pluginID);
	}

	@Override
	public Map<String, Integer[]> getPushToRemindProps() {
		// Returns the internal map and its arrays directly, not copies.
		return this.pushToRemindProps;
	}

	/**
	 * 根据propName获取默认值(目前返回字符串形式)
	 * 
	 * @param propName
	 *            待获取属性值的属性名
	 * @return 默认情况下的属性值
	 */
	@Override
	public String getPropDefaultValue(String propName) {
		// An unknown name gives an empty string rather than null.
		if (this.propsValueType.containsKey(propName)) {
			return this.propsValueType.get(propName).get("Default");
		} else {
			return "";
		}
	}

	// 记录插件名到pluginID的映射
	private Map<String, Byte> pluginNameToIDMap = new HashMap<String, Byte>();
	/**
	 * Keyed by plugin ID; plugins 2 and 3 map to the same list object.
	 */
	private Map<Byte, List<String>> pluginSupportProps = new HashMap<Byte, List<String>>(); // 记录插件支持哪些属性
	/**
	 * Per property, a map with the keys type, Min, Max and Default, all held as strings.
	 */
	private Map<String, Map<String, String>> propsValueType = new HashMap<String, Map<String, String>>(); // 记录每个属性的值类型

	/**
	 * Per property, {start bit, bit length} for packing into a push value.
	 */
	private Map<String, Integer[]> pushToRemindProps = new HashMap<String, Integer[]>(); // 记录推送属性转换为通知的相关设置

	/**
	 * Runs init, prints sample lookups, then packs a sample property JSON into one push value.
	 */
	public static void main(String[] argv) {
		MsgPluginPropsDefinitionServiceImpl config = new MsgPluginPropsDefinitionServiceImpl();
		config.init();
		// These names are not registered by init, so the lookups print false and 0.
		System.out.println(config.isLegalPluginName("weiguanzhurensixin"));
		System.out.println(config.isLegalPluginName("weiguanzhure"));
		System.out.println(config.getPluginIDByName("weiguanzhurensixin"));
		System.out.println(config.getPluginIDByName("weiguanzhurensixin2"));
		System.out.println(config.isLegalPluginProperty((byte) 1, "remind_type"));
		// Prints false, because plugin 1 supports only remind_type.
		System.out.println(config.isLegalPluginProperty((byte) 1, "set_top"));
		System.out.println(config.isLegalPropertyValue("set_top", "1"));
		System.out.println(config.isLegalPropertyValue("set_top", "4"));
		System.out.println(config.getPropDefaultValue("remind_type"));
		System.out.println(config.getPropDefaultValue("set_top"));
		System.out.println(config.getPropDefaultValue("set_top1"));
		// Printing an Integer[] shows the array's type and hash, not {0, 3}.
		System.out.println(config.getPushToRemindProps().get("remind_type"));
		try {
			JsonWrapper propsSetJson = new JsonWrapper(
					"{\"remind_type\":2,\"set_top\":0}");
			Map<String, Integer[]> pushToRemindProps = config
					.getPushToRemindProps();
			long pushValue = 0L;
			for (Map.Entry<String, Integer[]> pushProp : pushToRemindProps
					.entrySet()) {
				JsonNode propJsonNode = propsSetJson.getRawJsonNode(pushProp
						.getKey());
				// A property missing from the JSON is skipped, so its bits stay zero.
				if (propJsonNode == null) {
					continue;
				}
				long propValue = propJsonNode.getLongValue();
				int basePos = pushProp.getValue()[0];
				int length = pushProp.getValue()[1];
				// For remind_type=2 with layout {0,3}: mask (1<<3)-1 = 7, 2&7 = 2, shifted left by
				// 0 gives 2. set_top has no layout entry, so the printed pushValue is 2.
				pushValue |= ((propValue & ((1 << length) - 1)) << basePos);
			}
			System.out.println(pushValue);
		} catch (Exception e) {
			// Any JSON parsing failure is only printed here.
			e.printStackTrace();
		}
	}
}
