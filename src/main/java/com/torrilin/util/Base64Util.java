/*
 * Encodes bytes as standard Base64 and decodes text that may contain line breaks.
 */
package com.torrilin.util;

import java.util.Base64;

public class Base64Util {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码，容许换行。
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
