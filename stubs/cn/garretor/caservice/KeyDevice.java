/*
 * Stand-in for the signing device (or CA signing service) that held the SM2 signing keys behind a
 * certificate id (GMStamper) or a key index (GBStamper); this code does not have it. The keys come from
 * a PKCS#12 key store that the settings -Dcn.garretor.keystore=<file> and
 * -Dcn.garretor.keystore.password=<password> name; an entry's alias is the certificate id or key index.
 */
package cn.garretor.caservice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyDevice {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * @return the private key and certificate chain stored under the alias.
	 */
	public static KeyStore.PrivateKeyEntry getEntry(String alias) throws Exception {
		String file = System.getProperty("cn.garretor.keystore");
		if (file == null) {
			throw new Exception("No key store: set cn.garretor.keystore.");
		}
		char[] password = System.getProperty("cn.garretor.keystore.password", "").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		if (alias == null || !ks.isKeyEntry(alias)) {
			throw new Exception("No key for " + alias + ".");
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
	}
}
