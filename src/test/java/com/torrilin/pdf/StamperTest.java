/*
 * Stamps two-page A4 fixture PDFs with each stamper through the stamp helper: GM by certificate
 * id, GM with a PKCS#12, RSA, and GB. It reads the results back with the matching verify method
 * and checks the seal fields, the position and total protection. changesDetected checks that later
 * edits are noticed. Constructing PdfFixtures writes the key store and sets the
 * cn.garretor.keystore properties; JUnit makes a new test instance, and so new fixtures, for each
 * test method.
 */
package com.torrilin.pdf;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.bbf.data.Base64;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class StamperTest {
	private final PdfFixtures fx;

	StamperTest() throws Exception {
		fx = new PdfFixtures();
	}

	/**
	 * Lets each test pass its stamper call as a lambda that receives ready-made StampOptions.
	 */
	interface Signer {
		void sign(StampOptions options) throws Exception;
	}

	interface Verifier {
		List<StampVerifyResult> verify(byte[] pdf) throws Exception;
	}

	/**
	 * Stamps at the given page and left/top offsets with the current time and writes the result to
	 * memory. The last StampOptions argument is null.
	 */
	private static byte[] stamp(byte[] pdf, int page, float left, float top, Signer signer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signer.sign(new StampOptions(new ByteArrayInputStream(pdf), out, page, left, top, Calendar.getInstance(), null));
		return out.toByteArray();
	}

	/** A signed PDF changed afterwards: a byte in the signed range, and an incremental update of page 1. */
	private static void changesDetected(byte[] signed, Verifier verifier) throws Exception {
		// A copy, so the caller's signed bytes stay intact for the incremental-update check below.
		byte[] altered = signed.clone();
		// Byte 10 lies near the file header, inside the signed byte range, so the signature must
		// fail.
		altered[10] ^= 1;
		assertFalse(verifier.verify(altered).get(0).isSuccess());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Append mode keeps the signed bytes unchanged, so the old signature may still verify. It
		// must then not report total protection, which is what the assertion at 408 allows.
		PdfStamper stamper = new PdfStamper(new PdfReader(signed), out, '\0', true);
		ColumnText.showTextAligned(stamper.getOverContent(1), 0, new Phrase("added later"), 100, 100, 0);
		stamper.close();
		StampVerifyResult updated = verifier.verify(out.toByteArray()).get(0);
		assertFalse(updated.isSuccess() && updated.isTotalProtect());
	}

	/**
	 * Expects the values PdfFixtures.seal puts in: title, serial "SN-0001", id 7, CREATED and the
	 * certificate as Base64.
	 */
	private static void checkEseal(StampVerifyResult r, byte[] certificate) {
		assertTrue(r.isSuccess(), r.getMessage());
		assertTrue(r.isTotalProtect());
		assertEquals("合同专用章", r.getTitle());
		assertEquals("SN-0001", r.getSealSerialNumber());
		assertEquals(7, r.getSealId());
		assertEquals(PdfFixtures.CREATED, r.getCreateTime());
		assertEquals(Base64.encode(certificate), r.getCertificate().getBase64());
	}

	@Test
	void gmSealByCertificateId() throws Exception {
		// Covers both picture forms: raw RGB pixels (false) and the PNG as given (true).
		for (boolean png : new boolean[] { false, true }) {
			SealInfo seal = PdfFixtures.seal(fx.sm2.user, png);
			byte[] signed = stamp(PdfFixtures.pdf(), 2, 100, 150,
					o -> new GMStamper(seal, PdfFixtures.CERTIFICATE_ID).sign(o, true));
			List<StampVerifyResult> results = GMStamper.verify(signed, null, null);
			assertEquals(1, results.size());
			StampVerifyResult r = results.get(0);
			checkEseal(r, fx.sm2.user);
			// Stamped with page 2 but reported as page 1.
			assertEquals(1, r.getPosition().page);
			assertEquals(100, r.getPosition().left, 0.01);
			// 842 points is the A4 height, and top is measured from the page top. So top = 842 -
			// 150 = 692, and the seal is 45 points tall, giving bottom = 647.
			assertEquals(842 - 150, r.getPosition().top, 0.5);
			assertEquals(842 - 150 - 45, r.getPosition().bottom, 0.5);
		}
		SealInfo seal = PdfFixtures.seal(fx.sm2.user, false);
		// sign(o, false) makes an invisible signature, whose rectangle has zero width.
		byte[] invisible = stamp(PdfFixtures.pdf(), 1, 0, 0, o -> new GMStamper(seal, PdfFixtures.CERTIFICATE_ID).sign(o, false));
		StampVerifyResult r = GMStamper.verify(invisible, null, null).get(0);
		checkEseal(r, fx.sm2.user);
		assertEquals(0, r.getPosition().right - r.getPosition().left, 0.01);
		changesDetected(invisible, pdf -> GMStamper.verify(pdf, null, null));

		// No key store entry has the alias "unknown", so stamping must throw.
		assertThrows(Exception.class, () -> stamp(PdfFixtures.pdf(), 1, 0, 0, o -> new GMStamper(seal, "unknown").sign(o, true)));
	}

	@Test
	void gmSealWithPfx() throws Exception {
		String pfx = Base64.encode(PdfFixtures.pkcs12(fx.sm2, "pin", "BC"));
		SealInfo seal = PdfFixtures.seal(fx.sm2.user, true);
		byte[] signed = stamp(PdfFixtures.pdf(), 1, 50, 50, o -> new GMStamperWithPFX(seal, pfx, "pin").sign(o, true));
		// The PNG's near-white must become a colour-key /Mask, not an /SMask.
		PdfFixtures.assertColourKeyed(signed);
		checkEseal(GMStamperWithPFX.verify(signed, null, null).get(0), fx.sm2.user);
		// GMStamper.verify also reads signatures made by GMStamperWithPFX.
		checkEseal(GMStamper.verify(signed, null, null).get(0), fx.sm2.user);
		changesDetected(signed, pdf -> GMStamperWithPFX.verify(pdf, null, null));

		// A wrong PIN fails only when sign runs, not when the stamper is built.
		assertThrows(Exception.class, () -> stamp(PdfFixtures.pdf(), 1, 0, 0, o -> new GMStamperWithPFX(seal, pfx, "wrong").sign(o, true)));
	}

	@Test
	void rsaSeal() throws Exception {
		// A null provider makes the PKCS#12 with the JDK's default key store.
		byte[] p12 = PdfFixtures.pkcs12(fx.rsa, "secret", null);
		SealInfo seal = PdfFixtures.seal(fx.rsa.user, false);
		byte[] signed = stamp(PdfFixtures.pdf(), 1, 50, 50, o -> new SimpleStamper(seal, p12, "secret").sign(o, true));
		StampVerifyResult r = SimpleStamper.verify(signed, null, null).get(0);
		checkEseal(r, fx.rsa.user);
		assertEquals(StampVerifyResult.TYPE_ESEAL, r.getType());
		// The sign time must be within 600000 ms (10 minutes) of now.
		assertTrue(Math.abs(r.getSignTime().getTime() - System.currentTimeMillis()) < 600000);
		assertEquals(842 - 50, r.getPosition().top, 0.5);
		AcroFields fields = new PdfReader(signed).getAcroFields();
		// iText's own check of the same signature reports a SHA256 digest.
		assertEquals("SHA256", fields.verifySignature(fields.getSignatureNames().get(0)).getHashAlgorithm());
		changesDetected(signed, pdf -> SimpleStamper.verify(pdf, null, null));
		// Unlike GMStamperWithPFX, SimpleStamper rejects a wrong password in its constructor.
		assertThrows(Exception.class, () -> new SimpleStamper(seal, p12, "wrong"));
	}

	@Test
	void gbSeal() throws Exception {
		// The seal lists sm2.user, and the key store holds that user's key under KEY_INDEX, so
		// signer and list agree.
		byte[] signed = stamp(PdfFixtures.pdf(), 1, 80, 80, o -> new GBStamper(fx.gbSeal(), PdfFixtures.KEY_INDEX).sign(o, true));
		StampVerifyResult r = GBStamper.verify(signed, null, null).get(0);
		assertTrue(r.isSuccess(), r.getMessage());
		assertTrue(r.isTotalProtect());
		assertEquals("公章", r.getTitle());
		assertEquals("ES-0001", r.getSealSerialNumber());
		assertEquals(Base64.encode(fx.sm2.user), r.getCertificate().getBase64());
		// The seal's picture width is 40 mm; 40 * 72 / 25.4 ≈ 113.4 points.
		assertEquals(40 * 72 / 25.4, r.getPosition().right - r.getPosition().left, 0.5);
		assertEquals(842 - 80, r.getPosition().top, 0.5);
		PdfFixtures.assertColourKeyed(signed);
		changesDetected(signed, pdf -> GBStamper.verify(pdf, null, null));

		// signed with a key whose certificate is not in the seal's certList
		byte[] unlisted = stamp(PdfFixtures.pdf(), 1, 80, 80, o -> new GBStamper(fx.gbSeal(fx.sm2.ca), PdfFixtures.KEY_INDEX).sign(o, true));
		// This seal lists the CA certificate, but the device key belongs to the user, so
		// verification must fail.
		assertFalse(GBStamper.verify(unlisted, null, null).get(0).isSuccess());
	}

	/**
	 * An RSA stamp on page 1, then a GM stamp on page 2 over the result. Both verifiers must
	 * report both signatures, earliest first. The first covers only the first revision, so it
	 * verifies without total protection; the second covers the whole file.
	 */
	@Test
	void twoSealsOnePdf() throws Exception {
		byte[] p12 = PdfFixtures.pkcs12(fx.rsa, "secret", null);
		SealInfo rsaSeal = PdfFixtures.seal(fx.rsa.user, false);
		byte[] once = stamp(PdfFixtures.pdf(), 1, 50, 50, o -> new SimpleStamper(rsaSeal, p12, "secret").sign(o, true));
		SealInfo seal = PdfFixtures.seal(fx.sm2.user, false);
		byte[] twice = stamp(once, 2, 200, 300, o -> new GMStamper(seal, PdfFixtures.CERTIFICATE_ID).sign(o, true));
		for (List<StampVerifyResult> results : List.of(GMStamper.verify(twice, null, null), SimpleStamper.verify(twice, null, null))) {
			assertEquals(2, results.size());
			assertTrue(results.get(0).isSuccess(), results.get(0).getMessage());
			assertFalse(results.get(0).isTotalProtect());
			checkEseal(results.get(1), fx.sm2.user);
		}
	}

	@Test
	void passwordProtectedPdf() throws Exception {
		// Encrypts an unsigned PDF with AES-128, user password "user" and owner password "owner".
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(PdfFixtures.pdf()), out);
		stamper.setEncryption("user".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		stamper.close();
		byte[] locked = out.toByteArray();
		// With the owner password the file opens and, having no signatures, gives empty lists. A
		// wrong password must throw.
		assertEquals(0, GMStamper.verify(locked, null, "owner").size());
		assertEquals(0, GBStamper.verify(locked, null, "owner").size());
		assertThrows(Exception.class, () -> GMStamperWithPFX.verify(locked, null, "wrong"));
	}
}
