/*
 * Reads and writes the record-set context block: token 0x10, a size short, and that many raw
 * property-set bytes, which are kept without parsing. write emits the token, the size and the
 * stored bytes as they were read.
 */
package cn.torrilin.ado;

import java.io.IOException;

public class AdtgRecordSetContext {

	/**
	 * AdtgRecordSetContext 结构从 adtgTokenResultContext 开始，其 adtgTokenResultContextSize 描述后跟的 PropertySets 数组的大小。
	 */
	
	private static final byte adtgTokenResultContext = (byte)0x10;

	private short adtgTokenResultContextSize;
	
	private byte[] adtgPropertySets;

	public AdtgRecordSetContext(DataInputStream is) throws IOException {
		if (adtgTokenResultContext != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgRecordSetContext token.");
		}
		
		adtgTokenResultContextSize = is.readShort();
	
		// A size of 0 or less reads nothing and leaves adtgPropertySets null. For example, a size
		// of 12 reads exactly 12 bytes into the array.
		if(adtgTokenResultContextSize > 0)
		{
			adtgPropertySets = new byte[adtgTokenResultContextSize];
			is.read(adtgPropertySets);
		}
	}
	
	public byte getAdtgTokenResultContext() {
		return adtgTokenResultContext;
	}

	public short getAdtgTokenResultContextSize() {
		return adtgTokenResultContextSize;
	}

	
	public byte[] getAdtgPropertySets() {
		return adtgPropertySets;
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(adtgTokenResultContext);
		dos.write(adtgTokenResultContextSize);
		dos.write(adtgPropertySets);
	}

}
