/*
 * RC2 in ECB mode without padding, encrypting or decrypting one 8-byte block in place on each
 * update call. init must be called first to set the direction and the key.
 */
package cn.torrilin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 40 bits RC2 加密
 *
 */
class Encryption40BitsRC2 implements BlockCipher {
	private Cipher cipher = null;

	public Encryption40BitsRC2() {
	}

	public String getAlgorithm() {
		return "40BitsRC2";
	}

	public void init(boolean enc, byte[] key) throws Exception {

		SecretKey skey = new SecretKeySpec(key,"RC2");
		cipher = Cipher.getInstance("RC2/ECB/NOPADDING");
		cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skey);
	}

	public int getBlockSize() {
		return 8;
	}

	public void update(byte[] data, int offset) throws Exception {
		// Transforms data[offset..offset+8) in place, so the caller must supply a full block at
		// that offset.
		cipher.update(data, offset, getBlockSize(), data, offset);
	}
}
