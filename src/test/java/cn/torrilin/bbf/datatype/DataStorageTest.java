/*
 * Tests the DataStorage tree: named child streams and storages kept in creation order, saving and
 * loading through a ByteArrayStream, embedding a storage in a DataStream, and kind checks on
 * lookup. get with "stream+ensure" or "storage+ensure" returns the child of that kind, creating it
 * when missing.
 */
package cn.torrilin.bbf.datatype;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.ByteArrayStream;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DataStorageTest {

	@Test
	void treeSavedAndLoaded() throws Exception {
		DataStorage root = new DataStorage();
		((DataStream) root.get("Header", "stream+ensure")).write("header");
		// Data holds two sub storages, each with a Content stream holding one number.
		DataStorage pages = (DataStorage) root.get("Data", "storage+ensure");
		pages.createStorage("page1").createStream("Content").write(1);
		pages.createStorage("page2").createStream("Content").write(2);
		root.createStream("Empty");
		// After compress, the Header stream comes back with a compress attribute of deflate.
		root.compress();

		ByteArrayStream stm = new ByteArrayStream();
		root.save(stm, true);
		// A save with true leaves the tree no longer dirty.
		assertFalse(root.isDirty());
		// Rewinds so load reads from the start of what save wrote.
		stm.seek(0, 0);
		DataStorage back = new DataStorage();
		back.load(stm);

		assertEquals(3, back.size());
		assertEquals("Header", back.getName(0));
		assertEquals("Data", back.getName(1));
		assertEquals("Empty", back.getName(2));
		DataStream header = (DataStream) back.get("Header", "stream+ensure");
		assertEquals("header", header.readString());
		assertEquals(new Variant("deflate"), header.getAttributes().get("compress"));
		// getSubStorage indexes children in creation order, so index 1 is Data, and Data's index 1
		// is page2.
		DataStorage backPages = (DataStorage) back.getSubStorage(1);
		assertEquals("page2", backPages.getName(1));
		assertEquals(2, ((DataStream) ((DataStorage) backPages.getSubStorage(1)).get("Content", "stream+ensure")).readLong());

		stm.seek(0, 0);
		DataStream wrapper = new DataStream();
		// Writes the loaded storage as an object into a fresh DataStream; after reset, readObject
		// rebuilds a storage with the same three children.
		wrapper.write(back, false);
		wrapper.reset();
		assertEquals(3, ((DataStorage) wrapper.readObject()).size());
	}

	@Test
	void childKindsAndRemoval() throws Exception {
		DataStorage root = new DataStorage();
		root.createStream("s");
		root.createStorage("t");
		// Asking for an existing child as the other kind throws instead of replacing it.
		assertThrows(IOException.class, () -> root.get("s", "storage+ensure"));
		assertThrows(IOException.class, () -> root.get("t", "stream+ensure"));
		// The lookup by name returns the very object held at index 0.
		assertSame(root.getSubStorage(0), root.get("s", "stream+ensure"));
		root.remove("s");
		assertFalse(root.contains("s"));
		// Removing s shifts t down to index 0.
		assertEquals("t", root.getName(0));
		root.removeAll();
		assertEquals(0, root.size());
		// removeAll marks the storage dirty even though it is now empty.
		assertTrue(root.isDirty());
		// Eight bytes that do not form a saved storage make load throw.
		assertThrows(IOException.class, () -> new DataStorage().load(new ByteArrayStream(new byte[] { 1, 0, 0, 0, 1, 0, 0, 0 })));
	}
}
