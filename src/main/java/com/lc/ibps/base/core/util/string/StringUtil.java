package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * Joins the parts with no separator; a null part is written as "null".
	 */
	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static boolean isNotBlank(String str) {
		// Whitespace-only strings count as blank; String.isBlank needs Java 11.
		return str != null && !str.isBlank();
	}
}
