/*
 * Checks that FormData4 builds its protected string from a type and components, keeps it through
 * its own XML and through a BBFDocument page, and refuses other form versions, non-XML input and
 * external entities.
 */
package cn.torrilin.bbf.form;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.bbf.doc.BBFDocument;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class FormData4Test {

	@Test
	void formThroughXmlAndDocument() throws Exception {
		Map<String, Object> components = new LinkedHashMap<>();
		components.put("name", "张 三");
		components.put("amount", 12.5);
		components.put("items", Arrays.asList(1, "a"));
		FormData4 form = new FormData4("contract", components, List.of("3.0"));
		// The protected string is the type, a colon, and the components text with sorted keys; the
		// space inside the name value is dropped.
		assertEquals("contract:{amount:12.5,items:[1,a],name:张三}", form.getProtectedString());

		byte[] xml = new XMLOutputter().outputString(form.toXML()).getBytes("UTF-8");
		FormData4 back = new FormData4(new ByteArrayInputStream(xml));
		assertEquals(form.getProtectedString(), back.getProtectedString());
		// Each compatible version becomes a child element named "ver_" followed by the version.
		assertNotNull(back.toXML().getRootElement().getChild("compatible_version").getChild("ver_3.0"));

		BBFDocument doc = new BBFDocument();
		// The XML bytes go into the content stream of a newly added page, and the document
		// constructor must read the same form from there.
		doc.getPageData(-1).getContent().getStream().write(xml);
		assertEquals(form.getProtectedString(), new FormData4(doc).getProtectedString());
	}

	@Test
	void otherVersionsRefused() throws Exception {
		// A version 3.0 form, plain text and a document whose content type is TYPE_BBF20 all raise
		// NotVersion4Exception.
		byte[] old = "<xml><type>t</type><version>3.0</version></xml>".getBytes("UTF-8");
		assertThrows(NotVersion4Exception.class, () -> new FormData4(new ByteArrayInputStream(old)));
		assertThrows(NotVersion4Exception.class, () -> new FormData4(new ByteArrayInputStream("not xml".getBytes())));
		BBFDocument bbf = new BBFDocument();
		bbf.getPageData(-1).getContent().getAttributes().add("ContentType", new Variant(BBFDocument.TYPE_BBF20));
		assertThrows(NotVersion4Exception.class, () -> new FormData4(bbf));
	}

	@Test
	void externalEntitiesNotRead() throws Exception {
		java.nio.file.Path secret = java.nio.file.Files.createTempFile("secret", ".txt");
		java.nio.file.Files.writeString(secret, "SECRET");
		// The document type declares an entity that points at the temp file. The expected result
		// "a&b" shows that the escaped ampersand is decoded while the entity adds no text, so the
		// file's contents never reach the form.
		String xml = "<!DOCTYPE xml [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]>"
				+ "<xml><type>a&amp;b&e;</type><version>4.0</version><cpt4><m><s k=\"k\">v</s></m></cpt4></xml>";
		FormData4 form = new FormData4(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The file is deleted right after parsing, before the assertion runs.
		java.nio.file.Files.delete(secret);
		assertEquals("a&b:{k:v}", form.getProtectedString());
	}
}
