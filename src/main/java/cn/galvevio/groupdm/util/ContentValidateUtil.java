/*
 * Reports whether content begins with an http or https link to t.cn, with the scheme matched
 * case-insensitively; null gives false.
 */
package cn.galvevio.groupdm.util;

import java.util.regex.Pattern;

/**
 * 类ContentValidateUtil.java的实现描述：验证
 */
public class ContentValidateUtil {

	private static Pattern pattern = Pattern.compile("^[Hh][Tt][Tt][Pp][Ss]?://t\\.cn");

	public static boolean isShortUrl(String content) {
		if (content == null)
			return false;
		return pattern.matcher(content).find();
	}

}
