/*
 * Adapts Bouncy Castle's SM4 engine to BlockCipher; init must precede update.
 */
package cn.torrilin.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4分组算法
 */
class SM4Cipher implements BlockCipher {
	private SM4Engine engine = new SM4Engine();

	public SM4Cipher() {
	}

	public String getAlgorithm() {
		return "SM4";
	}

	public void init(boolean enc, byte[] key) throws Exception {
		engine.init(enc, new KeyParameter(key));
	}

	public int getBlockSize() {
		// SM4 blocks are always 16 bytes.
		return 16;
	}

	public void update(byte[] data, int offset) throws Exception {
		// Encrypts or decrypts the 16 bytes at offset in place, so data must hold at least offset
		// + 16 bytes.
		engine.processBlock(data, offset, data, offset);
	}
}
