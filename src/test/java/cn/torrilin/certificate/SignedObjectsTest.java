/*
 * Covers the objects this package signs or checks: PKCS10 requests made through a crypto provider
 * store, signed CRLs, and certificate checks against a TestAuthority, each cross-checked with
 * Bouncy Castle. Each test runs once for SM2 and once for RSA, and a final case checks a chain
 * whose links use different algorithms.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.crypto.ICertificateStore;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IPrivateKey;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerEncoding;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class SignedObjectsTest {
	/**
	 * Loaded once for the class; a failure becomes ExceptionInInitializerError, so none of the
	 * tests run without the "default" provider.
	 */
	private static final ICryptoProvider PROVIDER;
	static {
		try {
			PROVIDER = ICryptoProvider.getInstance("default");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Checks the CRL signature with Bouncy Castle using the given SubjectPublicKeyInfo bytes.
	 */
	private static boolean bcVerifies(X509CRLHolder crl, byte[] spki) throws Exception {
		return crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(SubjectPublicKeyInfo.getInstance(spki)));
	}

	@Test
	void pkcs10Requests() throws Exception {
		TestCertificates ca = new TestCertificates(true);
		for (String alg : new String[] { "SM2", "RSA" }) {
			// Each pass opens a new "temp" store, in which createRequest generates the key for the
			// request.
			ICertificateStore store = PROVIDER.openStore("temp");
			CertReqPKCS10 req = CertReqPKCS10.createRequest(store, alg, "CN=请求者,O=Torrilin,C=CN",
					CertExtensions.USAGE_DIGITAL_SIGNATURE | CertExtensions.USAGE_NON_REPUDIATION);
			PKCS10CertificationRequest bc = new PKCS10CertificationRequest(req.getEncoded());
			// Bouncy Castle checks the request's signature against the public key the request
			// itself carries.
			assertTrue(bc.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(bc.getSubjectPublicKeyInfo())), alg);
			assertEquals(TestCertificates.name("CN=请求者,O=Torrilin,C=CN"), bc.getSubject());
			// The requested key usage bits come back, and an extended key usage is present as
			// well.
			assertTrue(KeyUsage.fromExtensions(bc.getRequestedExtensions()).hasUsages(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			assertNotNull(bc.getRequestedExtensions().getExtension(Extension.extendedKeyUsage));

			CertReqPKCS10 back = new CertReqPKCS10(req.getEncoded());
			assertEquals(req.getSubjectName(), back.getSubjectName());
			assertEquals(req.getPublicKey(), back.getPublicKey());
			CertificateInfo info = new CertificateInfo(back);
			assertEquals(req.getSubjectName(), info.getSubject());
			assertEquals(req.getPublicKey(), info.getPublicKey());
			// A CertificateInfo built from the reparsed request carries two extensions, one of
			// which is the extended key usage.
			assertEquals(2, info.getExtensions().size());
			assertNotNull(info.getExtension("2.5.29.37"));

			// The test CA issues a certificate for the request's public key.
			byte[] cert = ca.issue("CN=请求者,O=Torrilin,C=CN", req.getPublicKey().getEncoded(), BigInteger.TEN,
					TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, false);
			// acceptResponse returns the parsed certificate and stores it at index 0 of the store,
			// while a certificate for another key is refused.
			assertEquals(new CommonCertificate(cert), req.acceptResponse(store, cert));
			assertArrayEquals(cert, store.getCertificate(0));
			assertThrows(Exception.class, () -> req.acceptResponse(store, ca.user));
		}
		byte[] broken = CertReqPKCS10.createRequest(PROVIDER.openStore("temp"), "SM2", "CN=x,C=CN", 0x80).getEncoded();
		// Flipping one bit five bytes before the end must make the reparse fail.
		broken[broken.length - 5] ^= 1;
		assertThrows(Exception.class, () -> new CertReqPKCS10(broken));
		// DSA is not an accepted algorithm for requests.
		assertThrows(Exception.class, () -> CertReqPKCS10.createRequest(PROVIDER.openStore("temp"), "DSA", "CN=x", 0));
	}

	@Test
	void signedRevocationLists() throws Exception {
		for (boolean sm2 : new boolean[] { true, false }) {
			TestCertificates ca = new TestCertificates(sm2);
			ICertificateStore issuer = PROVIDER.openStore("temp");
			// The issuer store gets a new key and a certificate for it issued by the test CA with
			// the last argument true, and the CRL is then signed with that store.
			IPrivateKey key = issuer.newKey(sm2 ? "SM2" : "RSA");
			issuer.setCertificate(key, ca.issue("CN=CRL Issuer,O=Torrilin,C=CN", key.getPublicKey(), BigInteger.valueOf(77),
					TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, true));
			Date revokedAt = new Date(1700000000000L);
			SignedCertificateRevocationList crl = new SignedCertificateRevocationList(issuer, new Date(1900000000000L),
					List.of(new CertificateRevocationEntry(revokedAt, BigInteger.valueOf(4660))));
			byte[] der = DerEncoding.encode(crl);

			X509CRLHolder holder = new X509CRLHolder(der);
			assertEquals(1, holder.getRevokedCertificates().size());
			assertEquals(revokedAt, holder.getRevokedCertificate(BigInteger.valueOf(4660)).getRevocationDate());
			// Bouncy Castle must accept the signature under the issuer's public key.
			assertTrue(bcVerifies(holder, key.getPublicKey()));
			assertEquals(TestCertificates.name("CN=CRL Issuer,O=Torrilin,C=CN"), holder.getIssuer());

			SignedCertificateRevocationList back = DerEncoding.decode(der, SignedCertificateRevocationList.class);
			// verify with a key throws on a mismatch instead of returning false, as the next line
			// expects.
			back.verify(new CommonPublicKey(new DerValue(key.getPublicKey())));
			assertThrows(Exception.class, () -> back.verify(new CommonPublicKey(new DerValue(ca.keys.getPublic().getEncoded()))));
			// The revocation time lies in the past, so at the current date the serial reads as
			// revoked, while a moment before that time it still passes.
			assertFalse(back.verify(BigInteger.valueOf(4660), new Date()));
			assertTrue(back.verify(BigInteger.valueOf(4660), new Date(revokedAt.getTime() - 1000)));
			// The signed list carries an authority key identifier extension.
			assertNotNull(back.getToSign().getExtensionValue("2.5.29.35"));
		}
	}

	@Test
	void certificateChecks() throws Exception {
		for (boolean sm2 : new boolean[] { true, false }) {
			TestCertificates certs = new TestCertificates(sm2);
			CommonCertificate user = new CommonCertificate(certs.user);
			TestAuthority ca = new TestAuthority(certs.ca);
			Date now = new Date();
			// verify checks the date, the issuer certificate returned by the authority and the
			// authority's revocation time, and the CA certificate also passes against itself.
			user.verify(now, ca);
			new CommonCertificate(certs.ca).verify(now, ca);

			// One second after NOT_AFTER the check must raise CertificateExpiredException.
			assertThrows(CertificateExpiredException.class,
					() -> user.verify(new Date(TestCertificates.NOT_AFTER.getTime() + 1000), ca));
			// An authority taken from a separately created TestCertificates set must be refused.
			assertThrows(CertificateException.class, () -> user.verify(now, new TestAuthority(new TestCertificates(sm2).ca)));
			// A revocation time in the future does not fail the check; once it lies in the past,
			// the check throws.
			ca.revoked.put(BigInteger.valueOf(4660), new Date(now.getTime() + 60000));
			user.verify(now, ca);
			ca.revoked.put(BigInteger.valueOf(4660), new Date(now.getTime() - 60000));
			assertThrows(CertificateException.class, () -> user.verify(now, ca));
		}
		// an SM2 certificate under an SM2 CA whose own certificate an RSA root signed
		TestCertificates rsa = new TestCertificates(false), sm2 = new TestCertificates(true);
		// The RSA CA issues a certificate for the SM2 CA's public key under the same name, and
		// each link is then checked against its own issuer.
		byte[] sm2CaUnderRsa = rsa.issue("CN=Test CA,O=Torrilin,C=CN", sm2.caKeys.getPublic().getEncoded(), BigInteger.TWO,
				TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, true);
		new CommonCertificate(sm2.user).verify(new Date(), new TestAuthority(sm2CaUnderRsa));
		new CommonCertificate(sm2CaUnderRsa).verify(new Date(), new TestAuthority(rsa.ca));
	}
}
