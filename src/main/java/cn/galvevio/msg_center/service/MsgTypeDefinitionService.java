package cn.galvevio.msg_center.service;

import java.util.List;
import java.util.Map;

/**
 * 注册每一个type特定的类型 用于检测和支持Type合法有效
 */
public interface MsgTypeDefinitionService {
	/**
	 * 根据Type的名字获取Int型的typeID
	 * 
	 * @param typeName
	 *            待获取的typeName
	 * @return 该类型对应的int型的typeID
	 */
	public int getTypeIDByName(String typeName);

	/**
	 * Reverse of getTypeIDByName: turns an int typeID back into its type name. What an
	 * unregistered ID yields is left to the implementation.
	 */
	public String getTypeNameByID(int typeID);

	/**
	 * 根据Type的名字批量获取Int型的typeID
	 * 
	 * @param typeNames
	 *            待获取的typeName列表
	 * @return typeName到typeID的映射
	 */
	public Map<String, Integer> getTypeIDByName(List<String> typeNames);

	/**
	 * 判断是否是合法的消息类型
	 * 
	 * @param type
	 *            消息的类型,字符串类型
	 * @return 是否合法
	 */
	public boolean isLegalType(String type);

	/**
	 * 获取所有支持的类型
	 * 
	 * @return 字符串通知类型的list
	 */
	public List<String> getAllSupportType();
}
