/*
 * Small null-tolerant helpers for shortening and testing text.
 */
package cn.torrilin.util;

public class StringUtils {
	/**
	 * 截短过长的文本，用于输出。
	 */
	public static String maxSize(String text, int max) {
		if (text == null || text.length() <= max) {
			return text;
		}
		// Result is max plus three characters long; a negative max throws.
		return text.substring(0, max) + "...";
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
