/*
 * Known-answer tests for the default crypto provider. Each cipher's output is compared with a
 * reference result computed by the JDK or by BouncyCastle from the same key and IV, and then
 * decrypted back. The tests also cover ECB padding and length errors, IV generation when none is
 * given, SHA-1 and SM3 hashing with state copies, and PKCS#12 key derivation.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.junit.jupiter.api.Test;

class CipherTest {
	/**
	 * 36 bytes is not a multiple of 8 or 16, so every cipher here must pad a partial last block.
	 */
	private static final byte[] PLAIN = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes();

	/**
	 * Deterministic filler bytes (seed + 7i, truncated to a byte); for example bytes(3, 1) is 1,
	 * 8, 15.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + i * 7);
		return b;
	}

	/**
	 * Reference CBC encryption of PLAIN; PaddedBufferedBlockCipher pads with PKCS#7 by default,
	 * which gives the same result as the JDK's PKCS5Padding.
	 */
	private static byte[] bc(org.bouncycastle.crypto.BlockCipher engine, org.bouncycastle.crypto.CipherParameters key,
			byte[] iv) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
		c.init(true, new ParametersWithIV(key, iv));
		// getOutputSize is an upper bound, so the copy below trims the buffer to the count
		// actually written.
		byte[] out = new byte[c.getOutputSize(PLAIN.length)];
		int n = c.processBytes(PLAIN, 0, PLAIN.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}

	private static void knownAnswer(String algorithm, byte[] key, byte[] iv, byte[] expected) throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		IEncryption enc = provider.createEncryption(algorithm);
		enc.init(ICryptoProvider.MODE_ENCRYPT | ICryptoProvider.MODE_CBC, key, iv);
		// The plaintext goes in two calls, 5 bytes with final false and then 31 with final true,
		// so the encryptor must carry the partial block between calls.
		byte[] first = enc.update(false, PLAIN, 5);
		byte[] rest = enc.update(true, PLAIN, 5, PLAIN.length - 5);
		byte[] cipher = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, cipher, first.length, rest.length);
		assertArrayEquals(expected, cipher, algorithm);
		// An IV passed to init must be reported back unchanged.
		assertArrayEquals(iv, enc.getIV());

		IEncryption dec = provider.createEncryption(algorithm);
		// Decryption is set up with MODE_DECRYPT alone, yet the test expects the CBC ciphertext to
		// decrypt correctly with the same IV.
		dec.init(ICryptoProvider.MODE_DECRYPT, key, iv);
		assertArrayEquals(PLAIN, dec.update(true, cipher), algorithm);
	}

	@Test
	void knownAnswers() throws Exception {
		byte[] key24 = bytes(24, 1), iv8 = bytes(8, 3);
		// The JDK's DESede with a 24-byte key is the reference for "3DES".
		Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv8));
		knownAnswer("3DES", key24, iv8, jdk.doFinal(PLAIN));

		byte[] key5 = bytes(5, 9);
		// A 5-byte RC2 key with 40 effective bits is the reference for "40BitsRC2".
		knownAnswer("40BitsRC2", key5, iv8, bc(new RC2Engine(), new RC2Parameters(key5, 40), iv8));

		byte[] key16 = bytes(16, 5), iv16 = bytes(16, 11);
		// SM4 has a 16-byte block, so it needs a 16-byte IV instead of 8.
		knownAnswer("SM4", key16, iv16, bc(new SM4Engine(), new KeyParameter(key16), iv16));
	}

	@Test
	void ecbPaddingAndLengthErrors() throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		byte[] key = bytes(16, 5);
		IEncryption enc = provider.createEncryption("SM4");
		// The flags name no direction, and the test treats this encryptor as encrypting.
		enc.init(ICryptoProvider.MODE_ECB, key);
		byte[] block = enc.update(true, new byte[16]);
		// 16 bytes are already block-aligned, so padding adds a whole block: 16 + 16 = 32.
		assertEquals(32, block.length);
		// In ECB the second zero block encrypts to the same bytes as the first, so bytes 16 to 31
		// of this 48-byte output equal the first 16 bytes of block.
		assertArrayEquals(Arrays.copyOf(block, 16), Arrays.copyOfRange(enc.update(true, new byte[32]), 16, 32));

		IEncryption dec = provider.createEncryption("SM4");
		dec.init(ICryptoProvider.MODE_DECRYPT | ICryptoProvider.MODE_ECB, key);
		assertArrayEquals(new byte[16], dec.update(true, block));
		// 20 bytes is not a whole number of 16-byte blocks, so decryption must fail.
		assertThrows(Exception.class, () -> dec.update(true, Arrays.copyOf(block, 20)));
		// The first block alone decrypts to 16 zero bytes, which carry no valid padding.
		assertThrows(Exception.class, () -> dec.update(true, Arrays.copyOf(block, 16)));
		// MODE_MAC is refused by init, and "AES" is not offered by this provider.
		assertThrows(Exception.class, () -> enc.init(ICryptoProvider.MODE_MAC, key));
		assertThrows(Exception.class, () -> provider.createEncryption("AES"));
	}

	@Test
	void cbcWithoutIvTakesAFreshOne() throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		byte[] key = bytes(16, 5);
		IEncryption a = provider.createEncryption("SM4"), b = provider.createEncryption("SM4");
		// No IV is given, so each encryptor picks its own; the two ciphertexts differ, and
		// a.getIV() is needed to decrypt.
		a.init(ICryptoProvider.MODE_ENCRYPT | ICryptoProvider.MODE_CBC, key);
		b.init(ICryptoProvider.MODE_ENCRYPT | ICryptoProvider.MODE_CBC, key);
		byte[] cipher = a.update(true, PLAIN);
		assertFalse(Arrays.equals(cipher, b.update(true, PLAIN)));
		IEncryption dec = provider.createEncryption("SM4");
		dec.init(ICryptoProvider.MODE_DECRYPT | ICryptoProvider.MODE_CBC, key, a.getIV());
		assertArrayEquals(PLAIN, dec.update(true, cipher));
	}

	@Test
	void hashesAndCopies() throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		IHash sha1 = provider.createHash("SHA1");
		sha1.update("abc".getBytes());
		// This is the SHA-1 test vector for "abc". BigInteger.toString(16) drops leading zero
		// bytes, and the comparison works only because this digest starts with a non-zero byte.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new BigInteger(1, sha1.doFinal()).toString(16));

		IHash sm3 = provider.createHash("SM3");
		sm3.update("ab".getBytes());
		// copy takes the state after "ab"; finishing it with "c" must give the SM3 test vector for
		// "abc", while sm3 goes on separately.
		IHash copy = sm3.copy();
		copy.update("c".getBytes());
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new BigInteger(1, copy.doFinal()).toString(16));
		sm3.update("x".getBytes());
		// After the copy, sm3 and copy no longer share state, so their results differ.
		assertFalse(Arrays.equals(copy.doFinal(), sm3.doFinal()));
	}

	@Test
	void pkcs12KeyDerivationMatchesBouncyCastle() {
		byte[] salt = bytes(8, 2);
		for (String pw : new String[] { "", "p", "a longer password with 中文" }) {
			PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(new SHA1Digest());
			g.init(PBEParametersGenerator.PKCS12PasswordToBytes(pw.toCharArray()), salt, 2000);
			ParametersWithIV p = (ParametersWithIV) g.generateDerivedParameters(192, 64);
			assertArrayEquals(((KeyParameter) p.getParameters()).getKey(),
					PKCS12SecureKey.derive(pw.toCharArray(), salt, 2000, 24, PKCS12SecureKey.CIPHER_KEY), pw);
			assertArrayEquals(p.getIV(), PKCS12SecureKey.derive(pw.toCharArray(), salt, 2000, 8, PKCS12SecureKey.CIPHER_IV));
		}
	}
}
