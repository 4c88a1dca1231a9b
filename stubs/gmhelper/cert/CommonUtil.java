/*
 * Stand-in for gmhelper's CommonUtil (ZZMarquis/gmhelper, not served by any package registry):
 * only the PKCS#10 request builder this code calls, on BouncyCastle.
 */
package gmhelper.cert;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CommonUtil {
	/**
	 * @return a PKCS#10 request for the subject and key, signed with the algorithm (such as "SM3withSM2")
	 */
	public static PKCS10CertificationRequest createCSR(X500Name subject, PublicKey publicKey, PrivateKey privateKey,
			String signatureAlgorithm) throws Exception {
		return new JcaPKCS10CertificationRequestBuilder(subject, publicKey)
				.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(privateKey));
	}
}
