/*
 * Parses one BER or DER value from a byte stream into a tag and its raw content. Indefinite-length
 * constructed values are rebuilt with definite lengths by re-encoding each inner value up to the
 * end-of-contents mark. The data field is a cursor that callers consume value by value, while
 * toDerInputStream starts a fresh cursor. The typed getters check the tag and then decode the
 * content. Strings are decoded with a fixed charset, and times are handed to Bouncy Castle as a
 * whole encoding.
 */
package cn.torrilin.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * One DER (or BER) value: a tag and its contents. {@link #data} is a cursor
 * over the contents, consumed value by value.
 */
public class DerValue {

	public static final byte tag_Boolean = 0x01;
	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_Null = 0x05;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_UTF8String = 0x0C;
	public static final byte tag_PrintableString = 0x13;
	public static final byte tag_T61String = 0x14;
	public static final byte tag_IA5String = 0x16;
	public static final byte tag_UtcTime = 0x17;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_BMPString = 0x1E;
	public static final byte tag_Sequence = 0x30;
	public static final byte tag_SetOf = 0x31;

	/**
	 * The class bits of a context specific tag.
	 */
	public static final byte TAG_CONTEXT = (byte) 0x80;

	/**
	 * The tag; callers may rewrite it for implicitly tagged values.
	 */
	public byte tag;

	/**
	 * A cursor over the contents.
	 */
	public final DerInputStream data;

	private final byte[] content;

	/**
	 * Reads the first value of the bytes; bytes after it are ignored.
	 */
	public DerValue(byte[] encoded) throws IOException {
		this(new ByteArrayInputStream(encoded));
	}

	/**
	 * Reads one value from the stream. Indefinite lengths (BER) are read to
	 * their end-of-contents mark and kept as definite ones.
	 */
	public DerValue(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0) {
			throw new IOException("End of stream reached.");
		}
		// Low five bits all set mean the high-tag-number form, whose number spans more bytes than
		// one tag byte.
		if ((t & 0x1f) == 0x1f) {
			throw new IOException("Tag number over 30 is not supported.");
		}
		tag = (byte) t;
		// A return of -1 marks an indefinite length (BER 0x80).
		int length = readLength(in);
		if (length < 0) {
			if (!isConstructed()) {
				throw new IOException("Indefinite length of a primitive value.");
			}
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			// Nested values are read until one has tag 0 and empty content, the end-of-contents
			// mark, and each is re-encoded with a definite length before being joined.
			for (DerValue v = new DerValue(in); v.tag != 0 || v.content.length != 0; v = new DerValue(in)) {
				inner.write(v.toByteArray());
			}
			content = inner.toByteArray();
		} else {
			// readNBytes can return fewer bytes at end of stream, so the count is checked.
			content = in.readNBytes(length);
			if (content.length != length) {
				throw new IOException("End of stream reached.");
			}
		}
		data = new DerInputStream(content);
	}

	/**
	 * Short form returns the byte itself. 0x80 returns -1. Otherwise the low seven bits give how
	 * many length bytes follow: 0x82 0x01 0x2C gives 300.
	 */
	private static int readLength(InputStream in) throws IOException {
		int first = in.read();
		if (first < 0) {
			throw new IOException("End of stream reached.");
		}
		if (first < 0x80) {
			return first;
		}
		if (first == 0x80) {
			return -1;
		}
		int count = first & 0x7f;
		if (count > 4) {
			throw new IOException("Length too long: " + count + " bytes.");
		}
		int length = 0;
		for (int i = 0; i < count; i++) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("End of stream reached.");
			}
			length = (length << 8) | b;
		}
		// Four length bytes whose top bit is set overflow int to a negative value, which is
		// rejected here.
		if (length < 0) {
			throw new IOException("Invalid length.");
		}
		return length;
	}

	public static boolean isTagContextSpecific(byte tag) {
		// The top two tag bits 10 mark the context-specific class, whether primitive or
		// constructed.
		return (tag & 0xC0) == 0x80;
	}

	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
	}

	public boolean isContextSpecific() {
		return isTagContextSpecific(tag);
	}

	/**
	 * @return whether this is context specific with the given tag number.
	 */
	public boolean isContextSpecific(byte number) {
		// The low five bits hold the tag number, so [0] EXPLICIT (0xA0) matches number 0.
		return isContextSpecific() && (tag & 0x1f) == number;
	}

	public boolean isConstructed() {
		return (tag & 0x20) != 0;
	}

	/**
	 * @return the whole encoding, with the current tag.
	 */
	public byte[] toByteArray() throws IOException {
		DerOutputStream out = new DerOutputStream();
		// The value is encoded from the current tag, so a tag rewritten by a caller shows up in
		// the output.
		out.write(tag, content);
		return out.toByteArray();
	}

	/**
	 * @return a new cursor over the contents.
	 */
	public DerInputStream toDerInputStream() {
		return new DerInputStream(content);
	}

	private void expect(byte expected, String what) throws IOException {
		if (tag != expected) {
			throw new IOException("Not " + what + ": tag " + tag + ".");
		}
	}

	public boolean getBoolean() throws IOException {
		expect(tag_Boolean, "a boolean");
		if (content.length != 1) {
			throw new IOException("Invalid boolean length: " + content.length + ".");
		}
		return content[0] != 0;
	}

	public BigInteger getBigInteger() throws IOException {
		expect(tag_Integer, "an integer");
		if (content.length == 0) {
			throw new IOException("Empty integer.");
		}
		return new BigInteger(content);
	}

	public int getInteger() throws IOException {
		try {
			return getBigInteger().intValueExact();
		} catch (ArithmeticException e) {
			throw new IOException("Integer exceeds 32 bits.", e);
		}
	}

	public ObjectIdentifier getOID() throws IOException {
		expect(tag_ObjectId, "an object identifier");
		// ObjectIdentifier.decode expects the whole encoding with its header, not the bare
		// content.
		return ObjectIdentifier.decode(toByteArray());
	}

	/**
	 * Accepts a primitive or a constructed (BER) octet string, and a
	 * context specific one.
	 */
	public byte[] getOctetString() throws IOException {
		// Context-specific tags pass so that implicitly tagged octet strings can be read without
		// rewriting the tag.
		if (tag != tag_OctetString && tag != (tag_OctetString | 0x20) && !isContextSpecific()) {
			throw new IOException("Not an octet string: tag " + tag + ".");
		}
		if (!isConstructed()) {
			// A copy is returned so that callers cannot alter this value's content.
			return content.clone();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DerInputStream in = toDerInputStream();
		while (in.available() > 0) {
			// Each piece of a constructed string is itself read as an octet string, recursively,
			// and the pieces are joined in order.
			out.write(in.getDerValue().getOctetString());
		}
		return out.toByteArray();
	}

	/**
	 * @return the bytes of a bit string, its unused bits ignored.
	 */
	public byte[] getBitString() throws IOException {
		expect(tag_BitString, "a bit string");
		if (content.length == 0) {
			throw new IOException("Empty bit string.");
		}
		// The first content byte, the unused-bits count, is skipped.
		byte[] bits = new byte[content.length - 1];
		System.arraycopy(content, 1, bits, 0, bits.length);
		return bits;
	}

	public BitArray getUnalignedBitString() throws IOException {
		byte[] bits = getBitString();
		// The bit length is the byte count times eight minus the unused count in the low three
		// bits: 3 bytes with 4 unused give 20 bits.
		return new BitArray(bits.length * 8 - (content[0] & 0x07), bits);
	}

	private String getString(byte expected, Charset charset) throws IOException {
		expect(expected, "a string of that kind");
		return new String(content, charset);
	}

	public String getUTF8String() throws IOException {
		return getString(tag_UTF8String, StandardCharsets.UTF_8);
	}

	public String getIA5String() throws IOException {
		return getString(tag_IA5String, StandardCharsets.US_ASCII);
	}

	public String getPrintableString() throws IOException {
		return getString(tag_PrintableString, StandardCharsets.US_ASCII);
	}

	public String getT61String() throws IOException {
		return getString(tag_T61String, StandardCharsets.ISO_8859_1);
	}

	public String getGeneralString() throws IOException {
		return getString(tag_GeneralString, StandardCharsets.US_ASCII);
	}

	public String getBMPString() throws IOException {
		return getString(tag_BMPString, StandardCharsets.UTF_16BE);
	}

	public Date getUTCTime() throws IOException {
		expect(tag_UtcTime, "a UTC time");
		try {
			// Bouncy Castle parses the full encoding, and getAdjustedDate expands the two-digit
			// year into a full one.
			return ASN1UTCTime.getInstance(toByteArray()).getAdjustedDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new IOException("Invalid UTC time.", e);
		}
	}

	public Date getGeneralizedTime() throws IOException {
		expect(tag_GeneralizedTime, "a generalized time");
		try {
			return ASN1GeneralizedTime.getInstance(toByteArray()).getDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new IOException("Invalid generalized time.", e);
		}
	}
}
