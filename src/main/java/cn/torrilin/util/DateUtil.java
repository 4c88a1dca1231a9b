/*
 * Parses a date by trying each platform pattern in turn and returning the first one that reads the
 * whole trimmed text. It throws ParseException when none does.
 */
package cn.torrilin.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/**
	 * 印章平台使用的日期格式。
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * 按平台的任一日期格式解析整个文本。
	 */
	public static Date parse(String text) throws ParseException {
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over.
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(trimmed, pos);
			// The whole text must be consumed, so "yyyy-MM-dd" cannot match just the start of
			// "2020-01-02 10:00".
			if (date != null && pos.getIndex() == trimmed.length()) {
				return date;
			}
		}
		throw new ParseException("Unknown date format: " + text, 0);
	}
}
