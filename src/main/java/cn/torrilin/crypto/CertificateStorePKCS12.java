/*
 * Wraps a password-protected PKCS12 keystore loaded from bytes and exposes its entries by numeric
 * index. The constructor loads the store and records the aliases, in enumeration order, in a list.
 * getCertificate, getKey, createSigner and backupStore all turn an index into an alias through
 * that list, and they unlock keys with the password kept from construction. The editing operations
 * throw, and backup and restore of a single key go through the provider's enveloper.
 */
package cn.torrilin.crypto;

import cn.torrilin.certificate.CommonCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * PKCS12证书库
 *
 */
class CertificateStorePKCS12 implements ICertificateStore {
	
	private ICryptoProvider provider;
	private KeyStore ks;
	/**
	 * Defines the index order for every by-index method; it is filled once in the constructor and
	 * never changed afterwards.
	 */
	private List<String> keyAliases = new ArrayList<String>();
	/**
	 * The store password is reused as each entry's key password in getKey and backupStore, so
	 * every entry must be protected by it.
	 */
	private char[] password = null;

	// 打开证书库
	// 参数：证书库数据
	protected CertificateStorePKCS12(ICryptoProvider provider, byte[] data, String password)
		throws Exception {
		// CryptoProvider.openStore sends null or empty passwords to EmptyPasswordStore, so this
		// constructor is reached only with a non-empty password.
		this.password = password.toCharArray();
		ks = KeyStore.getInstance("PKCS12");		
		ks.load(new ByteArrayInputStream(data), this.password);
		
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String keyAlias = aliases.nextElement();
			keyAliases.add(keyAlias);
		}
		this.provider = provider;
	}

	// 返回证书（钥匙）总数量
	public int getCount() throws Exception {
		return keyAliases.size();
	}

	// 返回证书
	// 参数：证书索引号
	public byte[] getCertificate(int index) throws Exception {
		// Bounds check against the alias list: with 3 entries, indexes 0 to 2 are valid and index
		// 3 throws.
		if (index >= 0 && index < keyAliases.size()) {
			Certificate cert = ks.getCertificate(keyAliases.get(index));
			return cert.getEncoded();
		} else {
			throw new Exception("指定的证书不存在。");
		}
	}

	// 根据证书返回钥匙
	// 参数为证书索引号
	public IPrivateKey getKey(int index) throws Exception {
		if (index >= 0 && index < keyAliases.size()) {
			Key key = ks.getKey(keyAliases.get(index), password);
			// Every key is wrapped as PrivateKeyRSA, whatever algorithm the entry actually holds.
			return new PrivateKeyRSA(provider, key);
		} else {
			throw new Exception("指定的证书不存在。");
		}
	}

	// 本证书库不支持新建钥匙
	public IPrivateKey newKey(String algorithm) throws Exception {
		throw new Exception("This store doesn't support edit.");
	}

	// 备份密钥
	// 返回以口令保护（3DES）后的钥匙数据
	public byte[] backup(IPrivateKey privateKey, String password) throws Exception {
		byte[] bs = null;
		if (privateKey instanceof PrivateKeyRSA) {
			// For RSA keys the encoded form is PKCS#8, which is the format restore parses back.
			bs = ((PrivateKeyRSA)privateKey).getKey().getEncoded();
		} else {
			throw new Exception("This store doesn't support.");
		}

		ISecureData sd = provider.createEnveloper();
		sd.init(ICryptoProvider.ENCRYPT_MODE, password, "pbeWithSHAAnd3-KeyTripleDES-CBC");
		return sd.update(true, bs);
	}

	// 恢复密钥
	// 根据备份恢复密钥
	// 返回钥匙
	public IPrivateKey restore(String password, byte[] backupData) throws Exception {
		ISecureData sd = provider.createEnveloper();
		sd.init(ICryptoProvider.DECRYPT_MODE, password);
		byte[] bs = sd.update(true, backupData);
		
		// The decrypted bytes must be a PKCS#8 RSA key; any parse failure is caught here and
		// replaced by the generic exception below.
		try {
			PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(bs);
			KeyFactory kfac = KeyFactory.getInstance("RSA");		
			return new PrivateKeyRSA(provider, kfac.generatePrivate(kspec));
		} catch (Exception ex) {}		
		throw new Exception("不支持这种密钥的还原。");
	}

	// 本证书库不支持更新证书
	public void setCertificate(IPrivateKey privateKey, byte[] certificateData) throws Exception {
		throw new Exception("This store doesn't support edit.");
	}

	
	public ICryptoProvider getProvider() throws Exception {
		return provider;
	}

	public byte[] backupStore(String password) throws Exception {
		KeyStore newStore = KeyStore.getInstance("PKCS12");
		char[] pwd = password.toCharArray();
		// Loading from a null stream creates an empty store, ready to receive entries.
		newStore.load(null, pwd);
		for (int i = 0; i < keyAliases.size(); i++) {
			String alias = keyAliases.get(i);
			// Each entry is copied under its original alias, with its key re-protected by the new
			// password and its certificate chain kept.
			newStore.setKeyEntry(alias, ks.getKey(alias, this.password), pwd, 
					ks.getCertificateChain(alias));
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newStore.store(stream, password.toCharArray());
		return stream.toByteArray();
	}

	// 使用证书创建签名器
	public ISignature createSigner(int index) throws Exception {
		CommonCertificate cert = new CommonCertificate(getCertificate(index));
		// The certificate's signature algorithm name selects the signer; for example "SHA1withRSA"
		// looks up the provider entry "sign.SHA1withRSA".
		ISignature signer = provider.createSigner(cert.getSigAlgName());
		signer.initSign(getKey(index));
		return signer;
	}

}
