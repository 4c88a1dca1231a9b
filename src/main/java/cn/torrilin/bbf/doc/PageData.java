/*
 * Wraps one page's DataStorage node and exposes the unnamed map that the base class keeps under
 * "ExtraData" as the page's extra data.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.datatype.DataStorage;
import cn.torrilin.bbf.datatype.SequenceMap;

/**
 * 类PageData。 为每一页的内容数据。
 */
public class PageData extends StorageObject {

	private static final long serialVersionUID = 7762388662311046949L;

	/**
	 * 构造。
	 * 
	 * @param stg0
	 *            底层Storage。
	 */
	public PageData(DataStorage stg0) {
		super("ExtraData");
		stg = stg0;
	}

	/**
	 * 获取扩展数据。
	 * 
	 * @return 返回扩展数据。
	 */
	public SequenceMap getExtraData() {
		return getUnnamed();
	}
}
