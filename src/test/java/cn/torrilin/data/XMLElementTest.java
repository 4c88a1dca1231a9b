/*
 * Parses a small XML string with the DOM parser and checks how XMLElement walks it: child lookup
 * by tag name, gathered text, and slash-separated path selection from a node.
 */
package cn.torrilin.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XMLElementTest {

	@Test
	void childrenTextAndPaths() throws Exception {
		// The comment ahead of the root checks that getRoot yields the Response element and not
		// that leading comment node.
		String xml = "<?xml version=\"1.0\"?><!-- c --><Response><Seals><Seal><Title>A</Title></Seal>"
				+ "<Seal><Title>B</Title><SealID>7</SealID></Seal></Seals></Response>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XMLElement root = new XMLElement(XMLElement.getRoot(doc));
		assertEquals("Response", root.getElement().getTagName());
		// The names differ in case from the tags, so getChild is expected to ignore case.
		XMLElement seals = root.getChild("seals");
		// getText joins the text of all descendants in document order: "A", then "B" and "7".
		assertEquals("AB7", seals.getText());
		assertEquals("A", seals.getChild("SEAL").getChild("title").getText());
		assertNull(seals.getChild("Missing"));
		assertEquals(2, seals.getChildNodes().size());

		// SealID exists only under the second Seal, so the path search must go past the first Seal
		// instead of stopping there.
		assertEquals("7", XMLElement.selectSingleNode(root.getNode(), "Seals/Seal/SealID").getTextContent());
		assertNull(XMLElement.selectSingleNode(root.getNode(), "Seals/Seal/Missing"));
		// Unlike getChild, the path is matched with case, so "seals" finds nothing.
		assertNull(XMLElement.selectSingleNode(root.getNode(), "seals"));
	}
}
