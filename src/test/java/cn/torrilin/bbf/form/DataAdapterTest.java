/*
 * Checks that DataAdapter turns nested maps, lists, strings and numbers into a jdom element tree
 * and back, writes them as compact text, and rejects other values and unknown tags.
 */
package cn.torrilin.bbf.form;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class DataAdapterTest {

	@Test
	void nestedValuesThroughXmlAndText() {
		Map<String, Object> inner = new LinkedHashMap<>();
		inner.put("z", 2.5);
		inner.put("a", "text");
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("list", Arrays.asList(1, "two", inner));
		data.put("n", 3.0);

		Element xml = DataAdapter.toXML(data);
		// A map becomes an element named "m".
		assertEquals("m", xml.getName());
		Object back = DataAdapter.fromXML(xml);
		// After the XML round trip the whole number 3.0 comes back as the Integer 3, so the
		// comparison only passes if that conversion takes place.
		assertEquals(Map.of("list", List.of(1, "two", Map.of("a", "text", "z", 2.5)), "n", 3), back);

		StringBuffer text = new StringBuffer();
		DataAdapter.toString(data, text);
		// The text form puts map keys in sorted order, leaves strings unquoted and writes 3.0 as
		// 3.
		assertEquals("{list:[1,two,{a:text,z:2.5}],n:3}", text.toString());

		List<Object> numbers = Arrays.asList(0.123456789012, 1e10);
		StringBuffer signed = new StringBuffer(), reread = new StringBuffer();
		DataAdapter.toString(numbers, signed);
		DataAdapter.toString(DataAdapter.fromXML(DataAdapter.toXML(numbers)), reread);
		// A fractional double keeps all its digits and 1e10 prints as 1.0E10, and the same text
		// must come out after an XML round trip.
		assertEquals("[0.123456789012,1.0E10]", signed.toString());
		assertEquals(signed.toString(), reread.toString());
	}

	@Test
	void unsupportedValuesAndTags() {
		assertThrows(RuntimeException.class, () -> DataAdapter.toXML(new Object()));
		// A Boolean is refused even when it sits inside a list.
		assertThrows(RuntimeException.class, () -> DataAdapter.toXML(Arrays.asList(true)));
		assertThrows(RuntimeException.class, () -> DataAdapter.fromXML(new Element("x")));
	}
}
