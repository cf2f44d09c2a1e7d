/*
 * Declares source-key filtering and per-account and per-IP call counting, each returning a
 * boolean.
 */
package cn.galvevio.user.contact.service;

/**
 * 来源过滤，调用次数限制
 */
public interface ContactLimitService {
	
	boolean isInSourceList(String sourceKey);
	boolean incrUidCallCount(long uid);
	boolean incrIpCallCount(String ip);

}
