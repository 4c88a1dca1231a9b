/*
 * Tests the DER reader and writer. They cover BER indefinite lengths, OID encoding and the name
 * registry, primitive types inside a tagged sequence, long-form lengths, truncated or mistagged
 * input, ContentInfo, and DerOutputStreamEx's mapping of plain Java values to DER.
 */
package cn.torrilin.data;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.datatype.SequenceMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DerValueTest {

	/**
	 * Each int is cut to its low byte, so values such as 0xAB fit.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	void berIndefiniteLengthsAndEndOfStream() throws IOException {
		// An indefinite-length SEQUENCE holds an OCTET STRING and a constructed OCTET STRING of
		// two segments, each closed by 00 00; a separate INTEGER 7 follows it.
		byte[] ber = bytes(0x30, 0x80, 0x04, 0x03, 1, 2, 3, 0x24, 0x80, 0x04, 0x01, 4, 0x04, 0x01, 5, 0, 0, 0, 0,
				0x02, 0x01, 0x07);
		ByteArrayInputStream in = new ByteArrayInputStream(ber);
		DerValue seq = new DerValue(in);
		// The sequence is re-encoded with definite lengths. The inner part is 2 + 2 + 2 = 6, and
		// the outer length is 5 + 2 + 6 = 13, which is 0x0D.
		assertArrayEquals(bytes(0x30, 0x0D, 0x04, 0x03, 1, 2, 3, 0x24, 0x06, 0x04, 0x01, 4, 0x04, 0x01, 5), seq.toByteArray());
		assertArrayEquals(bytes(1, 2, 3), seq.data.getOctetString());
		// The constructed OCTET STRING is read back as its segments joined: 4, 5.
		assertArrayEquals(bytes(4, 5), seq.data.getOctetString());
		assertEquals(0, seq.data.available());
		// The stream now sits after the end-of-contents bytes, so the next value is INTEGER 7, and
		// after it nothing is left.
		assertEquals(7, new DerValue(in).getInteger());
		IOException eos = assertThrows(IOException.class, () -> new DerValue(in));
		assertEquals("End of stream reached.", eos.getMessage());
	}

	@Test
	void objectIdentifiersAndRegistry() throws IOException {
		ObjectIdentifier sm2 = new ObjectIdentifier("1.2.156.10197.1.301");
		assertEquals(sm2, new ObjectIdentifier(new int[] { 1, 2, 156, 10197, 1, 301 }));
		DerOutputStream out = new DerOutputStream();
		out.putOID(sm2);
		// 0x2A is 40*1 + 2. 156 is 0x81 0x1C (1*128 + 28). 10197 is 0xCF 0x55 (79*128 + 85). 301
		// is 0x82 0x2D (2*128 + 45). That makes 8 content bytes.
		assertArrayEquals(bytes(0x06, 0x08, 0x2A, 0x81, 0x1C, 0xCF, 0x55, 0x01, 0x82, 0x2D), out.toByteArray());
		assertEquals(sm2, new DerValue(out.toByteArray()).getOID());
		// The registry maps names to OIDs and back; names and OIDs it does not know give null.
		assertEquals(sm2, ObjectIdentifier.getIndentifier("SM2"));
		assertEquals("SM2", ObjectIdentifier.getName(sm2));
		assertEquals("1.2.840.113549.1.9.14", ObjectIdentifier.getIndentifier("CertificateExtensions").toString());
		assertNull(ObjectIdentifier.getName(new ObjectIdentifier("1.2.3")));
		assertNull(ObjectIdentifier.getIndentifier("unknown"));
		// A single arc or a non-numeric arc is refused.
		assertThrows(IOException.class, () -> new ObjectIdentifier("1"));
		assertThrows(IOException.class, () -> new ObjectIdentifier("1.2.x"));
	}

	@Test
	void primitivesWrittenAndRead() throws IOException {
		DerOutputStream inner = new DerOutputStream();
		// -129 needs two bytes in two's complement.
		inner.putInteger(-129);
		inner.putInteger(new BigInteger("123456789012345678901234567890"));
		inner.putBoolean(false);
		// 12 significant bits in 2 bytes leave 4 unused bits; the unused-bit count is read back at
		// index 2 below, after the tag and length.
		inner.putUnalignedBitString(new BitArray(12, bytes(0xAB, 0xC0)));
		inner.putIA5String("ia5");
		inner.putNull();
		DerOutputStream seq = new DerOutputStream(inner);
		// The six values go into a SEQUENCE, which is wrapped in a constructed context-specific
		// tag [3].
		DerOutputStream tagged = new DerOutputStream((byte) 0xA3, seq);

		DerValue v = new DerValue(tagged.toByteArray());
		assertTrue(v.isContextSpecific((byte) 3));
		assertFalse(v.isContextSpecific((byte) 2));
		assertTrue(v.isConstructed());
		DerValue[] values = v.toDerInputStream().getSequence(6);
		assertEquals(6, values.length);
		assertEquals(-129, values[0].getInteger());
		assertEquals(new BigInteger("123456789012345678901234567890"), values[1].getBigInteger());
		// The 30-digit value does not fit an int, so getInteger throws.
		assertThrows(IOException.class, values[1]::getInteger);
		assertFalse(values[2].getBoolean());
		assertArrayEquals(bytes(0xAB, 0xC0), values[3].getUnalignedBitString().toByteArray());
		assertEquals(4, values[3].toByteArray()[2]);
		assertEquals("ia5", values[4].getIA5String());
		assertEquals(DerValue.tag_Null, values[5].tag);
		// Context class 0x80, plus constructed 0x20, plus tag number 3, is 0xA3.
		assertEquals((byte) 0xA3, DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3));

		byte[] big = new byte[300];
		DerOutputStream longer = new DerOutputStream();
		longer.putOctetString(big);
		// 300 is 0x012C, more than 127, so the length takes the long form: 0x82 and then two
		// length bytes.
		assertArrayEquals(bytes(0x04, 0x82, 0x01, 0x2C), Arrays.copyOf(longer.toByteArray(), 4));
		assertArrayEquals(big, new DerValue(longer.toByteArray()).getOctetString());
	}

	@Test
	void truncatedAndWrongTags() throws IOException {
		// The length says 5, but only 2 bytes follow.
		assertThrows(IOException.class, () -> new DerValue(bytes(0x30, 0x05, 0x02, 0x01)));
		// The long-form length promises two bytes, but only one is there.
		assertThrows(IOException.class, () -> new DerValue(bytes(0x04, 0x82, 0x01)));
		// A primitive OCTET STRING with indefinite length is refused.
		assertThrows(IOException.class, () -> new DerValue(bytes(0x04, 0x80, 0x00, 0x00)));
		DerValue integer = new DerValue(bytes(0x02, 0x01, 0x05));
		assertThrows(IOException.class, integer::getOID);
		assertThrows(IOException.class, integer::getOctetString);
		assertThrows(IOException.class, integer::getUTF8String);
		// getSequence refuses 0x31 0x00, an empty SET.
		assertThrows(IOException.class, () -> new DerInputStream(bytes(0x31, 0x00)).getSequence(1));
		DerInputStream in = new DerInputStream(bytes(0x02, 0x01, 0x05, 0x05, 0x00));
		in.getInteger();
		// toByteArray returns only the unread remainder, the NULL.
		assertArrayEquals(bytes(0x05, 0x00), in.toByteArray());
		assertEquals(2, in.available());
	}

	@Test
	void contentInfo() throws IOException {
		DerOutputStream data = new DerOutputStream();
		data.putOctetString(bytes(9, 8));
		DerOutputStream info = new DerOutputStream();
		info.putOID(ContentInfo.DATA_OID);
		// [0] holds the OCTET STRING; wrapping info in a DerOutputStream makes the outer
		// ContentInfo SEQUENCE.
		info.write((byte) 0xA0, data);
		ContentInfo ci = new ContentInfo(new DerInputStream(new DerOutputStream(info).toByteArray()));
		assertEquals(ContentInfo.DATA_OID, ci.getContentType());
		assertArrayEquals(bytes(9, 8), ci.getData());
		assertEquals("1.2.840.113549.1.7.6", ContentInfo.ENCRYPTED_DATA_OID.toString());
	}

	@Test
	void plainValuesAsDer() throws Exception {
		SequenceMap map = new SequenceMap();
		map.add("k", "v");
		Map<String, Object> plain = new LinkedHashMap<>();
		plain.put("n", 5);
		Date date = new Date(1700000000000L);
		// Each value below is written by toDer and read back in order. Strings become UTF8String,
		// byte[] becomes BIT STRING, and a map becomes a SEQUENCE of (key, value) SEQUENCEs. A
		// list becomes a SEQUENCE of its elements, and numbers become INTEGERs. The first Date
		// comes back as UTCTime and the second as GeneralizedTime, and null becomes NULL (tag 5).
		Object[] values = { "text", bytes(1, 2), map, plain, Arrays.asList("a", 3), date, new Date(4102444800000L),
				new ObjectIdentifier("1.2.3"), 42, 1L << 40, true, (short) 7, BigInteger.TEN.pow(30), null };
		DerOutputStreamEx out = new DerOutputStreamEx();
		for (Object o : values)
			out.toDer(o);

		DerInputStream in = new DerInputStream(out.toByteArray());
		assertEquals("text", in.getDerValue().getUTF8String());
		assertArrayEquals(bytes(1, 2), in.getDerValue().getBitString());
		DerValue m = in.getDerValue().data.getDerValue();
		assertEquals("k", m.data.getDerValue().getUTF8String());
		assertEquals("v", m.data.getDerValue().getUTF8String());
		DerValue p = in.getDerValue().data.getDerValue();
		assertEquals("n", p.data.getDerValue().getUTF8String());
		assertEquals(5, p.data.getInteger());
		DerValue list = in.getDerValue();
		assertEquals("a", list.data.getDerValue().getUTF8String());
		assertEquals(3, list.data.getInteger());
		// UTCTime keeps whole seconds; 1700000000000 ms has no milliseconds part, so the date
		// compares equal.
		assertEquals(date, in.getDerValue().getUTCTime());
		assertEquals(new Date(4102444800000L), in.getDerValue().getGeneralizedTime());
		assertEquals("1.2.3", in.getOID().toString());
		assertEquals(42, in.getInteger());
		assertEquals(BigInteger.ONE.shiftLeft(40), in.getBigInteger());
		assertTrue(in.getDerValue().getBoolean());
		assertEquals(7, in.getInteger());
		assertEquals(BigInteger.TEN.pow(30), in.getBigInteger());
		assertEquals(5, in.getDerValue().tag);
		assertEquals(0, in.available());
		// A type toDer does not handle makes it throw.
		assertThrows(Exception.class, () -> out.toDer(new Object()));
	}
}
