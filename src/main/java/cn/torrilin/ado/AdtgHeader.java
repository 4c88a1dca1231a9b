/*
 * Validates the fixed header at the start of an ADTG stream and writes it back. The header is
 * token 1, size 7, three signature bytes, major and minor version 0, then a byte-order byte and a
 * character-mode byte. The constructor throws IOException at the first mismatch, and also for any
 * byte order other than little-endian. Only the byte-order and character-mode bytes are kept as
 * state; write emits the constants followed by those two stored bytes.
 */
package cn.torrilin.ado;

import java.io.IOException;

public class AdtgHeader {
	/**
	 * ADTG 文档流的开头部分是一个 Fixed-Header。
	 * adtgTokenHeader 标识了文档流中存在头标识。adtgTokenHeader 的值始终为 0x01。
	 * adtgHeaderSize 字段的值始终为 0x07。
	 * adtgSignature 字段标识该流是 ADTG。字节数为：0x54、0x47、0x21。ASCII 表示为 "T"、"G"、"!"。
	 * adtgMajorVersion 为 0x00，adtgMinorVersion 为 0x00。
	 */
	private static final byte adtgTokenHeader = (byte)0x01;
	private static final byte adtgHeaderSize = (byte)0x07;
	private static final String adtgSignature = "TG!";
	private static final byte adtgMajorVersion = (byte)0x00;
	private static final byte adtgMinorVersion = (byte)0x00;

	public byte getAdtgTokenHeader() {
		return adtgTokenHeader;
	}

	public byte getAdtgHeaderSize() {
		return adtgHeaderSize;
	}

	public String getAdtgSignature() {
		return adtgSignature;
	}

	public byte getAdtgMajorVersion() {
		return adtgMajorVersion;
	}

	public byte getAdtgMinorVersion() {
		return adtgMinorVersion;
	}


	/**
	 *  adtgByteOrder 字段表示二进制字段的字节序：0x00 表示 Little-Endian，0x01 表示 Big-Endian。
	 *  adtgUnicode 字段表示字符模式：ANSI MBCS（值 0x00）或 UNICODE/UCS-2（值 0x01）。
	 */
	public static final byte adtgByteOrderLittleEndian = 0x00;
	public static final byte adtgByteOrderBigEndian = 0x01;

	public byte getAdtgByteOrder() {
		return adtgByteOrder;
	}

	public byte getAdtgUnicode() {
		return adtgUnicode;
	}


	public static final byte adtgNonUnicodeFormatForMBCS = 0x00;
	public static final byte adtgUnicodeFormatForMBCS = 0x01;


	private byte adtgByteOrder = adtgByteOrderLittleEndian;
	private byte adtgUnicode = adtgUnicodeFormatForMBCS;

	public AdtgHeader(DataInputStream is) throws IOException{
		if (adtgTokenHeader != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgHeader token.");
		}
		// The size of 7 counts the bytes after it: 3 signature bytes plus major, minor, byte order
		// and character mode, 3 + 1 + 1 + 1 + 1 = 7.
		if (adtgHeaderSize != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgHeader size.");
		}

		byte[] sig = new byte[3];
		is.read(sig);

		// GBK is ASCII-compatible, so the three ASCII signature bytes decode to the same
		// characters that are compared with the constant.
		if (!adtgSignature.equals(new String(sig,"GBK"))) 
		{
			throw new IOException("Invalid AdtgHeader signature.");
		}

		if (adtgMajorVersion != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgHeader major version.");
		}

		if (adtgMinorVersion != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgHeader minor version.");
		}

		// The byte order is stored before it is checked. Because a non-zero value throws, a
		// successfully built header always holds 0x00 here.
		adtgByteOrder = (byte)is.read();
		
		if (adtgByteOrder != adtgByteOrderLittleEndian) 
		{
			//目前只支持解析 little-endian。
			throw new IOException("Only little endian support.");
		}
		
		// The character-mode byte is not validated; any value is stored and written back
		// unchanged.
		adtgUnicode = (byte)is.read();
		
	}
	
	public void write(DataOutputStream dos) throws Exception 
	{
		dos.write(adtgTokenHeader);
		dos.write(adtgHeaderSize);
		// getBytes uses the platform default charset. For these three ASCII characters, any
		// ASCII-compatible charset yields the three bytes that the constructor checks.
		dos.write(adtgSignature.getBytes());
		dos.write(adtgMajorVersion);
		dos.write(adtgMinorVersion);
		dos.write(adtgByteOrder);
		dos.write(adtgUnicode);
	}
}
