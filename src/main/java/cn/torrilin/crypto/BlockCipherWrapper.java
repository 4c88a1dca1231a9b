/*
 * Turns a single-block BlockCipher into a streaming IEncryption. Data passed to update is buffered
 * in pending until whole blocks are available. Each block is chained through process in CBC mode,
 * or handled alone in ECB mode. The final call adds or strips PKCS#5 padding. init must run before
 * update, and it resets the chain and the buffer.
 */
package cn.torrilin.crypto;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 以分组算法实现 IEncryption：CBC（使用 IV）或 ECB 模式，最后一次 update 时做 PKCS#5 填充。
 */
class BlockCipherWrapper implements IEncryption {
	private BlockCipher cipher;
	private boolean decrypt;
	private boolean ecb;
	private byte[] iv;
	private byte[] chain;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public BlockCipherWrapper(BlockCipher cipher) {
		this.cipher = cipher;
	}

	public void init(int mode, byte[] key, byte[] iv) throws Exception {
		int block = mode & ICryptoProvider.MASK_BLOCK;
		if (block == ICryptoProvider.MODE_MAC) {
			throw new Exception("不支持的加密模式。");
		}
		decrypt = (mode & ICryptoProvider.MASK_ENC_DEC) == ICryptoProvider.MODE_DECRYPT;
		// Any mode other than ECB or MAC is treated as CBC here.
		ecb = block == ICryptoProvider.MODE_ECB;
		cipher.init(!decrypt, key);
		int size = cipher.getBlockSize();
		// Without an IV, decryption and ECB use all zeros, while CBC encryption draws a random IV
		// that getIV then reports.
		if (iv == null) {
			iv = new byte[size];
			if (!decrypt && !ecb) {
				new SecureRandom().nextBytes(iv);
			}
		} else if (iv.length != size) {
			throw new Exception("IV 长度应为 " + size + " 字节。");
		}
		this.iv = iv.clone();
		chain = iv.clone();
		pending.reset();
	}

	public void init(int mode, byte[] key) throws Exception {
		init(mode, key, null);
	}

	public byte[] getIV() throws Exception {
		return iv.clone();
	}

	public byte[] update(boolean isFinal, byte[] data) throws Exception {
		return update(isFinal, data, 0, data.length);
	}

	public byte[] update(boolean isFinal, byte[] data, int length) throws Exception {
		return update(isFinal, data, 0, length);
	}

	public byte[] update(boolean isFinal, byte[] data, int offset, int length) throws Exception {
		int size = cipher.getBlockSize();
		pending.write(data, offset, length);
		byte[] all = pending.toByteArray();
		pending.reset();
		int count;
		if (!isFinal) {
			// 解密时留下最后一个分组，以便最后去掉填充
			count = all.length / size * size;
			if (decrypt && count == all.length && count > 0) {
				count -= size;
			}
		} else if (decrypt) {
			if (all.length == 0 || all.length % size != 0) {
				throw new Exception("密文长度不正确。");
			}
			count = all.length;
		} else {
			// Padding is always added, 1 to size bytes. For example, 20 bytes gives pad 12 and 32
			// bytes, and 32 bytes gives a full extra block of 16 bytes with value 16.
			int pad = size - all.length % size;
			all = Arrays.copyOf(all, all.length + pad);
			Arrays.fill(all, all.length - pad, all.length, (byte) pad);
			count = all.length;
		}
		// The unprocessed tail goes back into pending for the next call.
		pending.write(all, count, all.length - count);
		byte[] out = Arrays.copyOf(all, count);
		for (int i = 0; i < count; i += size) {
			process(out, i, size);
		}
		if (isFinal && decrypt) {
			// After the final decrypt, the last byte gives the pad length. It must lie in 1..size,
			// and every pad byte must equal it.
			int pad = out[out.length - 1] & 0xff;
			if (pad < 1 || pad > size) {
				throw new Exception("填充错误。");
			}
			for (int i = out.length - pad; i < out.length; i++) {
				if (out[i] != pad) {
					throw new Exception("填充错误。");
				}
			}
			out = Arrays.copyOf(out, out.length - pad);
		}
		return out;
	}

	private void process(byte[] data, int offset, int size) throws Exception {
		if (ecb) {
			cipher.update(data, offset);
		} else if (decrypt) {
			// The ciphertext block is saved before it is decrypted in place, because it becomes
			// the chain value for the next block.
			byte[] saved = Arrays.copyOfRange(data, offset, offset + size);
			cipher.update(data, offset);
			xor(data, offset, chain);
			chain = saved;
		} else {
			// In encryption, the XOR comes before the cipher, and the output ciphertext becomes
			// the next chain value.
			xor(data, offset, chain);
			cipher.update(data, offset);
			chain = Arrays.copyOfRange(data, offset, offset + size);
		}
	}

	private static void xor(byte[] data, int offset, byte[] with) {
		for (int i = 0; i < with.length; i++) {
			data[offset + i] ^= with[i];
		}
	}

	public String getAlgorithm() {
		return cipher.getAlgorithm();
	}
}
