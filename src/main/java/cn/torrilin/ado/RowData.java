/*
 * Exposes one row's values by column index and holds the row's own value list, so set changes what
 * the row later writes; set converts the object using the column's type, maximum length and
 * fixed-length flag.
 */
package cn.torrilin.ado;

import java.util.List;

public class RowData {
	private List<AdtgColumnDescriptorParent> columns;
	private List<Variant> data;
	
	protected RowData(List<AdtgColumnDescriptorParent> columns, List<Variant> data) {
		this.columns = columns;
		this.data = data;
	}
	
	public Variant get(int idx) {
		return data.get(idx);
	}
	
	public String getString(int idx) throws Exception {
		Variant v = data.get(idx);
		if (null == v) {
			return "";
		} else {
			return v.getStrVal();
		}
	}
	
	public AdtgColumnDescriptorCommon getColumnDescriptor(int idx) {
		return columns.get(idx);
	}
	
	public void set(int idx, Object obj) throws Exception {
		AdtgColumnDescriptorCommon c = columns.get(idx);
		data.set(idx, new Variant(obj, c.getAdtgColumnDBTYPE(), c
				.getAdtgColumnMaxLength(), ((c.getColumnFlags() & AdtgColumnDescriptorCommon.DBCOLUMNFLAGS_ISFIXEDLENGTH) > 0)));
	}
}
