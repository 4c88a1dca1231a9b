/*
 * Converts between bytes and hex text with java.util.HexFormat. Output is upper case, and parsing
 * accepts either case but throws IllegalArgumentException on an odd length or a non-hex character.
 */
package cn.torrilin.util;

import java.util.HexFormat;

public class BytesUtil {
	/**
	 * @return 大写十六进制文本。
	 */
	public static String toString(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/**
	 * 读十六进制文本，大小写均可。
	 */
	public static byte[] readHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
