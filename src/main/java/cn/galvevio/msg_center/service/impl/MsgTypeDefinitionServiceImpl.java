/*
 * Keeps an in-memory, two-way lookup between message type names and integer IDs. init must run
 * first, or every name is illegal and every lookup comes back empty. Name lookups are direct map
 * reads, while the ID-to-name lookup scans the entries.
 */
package cn.galvevio.msg_center.service.impl;

import cn.galvevio.msg_center.service.MsgTypeDefinitionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgTypeDefinitionServiceImpl implements MsgTypeDefinitionService 
{
	public void init()
	{
		// 这里初始化部分消息类型属性
		msgTypeNameAndIDMap.put("attention", 1);
		msgTypeNameAndIDMap.put("testtype", 2);
	}
	
	public int getTypeIDByName(String typeName)
	{
		if(isLegalType(typeName))
		{
			// Unknown names return 0, which no type registered in init uses.
			return msgTypeNameAndIDMap.get(typeName).intValue();
		}

		return 0;
	}
	
	public String getTypeNameByID(int typeID)
	{
		for(Map.Entry<String, Integer> entry : msgTypeNameAndIDMap.entrySet())
		{
			// Linear scan returning the first match; the Integer equals check compares the boxed
			// value, and an unmatched ID gives null.
			if(entry.getValue().equals(typeID))
			{
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Unknown names and a null list are dropped, never reported, so the returned map may be
	 * smaller than the input.
	 */
	public Map<String, Integer> getTypeIDByName(List<String> typeNames)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		
		if(null == typeNames)
		{
			return ret;
		}

		for(String typeName : typeNames)
		{
			if(isLegalType(typeName))
			{
				ret.put(typeName, msgTypeNameAndIDMap.get(typeName));
			}
		}

		return ret;
	}
	
	public boolean isLegalType(String typeName)
	{
		if(msgTypeNameAndIDMap.containsKey(typeName))
		{
			return true;
		}
		
		return false;
	}

	public List<String> getAllSupportType()
	{
		List<String> ret = new ArrayList<String>();
		for(String type : msgTypeNameAndIDMap.keySet())
		{
			ret.add(type);
		}
		
		return ret;
	}
	
	private Map<String, Integer> msgTypeNameAndIDMap = new HashMap<String, Integer>();
	
	/**
	 * Prints the legality and ID results for sample names; names that init does not register
	 * report false, 0, or are absent from the map.
	 */
	public static void main(String args[])
	{
		MsgTypeDefinitionServiceImpl test = new MsgTypeDefinitionServiceImpl();
		test.init();
		System.out.println(test.isLegalType("fef"));
		System.out.println(test.isLegalType("follow_invite"));
		System.out.println(test.getTypeIDByName("follow_invite"));
		List<String> typeNames = new ArrayList<String>();
		typeNames.add("fwef");
		typeNames.add("follow_invite");
		System.out.println(test.getTypeIDByName(typeNames));
	}
}
