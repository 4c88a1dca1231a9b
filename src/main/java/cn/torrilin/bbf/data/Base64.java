/*
 * Base64 helpers over java.util.Base64, with decoding that tolerates whitespace and output split
 * into CRLF-ended lines.
 */
package cn.torrilin.bbf.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 编码和解码。
 */
public class Base64
{
	private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * 编码为一行。
	 */
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码，忽略其中的换行和空白。
	 */
	public static byte[] decode(String text) throws IOException
	{
		try
		{
			// Removing every whitespace char lets wrapped text, such as encodePadCrlf output,
			// decode; any other invalid character still throws.
			return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		}
		catch( IllegalArgumentException e )
		{
			throw new IOException("Invalid Base64 text.", e);
		}
	}

	/**
	 * 编码为每行 64 个字符、每行（包括最后一行）以 CRLF 结尾的文本。
	 */
	public static String encodePadCrlf(byte[] data)
	{
		String text = java.util.Base64.getMimeEncoder(64, CRLF).encodeToString(data);
		// The MIME encoder puts CRLF between lines but not after the last one, so it is added
		// here. For example, 100 bytes give 136 chars in lines of 64, 64 and 8, each ending in
		// CRLF; empty input stays empty.
		return text.isEmpty() ? text : text + "\r\n";
	}
}
