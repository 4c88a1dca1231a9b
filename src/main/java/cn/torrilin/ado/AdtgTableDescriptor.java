package cn.torrilin.ado;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Table descriptor record: a one-byte token, a two-byte size, then a body of that many bytes. Any
 * body bytes not parsed into fields are kept in extra and written back unchanged.
 */
public class AdtgTableDescriptor {
	
	/**
	 * This token always have the value 0x05.
	 */
	private static final byte adtgTokenTableDescriptor = 0x05;

	/**
	 * This field specifies the size of the AdtgTableDescriptor, in bytes,
	 * starting from this field.
	 */
	private short adtgTokenTableDescriptorSize;

	private short tableOrdinal;

	/**
	 * This LENGTHPREFIXEDSTRING specifies the name of the table.
	 */
	private String originalTableName;

	/**
	 * This LENGTHPREFIXEDSTRING specifies the name of the table for updating
	 * the rows.
	 */
	private String updateTableName;

	/**
	 * This field specifies the code page used for encoding the following
	 * fields.
	 */
	private short codePage;

	/**
	 * This field specifies the number of columns that are a part of the
	 * AdtgRowOperation structure.
	 */
	private short columnCount;

	/**
	 * This field specifies the information about the key columns that form the
	 * primary key for the table.
	 */
	private short[] keyColumnInfo;

	/**
	 * This field specifies the bypassed data.
	 */
	private byte[] extra;

	/**
	 * @return the adtgTokenTableDescriptor
	 */
	public byte getAdtgTokenTableDescriptor() {
		return adtgTokenTableDescriptor;
	}

	/**
	 * @return the adtgTokenTableDescriptorSize
	 */
	public short getAdtgTokenTableDescriptorSize() {
		return adtgTokenTableDescriptorSize;
	}

	/**
	 * @return the tableOrdinal
	 */
	public short getTableOrdinal() {
		return tableOrdinal;
	}

	/**
	 * @return the originalTableName
	 */
	public String getOriginalTableName() {
		return originalTableName;
	}

	/**
	 * @return the updateTableName
	 */
	public String getUpdateTableName() {
		return updateTableName;
	}

	/**
	 * @return the codePage
	 */
	public short getCodePage() {
		return codePage;
	}

	/**
	 * @return the columnCount
	 */
	public short getColumnCount() {
		return columnCount;
	}
	
	/**
	 * @return the keyColumnInfo
	 */
	public short[] getKeyColumnInfo() {
		return keyColumnInfo;
	}

	public AdtgTableDescriptor(DataInputStream dis) throws IOException {
		if (adtgTokenTableDescriptor != (byte)dis.read()) {
			throw new IOException("Invalid AdtgTableDescriptor token.");
		}
		
		adtgTokenTableDescriptorSize = dis.readShort();
		
		// The size counts bytes after the size field itself. The position is taken here so the
		// unparsed remainder, up to pos + size, can be captured in extra.
		int pos = dis.getPos();
		tableOrdinal = dis.readShort();
		originalTableName = dis.readLengthPrefixed();
		updateTableName = dis.readLengthPrefixed();
		codePage = dis.readShort();
		columnCount = dis.readShort();
		
		short keyColumnInfoLength = dis.readShort();
		// A negative count is rejected before allocation, because new short[n] with a negative n
		// throws.
		if (keyColumnInfoLength < 0) {
			throw new IOException("Invalid key column info length.");
		}
		keyColumnInfo = new short[keyColumnInfoLength];
		for (int i = 0; i < keyColumnInfo.length; ++i) {
			keyColumnInfo[i] = dis.readShort();
		}
		
		// This is null when the parsed fields fill the declared size exactly, and write() emits
		// nothing for null.
		extra = dis.readUntil(pos + adtgTokenTableDescriptorSize);
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(adtgTokenTableDescriptor);
		
		// The body is buffered first because its byte length must be written ahead of it. For
		// example, ordinal (2) + two empty names (2 + 2) + code page (2) + column count (2) + key
		// count (2) with no keys gives a size of 12.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos1 = new DataOutputStream(bos);
		dos1.write(tableOrdinal);
		dos1.write(originalTableName);
		dos1.write(updateTableName);
		dos1.write(codePage);
		dos1.write(columnCount);
		
		dos1.write((short)keyColumnInfo.length);
		for (int i = 0; i < keyColumnInfo.length; ++i) {
			dos1.write(keyColumnInfo[i]);
		}
		dos1.write(extra);
		
		byte[] bytes = bos.toByteArray();
		
		dos.write((short)bytes.length);
		dos.write(bytes);
	}
}
