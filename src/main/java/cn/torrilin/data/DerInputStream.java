package cn.torrilin.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A cursor over DER values that follow each other.
 */
public class DerInputStream {
	private final byte[] buffer;
	private int position;

	public DerInputStream(byte[] data) {
		buffer = data;
	}

	public DerValue getDerValue() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(buffer, position, buffer.length - position);
		DerValue value = new DerValue(in);
		position = buffer.length - in.available();
		return value;
	}

	/**
	 * Reads a SEQUENCE and returns its values.
	 * 
	 * @param startLength the expected number of values, a hint only.
	 */
	public DerValue[] getSequence(int startLength) throws IOException {
		DerValue seq = getDerValue();
		if (seq.tag != DerValue.tag_Sequence) {
			throw new IOException("Not a sequence: tag " + seq.tag + ".");
		}
		List<DerValue> values = new ArrayList<DerValue>(startLength);
		while (seq.data.available() > 0) {
			values.add(seq.data.getDerValue());
		}
		return values.toArray(new DerValue[0]);
	}

	public int getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	public BigInteger getBigInteger() throws IOException {
		return getDerValue().getBigInteger();
	}

	public ObjectIdentifier getOID() throws IOException {
		return getDerValue().getOID();
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	public BitArray getUnalignedBitString() throws IOException {
		return getDerValue().getUnalignedBitString();
	}

	/**
	 * @return the number of bytes not read yet.
	 */
	public int available() {
		return buffer.length - position;
	}

	/**
	 * @return the bytes not read yet.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOfRange(buffer, position, buffer.length);
	}
}
