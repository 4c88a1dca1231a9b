/*
 * Wraps the JDK's SHA-1 MessageDigest as an IHash: update feeds bytes, doFinal returns the digest
 * and resets the state, and copy clones the current state so the two objects can continue
 * separately.
 */
package cn.torrilin.crypto;

import java.security.MessageDigest;

/**
 * SHA1 哈希算法
 */
class SHA1Hash implements IHash {
	private MessageDigest md;
	public SHA1Hash() throws Exception {
		md = MessageDigest.getInstance("SHA1");
	}
	private SHA1Hash(MessageDigest md) {
		this.md = md;
	}
	@Override
	public void update(byte[] toHashData) throws Exception {
		md.update(toHashData);
	}

	@Override
	public byte[] doFinal() throws Exception {
		return md.digest();
	}

	@Override
	public IHash copy() throws Exception {
		return new SHA1Hash((MessageDigest)md.clone());
	}
	@Override
	public String getAlgorithm() {
		return "SHA1";
	}
}
