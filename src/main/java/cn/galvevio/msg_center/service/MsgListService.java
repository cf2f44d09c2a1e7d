package cn.galvevio.msg_center.service;

import cn.galvevio.msg_center.model.Message;

import java.util.List;
import java.util.Map;

/**
 * 消息和消息列表相关的服务类 提供如:设置消息,获取消息列表
 */
public interface MsgListService {
	/**
	 * 保存一条消息
	 * 
	 * @param uid
	 *            消息拥有者的uid
	 * @param fromuid
	 *            消息产生者的uid
	 * @param type
	 *            消息的类型
	 * @param remark
	 *            消息的具体信息
	 * @return 是否成功
	 */
	public boolean saveMsg(long uid, long fromuid, String type, String remark);

	/**
	 * 获取一类消息的消息列表
	 * 
	 * @param uid
	 *            消息拥有者的uid
	 * @param type
	 *            消息的类型
	 * @return 消息列表
	 */
	public List<Message> getMsgList(long uid, String type);

	/**
	 * 获取多类消息的消息列表
	 * 
	 * @param uid
	 *            消息拥有者的uid
	 * @param types
	 *            要批量获取的消息类型
	 * @return 批量获取之后的消息列表,如果某一类消息的消息列表没有找到,返回空的消息列表
	 */
	public Map<String, List<Message>> getMsgList(long uid, List<String> types);
}
