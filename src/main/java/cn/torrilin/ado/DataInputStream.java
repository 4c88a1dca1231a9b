/*
 * Wraps an InputStream with little-endian readers and keeps pos, the count of bytes consumed so
 * far, which AdtgTableDescriptor uses to find the end of a sized block; every reader advances pos,
 * so reads must go through these methods.
 */
package cn.torrilin.ado;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class DataInputStream {
	private InputStream in;
	private int pos;
	
	public int getPos() {
		return pos;
	}
	
	public DataInputStream(InputStream in) {
		this.in = in;
		this.pos = 0;
	}
	
	public String readLengthPrefixed() throws IOException {
		// The prefix is a little-endian count of UTF-16 code units, doubled below to a byte count:
		// a prefix of 3 reads 6 bytes.
		int length = in.read();
		length += in.read() << 8;
		pos += 2;
		
		length <<= 1;
		if (length <= 0) {
			return "";
		} else {
			byte[] bytes = new byte[length];
			read(bytes);
			return new String(bytes, s_charset);
		}
	}

	private static Charset s_charset = Charset.forName("UTF-16LE");
	
	public UUID readUUID() throws IOException {
		long h = readInt();
		long l = readInt();
		// The two 16-bit halves of the second int are swapped so the field read first lands above
		// the second; the last eight bytes are then taken in stream order, and eight shifts of 8
		// push the old l out.
		h = ((h << 32) | (((l >> 16) & 0xFFFF) | ((l & 0xFFFF) << 16)));
		byte[] bytes = new byte[8];
		int count = in.read(bytes);
		pos += count;
		if (count != bytes.length)
			throw new IOException("End of stream reached.");
		for (int i = 0; i < 8; ++i) {
			l = (l << 8) + (bytes[i] & 0xFF);
		}
		return new UUID(h, l);
	}

	public short readShort() throws IOException {
		pos += 2;
		return (short) (in.read() + in.read() * 256);
	}

	public int readInt() throws IOException {
		pos += 4;
		return (in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24));
	}

	public boolean readBool() throws IOException {
		int n1, n2;

		pos += 2;

		n1 = in.read();
		n2 = in.read();
		if (n1 < 0 || n2 < 0) {
			throw new IOException("Bool value not readable.");
		} else if (0 == n1 && 0 == n2) {
			return false;
		} else if (0xFF == n1 && 0xFF == n2) {
			return true;
		} else {
			throw new IOException("Invalid bool value.");
		}
	}

	public int read() throws IOException {
		++pos;
		return in.read();
	}

	public int read(byte[] dest) throws IOException {
		int off = 0;
		do {
			int count = in.read(dest, off, dest.length - off);
			if (count <= 0)
				break;
			off += count;
		} while (off != dest.length);
		
		pos += off;
		
		if (off == dest.length) {
			return off;
		} else {
			throw new IOException("Not available.");
		}
	}
	
	/**
	 * Returns the bytes from pos up to the absolute position newPos, or null when already there;
	 * AdtgTableDescriptor stores this as its bypassed tail.
	 */
	public byte[] readUntil(int newPos) throws IOException {
		if (newPos < pos) {
			throw new IOException("数据流无法倒退。");
		} else if (newPos == pos) {
			return null;
		} else {
			byte[] bytes = new byte[newPos - pos];
			read(bytes);
			return bytes;
		}
	}
}
