/*
 * Reads and writes the result descriptor. It holds token 3, a size short, then a fixed run of the
 * GUID, three info bytes, five count shorts and a row-count int, followed by any trailing
 * property-set bytes. The table and total column counts decide how many descriptors
 * AdtgAllMetaInformation reads, and rowCount decides how many rows AdtgAllRowOperations reads.
 * write emits every field in read order.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.UUID;

public class AdtgResultDescriptor {
	/**
	 * 该流由一个结果描述符构成。
	 * adtgTokenResultDescriptor 字段是标识此流的 metadataToken。它的值始终为 0x03。
	 * GUIDResultDescriptor 字段用于标识结果集对象。
	 * visibleColumns、totalColumns、computedColumns 字段标识其关联的列计数。
	 * table、orderByColumns、rowCount 字段标识其相应条目的计数。
	 * 超出固定长度部分的字节为 PropertySets。
	 */
	private static final byte adtgTokenResultDescriptor = (byte)0x03;
	/**
	 * Counts the bytes after this size field: the 33-byte fixed part plus any trailing property
	 * sets.
	 */
	private short adtgTokenResultDescriptorSize;
	private UUID adtgGUIDResultDescriptor; 
	private byte  adtgResultInfo;
	private byte adtgCursorModel; 
	private byte  adtgNormalization;
	private short visibleColumnsCount;
	private short totalColumnsCount;
	private short computedColumnsCount;
	private short tableCount;
	private short orderByColumnsCount;
	private int rowCount;
	private byte[] adtgPropertySets;
	
	public byte getAdtgTokenResultDescriptor() {
		return adtgTokenResultDescriptor;
	}


	public short getAdtgTokenResultDescriptorSize() {
		return adtgTokenResultDescriptorSize;
	}


	public UUID getAdtgGUIDResultDescriptor() {
		return adtgGUIDResultDescriptor;
	}


	public byte getAdtgResultInfo() {
		return adtgResultInfo;
	}


	public byte getAdtgCursorModel() {
		return adtgCursorModel;
	}


	public byte getAdtgNormalization() {
		return adtgNormalization;
	}


	public short getVisibleColumnsCount() {
		return visibleColumnsCount;
	}


	public short getTotalColumnsCount() {
		return totalColumnsCount;
	}


	public short getComputedColumnsCount() {
		return computedColumnsCount;
	}


	public short getTableCount() {
		return tableCount;
	}


	public short getOrderByColumnsCount() {
		return orderByColumnsCount;
	}


	public int getRowCount() {
		return rowCount;
	}

	/**
	 * write emits this value. A reader of the output reads exactly this many rows, so it must
	 * match the number of rows actually written.
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}


	public byte[] getAdtgPropertySets() {
		return adtgPropertySets;
	}


	public AdtgResultDescriptor(DataInputStream is) throws IOException {
		if (adtgTokenResultDescriptor != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgResultDescriptor token.");
		}
		
		adtgTokenResultDescriptorSize = is.readShort();
		adtgGUIDResultDescriptor = is.readUUID();
		adtgResultInfo = (byte)is.read();
		adtgCursorModel = (byte)is.read();
		adtgNormalization = (byte)is.read();
		
		visibleColumnsCount = is.readShort();
		totalColumnsCount = is.readShort();
		computedColumnsCount = is.readShort();
		
		tableCount = is.readShort();
		orderByColumnsCount = is.readShort();
		rowCount = is.readInt();
		
		// The fixed part after the size is 16 (GUID) + 3 (info bytes) + 5 × 2 (count shorts) + 4
		// (row count) = 33 bytes. A size of 40 leaves 7 property-set bytes; a size of 33 or less
		// reads none and leaves the array null.
		if (adtgTokenResultDescriptorSize > s_fixedSize) 
		{
			adtgPropertySets = new byte[adtgTokenResultDescriptorSize - s_fixedSize];
			is.read(adtgPropertySets);
		}
	}
	
		/**
		 * The width of the fixed fields that follow the size short, used to work out how many
		 * property-set bytes remain.
		 */
		private static final int s_fixedSize = 33;


	public void write(DataOutputStream dos) throws Exception {

		dos.write(adtgTokenResultDescriptor);
		dos.write(adtgTokenResultDescriptorSize);
		dos.write(adtgGUIDResultDescriptor);
		dos.write(adtgResultInfo);
		dos.write(adtgCursorModel);
		dos.write(adtgNormalization);
		
		dos.write(visibleColumnsCount);
		dos.write(totalColumnsCount);
		dos.write(computedColumnsCount);

		dos.write(tableCount);
		dos.write(orderByColumnsCount);
		dos.write(rowCount);
		
		dos.write(adtgPropertySets);
	}
}
