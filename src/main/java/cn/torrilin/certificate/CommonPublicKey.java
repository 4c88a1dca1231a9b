/*
 * Holds a public key as an algorithm identifier plus raw key bytes. It is read from a DER sequence
 * and re-encoded into the same layout. It also derives a key identifier by hashing that encoding
 * with SM3 for SM2 keys or SHA1 for RSA keys.
 */
package cn.torrilin.certificate;

import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IHash;
import cn.torrilin.data.BitArray;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.security.PublicKey;
import java.util.Arrays;

public class CommonPublicKey implements PublicKey {
	private static final long serialVersionUID = -5393399054538132675L;

	private CommonAlgorithmId alg;
	private byte[] key;

	public CommonAlgorithmId getAlg() {
		return alg;
	}

	public byte[] getKey() {
		// Returns a copy, so callers cannot change the stored key bytes.
		return Arrays.copyOf(key, key.length);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (!(obj instanceof CommonPublicKey))
			return false;

		CommonPublicKey other = (CommonPublicKey) obj;
		if (alg.equals(other.alg) && Arrays.equals(key, other.key))
			return true;
		return false;
	}

	@Override
	public byte[] getEncoded() {
		DerOutputStream tmp = new DerOutputStream();
		try {
			alg.encode(tmp);
			// The bit length is key.length * 8, so the bit string always has whole bytes and no
			// unused bits.
			tmp.putUnalignedBitString(new BitArray(key.length * 8, key));
			DerOutputStream out = new DerOutputStream();
			out.write(DerValue.tag_Sequence, tmp);
			out.close();
			return out.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}

	}

	public CommonPublicKey(DerValue in) throws Exception {
		// The input must be a SEQUENCE holding the algorithm identifier followed by the key as a
		// bit string, read in that order.
		if (in.tag != DerValue.tag_Sequence) {
			throw new Exception("corrupt subject key");
		}

		alg = new CommonAlgorithmId(in.data.getDerValue());
		key = in.data.getUnalignedBitString().toByteArray();
	}

	public byte[] getKeyIdentifier() throws Exception {
		IHash hash = null;
		ICryptoProvider prov = ICryptoProvider.getInstance("default");
		// Any algorithm other than SM2 or RSA throws before anything is hashed.
		if (this.alg.getAlgorithm().equals("SM2"))
			hash = prov.createHash("SM3");
		else if (this.alg.getAlgorithm().equals("RSA"))
			hash = prov.createHash("SHA1");
		else
			throw new Exception("不支持的算法：" + this.alg.getAlgorithm() + "。");
		// Hashes the whole getEncoded output, algorithm identifier included, not just the key
		// bits.
		hash.update(this.getEncoded());
		return hash.doFinal();
	}

	@Override
	public String getAlgorithm() {
		return this.alg.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return "X509";
	}
}
