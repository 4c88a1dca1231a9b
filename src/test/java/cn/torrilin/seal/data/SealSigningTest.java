/*
 * Signs StandardDataObjects with SM2 and RSA keys from the default crypto provider and checks that
 * verify passes for the signed text and fails after any change to the text or the seal. The second
 * test stores a signature in a view mark of a two-page document, saves and reloads it, and checks
 * that only changes to the protected page invalidate the signature.
 */
package cn.torrilin.seal.data;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.bbf.data.ByteArrayStream;
import cn.torrilin.bbf.datatype.Variant;
import cn.torrilin.bbf.doc.BBFDocument;
import cn.torrilin.bbf.doc.ViewMark;
import cn.torrilin.bbf.seal.DataProviderFactory;
import cn.torrilin.certificate.TestCertificates;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IPrivateKey;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SealSigningTest {

	/** A signing key of the library's own store and, in the seal, a certificate for it. */
	private static IPrivateKey keyFor(StandardDataObject sdo, String alg) throws Exception {
		// keyFor must run before sign, since it places the certificate and title into the seal
		// info that verify later checks.
		IPrivateKey key = ICryptoProvider.getInstance("default").openStore("temp").newKey(alg);
		byte[] cert = new TestCertificates(alg.equals("SM2")).issue("CN=Signer,O=Torrilin,C=CN", key.getPublicKey(),
				BigInteger.ONE, TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, false);
		sdo.getSealInfo().setCertificate(Base64.encode(cert));
		sdo.getSealInfo().setTitle("公章");
		return key;
	}

	@Test
	void signedObjectVerifies() throws Exception {
		for (String alg : new String[] { "SM2", "RSA" }) {
			StandardDataObject sdo = new StandardDataObject();
			IPrivateKey key = keyFor(sdo, alg);
			sdo.setDataIdentity("contract-1");
			sdo.setClientDataProvider(new StaticClientDataProvider("合同原文"));
			sdo.sign(key);

			StandardDataObject back = new StandardDataObject();
			back.loadFrom(sdo.saveAs(StandardDataObject.SAVE_FORMAT_STRING | StandardDataObject.SAVE_FORMAT_COMPRESS));
			back.verify("合同原文");
			// One extra character at the end of the text is enough to make verify throw.
			assertThrows(Exception.class, () -> back.verify("合同原文。"), alg);

			StandardDataObject tampered = new StandardDataObject();
			tampered.loadFrom(sdo.saveAs(StandardDataObject.SAVE_FORMAT_ARRAY));
			// Changing the title after signing must make verify throw, so the seal info is part of
			// what is checked.
			tampered.getSealInfo().setTitle("假章");
			assertThrows(Exception.class, () -> tampered.verify("合同原文"), alg);
		}
		StandardDataObject invalid = new StandardDataObject();
		// A fresh object with no signature cannot verify.
		assertThrows(Exception.class, () -> invalid.verify("x"));
	}

	@Test
	void documentMarksVerify() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		BBFDocument doc = new BBFDocument();
		doc.addPage(new ByteArrayInputStream(png.toByteArray()));
		doc.addPage(new ByteArrayInputStream(png.toByteArray()));

		ViewMark mark = doc.getViewMark(-1);
		mark.getProtectedPages().add(0);
		StandardDataObject sdo = new StandardDataObject();
		IPrivateKey key = keyFor(sdo, "SM2");
		// The data provider covers only the protected pages, here page 0.
		sdo.setClientDataProvider(new DataProviderFactory(doc).getDataProvider(mark.getProtectedPages()));
		sdo.sign(key);
		mark.setData(new Variant((byte[]) sdo.saveAs(StandardDataObject.SAVE_FORMAT_ARRAY)));
		ByteArrayStream stm = new ByteArrayStream();
		doc.save(stm, true);

		// The stream must be rewound to its start after save before loading.
		stm.seek(0, 0);
		BBFDocument back = new BBFDocument();
		back.load(stm);
		List<StandardDataObject> ok = back.verify();
		assertEquals(1, ok.size());
		assertTrue(ok.get(0).getDataValid());

		// Page 1 is not protected, so writing to it keeps the signature valid; a change to page 0
		// leaves the object in the list with getDataValid false instead of throwing.
		back.getPageData(1).getContent().getStream().write(new byte[] { 1 });
		assertTrue(back.verify().get(0).getDataValid());
		back.getPageData(0).getContent().getStream().write(new byte[] { 1 });
		List<StandardDataObject> changed = back.verify();
		assertEquals(1, changed.size());
		assertFalse(changed.get(0).getDataValid());
	}
}
