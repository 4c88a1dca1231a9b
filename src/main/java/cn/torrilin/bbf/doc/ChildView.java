/*
 * Wraps one DataStorage node and exposes the unnamed map that the base class keeps under
 * "Attributes" as this node's attributes.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.datatype.DataStorage;
import cn.torrilin.bbf.datatype.SequenceMap;

/**
 * 类ChildView。 为第二层节点，属性等。
 */
public class ChildView extends StorageObject {
	private static final long serialVersionUID = 1423370204962741209L;

	/**
	 * 构造。
	 * 
	 * @param stg0
	 *            底层存储节点。
	 */
	public ChildView(DataStorage stg0) {
		super("Attributes");
		this.stg = stg0;
	}

	/**
	 * 获取属性。
	 * 
	 * @return 返回属性。
	 */
	public SequenceMap getAttributes() {
		return getUnnamed();
	}
}
