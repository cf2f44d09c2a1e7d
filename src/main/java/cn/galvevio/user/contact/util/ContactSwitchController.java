/*
 * Holds four process-wide on/off flags, each starting true, that other code reads and can flip at
 * runtime; AtomicBoolean makes a change visible across threads without locking.
 */
package cn.galvevio.user.contact.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 类ContactSwitchController 分别对应source、uid、ip、android key的限速机制开关
 */
public class ContactSwitchController {
	public static AtomicBoolean CONTACT_API_SOURCE_LIMIT = new AtomicBoolean(true);
	public static AtomicBoolean CONTACT_API_UID_LIMIT = new AtomicBoolean(true);
	public static AtomicBoolean CONTACT_API_IP_LIMIT = new AtomicBoolean(true);
	public static AtomicBoolean CONTACT_ANDROID_KEY_LIMIT = new AtomicBoolean(true);
}
