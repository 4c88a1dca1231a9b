/*
 * Appends DER tag-length-value encodings to an in-memory byte buffer. Each put method turns a Java
 * value into content bytes and passes them to write(tag, content), which emits the tag byte, a
 * definite length and the content. Nested structures are built inside out: fill an inner stream,
 * then wrap its bytes under a tag, either with write(tag, inner) or with the SEQUENCE constructor.
 */
package cn.torrilin.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects DER values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
	}

	/**
	 * A stream that holds the value (tag, inner).
	 */
	public DerOutputStream(byte tag, DerOutputStream inner) throws IOException {
		write(tag, inner);
	}

	/**
	 * A stream that holds the SEQUENCE of inner.
	 */
	public DerOutputStream(DerOutputStream inner) throws IOException {
		this(DerValue.tag_Sequence, inner);
	}

	public void write(byte tag, DerOutputStream inner) throws IOException {
		write(tag, inner.toByteArray());
	}

	public void write(byte tag, byte[] content) throws IOException {
		write(tag);
		int length = content.length;
		if (length < 0x80) {
			write(length);
		} else {
			// The long form needs enough whole bytes to hold the length: 300 has 9 significant
			// bits, so count is (9 + 7) / 8 = 2, and the header is 0x82 0x01 0x2C.
			int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				// The bytes go out most significant first, and write(int) keeps only the low eight
				// bits of each shifted value.
				write(length >> (8 * i));
			}
		}
		write(content);
	}

	public void putInteger(int value) throws IOException {
		putInteger(BigInteger.valueOf(value));
	}

	public void putInteger(BigInteger value) throws IOException {
		// toByteArray gives the minimal two's-complement form, so 128 becomes 00 80 and stays
		// positive.
		write(DerValue.tag_Integer, value.toByteArray());
	}

	public void putBoolean(boolean value) throws IOException {
		write(DerValue.tag_Boolean, new byte[] { (byte) (value ? 0xff : 0) });
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		// The identifier's encoding already carries its own tag and length, so it is appended
		// without another header.
		write(oid.getEncoded());
	}

	public void putOctetString(byte[] octets) throws IOException {
		write(DerValue.tag_OctetString, octets);
	}

	public void putBitString(byte[] bits) throws IOException {
		// The extra leading zero byte is the unused-bits count, so every bit of the last byte
		// counts.
		byte[] content = new byte[bits.length + 1];
		System.arraycopy(bits, 0, content, 1, bits.length);
		write(DerValue.tag_BitString, content);
	}

	public void putUnalignedBitString(BitArray bits) throws IOException {
		byte[] bytes = bits.toByteArray();
		byte[] content = new byte[bytes.length + 1];
		// The first content byte counts the padding bits: a 10-bit array held in 2 bytes gives 16
		// - 10 = 6.
		content[0] = (byte) (bytes.length * 8 - bits.length());
		System.arraycopy(bytes, 0, content, 1, bytes.length);
		write(DerValue.tag_BitString, content);
	}

	public void putUTF8String(String text) throws IOException {
		write(DerValue.tag_UTF8String, text.getBytes(StandardCharsets.UTF_8));
	}

	public void putIA5String(String text) throws IOException {
		write(DerValue.tag_IA5String, text.getBytes(StandardCharsets.US_ASCII));
	}

	private void putTime(byte tag, String pattern, Date date) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// The time is formatted in GMT so that the trailing Z holds whatever the default zone is.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		write(tag, format.format(date).getBytes(StandardCharsets.US_ASCII));
	}

	public void putUTCTime(Date date) throws IOException {
		putTime(DerValue.tag_UtcTime, "yyMMddHHmmss'Z'", date);
	}

	public void putGeneralizedTime(Date date) throws IOException {
		putTime(DerValue.tag_GeneralizedTime, "yyyyMMddHHmmss'Z'", date);
	}

	public void putNull() throws IOException {
		write(DerValue.tag_Null, new byte[0]);
	}
}
