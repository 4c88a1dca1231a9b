/*
 * Saves annotated beans through PersistOutputStream and reads them back with PersistInputStream.
 * Only @PersistField fields of @Persist classes are written; loading fills a fresh instance and
 * leaves other fields at their initialisers. A Persister registered on both streams handles a
 * class with no annotations. The tests also cover short reads, reader classes that declare fields
 * differently, and cut or mismatched input.
 */
package cn.torrilin.data.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersistStreamTest {

	@Persist
	public static class Inner {
		@PersistField
		String name;
	}

	@Persist
	public static class Bean {
		@PersistField
		String text;
		@PersistField
		int number;
		@PersistField
		Date date;
		@PersistField
		byte[] bytes;
		@PersistField
		List<String> list;
		@PersistField
		Map<String, Integer> map;
		@PersistField
		Inner inner;
		/**
		 * Not annotated, so the changed value is not saved and the loaded bean keeps "default".
		 */
		String notPersisted = "default";
	}

	@Persist
	public static class Narrow {
		/**
		 * text and inner are declared but not annotated; their stored values are expected to be
		 * read past and the fields left null.
		 */
		String text;
		@PersistField
		int number;
		@PersistField
		Date date;
		@PersistField
		byte[] bytes;
		@PersistField
		List<String> list;
		@PersistField
		Map<String, Integer> map;
		Inner inner;
	}

	/**
	 * Fewer declares nothing for most of Bean's stored fields, and reading a Bean record as Fewer
	 * is expected to throw.
	 */
	@Persist
	public static class Fewer {
		@PersistField
		int number;
	}

	public static class Point {
		int x, y;
	}

	/**
	 * Packs both coordinates into one int, x*1000+y, which round-trips only for y in 0..999 and a
	 * non-negative sum. Example: 12,34 gives 12034; load gets 12034/1000 = 12 and 12034%1000 = 34.
	 */
	public static class PointPersister implements Persister<Point> {
		public void save(Point p, PersistOutputStream stream) throws IOException {
			stream.writeObject(p.x * 1000 + p.y);
		}

		public Point load(PersistInputStream stream) throws IOException {
			int v = stream.read(Integer.class);
			Point p = new Point();
			p.x = v / 1000;
			p.y = v % 1000;
			return p;
		}
	}

	private static byte[] save(Object obj, Persister<?> persister) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PersistOutputStream out = new PersistOutputStream(bos);
		if (persister != null)
			out.registerPersister(persister);
		out.writeObject(obj);
		return bos.toByteArray();
	}

	private static Bean bean() {
		Bean b = new Bean();
		b.text = "文本";
		b.number = -42;
		b.date = new Date(1700000000123L);
		b.bytes = new byte[] { 0, -1, 7 };
		b.list = Arrays.asList("a", "b");
		b.map = new HashMap<>(Map.of("k", 3));
		b.inner = new Inner();
		b.inner.name = "inner";
		b.notPersisted = "changed";
		return b;
	}

	@Test
	void beanRoundTrip() throws IOException {
		Bean back = new PersistInputStream(new ByteArrayInputStream(save(bean(), null))).read(Bean.class);
		assertEquals("文本", back.text);
		assertEquals(-42, back.number);
		assertEquals(new Date(1700000000123L), back.date);
		assertArrayEquals(new byte[] { 0, -1, 7 }, back.bytes);
		assertEquals(List.of("a", "b"), back.list);
		assertEquals(Map.of("k", 3), back.map);
		assertEquals("inner", back.inner.name);
		assertEquals("default", back.notPersisted);

		// This wrapper hands back at most one byte per read call, so loading must keep reading
		// until each value is complete.
		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(save(bean(), null))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals("文本", new PersistInputStream(trickle).read(Bean.class).text);
	}

	@Test
	void fieldsTheClassDoesNotPersist() throws IOException {
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.write(save(bean(), null));
		two.write(save(bean(), null));
		// Two records back to back: the second read works only if the first consumed exactly one
		// record, skipped fields included.
		PersistInputStream in = new PersistInputStream(new ByteArrayInputStream(two.toByteArray()));
		in.read(Narrow.class);
		Narrow narrow = in.read(Narrow.class);
		assertEquals(-42, narrow.number);
		assertEquals(List.of("a", "b"), narrow.list);
		assertNull(narrow.text);
		assertNull(narrow.inner);
		assertThrows(IOException.class, () -> new PersistInputStream(new ByteArrayInputStream(save(bean(), null))).read(Fewer.class));
	}

	@Test
	void registeredPersister() throws IOException {
		Point p = new Point();
		p.x = 12;
		p.y = 34;
		byte[] bytes = save(p, new PointPersister());
		// Four bytes in all: the int written by PointPersister and nothing else.
		assertEquals(4, bytes.length);
		PersistInputStream in = new PersistInputStream(new ByteArrayInputStream(bytes));
		in.registerPersister(new PointPersister());
		Point back = in.read(Point.class);
		assertEquals(12, back.x);
		assertEquals(34, back.y);
	}

	@Test
	void errors() throws IOException {
		byte[] bytes = save(bean(), null);
		// Cuts at 2 bytes, half the length and one byte short; each must end in an IOException.
		for (int len : new int[] { 2, bytes.length / 2, bytes.length - 1 }) {
			byte[] cut = Arrays.copyOf(bytes, len);
			assertThrows(IOException.class, () -> new PersistInputStream(new ByteArrayInputStream(cut)).read(Bean.class));
		}
		assertThrows(IOException.class, () -> new PersistInputStream(new ByteArrayInputStream(new byte[] { 7 })).read(boolean.class));
		// A plain Object has neither annotation nor a registered persister, so saving it must
		// fail.
		assertThrows(IOException.class, () -> save(new Object(), null));
	}
}
