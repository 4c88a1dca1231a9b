/*
 * Checks that CertificateSubject reads attribute values from an X500Principal by short name, lists
 * the names in order, and handles escaped commas.
 */
package cn.torrilin.certificate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CertificateSubjectTest {

	@Test
	void namesOfAPrincipal() {
		X500Principal p = new X500Principal("CN=张三, O=Example Org, C=CN");
		CertificateSubject s = new CertificateSubject(p);
		assertEquals("张三", s.get(CertificateSubject.ID_SUBJECT));
		assertEquals("Example Org", CertificateSubject.get(p, CertificateSubject.ID_ORGANIZATION));
		// Names come back in the order they appear in the principal.
		assertEquals(List.of("CN", "O", "C"), s.getNames());
		assertNull(s.get("OU"));
		X500Principal comma = new X500Principal("CN=李四, O=Foo\\, Inc., C=CN");
		assertEquals("李四", CertificateSubject.get(comma, "CN"));
		// The escaped comma stays inside the O value, so C still reads "CN".
		assertEquals("CN", CertificateSubject.get(comma, "C"));
	}
}
