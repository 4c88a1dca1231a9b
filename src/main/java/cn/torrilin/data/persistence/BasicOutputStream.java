/*
 * Encodes values little-endian into the wrapped stream, mirroring BasicInputStream: longs as the
 * low int then the high int, UUIDs as the least then the most significant bits, and dates and
 * doubles as one long.
 */
package cn.torrilin.data.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

class BasicOutputStream {
	OutputStream stm;
	BasicOutputStream(OutputStream stm) {
		this.stm = stm;
	}
	void write(boolean b) throws IOException {
		if (b) stm.write(0xff); else stm.write(0);
	}
	void write(int value) throws IOException {
		stm.write(value & 0xff);
		stm.write((value >> 8) & 0xff);
		stm.write((value >> 16) & 0xff);
		stm.write((value >> 24) & 0xff);
	}
	void write(java.util.UUID uuid) throws IOException {
		write(uuid.getLeastSignificantBits());
		write(uuid.getMostSignificantBits());
	}
	void write(String str) throws IOException {
		// The length prefix counts UTF-8 bytes, not characters, so "é" is written with length 2.
		byte[] bs = str.getBytes(Constants.CHARSET);
		write(bs.length);
		stm.write(bs);
	}
	void write(long value) throws IOException {
		write((int) value);
		write((int) (value >> 32));
	}
	void write(short value) throws IOException {
		stm.write(value & 0xff);
		stm.write((value >> 8) & 0xff);
	}
	void write(Date d) throws IOException {
		write(d.getTime());
	}
	void write(double d) throws IOException {
		// A double is stored as its 64 raw IEEE 754 bits, low int first.
		write(Double.doubleToRawLongBits(d));
	}
	void write(byte[] bs) throws IOException {
		write(bs.length);
		stm.write(bs);
	}
}
