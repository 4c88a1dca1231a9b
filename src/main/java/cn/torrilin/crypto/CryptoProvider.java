/*
 * Works as a factory that maps algorithm names to implementing classes through a static table
 * keyed by "kind.name" and builds them by reflection. It also opens certificate stores, supplies
 * random bytes and creates signed-data and enveloping helpers. Hash and symmetric classes are
 * built with no-argument constructors, while asymmetric and signature classes receive this
 * provider. A symmetric entry may be either an IEncryption or a BlockCipher, and a BlockCipher is
 * wrapped in BlockCipherWrapper.
 */
package cn.torrilin.crypto;

import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 密码提供者类
 *
 */
class CryptoProvider extends ICryptoProvider {
	
	/**
	 * The key prefix selects the factory: createHash reads "hash.", createEncryption and
	 * createAsymEncryption both read "encrypt.", and createSigner reads "sign.".
	 */
	private static Map<String, String> s_alg2cls = new HashMap<String, String>();
	
	public CryptoProvider() {	
	}
	
	static {
		s_alg2cls.put("hash.SM3", "cn.torrilin.crypto.SM3Hash");
		s_alg2cls.put("hash.SHA1", "cn.torrilin.crypto.SHA1Hash");
		s_alg2cls.put("encrypt.SM4", "cn.torrilin.crypto.SM4Cipher");
		s_alg2cls.put("encrypt.SM2", "cn.torrilin.crypto.EncryptionSM2");
		s_alg2cls.put("encrypt.3DES", "cn.torrilin.crypto.TripleDES");
		s_alg2cls.put("encrypt.40BitsRC2", "cn.torrilin.crypto.Encryption40BitsRC2");
		s_alg2cls.put("sign.SHA1withRSA", "cn.torrilin.crypto.SignatureSHA1withRSA");
        s_alg2cls.put("sign.SM2", "cn.torrilin.crypto.SignatureSM2");
        s_alg2cls.put("sign.SM3withSM2", "cn.torrilin.crypto.SignatureSM3withSM2");
    }

	// 创建哈希函数
	public IHash createHash(String algorithm) throws Exception {
		String classPath = s_alg2cls.get("hash." + algorithm);
		if (classPath == null)
			throw new Exception("No implementation for " + algorithm + ".");
		// getConstructor throws NoSuchMethodException when the class has no matching public
		// constructor.
		Class cls = Class.forName(classPath);
		Constructor constructor = cls.getConstructor();
		if (constructor == null)
			throw new Exception("No constructor for such operator.");
		
		return (IHash)constructor.newInstance();
	}

	// 创建对称加密算法
	public IEncryption createEncryption(String algorithm) throws Exception {		
		String classPath = s_alg2cls.get("encrypt." + algorithm);
		if (classPath == null)
			throw new Exception("No implementation for " + algorithm + ".");
		Class cls = Class.forName(classPath);
		Constructor constructor = cls.getConstructor();
		if (constructor == null)
			throw new Exception("No constructor for such operator.");
		
		Object obj = constructor.newInstance();
		// Dispatches on the type of the class; for example "encrypt.40BitsRC2" resolves to
		// Encryption40BitsRC2, which is a BlockCipher and so is wrapped.
		if (IEncryption.class.isAssignableFrom(cls)) {
			return (IEncryption)obj;
		} else if (BlockCipher.class.isAssignableFrom(cls)){
			return new BlockCipherWrapper((BlockCipher)obj);
		} else {
			throw new Exception("Unknown implementation for " + cls.toString() + ".");
		}
	}

	// 创建非对称加密算法
	public IAsymEncryption createAsymEncryption(String algorithm) throws Exception {
		String classPath = s_alg2cls.get("encrypt." + algorithm);
		if (classPath == null)
			throw new Exception("No implementation for " + algorithm + ".");
		Class cls = Class.forName(classPath);
		// Asymmetric implementations need a public constructor that takes an ICryptoProvider, and
		// this provider is passed to it.
		Constructor constructor = cls.getConstructor(ICryptoProvider.class);
		if (constructor == null)
			throw new Exception("No constructor for such operator.");
		
		return (IAsymEncryption)constructor.newInstance(this);
	}

	// 创建签名函数
	public ISignature createSigner(String algorithm) throws Exception {
		String classPath = s_alg2cls.get("sign." + algorithm);
		if (classPath == null)
			throw new Exception("No implementation for " + algorithm + ".");
		Class cls = Class.forName(classPath);
		Constructor constructor = cls.getConstructor(ICryptoProvider.class);
		if (constructor == null)
			throw new Exception("No constructor for such operator.");
		return (ISignature)constructor.newInstance(this);
	}

	// 访问证书库
	// 返回证书库
	public ICertificateStore openStore(String storeName) throws Exception {
		// Only the name "temp" is accepted, and each call returns a new CertificateStore bound to
		// this provider.
		if ("temp".equals(storeName)) {
			return new CertificateStore(this);
		} else {
			throw new Exception("暂时未支持非临时密钥库。");
		}
	}

	public ICertificateStore openStore(byte[] storeData, String password) throws Exception {		
		// A null or empty password selects EmptyPasswordStore; any other password makes the data
		// be parsed as PKCS12.
		if (password == null || password.equals("")) {
			return new EmptyPasswordStore(storeData, this);
		}
		return new CertificateStorePKCS12(this, storeData, password);
	}

	public String getVersion() {
		return "1.2";
	}

	public String getName() {
		return "星河数安";
	}

	/**
	 * Created lazily on the first call to randomBytes and reused for all later calls.
	 */
	private SecureRandom rand = null;
	public void randomBytes(byte[] buffer, int offset, int length)
			throws Exception {
		if (rand == null) {
			rand = new SecureRandom();
		}
		// Fills a temporary array of exactly length bytes, then copies it into buffer at offset;
		// arraycopy throws if offset plus length goes past the end of buffer.
		byte[] output = new byte[length];
		rand.nextBytes(output);
		System.arraycopy(output, 0, buffer, offset, length);
	}

	public ISignedData createDataSigner() {
		return new SignedData(this);
	}	

	public ISecureData createEnveloper() {
		return new SecureData(this);
	}

}
