/*
 * Fills five counter fields on each SinaUser from one batched CounterService call. The fields are
 * set in a fixed order: statuses, followers, friends, bi-followers, favourites. Users missing from
 * the result, or with fewer than five counters, keep their old values. The same list is changed in
 * place and returned, and calls over 100 ms are logged as slow.
 */
package cn.galvevio.dm.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.dm.service.WeiboCounterService;

import java.util.List;
import java.util.Map;

public class WeiboCounterServiceImpl implements WeiboCounterService {

	private CounterService counterService;

	/** {@inheritDoc} */
	public List<SinaUser> updateSinaUserCounter(List<SinaUser> userList) {

		// A null or empty list is returned as is, without calling the counter service.
		if (null == userList || userList.isEmpty()) {
			return userList;
		}
		long begin = System.currentTimeMillis();
		
		//statuses_count, followers_count, friends_count, bi_followers_count, favourites_count
		long[] uids = new long[userList.size()];
		for(int i = 0; i < userList.size(); i++){
			uids[i] = userList.get(i).id;
		}
		// One call for all uids; if a uid appears twice in the list, both users read the same map
		// entry.
		Map<Long, List<Integer>> map = counterService.getMultiUserCounters(uids);
		for (SinaUser user: userList) {
			List<Integer> counter = map.get(user.id);
			// Extra counters beyond the fifth are ignored.
			if (counter == null || counter.size() < 5) {
				continue;
			}
			user.statuses_count = counter.get(0);
			user.followers_count = counter.get(1);
			user.friends_count = counter.get(2);
			user.bi_followers_count = counter.get(3);
			user.favourites_count = counter.get(4);
		}

		long end = System.currentTimeMillis();
		if ((end - begin) > 100) {
			ApiLogger.warn("WeiboCounterServiceImpl updateSinaUserCounter too slow, t=" + (end - begin));
		}

		return userList;
	}

	/**
	 * @param counterService the counterService to set
	 */
	public void setCounterService(CounterService counterService) {
		this.counterService = counterService;
	}
}
