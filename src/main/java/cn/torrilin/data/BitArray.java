package cn.torrilin.data;

import java.util.Arrays;

/**
 * A string of bits, the first bit being the high bit of the first byte.
 */
public class BitArray {
	private final int length;
	private final byte[] bytes;

	public BitArray(int length, byte[] bits) {
		if (length < 0 || (length + 7) / 8 > bits.length) {
			throw new IllegalArgumentException("Not enough bytes for " + length + " bits.");
		}
		this.length = length;
		this.bytes = Arrays.copyOf(bits, (length + 7) / 8);
	}

	int length() {
		return length;
	}

	public byte[] toByteArray() {
		return bytes.clone();
	}
}
