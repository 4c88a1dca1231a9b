/*
 * Mirrors DataInputStream for output, writing values little-endian and counting written bytes in
 * pos; the overload picked by the argument's static type sets the width, so a (short) or (byte)
 * cast is what gives 2 or 1 byte instead of 4.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class DataOutputStream {
	private OutputStream out;
	private int pos;

	public int getPos() {
		return pos;
	}

	public DataOutputStream(OutputStream out) {
		this.out = out;
		this.pos = 0;
	}

	public void write(boolean bol) throws IOException {
		if (bol) {
			out.write(0xFF);
			out.write(0xFF);
		} else {
			out.write(0x00);
			out.write(0x00);
		}
		pos += 2;
	}

	public void write(int n) throws IOException {
		out.write(n & 0xFF);
		out.write((n >> 8) & 0xFF);
		out.write((n >> 16) & 0xFF);
		out.write((n >> 24) & 0xFF);
		pos += 4;
	}

	public void write(short n) throws IOException {
		out.write(n & 0xFF);
		out.write((n >> 8) & 0xFF);
		pos += 2;
	}

	public void write(byte n) throws IOException {
		out.write(n & 0xFF);
		++pos;
	}

	public void write(UUID uuid) throws IOException {
		long h = uuid.getMostSignificantBits();
		write((int) (h >> 32));
		// Swaps the 16-bit halves of the low word so the swap in readUUID restores them; the low
		// long is then written most significant byte first.
		h = ((h >> 16) & 0xFFFF) | ((h & 0xFFFF) << 16);
		write((int) h);

		long l = uuid.getLeastSignificantBits();
		byte[] bytes = new byte[8];
		for (int i = 8 - 1; i >= 0; --i) {
			bytes[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		out.write(bytes);
		pos += 8;
	}

	private static Charset s_charset = Charset.forName("UTF-16LE");

	public void write(String str) throws IOException {
		if (null == str) {
			write((short) 0);
		} else {
			byte[] bytes = str.getBytes(s_charset);
			// The prefix is the UTF-16 code-unit count (bytes/2); null writes a zero count, which
			// readLengthPrefixed reads back as an empty string.
			write((short) (bytes.length >> 1));
			out.write(bytes);
			pos += bytes.length;
		}
	}
	
	public void write(byte[] bytes) throws IOException {
		if (null == bytes || bytes.length == 0) {
			return;
		}
		out.write(bytes);
		pos += bytes.length;
	}
}
