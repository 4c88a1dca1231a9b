/*
 * Reads and writes the handler-options block. It holds token 2, a size short, the record-set GUID,
 * an update gram type byte, three length-prefixed strings and an async-options short, in that
 * fixed order. write replays the same fields in the same order and writes back the stored size as
 * read. The field defaults are always overwritten, because the stream constructor is the only way
 * to build an instance.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.UUID;

public class AdtgHandlerOptions {
	/**
	 * HandlerOptions 流以 adtgTokenHandlerOptions 开头，后跟其 adtgTokenHandlerOptionsSize。 adtgTokenHandlerOptions 的值为 0x02。
	 */
	private static final byte adtgTokenHandlerOptions = 2;
	private short adtgTokenHandlerOptionsSize = 0;
	private UUID adtgRecordSetGUID;
	
	public UUID getAdtgRecordSetGUID() {
		return adtgRecordSetGUID;
	}

	/**
	 * adtgUpdateTableGramType 字段，默认值为 3。
	 */
	private byte adtgUpdateTableGramType = 3;
	
	/**
	 * adtgOriginalURL 为 RecordSet 第一次打开时的 URL，带长度前缀的字符串。
	 */
	private String adtgOriginalURL;
	
	/**
	 * adtgUpdateURL 为 RecordSet 的更新目标 URL，带长度前缀的字符串。
	 */
	private String adtgUpdateURL;
	private String adtgFriendlyName;
	private short adtgAsyncOptions = 0;

	public byte getAdtgTokenHandlerOptions() {
		return adtgTokenHandlerOptions;
	}

	public short getAdtgTokenHandlerOptionsSize() {
		return adtgTokenHandlerOptionsSize;
	}

	public byte getAdtgUpdateTableGramType() {
		return adtgUpdateTableGramType;
	}

	public String getAdtgOriginalURL() {
		return adtgOriginalURL;
	}

	public String getAdtgUpdateURL() {
		return adtgUpdateURL;
	}

	public String getAdtgFriendlyName() {
		return adtgFriendlyName;
	}

	public short getAdtgAsyncOptions() {
		return adtgAsyncOptions;
	}

	public AdtgHandlerOptions(DataInputStream is) throws IOException {
		// Only the low byte of read() is compared, so end of stream (-1) also fails this check.
		if (adtgTokenHandlerOptions != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgHandlerOptions token.");
		}
		// The size is kept for write but does not bound the reading; each following field is
		// consumed by its own width or length prefix.
		adtgTokenHandlerOptionsSize = is.readShort();
		adtgRecordSetGUID = is.readUUID();
		adtgUpdateTableGramType = (byte)is.read();
		adtgOriginalURL = is.readLengthPrefixed();
		adtgUpdateURL = is.readLengthPrefixed();
		adtgFriendlyName = is.readLengthPrefixed();
		adtgAsyncOptions = is.readShort();
	}
	
	public void write(DataOutputStream dos) throws Exception {
		dos.write(adtgTokenHandlerOptions);
		// This writes the size as it was read. If one of the strings changes length, this value no
		// longer matches the bytes that follow.
		dos.write(adtgTokenHandlerOptionsSize);
		dos.write(adtgRecordSetGUID);
		dos.write(adtgUpdateTableGramType);
		dos.write(adtgOriginalURL);
		dos.write(adtgUpdateURL);
		dos.write(adtgFriendlyName);
		dos.write(adtgAsyncOptions);
	}
}
