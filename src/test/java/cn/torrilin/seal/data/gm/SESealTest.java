/*
 * Builds a seal from fixed values and encodes it to DER. It decodes the result and checks that
 * re-encoding gives identical bytes and that each field reads back, including the header, which
 * the test never sets.
 */
package cn.torrilin.seal.data.gm;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.TestCertificates;
import cn.torrilin.data.ex.DerEncoding;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SESealTest {

	@Test
	void sealStructureRoundTrip() throws Exception {
		TestCertificates certs = new TestCertificates(true);
		CommonCertificate ca = new CommonCertificate(certs.ca);
		CommonCertificate user = new CommonCertificate(certs.user);
		Date created = new Date(1700000000000L);
		SesPropertyInfo property = new SesPropertyInfo(SesPropertyInfo.ESEAL_TYPE_ORGANIZATIONAL, "合同专用章",
				Arrays.asList(user, ca), created, created, new Date(1900000000000L));
		SesPictureInfo picture = new SesPictureInfo("png", new byte[] { (byte) 0x89, 'P', 'N', 'G' }, 40, 40);
		SesSealInfo info = new SesSealInfo("ES-0001", property, picture,
				List.of(new Extension("1.2.156.1", new byte[] { 0x04, 0x01, 0x07 })));
		// The signature bytes {1,2,3} are not a real signature; this test never calls verify, only
		// the structure.
		SESeal seal = new SESeal(info, new SesSignInfo(ca, new byte[] { 1, 2, 3 }));

		byte[] der = DerEncoding.encode(seal);
		SESeal back = DerEncoding.decode(der, SESeal.class);
		// Byte equality catches any field that decodes to a different value or order.
		assertArrayEquals(der, DerEncoding.encode(back));
		// The header's id "ES" and version 8 are filled in by the seal classes, since the test
		// passes no header.
		assertEquals("ES", back.getSealInfo().getHeader().getId());
		assertEquals(8, back.getSealInfo().getHeader().getVersion());
		assertEquals("ES-0001", back.getSealInfo().getEsID());
		SesPropertyInfo p = back.getSealInfo().getProperty();
		assertEquals("合同专用章", p.getName());
		// The certificate list keeps its order, user before ca.
		assertEquals(List.of(user, ca), p.getCertList());
		assertEquals(created, p.getValidStart());
		assertEquals(40, back.getSealInfo().getPicture().getWidth());
		assertArrayEquals(new byte[] { 0x04, 0x01, 0x07 }, back.getSealInfo().getExtensionData("1.2.156.1"));
		assertEquals(ca, back.getSignInfo().getCertificate());
		assertEquals("1.2.156.10197.1.501", back.getSignInfo().getSignatureAlgorithm().toString());
		// A certificate from a second TestCertificates instance must not count as a listed signer,
		// so matching is by certificate, not by subject alone.
		assertTrue(back.isValidSigner(user));
		assertFalse(back.isValidSigner(new CommonCertificate(new TestCertificates(true).user)));
	}
}
