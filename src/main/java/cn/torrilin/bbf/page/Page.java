/*
 * Pairs one document page's data with its view. The image constructor fills a page obtained from
 * the document by writing the image bytes as content, then records the content type, pixel size
 * and DPI as attributes.
 */
package cn.torrilin.bbf.page;

import cn.torrilin.bbf.doc.BBFDocument;
import cn.torrilin.bbf.doc.PageData;
import cn.torrilin.bbf.doc.PageView;
import cn.torrilin.bbf.doc.ViewMark;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.image.VirtualImage;

/**
 * 文档的一页：页数据与页视图。
 */
public class Page {
	private PageData data;
	private PageView view;

	public Page(PageData data, PageView view) {
		this.data = data;
		this.view = view;
	}

	/**
	 * 在文档中新建一页，以图片（PNG）为页的内容，其大小和分辨率为页视图的属性。
	 */
	public Page(VirtualImage image, BBFDocument doc, int dpi) throws Exception {
		// Delegates first so that data and view are assigned before the writes below use them; -1
		// is the index passed to both document getters.
		this(doc.getPageData(-1), doc.getPageView(-1));
		data.getContent().getStream().write(image.getSealPicture());
		data.getContent().getAttributes().add("ContentType", new Variant(BBFDocument.TYPE_BBF20));
		// The view is marked PNG, while the content attribute above carries the document's BBF 2.0
		// type.
		view.setContentType(ViewMark.IMAGE_PNG);
		view.getAttributes().add("Width", new Variant(image.getWidth()));
		view.getAttributes().add("Height", new Variant(image.getHeight()));
		view.getAttributes().add("DPI", new Variant(dpi));
	}
}
