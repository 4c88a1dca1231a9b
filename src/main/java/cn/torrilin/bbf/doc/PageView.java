/*
 * Wraps one page view's DataStorage node. Its "Attributes" map holds the view's attributes, while
 * the content type lives in the content's own attribute map, and named child storages open as
 * ChildView.
 */
package cn.torrilin.bbf.doc;

import cn.torrilin.bbf.datatype.DataStorage;
import cn.torrilin.bbf.datatype.SequenceMap;
import cn.torrilin.bbf.datatype.Variant;

/**
 * 类PageView。页显示信息，带有Attributes属性。
 */
public class PageView extends StorageObject {

	private static final long serialVersionUID = -655861886881660666L;

	/**
	 * 构造。
	 * 
	 * @param stg0
	 *            底层存储节点。
	 */
	public PageView(DataStorage stg0) {
		super("Attributes");
		stg = stg0;
	}

	/**
	 * 获取属性。
	 * 
	 * @return 返回扩展属性。
	 */
	public SequenceMap getAttributes() {
		return getUnnamed();
	}

	/**
	 * 获取内容类型。
	 * 
	 * @return 返回内容类型。未指定时返回text/html。
	 * @throws Exception
	 */
	public String getContentType() throws Exception {
		Variant v = getContent().getAttributes().get("ContentType");

		String ret = null;
		if (v != null && v.getVT() == Variant.VT_BSTR) {
			try {
				ret = v.getStrVal();
			} catch (Exception ex) {
			}
		}

		// A missing, non-string or unreadable ContentType falls back to "text/html".
		return ret == null ? "text/html" : ret;
	}

	/**
	 * 设置内容类型。
	 * 
	 * @param contentType
	 *            内容类型。
	 * @throws Exception
	 */
	public void setContentType(String contentType) throws Exception {
		// A null contentType stores a VT_NULL Variant, which getContentType then reports as
		// "text/html".
		getContent().getAttributes().add("ContentType", new Variant(contentType));
	}

	/**
	 * 获取当前View下的孩子View。
	 * 
	 * @param name
	 *            孩子成分的名字。
	 * @throws Exception
	 */
	public ChildView getChildView(String name) throws Exception {
		// Each call wraps the node in a new ChildView; the child storage is created if it does not
		// exist.
		return new ChildView((DataStorage) stg.get(name, "storage+ensure"));
	}
}
