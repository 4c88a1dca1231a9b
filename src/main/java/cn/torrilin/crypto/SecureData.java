/*
 * Buffers all input until a final update, then encrypts or decrypts it in one step. init sets the
 * mode, password and algorithm and clears the buffer, so it must come first. Encryption derives a
 * new key per final call and outputs it in the key's data format, while decryption recovers the
 * key and algorithm from that format.
 */
package cn.torrilin.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 口令加密的数据：加密时按算法生成密钥，输出 SecureKey.getEncryptionData 的格式；解密时从该格式分析出密钥。
 */
class SecureData implements ISecureData {
	private ICryptoProvider provider;
	private int enc;
	private Object key;
	private String algorithm;
	/**
	 * Collects input across non-final updates.
	 */
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	SecureData(ICryptoProvider provider) {
		this.provider = provider;
	}

	public void init(int enc, Object key, String algorithm) throws Exception {
		// Rejects any mode other than encrypt or decrypt before changing state.
		if (enc != ICryptoProvider.ENCRYPT_MODE && enc != ICryptoProvider.DECRYPT_MODE) {
			throw new Exception("不支持的操作：" + enc + "。");
		}
		this.enc = enc;
		this.key = key;
		this.algorithm = algorithm;
		// Discards input left from an earlier use.
		pending.reset();
	}

	public void init(int enc, Object key) throws Exception {
		init(enc, key, null);
	}

	public void init() throws Exception {
		throw new Exception("需要指定操作和口令。");
	}

	public byte[] update(boolean isFinal, byte[] data) throws Exception {
		return update(isFinal, data, 0, data.length);
	}

	public byte[] update(boolean isFinal, byte[] data, int count) throws Exception {
		return update(isFinal, data, 0, count);
	}

	public byte[] update(boolean isFinal, byte[] data, int offset, int count) throws Exception {
		pending.write(data, offset, count);
		// A non-final call only buffers and returns an empty array.
		if (!isFinal) {
			return new byte[0];
		}
		byte[] all = pending.toByteArray();
		// Clears the buffer so the next round starts empty.
		pending.reset();
		if (enc == ICryptoProvider.ENCRYPT_MODE) {
			// Each final encryption generates a new SecureKey from the stored algorithm and
			// password.
			SecureKey secureKey = SecureKey.generateKey(algorithm, key, provider);
			IEncryption cipher = secureKey.createCipher(ICryptoProvider.MODE_ENCRYPT, provider);
			return secureKey.getEncryptionData(cipher.update(true, all));
		}
		// One-element array that receives the ciphertext found inside the data.
		byte[][] encrypted = new byte[1][];
		SecureKey secureKey = SecureKey.analyseEncryptedData(new ByteArrayInputStream(all), key, provider, encrypted);
		if (secureKey == null) {
			throw new Exception("没有加密数据。");
		}
		// Records the algorithm found in the data, so getAlgorithm reports it after a decryption.
		algorithm = secureKey.getAlg();
		return secureKey.createCipher(ICryptoProvider.MODE_DECRYPT, provider).update(true, encrypted[0]);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public ICryptoProvider getProvider() {
		return provider;
	}

	public void setProvider(ICryptoProvider provider) {
		this.provider = provider;
	}
}
