/*
 * Checks that HashData is deterministic: the same input gives the same bytes, different input
 * gives different bytes, and the String form carries the same bytes.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HashDataTest {

	@Test
	void sameInputSameHash() {
		byte[] a = new byte[8], b = new byte[8], c = new byte[8];
		HashData.hash("seal-1".getBytes(), a);
		HashData.hash("seal-1".getBytes(), b);
		HashData.hash("seal-2".getBytes(), c);
		assertArrayEquals(a, b);
		assertFalse(java.util.Arrays.equals(a, c));
		assertEquals(HashData.hash("abc", 16), HashData.hash("abc", 16));
		assertNotEquals(HashData.hash("abc", 16), HashData.hash("abd", 16));
		byte[] d = new byte[16];
		HashData.hash("abc".getBytes(), d);
		// The String form holds one char per output byte, so ISO-8859-1 turns it back into exactly
		// those 16 bytes.
		assertArrayEquals(d, HashData.hash("abc", 16).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
