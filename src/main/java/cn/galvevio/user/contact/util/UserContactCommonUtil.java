/*
 * Static helpers shared by the contact code: a single-thread scheduler, phone number validation
 * and an app key check.
 */
package cn.galvevio.user.contact.util;

import cn.galvevio.dm.model.AuthUser;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 通用工具类
 */
public class UserContactCommonUtil {

	/**
	 * One thread serves the whole process, so scheduled jobs run one after another.
	 */
	public static final ScheduledExecutorService taskExecutor = Executors.newSingleThreadScheduledExecutor();

	public static final Pattern pattern = Pattern.compile("1[0-9]{10}");

	public static final String MEYOU_ANDROID_KEY = "YOUR_APP_KEY";

	/**
	 * matches() requires the whole string to fit, so only 11 digits starting with 1, such as
	 * 13800000001, pass; spaces or a leading + fail.
	 */
	public static boolean isValidTel(String tel) {
		if (StringUtils.isBlank(tel)) {
			return false;
		}
		Matcher matcher = pattern.matcher(tel);
		return matcher.matches();
	}

	public static boolean callLimit(AuthUser user) {
		if (user == null) {
			return false;
		}
		// True only when the user's appkey equals the same literal held in MEYOU_ANDROID_KEY; a
		// null user or appkey gives false.
		boolean limit = "YOUR_APP_KEY".equals(user.getAppkey());
		return limit;
	}

}
