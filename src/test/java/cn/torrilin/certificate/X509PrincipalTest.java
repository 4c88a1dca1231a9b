/*
 * Checks that X509Principal parses a string name, encodes it to DER the way the JDK's
 * X500Principal does, and parses that DER back to an equal object with the same hash code.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X509PrincipalTest {

	@Test
	void distinguishedNameToDerAndBack() throws Exception {
		X509Principal p = new X509Principal("CN=李四,OU=Seals,O=Torrilin,L=Beijing,C=CN");
		X500Principal jdk = new X500Principal(p.getEncoded());
		assertEquals(new X500Principal("CN=李四,OU=Seals,O=Torrilin,L=Beijing,C=CN"), jdk);
		assertEquals(jdk, p.getX500Principal());

		X509Principal back = new X509Principal(p.getEncoded());
		// getName joins the RDNs with a comma and a space.
		assertEquals("CN=李四, OU=Seals, O=Torrilin, L=Beijing, C=CN", back.getName());
		assertEquals(p, back);
		assertEquals(p.hashCode(), back.hashCode());
		assertNotEquals(new X509Principal("CN=王五,O=Torrilin,C=CN"), back);
		assertEquals("李四", CertificateSubject.get(back, "CN"));

		// A name the JDK wrote with spaces equals one parsed from a string without them.
		X509Principal jdkMade = new X509Principal(new X500Principal("CN=A, O=B, C=CN").getEncoded());
		assertEquals(new X509Principal("CN=A,O=B,C=CN"), jdkMade);
		// An unknown attribute keyword makes the constructor throw.
		assertThrows(Exception.class, () -> new X509Principal("XX=unknown"));
	}
}
