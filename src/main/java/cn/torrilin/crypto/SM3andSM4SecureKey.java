/*
 * Derives an SM4 key and IV from a password, salt and iteration count using the PKCS#12 scheme
 * with SM3. The derived keyData, iv, salt and ic go into fields of SecureKey, and createCipher
 * uses them to set up SM4.
 */
package cn.torrilin.crypto;

import cn.torrilin.data.ObjectIdentifier;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * pbeWithSM3AndSM4-CBC：按 PKCS#12 的方法以 SM3 从口令导出 SM4 密钥和 IV。
 */
class SM3andSM4SecureKey extends SecureKey {
	private static final String ALG = "pbeWithSM3AndSM4-CBC";

	/**
	 * Uses a fresh random salt and 2000 iterations.
	 */
	SM3andSM4SecureKey(Object pwd, ICryptoProvider provider) throws Exception {
		this(pwd, provider, null, 2000);
	}

	SM3andSM4SecureKey(Object pwd, ICryptoProvider provider, byte[] salt, int ic) throws Exception {
		char[] password;
		// A null password becomes an empty one. A String or char[] is accepted, a char[] being
		// used as given, and any other type throws.
		if (pwd == null) {
			password = new char[0];
		} else if (pwd instanceof String) {
			password = ((String) pwd).toCharArray();
		} else if (pwd instanceof char[]) {
			password = (char[]) pwd;
		} else {
			throw new Exception("Invalid password for " + ALG + ".");
		}
		if (salt == null) {
			// Draws a 16-byte random salt from the provider when no salt is supplied.
			salt = new byte[16];
			provider.randomBytes(salt, 0, salt.length);
		}
		// Keeps its own copy so the caller's array cannot change the stored salt.
		this.salt = salt.clone();
		this.ic = ic;
		PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SM3Digest());
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), this.salt, ic);
		// Requests 128 bits of key and 128 bits of IV, which match SM4's 16-byte key and block.
		ParametersWithIV params = (ParametersWithIV) generator.generateDerivedParameters(128, 128);
		keyData = ((KeyParameter) params.getParameters()).getKey();
		iv = params.getIV();
	}

	@Override
	public ObjectIdentifier getAlgOID() {
		return ObjectIdentifier.getIndentifier(ALG);
	}

	@Override
	public String getAlg() {
		return ALG;
	}

	@Override
	public IEncryption createCipher(int mode, ICryptoProvider provider) throws Exception {
		// The cipher comes from the given provider, not the one used for the salt.
		IEncryption enc = provider.createEncryption("SM4");
		enc.init(mode, keyData, iv);
		return enc;
	}
}
