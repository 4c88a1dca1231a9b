/*
 * Decodes the little-endian format BasicOutputStream writes. Longs are read as two ints, UUIDs as
 * two longs, dates and doubles as one long, and strings and byte arrays as an int length followed
 * by that many bytes; an early end of stream raises IOException.
 */
package cn.torrilin.data.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

class BasicInputStream {
	InputStream stm;
	BasicInputStream(InputStream stm) {
		this.stm = stm;
	}
	boolean readBoolean() throws IOException {
		int firstByte = stm.read();
		if (firstByte < 0) throw new IOException("End of stream reached.");
		// Only 0xff and 0x00 are valid booleans.
		if (firstByte == 0xff) return true;
		if (firstByte == 0x00) return false;
		throw new IOException("Not a valid boolean.");
	}
	short readShort() throws IOException {
		byte[] bs = readFully(2);
		// bs[1] is the signed high byte and bs[0] is masked to stay unsigned: bytes 0x34, 0x12
		// give 0x1234.
		int value = bs[1];
		value = (value << 8) + (bs[0] & 0xff);
		return (short) value;
	}
	int readInt() throws IOException {
		byte[] bs = readFully(4);
		int value = bs[3];
		value = (value << 8) + (bs[2] & 0xff);
		value = (value << 8) + (bs[1] & 0xff);
		value = (value << 8) + (bs[0] & 0xff);
		return value;
	}
	long readLong() throws IOException {
		long low = readInt();
		long high = readInt();
		// Masking low stops its sign from filling the upper half: low -1 with high 0 gives
		// 0xffffffffL.
		return (high << 32 | (low & 0xffffffffL));
	}
	UUID readUUID() throws IOException {
		long leastBits = readLong();
		long mostBits = readLong();
		return new UUID(mostBits, leastBits);
	}
	String readString() throws IOException {
		int len = readInt();
		byte[] bs = readFully(len);
		return new String(bs, Constants.CHARSET);
	}
	Date readDate() throws IOException {
		return new Date(readLong());
	}
	double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
	byte[] readBytes() throws IOException {
		int len = readInt();
		return readFully(len);
	}
	private byte[] readFully(int len) throws IOException {
		if (len < 0) throw new IOException("Invalid length: " + len);
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		// read may return fewer bytes than asked, so this loops until len bytes arrive; the buffer
		// grows only with the bytes actually received.
		while (remaining > 0) {
			int n = stm.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) throw new IOException("End of stream reached.");
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
