/*
 * Holds the null bitmap that comes before each row's values, with one bit per nullable column in
 * column order, padded to whole bytes, and reports whether a given nullable column's value is
 * absent.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.util.List;

public class ColumnValuePresenceMap {

	private byte[] map;

	public ColumnValuePresenceMap(DataInputStream dis,
			List<AdtgColumnDescriptorParent> columns) throws IOException {
		int count = 0;
		for (int i = 0; i < columns.size(); ++i) {
			if ((columns.get(i).getColumnFlags() & AdtgColumnDescriptorCommon.DBCOLUMNFLAGS_ISNULLABLE) > 0) {
				++count;
			}
		}
		// Round up to whole bytes: 10 nullable columns need (10+7)>>3 = 2 bytes.
		map = new byte[(count + 7) >> 3];
		if (map.length != dis.read(map)) {
			throw new IOException("Not enough for ColumnValuePresenceMap");
		}
	}

	/**
	 * Bits are stored most significant first; a cleared bit marks a null value.
	 */
	public boolean isNull(int idx) {
		if ((map[idx >> 3] & (0x80 >> (idx & 0x07))) == 0) {
			return true;
		}
		return false;
	}

	public void write(DataOutputStream dos) throws Exception {
		dos.write(map);
	}
}
