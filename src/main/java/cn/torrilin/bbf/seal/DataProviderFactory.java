/*
 * Builds the text that a seal protects from chosen pages of a document. It wraps each page's
 * Base64 content in XML-like tags and hands the string to a static provider.
 */
package cn.torrilin.bbf.seal;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.datatype.TypedList;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.bbf.doc.BBFDocument;
import cn.torrilin.seal.data.ClientDataProvider;
import cn.torrilin.seal.data.StaticClientDataProvider;

/**
 * 由文档的页内容生成签章保护的原文。
 */
public class DataProviderFactory {
	private BBFDocument doc;

	public DataProviderFactory(BBFDocument doc) {
		this.doc = doc;
	}

	/**
	 * @param protectedPages 受保护的页的索引。
	 * @return 原文为 "BBF:" + &lt;pages&gt;（每页内容的 Base64）+ CRLF 的提供者。
	 */
	public ClientDataProvider getDataProvider(TypedList protectedPages) throws Exception {
		// For pages 0 and 2 the result is BBF:<pages><page index="0">…</page><page
		// index="2">…</page></pages> followed by CRLF.
		StringBuilder sb = new StringBuilder("BBF:<pages>");
		// Pages appear in list order, and a repeated index is written twice. An empty list gives
		// BBF:<pages></pages> and CRLF.
		for (Variant page : protectedPages) {
			int index = page.getIntVal();
			sb.append("<page index=\"").append(index).append("\">")
					.append(Base64.encode(doc.getPageData(index).getContent().getAllData())).append("</page>");
		}
		sb.append("</pages>\r\n");
		return new StaticClientDataProvider(sb.toString(), BBFDocument.TYPE_BBF20);
	}
}
