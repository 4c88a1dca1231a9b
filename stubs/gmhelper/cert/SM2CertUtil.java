/*
 * Stand-in for gmhelper's SM2CertUtil (ZZMarquis/gmhelper, not served by any package registry):
 * only the certificate reader this code calls, on BouncyCastle.
 */
package gmhelper.cert;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2CertUtil {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static X509Certificate getX509Certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
	}
}
