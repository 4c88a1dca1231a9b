/*
 * Holds the UTF-8 charset the stream classes use for string bytes.
 */
package cn.torrilin.data.persistence;

import java.nio.charset.Charset;

public class Constants {
	/**
	 * 定义了缺省的字符集。
	 */
	public static final Charset CHARSET = Charset.forName("UTF-8");
}
