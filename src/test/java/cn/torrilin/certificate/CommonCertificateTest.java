/*
 * Reads test certificates with both SM2 and RSA keys through CommonCertificate and
 * CertificateExtensions and compares names, keys, algorithms and every extension with what Bouncy
 * Castle computes. It also checks the refusal of non-certificate input, the algorithm name mapping
 * in CommonAlgorithmId, and that a PKCS7Certificate bundle is readable by the JDK's
 * CertificateFactory.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.extensions.AccessDescription;
import cn.torrilin.certificate.extensions.AccessDescription.AuthorityInfoAccessExtension;
import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier.AuthorityKeyIdentifierExtension;
import cn.torrilin.certificate.extensions.BasicConstraints;
import cn.torrilin.certificate.extensions.BasicConstraints.BasicConstraintsExtension;
import cn.torrilin.certificate.extensions.CrlDistributionPoint.CrlDistributionPointExtension;
import cn.torrilin.certificate.extensions.ExtendedKeyUsage;
import cn.torrilin.certificate.extensions.KeyUsage;
import cn.torrilin.certificate.extensions.SubjectKeyIdentifier;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;

class CommonCertificateTest {

	/**
	 * Shared body for the SM2 and RSA tests, with sm2 choosing the key type of the generated
	 * certificates.
	 */
	private static void readsCertificate(boolean sm2) throws Exception {
		TestCertificates certs = new TestCertificates(sm2);
		CommonCertificate user = new CommonCertificate(certs.user);
		// getSubjectDN names use ", " between parts, while getIssuerX500Principal gives the form
		// without spaces.
		assertEquals("CN=张三, O=Torrilin, C=CN", user.getSubjectDN().getName());
		assertEquals("CN=Test CA, O=Torrilin, C=CN", user.getIssuerDN().toString());
		assertEquals(new CommonCertificate(certs.ca).getSubjectDN(), user.getIssuerDN());
		assertEquals("CN=Test CA,O=Torrilin,C=CN", user.getIssuerX500Principal().getName());
		assertEquals(BigInteger.valueOf(4660), user.getSerialNumber());
		// The parsed public key must encode to the same bytes as the generated key.
		assertArrayEquals(certs.keys.getPublic().getEncoded(), user.getPublicKey().getEncoded());
		assertEquals(sm2 ? "SM2" : "RSA", user.getPublicKey().getAlgorithm());
		assertEquals(certs.signatureAlgorithm, user.getSigAlgName());
		// The signature algorithm OID depends on the key type and must match the algorithm name
		// above.
		assertEquals(sm2 ? "1.2.156.10197.1.501" : "1.2.840.113549.1.1.5", user.getAlgorithmOID().toString());
		// The subject key identifier must equal the one Bouncy Castle derives from the same public
		// key.
		assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(certs.keys.getPublic()).getKeyIdentifier(),
				user.getSubjectKeyIdentifier());
		// getEncoded returns the original DER bytes unchanged.
		assertArrayEquals(user.getEncoded(), certs.user);

		// Bouncy Castle extracts the raw extensions DER from the TBS part so CertificateExtensions
		// can parse it on its own.
		CertificateExtensions exts = new CertificateExtensions(new DerInputStream(
				Certificate.getInstance(certs.user).getTBSCertificate().getExtensions().getEncoded()));
		// Key usage must be among the extensions marked critical.
		assertTrue(exts.getCriticalExtensionOIDs().contains("2.5.29.15"));
		assertEquals((byte) 0xC0, exts.getExtension(KeyUsage.class).getObject()[0]);
		// The extended key usages come back as a list in the order they appear in the certificate.
		assertEquals(List.of(ExtendedKeyUsage.EXT_USAGE_CLIENT_AUTH, ExtendedKeyUsage.EXT_USAGE_EMAIL_PROTECTION),
				exts.getExtension(ExtendedKeyUsage.class).getObject());
		// The user certificate's authority key identifier must equal the CA's subject key
		// identifier, which links the two.
		assertArrayEquals(new CommonCertificate(certs.ca).getSubjectKeyIdentifier(),
				exts.<AuthorityKeyIdentifierExtension>getExtension("2.5.29.35").getObject().getKeyIdentifier());
		assertEquals(List.of(TestCertificates.CRL_URL),
				exts.getExtension(CrlDistributionPointExtension.class).getObject().getDistributionURLs());
	}

	@Test
	void readsSm2Certificate() throws Exception {
		readsCertificate(true);
	}

	@Test
	void readsRsaCertificate() throws Exception {
		readsCertificate(false);
	}

	/**
	 * Same extraction as in readsCertificate, reused for the CA and user certificates below.
	 */
	private static CertificateExtensions extensions(byte[] cert) throws Exception {
		return new CertificateExtensions(new DerInputStream(
				Certificate.getInstance(cert).getTBSCertificate().getExtensions().getEncoded()));
	}

	@Test
	void readsKeyIdBasicConstraintsAndAuthorityInfoAccess() throws Exception {
		TestCertificates certs = new TestCertificates(true);
		CertificateExtensions exts = extensions(certs.ca);
		assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(certs.caKeys.getPublic()).getKeyIdentifier(),
				exts.<SubjectKeyIdentifier>getExtension("2.5.29.14").getKeyIdentifier());
		// The CA certificate has isCA set and a path length of 1, while the user certificate has
		// isCA clear and no path length.
		BasicConstraints ca = exts.<BasicConstraintsExtension>getExtension("2.5.29.19").getObject();
		assertTrue(ca.isCA());
		assertEquals(BigInteger.ONE, ca.getPathLenConstraint());
		AccessDescription aia = exts.<AuthorityInfoAccessExtension>getExtension("1.3.6.1.5.5.7.1.1").getObject().get(0);
		// The first access description uses the CA issuers access method and points at CA_URL.
		assertEquals("1.3.6.1.5.5.7.48.2", aia.getAccessMethod().toString());
		assertEquals(TestCertificates.CA_URL, aia.getAccessLocation().getUniformResourceIdentifier());

		BasicConstraints user = extensions(certs.user).getExtension(BasicConstraintsExtension.class).getObject();
		assertFalse(user.isCA());
		assertNull(user.getPathLenConstraint());
	}

	@Test
	void refusesWhatIsNoCertificate() throws Exception {
		// A short DER byte array and plain text must both be refused with CertificateException.
		assertThrows(CertificateException.class, () -> new CommonCertificate(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
		assertThrows(CertificateException.class, () -> new CommonCertificate("not DER".getBytes()));
		// MD5withRSA is not accepted, and getHashedAlgorithm maps a key algorithm to its signature
		// algorithm name while a hash name stays unchanged.
		assertThrows(NoSuchAlgorithmException.class, () -> new CommonAlgorithmId("MD5withRSA"));
		assertEquals("SM3withSM2", new CommonAlgorithmId("SM2").getHashedAlgorithm());
		assertEquals("SHA1withRSA", new CommonAlgorithmId("RSA").getHashedAlgorithm());
		assertEquals("SM3", new CommonAlgorithmId("SM3").getHashedAlgorithm());
	}

	@Test
	void pkcs7BundleOfTwoCertificates() throws Exception {
		TestCertificates certs = new TestCertificates(false);
		// The CA and user certificates are encoded as one PKCS7 bundle, and the JDK factory must
		// return both with their bytes intact and in the order given.
		byte[] p7b = cn.torrilin.data.ex.DerEncoding.encode(
				new PKCS7Certificate(new CommonCertificate(certs.ca), new CommonCertificate(certs.user)));
		List<X509Certificate> back = new ArrayList<>();
		for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(p7b)))
			back.add((X509Certificate) c);
		assertEquals(2, back.size());
		assertArrayEquals(certs.ca, back.get(0).getEncoded());
		assertArrayEquals(certs.user, back.get(1).getEncoded());
	}
}
