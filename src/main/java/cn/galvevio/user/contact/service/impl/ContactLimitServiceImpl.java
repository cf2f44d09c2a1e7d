/*
 * Limits how many calls each uid and each ip may make per period, and checks app keys against a
 * configured set. The counts live in two static concurrent maps of atomic counters, shared by all
 * instances. init starts a single-thread scheduler that, after a 10 second delay and then every
 * countClearThreshold milliseconds, swaps each map for an empty one, so counts restart each
 * period. setCountClearThreshold only takes effect if called before init, which reads the period
 * once.
 */
package cn.galvevio.user.contact.service.impl;

import cn.galvevio.user.contact.service.ContactLimitService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactLimitServiceImpl implements ContactLimitService {

	/**
	 * The clear tasks replace this reference instead of emptying the map.
	 */
	public static ConcurrentHashMap<Long, AtomicInteger> uidLimitCounter = new ConcurrentHashMap<Long, AtomicInteger>(); // 记录每个uid的请求次数
	public static ConcurrentHashMap<String, AtomicInteger> ipLimitCounter = new ConcurrentHashMap<String, AtomicInteger>(); // 记录每个ip的请求次数

	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();// 清空计数器的线程
	private Set<String> sourceList;
	/**
	 * The default is 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private long countClearThreshold = 24 * 60 * 60 * 1000; // 清计数器的阈值
	private int maxUidLimitSize = 3; // 每个uid正常的次数
	private int maxIpLimitSize = 1000; // 每个ip正常的次数

	public void init() {
		executor.scheduleAtFixedRate(new ClearUidCallCount(), 10000, countClearThreshold, TimeUnit.MILLISECONDS);
		executor.scheduleAtFixedRate(new ClearIpCallCount(), 10000, countClearThreshold, TimeUnit.MILLISECONDS);
		// Calling init more than once schedules another pair of clear tasks and adds another
		// shutdown hook.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				executor.shutdown();
			}
		});
	}

	@Override
	public boolean isInSourceList(String appkey) {
		// Any exception, such as a null sourceList before setSources is called, counts as not
		// listed.
		try {
			if (!this.sourceList.contains(appkey))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private class ClearUidCallCount implements Runnable {
		@Override
		public void run() {
			ConcurrentHashMap<Long, AtomicInteger> replaceMap = new ConcurrentHashMap<Long, AtomicInteger>();
			// A caller that fetched the old map just before the swap still increments a counter in
			// it, and that count is dropped along with the map.
			ContactLimitServiceImpl.uidLimitCounter = replaceMap;
		}
	}

	private class ClearIpCallCount implements Runnable {
		@Override
		public void run() {
			ConcurrentHashMap<String, AtomicInteger> replaceMap = new ConcurrentHashMap<String, AtomicInteger>();
			ContactLimitServiceImpl.ipLimitCounter = replaceMap;
		}
	}

	@Override
	public boolean incrUidCallCount(long uid) {
		AtomicInteger count = uidLimitCounter.get(uid);
		if (count == null) {
			AtomicInteger created = new AtomicInteger(0);
			// putIfAbsent returns the counter another thread stored first, so racing first calls
			// for one uid share a single counter.
			count = uidLimitCounter.putIfAbsent(uid, created);
			if (count == null) {
				count = created;
			}
		}
		int current;
		do {
			current = count.get();
			// The limit is checked against the value before incrementing. With the default of 3,
			// counts 0 through 3 pass, so four calls succeed each period; the fifth sees 4 and is
			// refused without incrementing.
			if (current > maxUidLimitSize) {
				return false;
			}
		} while (!count.compareAndSet(current, current + 1));
		return true;
	}

	@Override
	public boolean incrIpCallCount(String ip) {
		AtomicInteger count = ipLimitCounter.get(ip);
		if (count == null) {
			AtomicInteger created = new AtomicInteger(0);
			count = ipLimitCounter.putIfAbsent(ip, created);
			if (count == null) {
				count = created;
			}
		}
		int current;
		do {
			current = count.get();
			// Same loop as the uid case; the default of 1000 lets 1001 calls per ip through each
			// period.
			if (current > maxIpLimitSize) {
				return false;
			}
		} while (!count.compareAndSet(current, current + 1));
		return true;
	}

	public void setCountClearThreshold(long countClearThreshold) {
		this.countClearThreshold = countClearThreshold;
	}

	public void setMaxUidLimitSize(int maxUidLimitSize) {
		this.maxUidLimitSize = maxUidLimitSize;
	}

	public void setMaxIpLimitSize(int maxIpLimitSize) {
		this.maxIpLimitSize = maxIpLimitSize;
	}

	public void setSources(Set<String> sourceList) {
		this.sourceList = sourceList;
	}
}
