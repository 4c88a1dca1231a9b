/*
 * Parses and writes one original result row: token 0x07, the presence map, then a Variant for each
 * present value, decoded by its column's type, maximum length and fixed-length flag. data holds
 * one entry per column, null where absent, and RowData edits that list in place.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParentOriginalResultRow {

	private static final byte adtgTokenOriginalResultRow = 0x07;

	public byte getAdtgTokenOriginalResultRow() {
		return adtgTokenOriginalResultRow;
	}

	private List<AdtgColumnDescriptorParent> columns;
	private ColumnValuePresenceMap columnValuePresenceMap;

	/**
	 * @return the columnValuePresenceMap
	 */
	public ColumnValuePresenceMap getColumnValuePresenceMap() {
		return columnValuePresenceMap;
	}

	private List<Variant> data;

	/**
	 * @return the data
	 */
	public List<Variant> getData() {
		return data;
	}

	public ParentOriginalResultRow(DataInputStream dis,
			AdtgAllMetaInformation adtgAllMetaInformation) throws IOException {
		if (adtgTokenOriginalResultRow != (byte) dis.read()) {
			throw new IOException("Invalid ParentOriginalResultRow token.");
		}

		int column = adtgAllMetaInformation.getAdtgResultDescriptor()
				.getTotalColumnsCount();
		columns = adtgAllMetaInformation.getColumns();
		if (column != columns.size()) {
			throw new IOException("Invalid columns.");
		}
		columnValuePresenceMap = new ColumnValuePresenceMap(dis, columns);
		data = new ArrayList<Variant>();
		// nullidx counts nullable columns seen so far, so each takes the next presence bit: with A
		// not nullable and B and C nullable, B uses bit 0 and C bit 1; non-nullable columns always
		// read a value.
		for (int i = 0, nullidx = 0;
				i < column; ++i) {
			AdtgColumnDescriptorCommon c = columns.get(i);
			if ((c.getColumnFlags() & AdtgColumnDescriptorCommon.DBCOLUMNFLAGS_ISNULLABLE) > 0) {
				++nullidx;
				if (columnValuePresenceMap.isNull(nullidx - 1)) {
					data.add(null);
					continue;
				}
			}
			data.add(new Variant(dis, c.getAdtgColumnDBTYPE(), c
					.getAdtgColumnMaxLength(), ((c.getColumnFlags() & AdtgColumnDescriptorCommon.DBCOLUMNFLAGS_ISFIXEDLENGTH) > 0)));
		}
	}

	/**
	 * Copies the value list but shares the column list, the presence map and the Variant objects
	 * with the source row.
	 */
	public ParentOriginalResultRow(ParentOriginalResultRow parentOriginalResultRow) {
		columns = parentOriginalResultRow.columns;
		data = new ArrayList<Variant>();
		columnValuePresenceMap = parentOriginalResultRow.columnValuePresenceMap;
		for (int i = 0; i < parentOriginalResultRow.data.size(); ++i) {
			data.add(parentOriginalResultRow.data.get(i));
		}
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(adtgTokenOriginalResultRow);
		
		columnValuePresenceMap.write(dos);
		
		// Null entries write no bytes; a reader learns which columns to skip from the map written
		// above, so nulls in data must match its cleared bits.
		for (int i = 0; i < data.size(); ++i) {
			Variant v = data.get(i);
			if (null != v) {
				AdtgColumnDescriptorCommon c = columns.get(i);
				v.write(dos, c.getAdtgColumnMaxLength(),
						((c.getColumnFlags() & AdtgColumnDescriptorCommon.DBCOLUMNFLAGS_ISFIXEDLENGTH) > 0));
			}
		}
	}
}
