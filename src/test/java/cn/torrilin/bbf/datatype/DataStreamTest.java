/*
 * Tests DataStream's typed writes and reads, the saved blob form with compression, embedding via
 * write and readObject, and the refusal of bad or unsupported input. Reads must follow the same
 * order and types as the writes and start from the stream's beginning, either after reset or
 * through a new DataStream over getAllData.
 */
package cn.torrilin.bbf.datatype;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DataStreamTest {

	@Test
	void primitivesRoundTrip() throws IOException {
		UUID uuid = UUID.fromString("00112233-4455-6677-8899-AABBCCDDEEFF");
		Date date = new Date(1700000000000L);
		DataStream ds = new DataStream();
		ds.write(true);
		ds.write(false);
		ds.write(-123456);
		ds.write(uuid);
		ds.write("印章 seal");
		ds.writeOld("old");
		ds.writeOld("");
		ds.writeOld(null);
		ds.write(date);
		ds.write(3.25);
		ds.write(new byte[] { 1, 2, 3 });
		ds.write(new byte[0]);

		byte[] all = ds.getAllData();
		// The UUID starts at offset 8, after the two booleans and the number. Its first 4-byte
		// group and next two 2-byte groups are stored byte-reversed.
		assertArrayEquals(new byte[] { 0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66 }, Arrays.copyOfRange(all, 8, 16));

		DataStream in = new DataStream(new ByteArrayStream(all));
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		assertEquals(-123456, in.readLong());
		assertEquals(uuid, in.readUUID());
		assertEquals("印章 seal", in.readString());
		// readOld keeps apart the non-empty, empty and null values that writeOld stored.
		assertEquals("old", in.readOld());
		assertEquals("", in.readOld());
		assertNull(in.readOld());
		assertEquals(date, in.readDate());
		assertEquals(3.25, in.readDouble());
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readBytes());
		assertArrayEquals(new byte[0], in.readBytes());
		// Reading past the last value throws IOException instead of returning a default.
		assertThrows(IOException.class, in::readLong);
	}

	@Test
	void datesRoundToSeconds() throws IOException {
		DataStream ds = new DataStream();
		ds.write(new Date(1700000000999L));
		ds.reset();
		// The 999 milliseconds are dropped, so the date comes back at the whole second.
		assertEquals(new Date(1700000000000L), ds.readDate());
	}

	@Test
	void invalidBooleanAndShortReads() {
		// The two bytes 1, 0 are not accepted as a boolean.
		assertThrows(IOException.class, () -> new DataStream(new ByteArrayStream(new byte[] { 1, 0 })).readBoolean());
		// A length prefix of 5 with only two bytes after it must fail rather than return a short
		// string.
		assertThrows(IOException.class, () -> new DataStream(new ByteArrayStream(new byte[] { 5, 0, 0, 0, 'a', 0 })).readString());
		// Likewise, a byte-array length of 9 with a single byte present must fail.
		assertThrows(IOException.class, () -> new DataStream(new ByteArrayStream(new byte[] { 9, 0, 0, 0, 1 })).readBytes());
	}

	@Test
	void blobSavedAndLoadedWithCompression() throws Exception {
		DataStream ds = new DataStream();
		byte[] payload = new byte[5000];
		Arrays.fill(payload, (byte) 'x');
		ds.write(payload);
		// 5000 identical bytes compress well, so the saved form must stay under 1000 bytes.
		ds.compress();

		ByteArrayStream target = new ByteArrayStream();
		ds.save(target, true);
		// With origin 1 (current) and offset 0, seek returns the current position, which here
		// equals the number of bytes save wrote.
		int saved = target.seek(1, 0);
		assertTrue(saved < 1000, "compressed to " + saved);

		target.seek(0, 0);
		DataStream back = new DataStream();
		back.load(target);
		assertEquals(new Variant("deflate"), back.getAttributes().get("compress"));
		assertArrayEquals(ds.getAllData(), back.getAllData());
		// load leaves the stream right after the blob, consuming exactly the bytes save wrote.
		assertEquals(saved, target.seek(1, 0));

		target.seek(0, 0);
		DataStream wrapper = new DataStream();
		// Embeds the DataStream as an object; readObject rebuilds it, and its first value is the
		// original payload.
		wrapper.write(ds, false);
		wrapper.reset();
		DataStream read = (DataStream) wrapper.readObject();
		assertArrayEquals(payload, read.readBytes());
	}

	@Test
	void encryptedOrNewerBlobsRefused() throws Exception {
		DataStream ds = new DataStream();
		ds.getAttributes().add("encryption", new Variant(true));
		// A stream marked with the encryption attribute cannot be saved.
		assertThrows(IOException.class, () -> ds.save(new ByteArrayStream(), false));
		// A blob whose leading four bytes are 2, 0, 0, 0 is refused on load.
		assertThrows(IOException.class, () -> new DataStream().load(new ByteArrayStream(new byte[] { 2, 0, 0, 0 })));

		DataStream unknown = new DataStream();
		unknown.write(UUID.randomUUID());
		unknown.reset();
		// A random UUID where readObject expects an object makes it throw.
		assertThrows(Exception.class, unknown::readObject);
	}
}
