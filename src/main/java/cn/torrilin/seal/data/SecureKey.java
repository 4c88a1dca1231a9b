/*
 * Loads a private key and its certificate from a PKCS#12 stream and derives a public key
 * identifier from a certificate. The identifier is the Base64 of the SHA-1 digest of the encoded
 * public key. All three getPublicKeyId variants hash the same bytes, taken from the loaded
 * certificate, from a given Certificate, or from raw certificate data.
 */
package cn.torrilin.seal.data;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.certificate.CommonCertificate;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

public 
class SecureKey {

	private Key key;
	private Certificate cert;
	
	public Key getKey() {
		return key;
	}

	public Certificate getCert() {
		return cert;
	}

	public SecureKey( InputStream is, String password)
	throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] nPassword = null;
		nPassword = password.toCharArray();
		// One password opens both the store and the key entry below. A null password fails at
		// toCharArray before loading.
		ks.load(is, nPassword);

		Enumeration aliases = ks.aliases();
		if( !aliases.hasMoreElements() )
			throw new Exception("该证书库中没有发现证书。");

		// Only the first alias is used, and other entries in the store are ignored. An empty store
		// is rejected just above.
		String keyAlias = (String) aliases.nextElement();
		key = ks.getKey(keyAlias, nPassword);
		cert = ks.getCertificate(keyAlias);
	}
	
	public String getPublicKeyId() throws Exception{
		MessageDigest dm = MessageDigest.getInstance("SHA1");
		byte[] data = dm.digest(cert.getPublicKey().getEncoded());
		return Base64.encode(data);
	}

	public static String getPublicKeyId(Certificate c) throws Exception {
		MessageDigest dm = MessageDigest.getInstance("SHA1");
		byte[] data = dm.digest(c.getPublicKey().getEncoded());
		return Base64.encode(data);
	}
	
	public static String getPublicKeyId(byte[] certData) throws Exception {
		CommonCertificate cert = new CommonCertificate(certData);
		MessageDigest dm = MessageDigest.getInstance("SHA1");
		byte[] data = dm.digest(cert.getPublicKey().getEncoded());
		return Base64.encode(data);
	}
}
