/*
 * Checks SM3withSM2 signatures against the public key of an X.509 certificate, using Bouncy
 * Castle, which the static block registers before the first call.
 */
package cn.garretor.caservice;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GMSigner {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 用证书验证 SM3withSM2 签名。
	 * 
	 * @param data 被签名的数据
	 * @param signature 签名值（DER r,s），其后可有填充
	 * @param certificate X.509 证书
	 */
	public static boolean VerifyX509(byte[] data, byte[] signature, byte[] certificate) throws Exception {
		Certificate cert = CertificateFactory.getInstance("X.509", "BC")
				.generateCertificate(new ByteArrayInputStream(certificate));
		byte[] der;
		// Re-encodes only the first ASN.1 object, so any bytes after the DER r,s sequence are
		// dropped before verification; input that is not ASN.1 fails here.
		try (ASN1InputStream in = new ASN1InputStream(signature)) {
			der = in.readObject().getEncoded();
		}
		Signature verifier = Signature.getInstance("SM3withSM2", "BC");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		return verifier.verify(der);
	}
}
