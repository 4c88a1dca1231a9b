/*
 * Checks Variant's binary write and read for each supported kind of value, its typed text form
 * keyed by names such as "int" or "bin.base64", and the errors raised for mismatched types or bad
 * text.
 */
package cn.torrilin.bbf.datatype;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;

import java.util.Date;

import org.junit.jupiter.api.Test;

class VariantTest {

	@Test
	void typedBinaryRoundTrip() throws Exception {
		TypedList list = new TypedList(Variant.VT_I4);
		list.add(1);
		list.add(2);
		// Covers int, boolean, double, Date, string, bytes, a typed list and an empty Variant, all
		// written one after another into one stream.
		Variant[] values = { new Variant(7), new Variant(true), new Variant(2.5), new Variant(new Date(1700000000000L)),
				new Variant("文字"), new Variant(new byte[] { 9, 8 }), new Variant(list), new Variant() };
		DataStream ds = new DataStream();
		for (Variant v : values)
			v.writeTo(ds, true, true);
		// Rewinds the DataStream so readFrom returns the values in the order they were written.
		ds.reset();
		for (Variant v : values)
			assertEquals(v, Variant.readFrom(ds));
		// Lists print as bracketed comma lists, byte arrays as two hex digits per byte, and
		// strings in double quotes.
		assertEquals("[1,2]", values[6].toString());
		assertEquals("0908", values[5].toString());
		assertEquals("\"文字\"", values[4].toString());
		// A set of two Variants with equal byte contents has one member, so equals and hashCode
		// compare the array contents.
		assertEquals(1, new java.util.HashSet<>(java.util.List.of(values[5], new Variant(new byte[] { 9, 8 }))).size());
	}

	@Test
	void sealXmlTextForm() throws Exception {
		// Decoding accepts a trailing CR LF, and encoding the same three bytes adds no line break.
		assertArrayEquals(new byte[] { 1, 2, 3 }, new Variant("bin.base64", "AQID\r\n").getBytesVal());
		assertEquals("AQID", Variant.toString("bin.base64", new byte[] { 1, 2, 3 }));
		Date date = new Date(1700000000123L);
		String text = Variant.toString("datetime", date);
		// The datetime text keeps the milliseconds, and parsing that text must give back the same
		// Date.
		assertTrue(text.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123"), text);
		assertEquals(date, new Variant("datetime", text).getDateVal());
		assertEquals(42, new Variant("int", "42").getIntVal());
		assertEquals("42", Variant.toString("int", 42));
		assertTrue(new Variant("boolean", "1").getBoolVal());
		assertEquals("0", Variant.toString("boolean", false));
		assertEquals("s", new Variant("string", "s").getStrVal());
		assertEquals(String.class, new Variant("string", "s").getDataType());
		// A null string is written as empty text.
		assertEquals("", Variant.toString("string", null));
	}

	@Test
	void rejectsWrongTypesAndTexts() throws Exception {
		assertThrows(Exception.class, () -> new Variant("float", "1"));
		// "1" is read as true, but the word "true" is refused.
		assertThrows(Exception.class, () -> new Variant("boolean", "true"));
		assertThrows(Exception.class, () -> new Variant("bin.base64", "@@@"));
		// An int Variant does not convert to a string on request; the getter throws.
		assertThrows(Exception.class, () -> new Variant(7).getStrVal());
		assertThrows(Exception.class, () -> new Variant(new Object()));
		assertThrows(Exception.class, () -> new TypedList(Variant.VT_I4).add("text"));
		DataStream empty = new DataStream(new ByteArrayStream(new byte[0]));
		// Reading from an empty stream raises IOException instead of returning a value.
		assertThrows(java.io.IOException.class, () -> Variant.readFrom(empty));
		// The static equals treats null and a Variant holding a null string as equal.
		assertTrue(Variant.equals(null, new Variant((String) null)));
	}
}
