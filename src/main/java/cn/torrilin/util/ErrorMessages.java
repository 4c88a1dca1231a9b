/*
 * Holds shared error message texts for writing and reading relative position information.
 */
package cn.torrilin.util;

public class ErrorMessages {
	public static final String WRITE_RELATIVE = "写入相对位置信息出错。";
	public static final String READ_RELATIVE = "读取相对位置信息出错。";
}
