/*
 * Expands a config map whose keys are hash ids or hash-id ranges into a map keyed by single
 * integer id, so each id resolves directly to its JdbcTemplate.
 */
package cn.galvevio.user.contact.util;

import cn.galvevio.api.data.dao.util.JdbcTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * dao层公用工具类
 */
public class UserContactDaoUtil {

	/**
	 * 根据规则拆分contact数据库的key
	 * @param jtsConfig
	 * @return
	 */
	public static Map<Integer, JdbcTemplate> parseJtsSimple(Map<String, JdbcTemplate> jtsConfig) {
		Map<Integer, JdbcTemplate> jts = new HashMap<Integer, JdbcTemplate>();
		for (Map.Entry<String, JdbcTemplate> entry : jtsConfig.entrySet()) {
			String hashIds = entry.getKey();
			// Example: key 0-3 maps ids 0, 1, 2 and 3 to one template, and key 7 maps only id 7.
			// Ranges are inclusive, a start above the end adds nothing, and a key that is neither
			// an integer nor a range throws NumberFormatException. If two keys cover the same id,
			// the entry iterated last wins.
			if (hashIds.contains(JT_KEY_SUB_SEPERATOR)) { // 连续多个hashid
				int startId = Integer.parseInt(hashIds.substring(0, hashIds.indexOf(JT_KEY_SUB_SEPERATOR)));
				int endId = Integer.parseInt(hashIds.substring(hashIds.indexOf(JT_KEY_SUB_SEPERATOR) + 1));
				for (int i = startId; i <= endId; i++) {
					jts.put(i, entry.getValue());
				}
			} else { // 一个hashid的情况
				jts.put(Integer.parseInt(hashIds), entry.getValue());
			}
		}

		return jts;
	}

	/**
	 * A static field, so it is set when the class loads, before parseJtsSimple can run, even
	 * though it is declared after the method.
	 */
	private static String JT_KEY_SUB_SEPERATOR = "-";
}
