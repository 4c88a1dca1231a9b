/*
 * Wraps a JCA RSA private key with its provider, and derives the public key from the modulus and
 * public exponent that the CRT form carries.
 */
package cn.torrilin.crypto;

import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA私钥
 */
class PrivateKeyRSA implements IPrivateKey {
	private ICryptoProvider provider;
	private Key key;

	PrivateKeyRSA(ICryptoProvider provider, Key key) {
		this.provider = provider;
		this.key = key;
	}

	public Key getKey() {
		return key;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public ICryptoProvider getProvider() {
		return provider;
	}

	/**
	 * @return 公钥的 X.509 SubjectPublicKeyInfo 编码
	 */
	@Override
	public byte[] getPublicKey() throws Exception {
		// Needs a CRT key; any other key type fails this cast with ClassCastException.
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
		return KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded();
	}
}
