/*
 * Checks that a SequenceMap keeps its entries, including nested lists, maps and data streams,
 * through a save to a ByteArrayStream and a load back. It also checks copying annotated object
 * fields into a map and back, and that the loader refuses input it cannot read.
 */
package cn.torrilin.bbf.datatype;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SequenceMapTest {

	static class Piece {
		@MapItem
		String origin;
		@MapItem
		Integer offset;
		@MapItem
		byte[] data;
		String ignored = "x";
	}

	@Test
	void nestedValuesPersisted() throws Exception {
		SequenceMap inner = new SequenceMap();
		inner.add("k", "v");
		TypedList list = new TypedList(Variant.VT_BSTR, 2);
		list.add("a");
		// Inserting at index 0 puts "b" ahead of "a", so the reloaded list must print as
		// ["b","a"].
		list.add(0, "b");
		DataStream blob = new DataStream();
		blob.write(99);

		SequenceMap map = new SequenceMap();
		map.add("z", 1);
		map.add("list", list);
		map.add("map", inner);
		map.add("blob", blob);
		// Adding "z" a second time replaces its value but keeps its first position, so the
		// reloaded names start with "z" and its value is 2.
		map.add("z", 2);
		assertTrue(map.isDirty());

		ByteArrayStream stm = new ByteArrayStream();
		map.save(stm, true);
		// A save with true clears the dirty flag that the adds set.
		assertFalse(map.isDirty());
		// Rewinds the stream so load starts at the first byte written by save.
		stm.seek(0, 0);
		SequenceMap back = new SequenceMap();
		back.load(stm);

		List<String> names = new ArrayList<>();
		for (MapEntry e : back)
			names.add(e.getName());
		assertEquals(List.of("z", "list", "map", "blob"), names);
		assertEquals(new Variant(2), back.get("z"));
		assertEquals("[\"b\",\"a\"]", back.get("list").getListVal().toString());
		assertEquals(new Variant("v"), ((SequenceMap) back.get("map").getDispVal()).get("k"));
		assertEquals(99, ((DataStream) back.get("blob").getDispVal()).readLong());

		back.remove("list");
		assertEquals(3, back.size());
		assertFalse(back.contains("list"));
	}

	@Test
	void objectFieldsThroughMap() throws Exception {
		Piece p = new Piece();
		p.origin = "top-left";
		p.offset = 12;
		SequenceMap map = SequenceMap.fromObject(p);
		// data is left null and is not counted, and ignored has no annotation, so the map holds
		// two entries.
		assertEquals(2, map.size());
		assertFalse(map.contains("ignored"));

		Piece q = new Piece();
		map.toObject(q);
		assertEquals("top-left", q.origin);
		assertEquals(12, q.offset);
		assertNull(q.data);
	}

	@Test
	void newerVersionsRefused() {
		// A four-byte input starting with 2 and a two-byte input must both fail with IOException
		// instead of loading.
		assertThrows(IOException.class, () -> new SequenceMap().load(new ByteArrayStream(new byte[] { 2, 0, 0, 0 })));
		assertThrows(IOException.class, () -> new SequenceMap().load(new ByteArrayStream(new byte[] { 1, 0 })));
	}
}
