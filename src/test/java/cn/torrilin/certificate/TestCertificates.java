/*
 * Builds a small two-level certificate chain for the tests, using BouncyCastle for keys,
 * extensions and signing. The constructor makes a CA key pair and a user key pair of one type, SM2
 * or RSA. It then calls issue twice: once for a self-signed CA certificate and once for a user
 * certificate signed by the CA. Other tests call issue directly to certify keys made elsewhere.
 * issue always uses the fixed test CA name as issuer and caKeys as signer, so caKeys must be set
 * before the first call.
 */
package cn.torrilin.certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: SM2 and RSA CA and end-entity certificates made with BouncyCastle.
 */
public class TestCertificates {
	public static final String CRL_URL = "http://localhost/ca.crl";
	public static final String CA_URL = "http://localhost/ca.cer";
	/**
	 * One day is 86400000 ms, so each certificate is already valid from a day before this class
	 * loads. The L suffix keeps 365 * 86400000 in long arithmetic; in int it would overflow.
	 */
	public static final Date NOT_BEFORE = new Date(System.currentTimeMillis() - 86400000L);
	public static final Date NOT_AFTER = new Date(System.currentTimeMillis() + 365 * 86400000L);

	static {
		// newKeys and issue look up the provider by the name "BC", so it must be registered before
		// either runs; the null check keeps a second registration from being attempted.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * caKeys signs every certificate that issue builds, and its public key fills the authority key
	 * identifier; keys is the subject key of the user certificate.
	 */
	public final KeyPair caKeys, keys;
	/**
	 * DER encodings of the CA and user certificates.
	 */
	public final byte[] ca, user;
	public final String signatureAlgorithm;

	public TestCertificates(boolean sm2) throws Exception {
		// The signature algorithm matches the key type that newKeys is given, so it always fits
		// caKeys, the key issue signs with.
		signatureAlgorithm = sm2 ? "SM3withSM2" : "SHA1withRSA";
		// caKeys has to be assigned before the issue calls below, because issue reads it.
		caKeys = newKeys(sm2);
		keys = newKeys(sm2);
		// The subject equals the fixed issuer name and the key is caKeys, so this certificate is
		// self-signed, with serial 1.
		ca = issue("CN=Test CA,O=Torrilin,C=CN", caKeys.getPublic().getEncoded(), BigInteger.ONE, NOT_BEFORE, NOT_AFTER, true);
		user = issue("CN=张三,O=Torrilin,C=CN", keys.getPublic().getEncoded(), BigInteger.valueOf(4660), NOT_BEFORE, NOT_AFTER,
				false);
	}

	public static KeyPair newKeys(boolean sm2) throws Exception {
		// SM2 keys are EC keys on the named curve sm2p256v1; RSA keys are 1024 bits.
		KeyPairGenerator g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", "BC");
		if (sm2)
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
		else
			g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * The name in RFC 4514 order, as javax.security.auth.x500.X500Principal encodes it.
	 */
	public static X500Name name(String dn) {
		// X500Principal rejects a malformed name with IllegalArgumentException, so a bad subject
		// fails here before any certificate is built.
		return X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
	}

	/**
	 * A certificate for the key (SubjectPublicKeyInfo DER), issued by this CA.
	 */
	public byte[] issue(String subject, byte[] spki, BigInteger serial, Date notBefore, Date notAfter, boolean isCA)
			throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(spki);
		// The issuer is always the test CA name, whatever the subject, so issue can only produce
		// certificates under this CA.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(name("CN=Test CA,O=Torrilin,C=CN"), serial, notBefore,
				notAfter, name(subject), key);
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		// The authority key identifier comes from the CA public key, so it matches the subject key
		// identifier in the CA certificate, and a chain builder can link the two.
		b.addExtension(Extension.authorityKeyIdentifier, false,
				utils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded())));
		b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
				new GeneralName(GeneralName.uniformResourceIdentifier, CA_URL)));
		// Critical in both cases: a CA gets cA=true with path length 1, and an end entity gets
		// cA=false.
		b.addExtension(Extension.basicConstraints, true, isCA ? new BasicConstraints(1) : new BasicConstraints(false));
		if (isCA) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			// Only end-entity certificates get signing and non-repudiation key usage, client-auth
			// and e-mail extended key usage, and a CRL distribution point; a CA certificate gets
			// certificate and CRL signing only.
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			b.addExtension(Extension.extendedKeyUsage, false,
					new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection }));
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null) }));
		}
		// Signed with the CA private key under signatureAlgorithm, then returned as DER.
		return b.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(caKeys.getPrivate()))
				.getEncoded();
	}
}
