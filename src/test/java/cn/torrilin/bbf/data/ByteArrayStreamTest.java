/*
 * Exercises seeking, overwriting past the end, end-of-data reads and StreamPosition on
 * ByteArrayStream, plus the plain and line-broken Base64 forms.
 */
package cn.torrilin.bbf.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ByteArrayStreamTest {

	@Test
	void seekReadAndWrite() throws IOException {
		ByteArrayStream s = new ByteArrayStream(new byte[] { 1, 2, 3, 4 });
		// seek takes an origin (0 start, 1 current, 2 end) and an offset, and returns the new
		// position: here 0 + 2 = 2, then after one read 3 - 2 = 1, then 4 - 1 = 3.
		assertEquals(2, s.seek(0, 2));
		assertEquals(3, s.read());
		assertEquals(1, s.seek(1, -2));
		assertEquals(3, s.available());
		assertEquals(3, s.seek(2, -1));
		// Writing two bytes at position 3 overwrites the 4 and grows the data to five bytes,
		// leaving nothing available.
		s.write(new byte[] { 9, 9, 9 }, 1, 2);
		assertEquals(0, s.available());
		s.seek(0, 0);
		byte[] all = new byte[6];
		assertEquals(5, s.read(all));
		// The last array slot stays 0 because only five bytes exist.
		assertArrayEquals(new byte[] { 1, 2, 3, 9, 9, 0 }, all);

		assertEquals(-1, s.read());
		assertEquals(-1, s.read(new byte[1]));
		assertEquals(0, s.read(new byte[0]));
		// Seeking before the start, or with origin 3, throws.
		assertThrows(IOException.class, () -> s.seek(0, -1));
		assertThrows(IOException.class, () -> s.seek(3, 0));

		// StreamPosition records position 5, and comeBack restores it after the seek to 1.
		StreamPosition pos = new StreamPosition(s);
		s.seek(0, 1);
		pos.comeBack();
		assertEquals(5, s.seek(1, 0));
	}

	@Test
	void base64Forms() throws IOException {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// 100 bytes encode to 136 characters, split into lines of 64, 64 and 8, each ended by
		// CRLF. That is why the split yields a trailing empty string.
		String crlf = Base64.encodePadCrlf(data);
		String[] lines = crlf.split("\r\n", -1);
		assertEquals(4, lines.length);
		assertEquals(64, lines[0].length());
		assertEquals(64, lines[1].length());
		assertEquals(8, lines[2].length());
		assertEquals("", lines[3]);
		assertArrayEquals(data, Base64.decode(crlf));
		assertEquals(crlf.replace("\r\n", ""), Base64.encode(data));
		// A character outside the Base64 alphabet makes decode throw.
		assertThrows(IOException.class, () -> Base64.decode("QU*J"));
	}
}
