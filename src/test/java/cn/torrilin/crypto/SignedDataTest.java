/*
 * Signs a UTF-16 string into a PKCS#7 SignedData with a key from a temporary store and a
 * certificate issued over that key by the test CA. The result is verified with BouncyCastle and
 * with the provider itself. Altered text and input that is not SignedData must be refused.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.TestCertificates;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class SignedDataTest {

	private static void pkcs7(boolean sm2) throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		// The certificate is issued over this key's SPKI with serial 10, and both use the same key
		// type as the CA.
		IPrivateKey key = provider.openStore("temp").newKey(sm2 ? "SM2" : "RSA");
		TestCertificates ca = new TestCertificates(sm2);
		byte[] cert = ca.issue("CN=Signer,O=Torrilin,C=CN", key.getPublicKey(), BigInteger.TEN, TestCertificates.NOT_BEFORE,
				TestCertificates.NOT_AFTER, false);
		String text = "合同原文 text";

		ISignedData signer = provider.createDataSigner();
		signer.init(cert, key);
		signer.setStringData(text);
		byte[] p7 = signer.sign();

		// The content is detached, and BouncyCastle is given the text as UTF-16LE bytes, so
		// setStringData signs that encoding of the string.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_16LE)), p7);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		// The embedded certificate is found by the signer's ID and must equal the one given to
		// init.
		X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
		assertArrayEquals(cert, holder.getEncoded());
		// BouncyCastle's default CMS name table knows SM2 only as sm2sign-with-sm3 (1.2.156.10197.1.501); the
		// library names the SM2 algorithm (1.2.156.10197.1.301) as its digest encryption algorithm.
		CMSSignatureAlgorithmNameGenerator names = (digest, encryption) -> sm2 ? "SM3WITHSM2"
				: new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(digest, encryption);
		assertTrue(si.verify(new SignerInformationVerifier(names, new DefaultSignatureAlgorithmIdentifierFinder(),
				new JcaContentVerifierProviderBuilder().setProvider("BC").build(holder),
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())));

		ISignedData verifier = provider.createDataSigner();
		verifier.init(p7);
		verifier.setStringData(text);
		// verify throws on failure, and getCertificate returns the signer certificate taken from
		// the PKCS#7.
		verifier.verify();
		assertArrayEquals(cert, verifier.getCertificate());

		ISignedData altered = provider.createDataSigner();
		altered.init(p7);
		altered.setStringData(text + ".");
		// One extra character in the text must fail verification.
		assertThrows(Exception.class, altered::verify);
	}

	@Test
	void sm2Pkcs7() throws Exception {
		pkcs7(true);
	}

	@Test
	void rsaPkcs7() throws Exception {
		pkcs7(false);
	}

	@Test
	void refusesWhatIsNotSignedData() throws Exception {
		ISignedData sd = ICryptoProvider.getInstance("default").createDataSigner();
		// A SEQUENCE holding only an OBJECT IDENTIFIER is not a SignedData ContentInfo, so init
		// refuses it, and a later verify also fails.
		assertThrows(Exception.class, () -> sd.init(new byte[] { 0x30, 0x03, 0x06, 0x01, 0x2A }));
		assertThrows(Exception.class, sd::verify);
	}
}
