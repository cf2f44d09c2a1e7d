/*
 * Generates 64-bit ids locally from the current second, a fixed mid field and a static counter
 * shared by all instances. nextId shifts the clock by timeDiff milliseconds before encoding.
 */
package cn.galvevio.groupdm.util;

import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.commons.util.id.UuidConst;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 本地id生成器
 */
public class LocalUuidFactory extends UuidFactory {

	private long mid = 1;
	private static AtomicLong sid = new AtomicLong(0);

	public long creatUuid(Date date) {
		return creatUuid(date, sid.incrementAndGet());
	}

	/**
	 * Seconds minus a fixed offset fill the bits from 22 upward. mid (1) is added at bit 18, and
	 * the counter modulo 2^18 fills bits 0–17, e.g. sid 262145 contributes 1.
	 */
	public long creatUuid(Date date, long sid) {
		long uuid = date.getTime() / 1000;
		uuid = uuid - 515483463;
		uuid = uuid << 22;
		uuid += (mid << 18);
		uuid += (sid % 262144);

		return uuid;
	}

	public long creatUuid() {
		return creatUuid(new Date());
	}

	@Override
	public long nextId() {
		Date date = new Date(System.currentTimeMillis()+timeDiff);
		return creatUuid(date);
	}
    
	public long nextId(UuidConst.BizFlag bizFlag){
		return nextId();
	}
	
	private long timeDiff = 0;

	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}
	
	
}
