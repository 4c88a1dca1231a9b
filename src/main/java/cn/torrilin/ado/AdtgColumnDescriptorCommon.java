/*
 * Parses one column descriptor and writes it back. The layout is a token byte 6, a two-byte size,
 * a three-byte presence map, the column ordinal, then fixed fields interleaved with optional
 * fields; each optional field is read only when its presence bit is set. Any bytes left between
 * the last known field and the end given by the size are kept in extra. write rebuilds the body in
 * a memory buffer with the same bit tests in the same order, appends extra, and prefixes the real
 * body length. Reading and writing must keep the same field order and the same bit tests, or the
 * output layout diverges.
 */
package cn.torrilin.ado;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AdtgColumnDescriptorCommon {
	/**
	 * 该流包含一个列的公共描述符。
	 * adtgTokenColumnDescriptor 是公共描述符流中的第一个字段，值为 0x06。
	 * adtgColumnDescriptorPresenceMap 字段的各位决定了在公共描述符中出现的可选字段。
	 */
	private byte[] extra;
	private final static byte adtgTokenColumnDescriptor = 6;
	/**
	 * Counts the bytes after this size field up to the end of the descriptor, since the
	 * constructor takes its start position only after reading it.
	 */
	private short adtgTokenColumnDescriptorSize;
	/**
	 * A 24-bit mask assembled from three bytes, most significant byte first. For example, bytes
	 * 0x80 0x00 0x00 give 0x800000, which means only fFriendlyColumnName is present.
	 */
	private int adtgColumnDescriptorPresenceMap;
	/**
	 * These presence bits all sit in the first (high) byte of the map, 0x010000 through 0x800000.
	 */
	public static final int fBaseSchemaName = 0x10000;
	public static final int fBaseCatalogName = 0x20000;
	public static final int fBaseTableColumnName = 0x100000;
	public static final int fBaseTableColumnOrdinal = 0x200000;
	public static final int fBaseTableOrdinal = 0x400000;
	public static final int fFriendlyColumnName = 0x800000;

	
	/**
	 * These presence bits sit in the middle byte of the map, 0x0100 through 0x8000.
	 */
	public static final int fIsAutoIncrement = 0x100;
	public static final int fVariantDefaultValue = 0x1000;
	public static final int fDateTimePrecision = 0x2000;
	public static final int fComputeMode = 0x4000;
	public static final int fCollatingSequence = 0x8000; 
	/**
	 * The calculation-info bit is not parsed here; AdtgColumnDescriptorParent rejects any
	 * descriptor that has it set.
	 */
	public static final int fCalculationInfo = 0x4;
	
	/**
	 * These presence bits sit in the low byte of the map.
	 */
	public static final int fOctetLength = 0x8;
	public static final int fIsUnique = 0x10;
	public static final int fIsSearchable = 0x20;
	public static final int fIsMultivalued = 0x40;
	public static final int fIsCaseSensitive = 0x80;

	/**
	 * columnOrdinal 字段是列在 Columns 集合中从零开始的 ordinal 位置。
	 */
	private short columnOrdinal;
	
	/**
	 * friendlyColumnName 字段是带长度前缀的字符串，内容为列名称。
	 */
	private String friendlyColumnName;
	
	/**
	 * baseTableOrdinal 字段是基础表从零开始的 ordinal 位置，可在 Tables 集合中找到该表。
	 */
	private short baseTableOrdinal;

	
	/**
	 * baseTableColumnOrdinal 字段是列在基础表中的 ordinal 位置。
	 */
	private short baseTableColumnOrdinal;
	
	/**
	 * baseTableColumnName 字段是带长度前缀的字符串，内容为列在基础表中的名称。
	 */
	private String baseTableColumnName;
	
	
	
	/**
	 * adtgColumnDBTYPE 字段是列的 DBTYPE 数据类型。
	 */
	private short adtgColumnDBTYPE;
	
	/**
	 * adtgColumnMaxLength 字段表示列数据的最大长度。
	 */
	private int adtgColumnMaxLength;
	
	/**
	 * 类似于 sql server 的精度 precision。
	 */
	
	private int precision;
	
	/**
	 * 类似于 sql server 的 scale。
	 */
	private int scale;
	
	/**
	 * Stored as the raw int read from the stream. The DBCOLUMNFLAGS constants below name its bits,
	 * but this class never tests them.
	 */
	private int columnFlags;
	
	// Indicates that the column is deferred.
	public static final int DBCOLUMNFLAGS_MAYDEFER = 0x2;
	// Indicates that the column might be writable.
	public static final int DBCOLUMNFLAGS_WRITE = 0x4;
	// Indicates that the provider is unable to determine whether the column is writable. 
	public static final int DBCOLUMNFLAGS_WRITEUNKNOWN = 0x8;
	public static final int DBCOLUMNFLAGS_ISFIXEDLENGTH = 0x10;
	public static final int DBCOLUMNFLAGS_ISNULLABLE = 0x20;
	// Indicates that the column accepts NULL values.
	public static final int DBCOLUMNFLAGS_MAYBENULL = 0x40;
	// Indicates that the column is a LONG field.
	public static final int DBCOLUMNFLAGS_ISLONG = 0x80;
	// Indicates that the column is a synonym for a row identifier in an RDBMS.
	public static final int DBCOLUMNFLAGS_ISROWId = 0x100;
	// Indicates that the column is a synonym for a row version identifier.
	public static final int DBCOLUMNFLAGS_ISROWVER = 0x200;
	// Indicates that the column is a cached deferred column.
	public static final int DBCOLUMNFLAGS_CACHEDEFERRED = 0x1000;
	// Indicates that the column is chaptered.
	public static final int DBCOLUMNFLAGS_ISCHAPTER = 0x2000;
	// Indicates that the scale of the column is negative.
	public static final int DBCOLUMNFLAGS_SCALEISNEGATIVE = 0x4000;
	// Indicates that the column is part of a key.
	public static final int DBCOLUMNFLAGS_KEYCOLUMN = 0x8000;
	

	/**
	 * baseCatalogName 字段是带长度前缀的字符串，内容为列所在基表的目录名称。
	 */
	private String baseCatalogName;
	
	/**
	 * baseSchemaName 字段是带长度前缀的字符串，内容为列所在基表的架构名称。
	 */
	private String baseSchemaName;
	
	
	/**
	 * Like the other optional fields, this keeps its Java default (0, false or null) when its
	 * presence bit is clear, and write skips it on the same condition.
	 */
	private int collatingSequence;
	
	private int computeMode;
	
	private int dateTimePrecision;
	
	private byte[] variantDefaultValue;
	
	/**
	 * Each boolean except isVisible is read only when its presence bit is set. isVisible is always
	 * read, as the last known field.
	 */
	private boolean isAutoIncrement;
	private boolean isCaseSensitive;
	private boolean isMultiValued;
	private boolean isSearchable;
	private boolean isUnique;
	private int octetLength;
	private boolean isVisible;
	
	
	public byte getAdtgTokenColumnDescriptor() {
		return adtgTokenColumnDescriptor;
	}

	public short getAdtgTokenColumnDescriptorSize() {
		return adtgTokenColumnDescriptorSize;
	}

	public int getAdtgColumnDescriptorPresenceMap() {
		return adtgColumnDescriptorPresenceMap;
	}

	public short getColumnOrdinal() {
		return columnOrdinal;
	}

	public String getFriendlyColumnName() {
		return friendlyColumnName;
	}

	public short getBaseTableOrdinal() {
		return baseTableOrdinal;
	}

	public short getBaseTableColumnOrdinal() {
		return baseTableColumnOrdinal;
	}

	public String getBaseTableColumnName() {
		return baseTableColumnName;
	}

	public short getAdtgColumnDBTYPE() {
		return adtgColumnDBTYPE;
	}

	public int getAdtgColumnMaxLength() {
		return adtgColumnMaxLength;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public int getColumnFlags() {
		return columnFlags;
	}

	public String getBaseCatalogName() {
		return baseCatalogName;
	}

	public String getBaseSchemaName() {
		return baseSchemaName;
	}

	public int getCollatingSequence() {
		return collatingSequence;
	}

	public int getComputeMode() {
		return computeMode;
	}

	public int getDateTimePrecision() {
		return dateTimePrecision;
	}

	public byte[] getVariantDefaultValue() {
		return variantDefaultValue;
	}

	public boolean isAutoIncrement() {
		return isAutoIncrement;
	}

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	public boolean isMultiValued() {
		return isMultiValued;
	}

	public boolean isSearchable() {
		return isSearchable;
	}

	public boolean isUnique() {
		return isUnique;
	}

	public int getOctetLength() {
		return octetLength;
	}
	

	public boolean isVisible() {
		return isVisible;
	}



	/**
	 * Reads every field in stream order and consumes exactly the bytes up to the position the size
	 * field gives, so the next descriptor starts where this one ends.
	 */
	public AdtgColumnDescriptorCommon(DataInputStream is) throws IOException {

		// read() returns an int and only its low 8 bits are compared. End of stream (-1) becomes
		// 0xFF, which does not match 6, so it also throws.
		if (adtgTokenColumnDescriptor != (byte)is.read()) 
		{
			throw new IOException("Invalid AdtgColumnDescriptorCommon token.");
		}
		
		adtgTokenColumnDescriptorSize = is.readShort();
		// pos marks the first byte after the size field, so pos + size is where this descriptor
		// ends and where readUntil stops.
		int pos = is.getPos();
		
		// Each read() supplies one byte, shifted into bits 16–23, 8–15 and 0–7 in that order.
		adtgColumnDescriptorPresenceMap = is.read()<<16 |(is.read()<<8) | is.read();
	
		columnOrdinal = is.readShort();
		
		
		// Testing > 0 is correct here because every presence constant is positive and below 2^24,
		// so a masked result is either 0 or positive.
		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fFriendlyColumnName) >0)
		{
			friendlyColumnName = is.readLengthPrefixed();
		}
		
		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableOrdinal) >0)
		{
			baseTableOrdinal = is.readShort();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableColumnOrdinal) >0)
		{
			baseTableColumnOrdinal = is.readShort();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableColumnName) >0)
		{
			baseTableColumnName = is.readLengthPrefixed();
		}

		// The DBTYPE, max length, precision, scale and column flags are always present. They sit
		// between the optional base-table column name and the optional catalog name.
		adtgColumnDBTYPE = is.readShort();
		adtgColumnMaxLength = is.readInt();
		precision = is.readInt();
		scale = is.readInt();
		columnFlags = is.readInt();

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseCatalogName) >0)
		{
			baseCatalogName = is.readLengthPrefixed();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseSchemaName) >0)
		{
			baseSchemaName = is.readLengthPrefixed();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fCollatingSequence) >0)
		{
			collatingSequence = is.readInt();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fComputeMode) >0)
		{
			computeMode = is.readInt();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fDateTimePrecision) >0)
		{
			dateTimePrecision = is.readInt();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fVariantDefaultValue) >0)
		{
			// The variant default value has a fixed width of 16 bytes, so it needs no length
			// prefix.
			variantDefaultValue = new byte[16];
			is.read(variantDefaultValue);
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsAutoIncrement) >0)
		{
			isAutoIncrement = is.readBool();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsCaseSensitive) >0)
		{
			isCaseSensitive = is.readBool();
		}
		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsMultivalued) >0)
		{
			isMultiValued = is.readBool();
		}
		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsSearchable) >0)
		{
			isSearchable = is.readBool();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsUnique) >0)
		{
			isUnique = is.readBool();
		}

		if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fOctetLength) >0)
		{
			octetLength = is.readInt();
		}

		isVisible = is.readBool();

		// 保留描述符中未解析的剩余字节，写回时原样输出
		extra = is.readUntil(pos+ adtgTokenColumnDescriptorSize);
	}

	/**
	 * The body is serialized into a buffer first, because the size short that precedes it is only
	 * known after serialization.
	 */
	public void write(DataOutputStream dos) throws Exception {
		// The token goes straight to the target stream and stays outside the counted body,
		// matching the reader, which takes its start position after the size.
		dos.write(adtgTokenColumnDescriptor);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(data);
		{

			// The map is split back into three bytes, high byte first, mirroring the constructor.
			// For 0x800000 the bytes are 0x80, 0x00 and 0x00.
			os.write((byte)(adtgColumnDescriptorPresenceMap>>16));
			os.write((byte)((adtgColumnDescriptorPresenceMap>>8)&0xff));
			os.write((byte)(adtgColumnDescriptorPresenceMap&0xff));
			// The write overload is chosen by each argument's static type (short, int, boolean,
			// String, byte[]). Changing a field's declared type changes how it is serialized.
			os.write(columnOrdinal);
			
			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fFriendlyColumnName) >0)
			{
				os.write(friendlyColumnName);
			}
			
			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableOrdinal) >0)
			{
				os.write(baseTableOrdinal);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableColumnOrdinal) >0)
			{
				os.write(baseTableColumnOrdinal);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseTableColumnName) >0)
			{
				os.write(baseTableColumnName);
			}

			os.write(adtgColumnDBTYPE);
			os.write(adtgColumnMaxLength);
			os.write(precision);
			os.write(scale);
			os.write(columnFlags);

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseCatalogName) >0)
			{
				os.write(baseCatalogName);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fBaseSchemaName) >0)
			{
				os.write(baseSchemaName);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fCollatingSequence) >0)
			{
				os.write(collatingSequence);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fComputeMode) >0)
			{
				os.write(computeMode);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fDateTimePrecision) >0)
			{
				os.write(dateTimePrecision);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fVariantDefaultValue) >0)
			{
				os.write(variantDefaultValue);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsAutoIncrement) >0)
			{
				os.write(isAutoIncrement);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsCaseSensitive) >0)
			{
				os.write(isCaseSensitive);
			}
			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsMultivalued) >0)
			{
				os.write(isMultiValued);
			}
			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsSearchable) >0)
			{
				os.write(isSearchable);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fIsUnique) >0)
			{
				os.write(isUnique);
			}

			if((adtgColumnDescriptorPresenceMap&AdtgColumnDescriptorCommon.fOctetLength) >0)
			{
				os.write(octetLength);
			}

			os.write(isVisible);
			// The unparsed trailing bytes are appended after isVisible, in the same place they
			// occupied in the input.
			os.write(extra);

		}
		byte[] bytes = data.toByteArray();
		// The size is recomputed from the bytes actually produced instead of reusing
		// adtgTokenColumnDescriptorSize, so a changed name string still yields a consistent
		// length.
		dos.write((short)bytes.length);
		dos.write(bytes);
	}


}
