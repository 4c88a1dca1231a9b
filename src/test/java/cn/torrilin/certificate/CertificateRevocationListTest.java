/*
 * Builds and signs an SM2 CRL with Bouncy Castle, decodes it as a SignedCertificateRevocationList,
 * and checks its fields and the serial and date revocation query.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.data.ex.DerEncoding;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateRevocationListTest {

	@Test
	void bouncyCastleCrlDecoded() throws Exception {
		TestCertificates certs = new TestCertificates(true);
		Date thisUpdate = new Date(1700000000000L);
		Date revoked = new Date(1700000500000L);
		X509v2CRLBuilder b = new X509v2CRLBuilder(TestCertificates.name("CN=Test CA,O=Torrilin,C=CN"), thisUpdate);
		b.setNextUpdate(new Date(1800000000000L));
		b.addCRLEntry(BigInteger.valueOf(4660), revoked, CRLReason.keyCompromise);
		b.addCRLEntry(BigInteger.valueOf(99), revoked, CRLReason.superseded);
		// The CA key from TestCertificates signs with SM3withSM2 through the provider named "BC".
		byte[] der = b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(certs.caKeys.getPrivate()))
				.getEncoded();

		SignedCertificateRevocationList crl = DerEncoding.decode(der, SignedCertificateRevocationList.class);
		CertificateRevocationList list = crl.getToSign();
		// An X509v2 CRL carries version value 1, which getVesion returns as is.
		assertEquals(1, list.getVesion());
		assertEquals("SM3withSM2", crl.getSignatureAlgorithm().getAlgorithm());
		// The issuer is compared as a decoded DN with the CA certificate's subject.
		assertEquals(new CommonCertificate(certs.ca).getSubjectDN(), list.getIssuer());
		assertEquals(thisUpdate, list.getThisUpdate());
		assertEquals(2, list.getRevokedCertificates().size());
		CertificateRevocationEntry first = list.getRevokedCertificates().get(0);
		assertEquals(BigInteger.valueOf(4660), first.getUserCertificateSerial());
		assertEquals(revoked, first.getRevocationDate());
		// Bouncy Castle stores the reason code as an entry extension, here the CRL reason OID.
		assertEquals("2.5.29.21", first.getCrlEntryExtensions().get(0).getExtensionId().toString());

		// verify returns true while the serial is not yet revoked at the given date and false
		// after the revocation time; a serial not on the list gives true.
		assertTrue(crl.verify(BigInteger.valueOf(4660), new Date(revoked.getTime() - 1000)));
		assertFalse(crl.verify(BigInteger.valueOf(4660), new Date(revoked.getTime() + 1000)));
		assertTrue(crl.verify(BigInteger.valueOf(5), new Date()));
	}
}
