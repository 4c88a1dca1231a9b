/*
 * Builds a BBFDocument with two PNG pages, page attributes, extra data, a view mark carrying a
 * seal and header fields, then saves it, loads it back and checks every part. It then removes and
 * re-adds marks across a second save and load, and it checks the form-template document made by
 * newFormFile.
 */
package cn.torrilin.bbf.doc;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.seal.data.StandardDataObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BBFDocumentTest {

	/**
	 * Encodes a blank RGB image of the given size. A later check compares stored page bytes with a
	 * second call at the same size, so that check needs ImageIO to produce the same bytes each
	 * time.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bos);
		return bos.toByteArray();
	}

	@Test
	void documentSavedAndLoaded() throws Exception {
		BBFDocument doc = new BBFDocument();
		// A new document reports TYPE_EMPTY; after it is saved and loaded back it reports
		// TYPE_BBF20.
		assertEquals(BBFDocument.TYPE_EMPTY, doc.getType());
		doc.addPage(new ByteArrayInputStream(png(20, 10)));
		// This page is added with 150, which comes back as its DPI attribute, while the first
		// page, added without it, reads back 96.
		doc.addPage(new ByteArrayInputStream(png(30, 40)), 150);
		doc.getPageView(0).getAttributes().add("Note", new Variant("first"));
		doc.getPageData(1).getExtraData().add("Key", new Variant(7));

		StandardDataObject sdo = new StandardDataObject();
		sdo.setDataValid(true);
		sdo.setDataIdentity("doc");
		sdo.getSealInfo().setCreateTime(new java.util.Date(1700000000000L));
		// Index -1 here adds a new mark and a new piece, which is why the reloaded document has
		// one mark with one piece whose height is the last argument, 40.
		ViewMark mark = doc.getViewMark(-1);
		mark.setMarkPiece(-1, new MarkPiece(1, 10, 20, 30, 40));
		mark.getProtectedPages().add(0);
		mark.getProtectedPages().add(1);
		// The seal is stored as its byte-array form, and getSeal on the reloaded mark must rebuild
		// an object equal to sdo.
		mark.setData(new Variant((byte[]) sdo.saveAs(StandardDataObject.SAVE_FORMAT_ARRAY)));
		doc.getHeader().setSupportURL("http://localhost/support");
		doc.getHeader().getAttributes().add("Author", new Variant("me"));
		assertTrue(doc.getSecurity().isSavable());

		ByteArrayStream stm = new ByteArrayStream();
		doc.save(stm, true);
		// Rewinds so load reads from the start of what save wrote.
		stm.seek(0, 0);
		BBFDocument back = new BBFDocument();
		back.load(stm);

		assertEquals(BBFDocument.TYPE_BBF20, back.getType());
		assertEquals(2, back.getDataCount());
		assertEquals(2, back.getViewCount());
		assertEquals(1, back.getMarkCount());
		assertArrayEquals(png(30, 40), back.getPageData(1).getContent().getAllData());
		PageView view = back.getPageView(1);
		assertEquals(ViewMark.IMAGE_PNG, view.getContentType());
		// Width is taken from the image, 30 for the 30 by 40 page.
		assertEquals(new Variant(30), view.getAttributes().get("Width"));
		assertEquals(new Variant(150), view.getAttributes().get("DPI"));
		assertEquals(new Variant(96), back.getPageView(0).getAttributes().get("DPI"));
		assertEquals(new Variant("first"), back.getPageView(0).getAttributes().get("Note"));
		assertEquals(new Variant(7), back.getPageData(1).getExtraData().get("Key"));
		assertNotNull(back.getPage(0));

		ViewMark m = back.getViewMark(0);
		assertEquals(1, m.getMarkPieceCount());
		assertEquals(40, m.getMarkPiece(0).getHeight());
		assertEquals("[0,1]", m.getProtectedPages().toString());
		assertEquals(sdo, m.getSeal());
		assertEquals("http://localhost/support", back.getHeader().getSupportURL());
		assertEquals(new Variant("me"), back.getHeader().getAttributes().get("Author"));
		assertTrue(back.getSecurity().isSavable());
		assertEquals(2, back.getAllPages().size());
		String summary = back.createSummaryXML(back.getAllPages());
		// The summary must wrap each page in a page element indexed from 0 inside one pages
		// element.
		assertTrue(summary.startsWith("<pages><page index=\"0\">") && summary.endsWith("</page></pages>"), summary);

		back.removeViewMark(0);
		assertEquals(0, back.getMarkCount());
		// With its only mark removed, the loaded document's verify returns an empty list, whereas
		// on the documents in the form test it returns null.
		assertEquals(0, back.verify().size());

		back.getHeader().setSupportURL("http://localhost/other");
		// Adds a fresh mark so the third load finds one mark, and the changed support URL must
		// also survive the save.
		back.getViewMark(-1);
		ByteArrayStream again = new ByteArrayStream();
		back.save(again, true);
		again.seek(0, 0);
		BBFDocument third = new BBFDocument();
		third.load(again);
		assertEquals("http://localhost/other", third.getHeader().getSupportURL());
		assertEquals(1, third.getMarkCount());
	}

	@Test
	void formTemplateFile() throws Exception {
		// The template bytes land in page view 0 with content type TYPE_FORM and the id as its
		// TypeID attribute, while the document type stays TYPE_EMPTY.
		BBFDocument doc = BBFDocument.newFormFile("tpl-1", "<form/>".getBytes());
		PageView view = doc.getPageView(0);
		assertEquals(BBFDocument.TYPE_FORM, view.getContentType());
		assertEquals(new Variant("tpl-1"), view.getAttributes().get("TypeID"));
		assertArrayEquals("<form/>".getBytes(), view.getContent().getAllData());
		assertEquals(BBFDocument.TYPE_EMPTY, doc.getType());
		assertNull(doc.verify());
		List<StandardDataObject> none = new BBFDocument().verify();
		assertNull(none);
	}
}
