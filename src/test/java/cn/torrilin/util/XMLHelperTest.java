/*
 * Checks two things. XMLHelper.fromXML fills private fields of nested classes and lists from a DOM
 * element. DateUtil.parse accepts some date texts and rejects others.
 */
package cn.torrilin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XMLHelperTest {

	/**
	 * Element names differ from field names in case and underscores: Description fills
	 * description, and Seal_Serial_Number fills sealSerialNumber.
	 */
	static class Response {
		private String description;
		private List<Item> items;

		static class Item {
			private int itemID;
			private String sealSerialNumber;
			private byte[] picture;
			private Owner owner;
		}

		static class Owner {
			private String name;
		}
	}

	@Test
	void bindsNestedObjectsAndLists() throws Exception {
		// The XML covers several cases. The first Item has an element with no matching field
		// (Unknown) and Base64 picture text. The second Item has only an ItemID padded with
		// spaces.
		String xml = "<Response><Description>ok</Description><Items>"
				+ "<Item><ItemID>3</ItemID><Seal_Serial_Number>S1</Seal_Serial_Number><Picture>AQI=</Picture>"
				+ "<Owner><Name>张三</Name></Owner><Unknown>x</Unknown></Item><Item><ItemID> 4 </ItemID></Item>"
				+ "</Items></Response>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Response r = XMLHelper.fromXML(root, Response.class);
		assertEquals("ok", r.description);
		assertEquals(2, r.items.size());
		Response.Item first = r.items.get(0);
		assertEquals(3, first.itemID);
		assertEquals("S1", first.sealSerialNumber);
		// The Picture text is Base64-decoded into the byte[] field.
		assertArrayEquals(new byte[] { 1, 2 }, first.picture);
		assertEquals("张三", first.owner.name);
		// " 4 " binds as 4, so surrounding whitespace is trimmed before the int is parsed.
		assertEquals(4, r.items.get(1).itemID);
		// An absent nested element leaves the field null rather than an empty object.
		assertNull(r.items.get(1).owner);
	}

	@Test
	void platformDateTexts() throws ParseException {
		// Accepted: space or T between date and time, optional milliseconds, slashes, and a bare
		// date, which means midnight. Rejected: day-first dots, month 13 (so parsing is not
		// lenient), and a time without seconds.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals(f.parse("2024-03-05 06:07:08.000"), DateUtil.parse("2024-03-05 06:07:08"));
		assertEquals(f.parse("2024-03-05 06:07:08.000"), DateUtil.parse("2024-03-05T06:07:08"));
		assertEquals(f.parse("2024-03-05 06:07:08.120"), DateUtil.parse("2024-03-05T06:07:08.120"));
		assertEquals(f.parse("2024-03-05 06:07:08.000"), DateUtil.parse("2024/03/05 06:07:08"));
		assertEquals(f.parse("2024-03-05 00:00:00.000"), DateUtil.parse("2024-03-05"));
		assertThrows(ParseException.class, () -> DateUtil.parse("05.03.2024"));
		assertThrows(ParseException.class, () -> DateUtil.parse("2024-13-05"));
		assertThrows(ParseException.class, () -> DateUtil.parse("2024-03-05 06:07"));
	}
}
