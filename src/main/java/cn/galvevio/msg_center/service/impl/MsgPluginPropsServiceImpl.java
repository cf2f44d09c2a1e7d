/*
 * Stores and serves per-user, per-plugin property sets kept as JSON objects, with a cache in front
 * of a DAO. A write parses the cached JSON, falling back to the DB. It then merges the values that
 * pass validation, saves to the DB first and then to the cache, and pushes a bit-packed summary to
 * the remind service. The answer lists each requested key with its stored or default value. A read
 * batch-fetches the listed plugins, or all of them, keeps each plugin's supported props, fills in
 * defaults and nests the results under plugin names. Most failures are logged and answered with
 * "{}" or defaults rather than thrown.
 */
package cn.galvevio.msg_center.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.msg_center.cache.impl.MsgPluginPropsMCCache;
import cn.galvevio.msg_center.dao.MsgPluginPropsDao;
import cn.galvevio.msg_center.service.MsgPluginPropsDefinitionService;
import cn.galvevio.msg_center.service.MsgPluginPropsService;
import cn.galvevio.remind.service.RemindPrivacyService;
import cn.galvevio.remind.service.RemindServiceException;

import com.weibo.api.common.remind.service.RemindCountRPCService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class MsgPluginPropsServiceImpl implements MsgPluginPropsService
{
	/**
	 * Returns a JSON object holding exactly the requested keys, each with its stored or default
	 * value, including keys whose new value was rejected; an empty or null map returns "{}"
	 * without touching storage.
	 */
	public String setMsgPluginProps(long uid, Byte pluginID, Map<String, String> newSetProps)
	{

		if(null == newSetProps || newSetProps.isEmpty())
		{
			return "{}";
		}
		
		// 从MC中获取插件的属性，如果MC中没有则从DB中拿
		// propsPlugin格式：{"remindType":1,"forbidden":1,"dfwqf":2}
		String oldSetPropsStr = msgPluginPropsMCCache.get(uid, pluginID);

		// 转化成json格式以便于后续处理
		// 如果是MC或者DB中数据读取不成功，直接返回默认值
		
		// got from the cache
		StringBuilder retSetPropsStrBuilder = new StringBuilder();
		// Parses the cached string; if that fails, it reloads from the DB and writes the result
		// back to the cache. The builder receives whichever string actually parsed, so the
		// pre-update state can be rebuilt later.
		JsonWrapper oldSetPropsJson = convertJsonSrtToObject(oldSetPropsStr, uid, pluginID, retSetPropsStrBuilder);
		if(null == oldSetPropsJson)
		{
			// Neither cache nor DB gave parsable JSON, so nothing is written and the caller gets
			// only defaults for the keys it asked for.
			JsonWrapper defaultRetPropsJson = getRetPropsByDefaultValue(newSetProps.keySet());
			if(null == defaultRetPropsJson)
			{
				return "{}";
			}
			else
			{
				return defaultRetPropsJson.toString();
			}
		}
		
		// 保存最新的DB或者cache中的设置字符串，DB更新失败时用于恢复
		oldSetPropsStr = retSetPropsStrBuilder.toString();
		
		try
		{
			// 遍历要更改的属性，进行设置，如果遇到异常则跳过这条属性
			// propsSetJson用于设置后的属性集，格式：{"remindType":1,"forbidden":1,"dfwqf":1,"xsq":2}
			JsonWrapper newSetPropsJson = oldSetPropsJson;
			List<String> changedProps = new ArrayList<String>();
			// newSetPropsJson is the same object as oldSetPropsJson, so every put below also
			// alters the parsed old state; that is why the failure branch re-parses
			// oldSetPropsStr.
			for(Map.Entry<String, String> newSetProp : newSetProps.entrySet())
			{
				// 验证属性合法性，还有属性值合法性
				if(!msgPluginPropsDefinitionService.isLegalPropertyValue(newSetProp.getKey(), newSetProp.getValue()))
				{
					continue;
				}

				// 添加默认要设置的特殊值
				String propValue = processSpecialPropValue(newSetProp.getKey(), newSetProp.getValue());
				
				// 将属性值转化为JsonNode
				JsonNode jsonValue = msgPluginPropsDefinitionService.convertPropValueToJsonNode(newSetProp.getKey(), propValue);
				// A value the definition service cannot convert is skipped without an error, like
				// one that fails validation.
				if(null != jsonValue)
				{
					((ObjectNode)newSetPropsJson.getRootNode()).put(newSetProp.getKey(), jsonValue);
					changedProps.add(newSetProp.getKey());
				}
			}
			
			// update into the cache and DB
			boolean retDB = msgPluginPropsDao.updatePluginProps(uid, pluginID, newSetPropsJson.toString());

			// 如果成功了，则更新MC，转化最新的返回值；如果失败了，那么返回之前完整的DB或cache中的配置（不用判断DB与Cache是否一致，如果DB失败了，那么DB, Cache应是未更改过的）
			JsonWrapper RetPropsJson;
			// The DB is written before the cache, so a failed DB update leaves both unchanged and
			// the old state is still the true one.
			if(retDB)
			{
				// update into cache 
				boolean retCache = msgPluginPropsMCCache.set(uid, pluginID, newSetPropsJson.toString());
				// A cache write failure is only logged; the DB holds the new values and the
				// response still reflects them.
				if(!retCache)
				{
					// MC更新失败了，也要返回正确的结果
					ApiLogger.warn("MsgPluginPropsServiceImpl setMsgPluginProps, update the cache fail. uid=" + uid + ",pluginID=" + pluginID + ",props=" + newSetPropsJson.toString());
				}
				
				// 将新增的属性push to 大众消息服务
				pushSpecialPropsToRemind(uid, newSetPropsJson);
				
				// 返回最新的结果
				RetPropsJson = getRetPropsBySetValue(newSetPropsJson, newSetProps.keySet());
			}
			else
			{
				// DB失败了，则不update MC,并返回老的结果
				ApiLogger.warn("MsgPluginPropsServiceImpl setMsgPluginProps, update the DB fail. uid=" + uid + ",pluginID=" + pluginID + ",props=" + newSetPropsJson.toString());
				
				// 这里恢复原先的值，由于PropsJsonObject在更新过程中有更新，因此重新复制一份
				oldSetPropsJson = new JsonWrapper(oldSetPropsStr);

				// push to 大众消息服务
				pushSpecialPropsToRemind(uid, oldSetPropsJson);
				
				// 返回老的结果
				RetPropsJson = getRetPropsBySetValue(oldSetPropsJson, newSetProps.keySet());
			}

			// The key set is non-empty here, so null only means getRetPropsBySetValue caught an
			// exception.
			if(null == RetPropsJson)
			{
				return "{}";
			}
			else
			{
				return RetPropsJson.toString();
			}
		}
		catch(Exception e)
		{
			// should not occur
			ApiLogger.error("MsgPluginPropsServiceImpl setMsgPluginProps, update the props value error. uid=" + uid + ",pluginID=" + pluginID + ",props=" + newSetProps.toString(), e);
			// Also reached when processSpecialPropValue throws on a non-numeric set_top value, so
			// the whole request then answers "{}" after the DB has not been touched.
			return "{}";
		}
	}

	/**
	 * Null or empty pluginsName means every plugin, and null or empty propsName means every prop
	 * each plugin supports. Example: propsName ["a","x"] for a plugin supporting only "a" yields
	 * {"plugin":{"a":...}}.
	 */
	public String getMsgPluginProps(long uid, String[] pluginsName, String[] propsName)
	{
		String pluginPropsStr;
		
		try
		{
			// 获取pluginID
			Map<String, Byte> pluginIDs;
			if (null == pluginsName || 0 == pluginsName.length)
			{
				pluginIDs = msgPluginPropsDefinitionService.getPluginIDByAll();
			}
			else
			{
				pluginIDs = msgPluginPropsDefinitionService.getPluginIDByName(pluginsName);
			}
			
			// 遍历插件，批量获取属性值
			byte []pluginIDArr = new byte[pluginIDs.size()];
			int i = 0;
			for(Map.Entry<String, Byte> item : pluginIDs.entrySet())
			{
				pluginIDArr[i++] = item.getValue().byteValue();
			}
			
			// One batch cache read for all plugin IDs; a plugin missing from the result is treated
			// as "{}" below, so it gets pure defaults.
			Map<Byte, String> pluginsProps = msgPluginPropsMCCache.getMulti(uid, pluginIDArr);
			
			// merge到一起，进行结果的返回
			// 返回的结果的外部数据，json，{"a":{"xx","xx","xx"},"b":{"xxx","xxx"}}
			JsonWrapper retPluginsPropsJson = new JsonWrapper("{}");
			for(Map.Entry<String, Byte> item : pluginIDs.entrySet())
			{
				String pluginName = item.getKey();
				Byte pluginID = item.getValue();
				
				// 取一个插件的属性，如果批量获取有属性，则以批量获取的属性为准。如果异常，则返回"{}"
				if(pluginsProps.containsKey(pluginID))
				{
					 pluginPropsStr = pluginsProps.get(pluginID);
				}
				else
				{
					 pluginPropsStr = "{}";
				}
				
				// A null builder is passed because the raw string is not needed on the read path;
				// a bad cached string still triggers the DB fallback and cache refill.
				JsonWrapper pluginPropsJson = convertJsonSrtToObject(pluginPropsStr, uid, pluginID, null);
				if(null == pluginPropsJson)
				{
					// 获取props时出现异常，则丢弃这个
					pluginPropsJson = new JsonWrapper("{}");
				}

				// 取出请求的props中这个插件本身所支持的，以及允许getDefault的，这个的目的是结果集中不仅仅只有pluginPropsJson中的属性
				List<String> pluginSupportProps = msgPluginPropsDefinitionService.getPluginSupportProps(pluginID);
				Set<String> retPluginProps = new HashSet<String>();
				// The requested names are intersected with the plugin's supported list, so unknown
				// props never reach the output.
				if (null == propsName || 0 == propsName.length)
				{
					for(String propName : pluginSupportProps)
					{
						retPluginProps.add(propName);
					}
				}
				else
				{
					for(String propName : propsName)
					{
						if(pluginSupportProps.contains(propName))
						{
							retPluginProps.add(propName);
						}
					}
				}

				// 设置成指定格式
				JsonWrapper retPropsJson = getRetPropsBySetValue(pluginPropsJson, retPluginProps);
				// 累加到所有返回的数据中 {"a":{"xx","xx","xx"},"b":{"xxx","xxx"}}
				if(null != retPropsJson)
				{
					((ObjectNode)retPluginsPropsJson.getRootNode()).put(pluginName, retPropsJson.getRootNode());
				}
			}
			
			// 得到最终的结果集
			return retPluginsPropsJson.toString();
		}
		catch(Exception e)
		{
			ApiLogger.error("MsgPluginPropsServiceImpl getMsgPluginProps, get plugin props error. uid=" + uid + ",pluginsName=" + Arrays.toString(pluginsName) + ",propsName=" + Arrays.toString(propsName), e);
			return "{}";
		}
	}
	
	/**
	 * 根据设置过的属性值，获得需要返回的属性值，即个别属性要设置默认值
	 */
	private JsonWrapper getRetPropsBySetValue(JsonWrapper propsSetJson, Set<String> retProps)
	{
		// Null here makes setMsgPluginProps return "{}" and makes getMsgPluginProps omit that
		// plugin entirely.
		if(null == propsSetJson || null == retProps || retProps.isEmpty())
		{
			return null;
		}
		
		try
		{
			JsonWrapper retPropsSetJson = new JsonWrapper("{}");
			for(String prop : retProps)
			{
				// A stored value wins; a missing key falls back to the definition default, and
				// keys with neither are left out.
				JsonNode jsonValue = propsSetJson.getRawJsonNode(prop);
				// 取值的时候如果值为空应该是没有设置过这个属性的值，返回它的默认值
				if(jsonValue == null)
				{
					jsonValue = msgPluginPropsDefinitionService.getPropDefalutValue(prop);
				}
				
				if(jsonValue != null && retPropsSetJson.getRootNode().isObject())
				{
					((ObjectNode)retPropsSetJson.getRootNode()).put(prop, jsonValue);
				}
			}
			
			return retPropsSetJson;
		}
		catch(Exception e)
		{
			// should not occur
			ApiLogger.error("MsgPluginPropsServiceImpl getRetPropsSetValue error. propsSetJson=" + propsSetJson.toString() + ",retProps=" + retProps.toString(), e);
			return null;
		}
	}
	
	/**
	 * 根据属性的默认值，获得需要返回的属性值
	 * @return 成功返回JsonWrapper格式属性集，失败则返回null，此时调用者应该全部返回默认值
	 */
	private JsonWrapper getRetPropsByDefaultValue(Set<String> props)
	{
		// Used only when no stored JSON could be parsed; props without a defined default are
		// simply absent from the result.
		if(null == props || props.isEmpty())
		{
			return null;
		}
		
		try
		{
			JsonWrapper propsDefaultSet = new JsonWrapper("{}");
			for(String prop : props)
			{
				JsonNode defaultValue = msgPluginPropsDefinitionService.getPropDefalutValue(prop);	
				if(null != defaultValue && propsDefaultSet.getRootNode().isObject())
				{
					((ObjectNode)propsDefaultSet.getRootNode()).put(prop, msgPluginPropsDefinitionService.getPropDefalutValue(prop));
				}
			}
			
			return propsDefaultSet;
		}
		catch(Exception e)
		{
			// should not occur
			ApiLogger.warn("MsgPluginPropsServiceImpl getRetDefaultValue error. props=" + props.toString(), e);
			return null;
		}
	}

	/**
	 * 根据要求是否将传进来的参数属性设置成时间毫秒
	 * @param propName
	 * @param propValue
	 * @return
	 */
	private String processSpecialPropValue(String propName, String propValue)
	{
		// Only set_top is rewritten: the value 1 becomes the current epoch time in milliseconds,
		// any other number passes through unchanged, and non-numeric input throws to the caller.
		String newPropValue = propValue;
		
		// 将置顶时间改为当前时间（unix_time_stamp * 1000）
		if("set_top".equals(propName))
		{
			if(Long.parseLong(propValue) == 1)
			{
				// 当前时间转换成毫秒值
				newPropValue = Long.toString((new Date()).getTime());
			}
		}
		
		return newPropValue;
	}

	/**
	 * Returns null only when both the given string and the DB copy fail to parse; a null DB value
	 * counts as "{}", the user's never-set state.
	 */
	private JsonWrapper convertJsonSrtToObject(String jsonStr, long uid, byte pluginID, StringBuilder retJsonStr)
	{
		
		JsonWrapper jsonObject;
		
		try
		{
			// got from the cache
			jsonObject = new JsonWrapper(jsonStr);
			if(retJsonStr != null)
			{
				retJsonStr.append(jsonStr);
			}
			
			return jsonObject;
		}
		catch(Exception e)
		{
			// cache is wrong, get it from the DB.
			ApiLogger.warn("MsgPluginPropsServiceImpl JsonWrapper the pluginPropsStr got from cache fail. uid=" + uid + ",pluginID=" + pluginID + ",props=" + jsonStr, e);

			// get from the DB, not storage null, if DB is null then use "{}" instead 
			jsonStr = msgPluginPropsDao.getPluginProps(uid, pluginID);
			if (null == jsonStr)
			{
				// it means the user never set props of the plugin, so return the default value
				jsonStr = "{}";
			}
			
			try
			{
				jsonObject = new JsonWrapper(jsonStr);
				
				// 这里可能有条件竞争，导致从数据库中得到的老属值写入缓存中
				msgPluginPropsMCCache.set(uid, pluginID, jsonStr);
				if(retJsonStr != null)
				{
					retJsonStr.append(jsonStr);
				}
				
				return jsonObject;
			}
			catch(Exception e1)
			{
				// 从DB中得到的也是错误的，则返回null
				ApiLogger.warn("MsgPluginPropsServiceImpl JsonWrapper the pluginPropsStr got from DB fail. uid=" + uid + ",pluginID=" + pluginID + ",props=" + jsonStr, e1);
				return null;
			}
		}
	}

	/**
	 * Called on both success and failure paths of setMsgPluginProps, so the remind side always
	 * receives the state that is actually in effect.
	 */
	public void pushSpecialPropsToRemind(long uid, JsonWrapper propsSetJson)
	{
		// 将需要push到remind的属性值按位拼接成一个long值
		try
		{
			Map<String, Integer[]> pushToRemindProps = msgPluginPropsDefinitionService.getPushToRemindProps();
			// Each pushed prop owns a bit field given by [start bit, width]; unset props leave
			// their field zero. Example: start 3, width 2, value 5: mask 3 gives 1, shifted left
			// by 3 gives 8, which is ORed in.
			long pushValue = 0;
			for(Map.Entry<String, Integer[]> pushProp : pushToRemindProps.entrySet())
			{
				JsonNode propJsonNode = propsSetJson.getRawJsonNode(pushProp.getKey());
				if(propJsonNode == null)
				{
					// 属性没有设置，直接略过，不组装到要push的值中
					continue;
				}
				long propValue = propJsonNode.getLongValue();
				
				//拼接的基地址
				int basePos = pushProp.getValue()[0];
				// 拼接的长度
				int length = pushProp.getValue()[1];
				
				// 将属性值按位拼接到pushValue上
				propValue = propValue & (( 1 << length ) - 1);
				pushValue |= (propValue << basePos);
			}
			
			//to 大众消息服务
			for(int i = 0; i < PUSH_TO_REMIND_RETRY_TIMES; i++)
			{
				// The switch is read again on every attempt, so it chooses between the RPC client
				// and the local privacy service each time.
				if((Boolean) SwitchController.REMIND_COUNT_RPC_SERVICE_ON.getValue())
				{
					try
					{
						remindCountRPCService.saveMsgboxPrivacy(uid, pushValue);
						// Returns on the first success; after PUSH_TO_REMIND_RETRY_TIMES failures
						// the method ends with only the error logs.
						return;
					}
					catch(Exception e)
					{
						ApiLogger.error("MsgPluginPropsServiceImpl pushSpecialPropsToRemind, saveMsgboxPrivacy error" + e);
					}
				}
				else
				{
					try
					{
						remindPrivacyService.saveMsgboxPrivacy(uid, pushValue);
						return;
					}
					catch(RemindServiceException e)
					{
						ApiLogger.error("MsgPluginPropsServiceImpl pushSpecialPropsToRemind, saveMsgboxPrivacy error" + e);
					}
				}
			}
		}
		catch(Exception e)
		{
			ApiLogger.error("MsgPluginPropsServiceImpl pushSpecialPropsToRemind, assemble the push value error" + e);
		}
	}

	/**
	 * The DAO, cache and definition service are dereferenced by both public methods and must be
	 * set before use; each remind client is needed only when the switch selects it.
	 */
	public void setMsgPluginPropsDao(MsgPluginPropsDao msgPluginPropsDao)
	{
		this.msgPluginPropsDao = msgPluginPropsDao;
	}
	
	public void setMsgPluginPropsMCCache(MsgPluginPropsMCCache msgPluginPropsMCCache)
	{
		this.msgPluginPropsMCCache = msgPluginPropsMCCache;
	}
	
	public void setMsgPluginPropsDefinitionService(MsgPluginPropsDefinitionService msgPluginPropsDefinitionService)
	{
		this.msgPluginPropsDefinitionService = msgPluginPropsDefinitionService;
	}
	
	public void setRemindPrivacyService(RemindPrivacyService remindPrivacyService)
	{
		this.remindPrivacyService = remindPrivacyService;
	}
	
	public void setRemindCountRPCService(RemindCountRPCService remindCountRPCService)
	{
		this.remindCountRPCService = remindCountRPCService;
	}
	
	protected MsgPluginPropsDao msgPluginPropsDao;
	protected MsgPluginPropsMCCache msgPluginPropsMCCache;
	protected MsgPluginPropsDefinitionService msgPluginPropsDefinitionService;
	protected RemindPrivacyService remindPrivacyService;
	protected RemindCountRPCService remindCountRPCService;
	/**
	 * Total attempts made by pushSpecialPropsToRemind, not extra retries after the first.
	 */
	private int PUSH_TO_REMIND_RETRY_TIMES = 2;
	
	/**
	 * Prints the default-value result for a fixed set of sample prop names, using a freshly
	 * initialised definition service and no DAO or cache.
	 */
	public static void main(String args[])
	{
		Set<String> props = new HashSet<String>();
		props.add("remindType");
		props.add("forbidden");
		props.add("setTop");
		props.add("dfwqf");
		
		
		MsgPluginPropsDefinitionServiceImpl def = new MsgPluginPropsDefinitionServiceImpl();
		def.init();
		
		
		MsgPluginPropsServiceImpl ps = new MsgPluginPropsServiceImpl();
		ps.setMsgPluginPropsDefinitionService(def);
		System.out.println(ps.getRetPropsByDefaultValue(props));
	}
}
