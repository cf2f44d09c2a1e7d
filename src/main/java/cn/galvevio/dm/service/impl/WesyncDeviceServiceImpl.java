/*
 * Looks up each user's mobile devices by POSTing a comma-joined uid list to an HTTP service and
 * parsing the JSON reply into WesyncDevice lists keyed by uid. Each public method repeats the
 * request up to retryTimes (3) times while the parsed map is empty. getAllWesyncDeviceByHttpClient
 * builds a fresh map for each attempt, and parseJsonWesyncDevice fills it. A blank reply, a
 * nonzero code or a parse error leaves the map empty instead of raising an exception. The
 * httpclient must be set before any lookup.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.model.MobileDevicePlatform;
import cn.galvevio.dm.model.WesyncDevice;
import cn.galvevio.dm.service.WesyncDeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class WesyncDeviceServiceImpl implements WesyncDeviceService {
	
	private final int retryTimes = 3;
	
	private final String WESYNC_DEVICE_URL = "http://wesync-device.example:13050/get_device_info";

	private ApacheHttpClient httpclient;
	
	
	/** {@inheritDoc} */
	public List<WesyncDevice> getAllWesyncDeviceByUid(long uid) {
		List<WesyncDevice> deviceList = null;
		for (int i = 0; i < retryTimes; i++) {
			// An empty map triggers another attempt, even when the service answered but listed no
			// devices; the result is null after three empty attempts or when the reply lacks this
			// uid.
			Map<Long, List<WesyncDevice>> map = getAllWesyncDeviceByHttpClient(uid);
			if (!map.isEmpty()) {
				deviceList = map.get(uid);
				break;
			}
		}
		return deviceList;
	}
	
	/** {@inheritDoc} */
	public Map<Long, List<WesyncDevice>> getAllWesyncDeviceByUids(Long... uids) {
		
		Map<Long, List<WesyncDevice>> map = null;
		for (int i = 0; i < retryTimes; i++) {
			map = getAllWesyncDeviceByHttpClient(uids);
			if (!map.isEmpty()) {
				break;
			}
		}
		// The map is never null here, because the helper always returns a map and the loop runs at
		// least once.
		if (map.isEmpty()) {
			ApiLogger.warn("WesyncDeviceServiceImpl" + " getAllWesyncDeviceByUid fail. uid="
					+ uids + ", retryTimes=" + retryTimes);
		}
		return map;
	}

	private Map<Long, List<WesyncDevice>> getAllWesyncDeviceByHttpClient(Long... uids) {

		Map<Long, List<WesyncDevice>> map = new HashMap<Long, List<WesyncDevice>>();

		Map<String, String> params = new HashMap<String, String>();
		// For example, uids 100 and 200 become "100,200", the format main prints.
		params.put("uids", StringUtils.join(uids, ","));
		String retData = httpclient.postAsync(WESYNC_DEVICE_URL, params);
		if (!StringUtils.isBlank(retData)) {
			ApiLogger.info("WesyncDeviceServiceImpl" + " getAllWesyncDeviceByHttpClient, uid=" + uids + ", retData=" + retData);
			parseJsonWesyncDevice(map, retData, uids);

		} else {
			ApiLogger.warn("WesyncDeviceServiceImpl" + " getAllWesyncDeviceByHttpClient fail, no response, uid=" + uids);
		}

		return map;
	}
	
	
	/**
	 * Fills the caller's map in place and returns it. If a node is missing partway through, the
	 * lookup throws and is caught below, but uids already added stay in the map. That non-empty
	 * partial map then ends the caller's retry loop.
	 */
	private Map<Long, List<WesyncDevice>> parseJsonWesyncDevice(Map<Long, List<WesyncDevice>> map, String json, Long... uids) throws UnsupportedOperationException {
		
		try {
			JsonWrapper jsonObject = new JsonWrapper(json);
			int code = jsonObject.getInt("code");
			// Only code 0 is parsed; any other code is logged with the reply's errmsg and leaves
			// the map unchanged.
			if (code == 0) {
				JsonNode resultJNs = jsonObject.getJsonNode("results"); 
				Iterator<JsonNode> resultIter =  resultJNs.getElements();
				while (resultIter.hasNext()) {
					JsonNode resultNode = resultIter.next();
					JsonNode uidNode    = resultNode.get("uid");
					long uid            = uidNode.getLongValue();
					
					JsonNode deviceJNs = resultNode.get("devices");
					Iterator<JsonNode> deviceIter =  deviceJNs.getElements();
					List<WesyncDevice> deviceList = new ArrayList<WesyncDevice>();
					while (deviceIter.hasNext()) {
						WesyncDevice device = new WesyncDevice();
						
						JsonNode deviceJN = deviceIter.next();
						JsonNode gdidJN = deviceJN.get("gdid");
						device.GDId     = gdidJN.getTextValue();
						
						JsonNode platformJN = deviceJN.get("platform");
						int platform        = platformJN.getIntValue();
						// 1: iOS, 2: Android
						switch (platform) {
						case 1:
							device.platform = MobileDevicePlatform.IOS;
							break;
						case 2:
							device.platform = MobileDevicePlatform.ANDROID;
							break;

						// Every other value, including 0, maps to OTHER.
						default:
							device.platform = MobileDevicePlatform.OTHER;
							break;
						}
						
						JsonNode onlineJN = deviceJN.get("online");
						int online = onlineJN.getIntValue();
						// Only the value 1 means online; every other integer is offline.
						device.onlineStatus = online == 1;
						deviceList.add(device);
					}
					// If the same uid appears twice in the results, the later device list replaces
					// the earlier one.
					map.put(uid, deviceList);
				}	
				
			} else {
				ApiLogger.warn("WesyncDeviceServiceImpl" + " getAllWesyncDeviceByHttpClient return code is -1. uid=" + uids + ", error msg=" + jsonObject.get("errmsg"));
			}

		} catch (Exception e) {
			ApiLogger.warn("WesyncDeviceServiceImpl" + " getAllWesyncDeviceByHttpClient parse json error. uid=" + uids + ", json=" + json);
		}
		
		return map;
	}
	
	
	/**
	 * @param httpclient the httpclient to set
	 */
	public void setHttpclient(ApacheHttpClient httpclient) {
		this.httpclient = httpclient;
	}


	/**
	 * @return the httpclient
	 */
	public ApacheHttpClient getHttpclient() {
		return httpclient;
	}


	/**
	 * Prints "100,200", the uid list format sent in the request.
	 */
	public static void main(String[] args){
		Long[] a =new Long[2];
		a[0] = (long) 100;
		a[1] = (long) 200;
		
		System.out.println(StringUtils.join(a, ","));

	}
}
