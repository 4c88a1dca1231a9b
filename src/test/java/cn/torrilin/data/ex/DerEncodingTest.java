/*
 * Round-trips annotated beans through DerEncoding and cross-checks the bytes with Bouncy Castle's
 * ASN.1 parser. The @DerMember index orders members in the SEQUENCE, while tag, optional and
 * contextSpecific choose the universal type, whether a null member is left out, and whether a
 * context tag wraps or replaces the member's own tag. Decoding works from the target class alone,
 * including list element types found through generics. The last test drives the JSON serializer
 * through writeSimple, writeConstructed and add.
 */
package cn.torrilin.data.ex;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

class DerEncodingTest {

	@DerObject
	public static class Inner {
		@DerMember(index = 0)
		public int number;
		@DerMember(index = 1, tag = DerValue.tag_IA5String)
		public String name;
	}

	/**
	 * With isChoice the class encodes as its one non-null member alone, with no SEQUENCE around
	 * it; the first test reads it back as a bare UTF8String.
	 */
	@DerObject(isChoice = true)
	public static class Choice {
		@DerMember(index = 0)
		public Integer number;
		@DerMember(index = 1)
		public String text;
	}

	@DerObject
	public static class Outer {
		@DerMember(index = 0)
		public BigInteger serial;
		@DerMember(index = 1)
		public boolean flag;
		@DerMember(index = 2)
		public String utf8;
		@DerMember(index = 3, tag = DerValue.tag_IA5String)
		public String ia5;
		@DerMember(index = 4, tag = DerValue.tag_UtcTime)
		public Date utc;
		@DerMember(index = 5, tag = DerValue.tag_GeneralizedTime)
		public Date generalized;
		@DerMember(index = 6)
		public ObjectIdentifier oid;
		@DerMember(index = 7, tag = DerValue.tag_OctetString)
		public byte[] octets;
		/**
		 * With no tag a byte[] comes out as a BIT STRING, as the check on element 8 shows, while
		 * octets asks for OCTET STRING.
		 */
		@DerMember(index = 8)
		public byte[] bits;
		@DerMember(index = 9)
		public List<Inner> inners;
		/**
		 * Left null, this member is omitted from the bytes and decodes back as null.
		 */
		@DerMember(index = 10, optional = true)
		public Long optionalNumber;
		/**
		 * EXPLICIT wraps the whole Inner SEQUENCE in a constructed [0]; IMPLICIT on the next
		 * member replaces the INTEGER tag with [1], and tag names the type to decode it as.
		 */
		@DerMember(index = 11, contextSpecific = DerMember.EXPLICIT | 0)
		public Inner explicitInner;
		@DerMember(index = 12, contextSpecific = DerMember.IMPLICIT | 1, tag = DerValue.tag_Integer)
		public Integer implicitNumber;
		@DerMember(index = 13)
		public Choice choice;
	}

	@DerObject
	public static class Box<T> {
		@DerMember(index = 0)
		public List<T> items;
		@DerMember(index = 1)
		public List<List<Inner>> rows;
	}

	public static class InnerBox extends Box<Inner> {
	}

	private static Inner inner(int n, String name) {
		Inner i = new Inner();
		i.number = n;
		i.name = name;
		return i;
	}

	private static Outer outer() throws Exception {
		Outer o = new Outer();
		o.serial = new BigInteger("-1234567890123456789012345");
		o.flag = true;
		o.utf8 = "电子印章";
		o.ia5 = "ia5";
		o.utc = new Date(1700000000000L);
		o.generalized = new Date(4102444800000L);
		o.oid = new ObjectIdentifier("1.2.156.10197.1.301");
		o.octets = new byte[] { 0, 1, 2 };
		o.bits = new byte[] { (byte) 0x80 };
		o.inners = Arrays.asList(inner(1, "a"), inner(2, "b"));
		o.explicitInner = inner(3, "c");
		o.implicitNumber = 300;
		o.choice = new Choice();
		o.choice.text = "chosen";
		return o;
	}

