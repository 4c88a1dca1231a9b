/*
 * Keeps private keys in memory in a list parallel to their certificates, so index i of one list
 * belongs to index i of the other. newKey and setCertificate are the only methods that add
 * entries, and each adds to both lists at once. backup and restore convert a single key to and
 * from password-encrypted PKCS#8 through the provider's enveloper. Restoring does not add the key
 * to the store.
 */
package cn.torrilin.crypto;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.security.math.ECParameter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * 内存中的证书库：钥匙与其证书（可为空）一一对应。
 */
class CertificateStore implements ICertificateStore {
	/**
	 * The PBE algorithm named when backing up; restore reads the algorithm from the data itself.
	 */
	private static final String BACKUP_ALGORITHM = "pbeWithSHAAnd3-KeyTripleDES-CBC";

	protected ICryptoProvider provider;
	protected List<IPrivateKey> keys = new ArrayList<IPrivateKey>();
	protected List<CommonCertificate> certificates = new ArrayList<CommonCertificate>();

	CertificateStore(ICryptoProvider provider) {
		this.provider = provider;
	}

	/**
	 * Counts keys; certificates always has the same size.
	 */
	public int getCount() throws Exception {
		return keys.size();
	}

	/**
	 * Returns null for a key that has no certificate yet.
	 */
	public byte[] getCertificate(int index) throws Exception {
		CommonCertificate cert = certificates.get(index);
		return cert == null ? null : cert.getEncoded();
	}

	public IPrivateKey getKey(int index) throws Exception {
		return keys.get(index);
	}

	/**
	 * Supports only "SM2", using the default curve parameters and the provider's randomness, and
	 * "RSA", as a 2048-bit JCA key pair. Any other name throws.
	 */
	public IPrivateKey newKey(String algorithm) throws Exception {
		IPrivateKey key;
		if ("SM2".equals(algorithm)) {
			key = new PrivateKeySM2(provider, ECParameter.getParameter("default").randomSeed(provider));
		} else if ("RSA".equals(algorithm)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			key = new PrivateKeyRSA(provider, generator.generateKeyPair().getPrivate());
		} else {
			throw new Exception("不支持的算法：" + algorithm + "。");
		}
		keys.add(key);
		// A null placeholder keeps the certificate list aligned with the keys.
		certificates.add(null);
		return key;
	}

	/**
	 * @return 以口令保护（3DES）的 PKCS#8 钥匙数据
	 */
	public byte[] backup(IPrivateKey key, String password) throws Exception {
		byte[] pkcs8;
		if (key instanceof PrivateKeySM2) {
			// SM2 keys are wrapped as id-ecPublicKey on the sm2p256v1 curve, with the private
			// scalar stored in a 256-bit ECPrivateKey.
			pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
					new ECPrivateKey(256, ((PrivateKeySM2) key).getS())).getEncoded();
		} else if (key instanceof PrivateKeyRSA) {
			// A JCA private key's getEncoded gives PKCS#8 directly.
			pkcs8 = ((PrivateKeyRSA) key).getKey().getEncoded();
		} else {
			throw new Exception("不支持这种密钥的备份。");
		}
		ISecureData sd = provider.createEnveloper();
		sd.init(ICryptoProvider.ENCRYPT_MODE, password, BACKUP_ALGORITHM);
		return sd.update(true, pkcs8);
	}

	/**
	 * 由口令保护的 PKCS#8 钥匙数据恢复钥匙。
	 */
	public IPrivateKey restore(String password, byte[] backup) throws Exception {
		ISecureData sd = provider.createEnveloper();
		// No algorithm is passed, because SecureData takes it from the encrypted data.
		sd.init(ICryptoProvider.DECRYPT_MODE, password);
		byte[] pkcs8 = sd.update(true, backup);
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		// Any id-ecPublicKey key is restored as SM2 whatever curve it names. RSA keys go through
		// the JCA KeyFactory, and other algorithms throw.
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(info.getPrivateKeyAlgorithm().getAlgorithm())) {
			BigInteger s = ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
			return new PrivateKeySM2(provider, s);
		} else if (PKCSObjectIdentifiers.rsaEncryption.equals(info.getPrivateKeyAlgorithm().getAlgorithm())) {
			return new PrivateKeyRSA(provider, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
		}
		throw new Exception("不支持这种密钥的还原。");
	}

	public void setCertificate(IPrivateKey key, byte[] cert) throws Exception {
		// Finds the key by List.indexOf, which uses equals. A match replaces that key's
		// certificate; otherwise the key and certificate are appended as a new pair.
		int index = keys.indexOf(key);
		if (index < 0) {
			keys.add(key);
			certificates.add(new CommonCertificate(cert));
		} else {
			certificates.set(index, new CommonCertificate(cert));
		}
	}

	public ICryptoProvider getProvider() throws Exception {
		return provider;
	}

	public byte[] backupStore(String password) throws Exception {
		// Whole-store backup is not offered; this always throws.
		throw new Exception("This store doesn't support backup.");
	}

	/**
	 * @return 按钥匙的算法创建并初始化的签名器
	 */
	public ISignature createSigner(int index) throws Exception {
		IPrivateKey key = keys.get(index);
		// An SM2 key gets SM3withSM2, and a key with any other algorithm gets SHA1withRSA.
		ISignature signer = provider.createSigner("SM2".equals(key.getAlgorithm()) ? "SM3withSM2" : "SHA1withRSA");
		signer.initSign(key);
		return signer;
	}
}
