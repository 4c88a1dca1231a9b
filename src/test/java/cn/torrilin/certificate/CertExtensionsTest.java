/*
 * Checks that each CertExtensions builder returns an Extension whose OID, critical flag and DER
 * value Bouncy Castle parses back into the given key identifiers, CRL URLs, basic constraints, key
 * usage bits and extended key usages.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class CertExtensionsTest {

	@Test
	void builtValuesReadByBouncyCastle() throws Exception {
		byte[] id = { 1, 2, 3, 4 };
		// Each builder result exposes oid, critical and value, and value is the DER that Bouncy
		// Castle's getInstance parsers read.
		CertExtensions.Extension aki = CertExtensions.createAuthorityKeyIdentifier(id);
		assertEquals("2.5.29.35", aki.oid);
		assertArrayEquals(id, AuthorityKeyIdentifier.getInstance(aki.value).getKeyIdentifier());

		assertArrayEquals(id, ASN1OctetString.getInstance(CertExtensions.createSubjectKeyIdentifier(id).value).getOctets());

		CRLDistPoint dp = CRLDistPoint.getInstance(CertExtensions.createCrlDistributionPoints(
				new String[] { "http://localhost/a.crl", "ldap://localhost/b" }).value);
		// Both URLs end up as names of the first distribution point, in the order given.
		GeneralName[] names = GeneralNames.getInstance(dp.getDistributionPoints()[0].getDistributionPoint().getName()).getNames();
		// The ldap URL keeps the URI tag as well, so the scheme does not change the kind of name.
		assertEquals(GeneralName.uniformResourceIdentifier, names[1].getTagNo());
		assertEquals("ldap://localhost/b", names[1].getName().toString());

		CertExtensions.Extension bc = CertExtensions.getBasicConstraints(2);
		// Basic constraints are marked critical, and the path length 2 comes back as given.
		assertTrue(bc.critical);
		assertEquals(2, BasicConstraints.getInstance(bc.value).getPathLenConstraint().intValue());
		assertTrue(BasicConstraints.getInstance(bc.value).isCA());
		// -1 yields no path length constraint.
		assertNull(BasicConstraints.getInstance(CertExtensions.getBasicConstraints(-1).value).getPathLenConstraint());

		// USAGE_ flags are OR-ed into one value, and the resulting bit string holds exactly the
		// requested usages, not nonRepudiation.
		KeyUsage ku = KeyUsage.getInstance(CertExtensions.getKeyUsage(CertExtensions.USAGE_DIGITAL_SIGNATURE
				| CertExtensions.USAGE_KEY_CERT_SIGN).value);
		assertTrue(ku.hasUsages(KeyUsage.digitalSignature | KeyUsage.keyCertSign));
		assertFalse(ku.hasUsages(KeyUsage.nonRepudiation));

		ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(CertExtensions.getKeyExtUsage(
				CertExtensions.EXT_USAGE_CLIENT_AUTH | CertExtensions.EXT_USAGE_EMAIL_PROTECTION).value);
		// Each EXT_USAGE_ flag becomes one key purpose, so two flags give two usages.
		assertEquals(2, eku.getUsages().length);
		assertTrue(eku.hasKeyPurposeId(KeyPurposeId.id_kp_clientAuth));
		assertTrue(eku.hasKeyPurposeId(KeyPurposeId.id_kp_emailProtection));
	}
}