	@Test
	void beanTreeRoundTrip() throws Exception {
		byte[] der = DerEncoding.encode(outer());

		ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(der).readObject();
		// Fourteen members minus the null optionalNumber give 13 elements, so from explicitInner
		// on the element index is the member index minus one.
		assertEquals(13, seq.size());
		assertEquals(new BigInteger("-1234567890123456789012345"), ((ASN1Integer) seq.getObjectAt(0)).getValue());
		assertTrue(((ASN1Boolean) seq.getObjectAt(1)).isTrue());
		assertEquals("电子印章", ((DERUTF8String) seq.getObjectAt(2)).getString());
		assertEquals("ia5", ((DERIA5String) seq.getObjectAt(3)).getString());
		assertArrayEquals(new byte[] { (byte) 0x80 }, ((ASN1BitString) seq.getObjectAt(8)).getOctets());
		assertEquals(2, ((ASN1Sequence) seq.getObjectAt(9)).size());
		ASN1TaggedObject explicit = (ASN1TaggedObject) seq.getObjectAt(10);
		assertEquals(0, explicit.getTagNo());
		assertTrue(explicit.isExplicit());
		assertEquals(2, ((ASN1Sequence) explicit.getExplicitBaseObject()).size());
		// 0x81 is the identifier of a context-specific, primitive tag number 1: class bits 10,
		// constructed bit 0.
		assertEquals(0x81, ((ASN1TaggedObject) seq.getObjectAt(11)).getEncoded()[0] & 0xff);
		assertEquals("chosen", ((DERUTF8String) seq.getObjectAt(12)).getString());

		Outer back = DerEncoding.decode(der, Outer.class);
		assertEquals(outer().serial, back.serial);
		assertTrue(back.flag);
		assertEquals("电子印章", back.utf8);
		assertEquals("ia5", back.ia5);
		assertEquals(new Date(1700000000000L), back.utc);
		assertEquals(new Date(4102444800000L), back.generalized);
		assertEquals("1.2.156.10197.1.301", back.oid.toString());
		assertArrayEquals(new byte[] { 0, 1, 2 }, back.octets);
		assertArrayEquals(new byte[] { (byte) 0x80 }, back.bits);
		assertEquals(2, back.inners.get(1).number);
		assertEquals("b", back.inners.get(1).name);
		assertNull(back.optionalNumber);
		assertEquals("c", back.explicitInner.name);
		assertEquals(300, back.implicitNumber);
		assertNull(back.choice.number);
		assertEquals("chosen", back.choice.text);
	}

	@Test
	void optionalMemberAndOtherChoice() throws Exception {
		Outer o = outer();
		// Filling optionalNumber adds a fourteenth element, and switching the choice to number
		// makes it encode as an INTEGER; decode is expected to fill number and leave text null.
		o.optionalNumber = 7L;
		o.choice.text = null;
		o.choice.number = 9;
		Outer back = DerEncoding.decode(DerEncoding.encode(o), Outer.class);
		assertEquals(7L, back.optionalNumber);
		assertEquals(9, back.choice.number);
		assertNull(back.choice.text);
		// Two Inner encodings are written back to back; decodeList gets the bytes of a
		// DerOutputStream built from that stream and must return both in order.
		DerOutputStream list = new DerOutputStream();
		list.write(DerEncoding.encode(inner(4, "d")));
		list.write(DerEncoding.encode(inner(5, "e")));
		List<Inner> inners = DerEncoding.decodeList(new DerOutputStream(list).toByteArray(), Inner.class);
		assertEquals(5, inners.get(1).number);
	}

	@Test
	void listsOfTypeVariablesAndLists() throws Exception {
		// InnerBox binds T to Inner only in its superclass declaration, so decoding items needs
		// that type argument; rows adds a list nested inside a list.
		InnerBox box = new InnerBox();
		box.items = Arrays.asList(inner(6, "f"));
		box.rows = Arrays.asList(Arrays.asList(inner(7, "g"), inner(8, "h")));
		InnerBox back = DerEncoding.decode(DerEncoding.encode(box), InnerBox.class);
		assertEquals("f", back.items.get(0).name);
		assertEquals(8, back.rows.get(0).get(1).number);
	}

	@Test
	void wrongDataRefused() throws Exception {
		byte[] der = DerEncoding.encode(inner(1, "a"));
		// An Inner encoding has two elements, too few for Outer, so decoding it as Outer must
		// fail.
		assertThrows(Exception.class, () -> DerEncoding.decode(der, Outer.class));
		byte[] notSequence = { 2, 1, 5 };
		assertThrows(Exception.class, () -> DerEncoding.decode(notSequence, Inner.class));
		// Object has no @DerObject annotation and encoding it is expected to throw.
		assertThrows(Exception.class, () -> DerEncoding.encode(new Object()));
		Outer o = outer();
		// octets is not marked optional, yet a null value is expected to come back as null.
		o.octets = null;
		Outer back = DerEncoding.decode(DerEncoding.encode(o), Outer.class);
		assertNull(back.octets);
	}

	@Test
	void jsonSerializer() {
		// writeSimple adds one name/value pair; writeConstructed returns a serializer whose add
		// yields a child writing one object into the array under that name. Parsed JSON trees are
		// compared, so spacing in toString does not matter.
		JsonDerValueSerializer json = new JsonDerValueSerializer();
		json.writeSimple("INTEGER", "5");
		DerConstructedSerializer seq = json.writeConstructed("SEQUENCE");
		seq.add().writeSimple("OID", "1.2.3");
		seq.add().writeConstructed("SET").add().writeSimple("UTF8String", "x");
		assertEquals(JsonParser.parseString(
				"{\"INTEGER\":\"5\",\"SEQUENCE\":[{\"OID\":\"1.2.3\"},{\"SET\":[{\"UTF8String\":\"x\"}]}]}"),
				JsonParser.parseString(json.toString()));
	}
}
