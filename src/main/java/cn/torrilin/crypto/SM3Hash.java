/*
 * Adapts Bouncy Castle's SM3 digest to IHash, with copy cloning the running state so that a prefix
 * hash can branch.
 */
package cn.torrilin.crypto;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 杂凑算法
 */
class SM3Hash implements IHash {
	private SM3Digest digest;

	public SM3Hash() {
		digest = new SM3Digest();
	}

	/**
	 * Used only by copy to wrap an already cloned digest.
	 */
	private SM3Hash(SM3Digest digest) {
		this.digest = digest;
	}

	@Override
	public void update(byte[] data) throws Exception {
		digest.update(data, 0, data.length);
	}

	@Override
	public byte[] doFinal() throws Exception {
		byte[] out = new byte[digest.getDigestSize()];
		// Bouncy Castle's doFinal resets the digest, so the same instance can start a new hash
		// afterwards.
		digest.doFinal(out, 0);
		return out;
	}

	@Override
	public IHash copy() throws Exception {
		// SM3Digest's copy constructor clones the state, so the original and the copy continue
		// independently.
		return new SM3Hash(new SM3Digest(digest));
	}

	@Override
	public String getAlgorithm() {
		return "SM3";
	}
}
