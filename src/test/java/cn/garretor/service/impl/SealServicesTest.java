/*
 * Runs one shared stamping scenario against three seal services that take different key material.
 * It also checks seal parsing, cross-page slicing and personal signatures. Each test builds an A4
 * PDF in memory with pdf, stamps it through a service, and reads the result back with the matching
 * stamper's verify, which reports zero-based page numbers. The Service interface lets exercise
 * drive the GM, RSA and GB implementations through the same calls. imageWidths and centredOn then
 * inspect how wide the drawn seal images are and where they sit.
 */
package cn.garretor.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.garretor.ca.EventCertServer;
import cn.garretor.pojo.StampPosition;
import cn.garretor.util.SealUtil;
import cn.torrilin.certificate.CertificateSubject;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.torrilin.pdf.GBStamper;
import com.torrilin.pdf.GMStamper;
import com.torrilin.pdf.PdfFixtures;
import com.torrilin.pdf.SimpleStamper;
import com.torrilin.pdf.StampVerifyResult;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SealServicesTest {
	/**
	 * Converts a top offset measured down from the page top into the bottom-origin value that
	 * verify reports: at(2, 120, 200) is expected back with top PAGE_HEIGHT - 200.
	 */
	private static final float PAGE_HEIGHT = PageSize.A4.getHeight();
	/** Where the words stand: {page, x, baseline y}, word1 twice then word2 twice. */
	private static final float[][] WORDS = { { 1, 100, 700 }, { 3, 300, 200 }, { 2, 150, 500 }, { 3, 400, 600 } };

	/**
	 * Supplies the SM2 and RSA users and the GB seal that the tests stamp with.
	 */
	private final PdfFixtures fx;

	SealServicesTest() throws Exception {
		fx = new PdfFixtures();
	}

	/**
	 * Gives the three services one shape. Each anonymous class binds its own seal and key
	 * arguments, so exercise can run the same steps and checks on every implementation.
	 */
	interface Service {
		byte[] finalPage(byte[] pdf) throws Exception;

		byte[] allPages(byte[] pdf) throws Exception;

		byte[] position(byte[] pdf, StampPosition p) throws Exception;

		byte[] keyword(byte[] pdf, String keywords, int control) throws Exception;

		byte[] acrossPages(byte[] pdf, int start, int end, boolean erase) throws Exception;

		List<StampVerifyResult> verify(byte[] pdf) throws Exception;
	}

	/**
	 * Draws a "page N" label at (50, 800) on each page. When words is set, it also places each
	 * WORDS entry on its page: entries 0 and 1 read word1 and entries 2 and 3 read word2, so page
	 * 3 carries one of each.
	 */
	static byte[] pdf(int pages, boolean words) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Document doc = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(doc, bos);
		doc.open();
		Font font = new Font(BaseFont.createFont(), 12);
		for (int page = 1; page <= pages; page++) {
			doc.newPage();
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase("page " + page, font), 50, 800, 0);
			// The words flag sits in the loop condition, so with words false no WORDS entry is
			// drawn.
			for (int i = 0; words && i < WORDS.length; i++)
				if (WORDS[i][0] == page)
					ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
							new Phrase(i < 2 ? "word1" : "word2", font), WORDS[i][1], WORDS[i][2], 0);
		}
		doc.close();
		return bos.toByteArray();
	}

	/**
	 * Page is given one-based and top is measured down from the page top; exercise shows page 2
	 * coming back from verify as page 1.
	 */
	private static StampPosition at(int page, float left, float top) {
		StampPosition p = new StampPosition();
		p.setPage(page);
		p.setLeft(left);
		p.setTop(top);
		return p;
	}

	/**
	 * Checks the result count first, then that each result succeeded, reporting its message on
	 * failure.
	 */
	private static void allValid(List<StampVerifyResult> results, int count) {
		assertEquals(count, results.size());
		for (StampVerifyResult r : results)
			assertTrue(r.isSuccess(), r.getMessage());
	}

	/** Each result's seal is centred on the word with the given index. */
	private static void centredOn(List<StampVerifyResult> results, int... words) throws Exception {
		// Results must come in the same order as the word indexes passed in.
		assertEquals(words.length, results.size());
		// This width is also used for word2, whose text differs only in its last digit.
		float width = BaseFont.createFont().getWidthPoint("word1", 12);
		for (int i = 0; i < words.length; i++) {
			float[] w = WORDS[words[i]];
			StampVerifyResult r = results.get(i);
			assertTrue(r.isSuccess(), r.getMessage());
			// WORDS pages are one-based while verify reports zero-based pages, hence the minus
			// one.
			assertEquals(w[0] - 1, r.getPosition().page);
			// The seal's horizontal centre must fall within one point of the word's centre; for
			// word 0 that is 100 plus half the word width.
			assertEquals(w[1] + width / 2, (r.getPosition().left + r.getPosition().right) / 2, 1);
			// The seal's vertical centre is expected about 3 points above the baseline, with 3
			// points of tolerance, so for word 0 anywhere from 700 to 706.
			assertEquals(w[2] + 3, (r.getPosition().top + r.getPosition().bottom) / 2, 3);
		}
	}

	/** The widths of the images drawn on each page. */
	static List<Integer> imageWidths(byte[] pdf) throws Exception {
		// Collects the pixel width of every image drawn, page by page in draw order, so a split
		// seal yields one entry per slice.
		PdfReader reader = new PdfReader(pdf);
		List<Integer> widths = new ArrayList<>();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
				public void renderImage(ImageRenderInfo info) {
					try {
						// RenderListener methods cannot throw checked exceptions, so an image that
						// fails to decode is rethrown unchecked and fails the test.
						widths.add(info.getImage().getBufferedImage().getWidth());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				// Text events are ignored; only images are counted.
				public void renderText(TextRenderInfo info) {
				}

				public void beginTextBlock() {
				}

				public void endTextBlock() {
				}
			});
		}
		return widths;
	}

	/**
	 * Every stamp below starts from the same unsigned three-page PDF with words. The cross-page
	 * step is the exception: it builds on a positioned stamp.
	 */
	private void exercise(Service service) throws Exception {
		byte[] pdf = pdf(3, true);
		// One stamp on the last page, reported as zero-based page 2.
		List<StampVerifyResult> last = service.verify(service.finalPage(pdf));
		allValid(last, 1);
		assertEquals(2, last.get(0).getPosition().page);
		// Three stamps, one per page; the second must lie on zero-based page 1.
		List<StampVerifyResult> all = service.verify(service.allPages(pdf));
		allValid(all, 3);
		assertEquals(1, all.get(1).getPosition().page);
		StampVerifyResult placed = service.verify(service.position(pdf, at(2, 120, 200))).get(0);
		assertEquals(1, placed.getPosition().page);
		assertEquals(120, placed.getPosition().left, 0.01);
		// A4 is 842 points tall, so a top of 200 from the page top is expected back as 642.
		assertEquals(PAGE_HEIGHT - 200, placed.getPosition().top, 0.01);

		// With both keywords, control 0 expects all four occurrences, 1 the first of each keyword
		// (entries 0 and 2), 2 the last of each (entries 1 and 3), and 3 only entry 0.
		centredOn(service.verify(service.keyword(pdf, "word1;word2", 0)), 0, 1, 2, 3);
		centredOn(service.verify(service.keyword(pdf, "word1;word2", 1)), 0, 2);
		centredOn(service.verify(service.keyword(pdf, "word1;word2", 2)), 1, 3);
		centredOn(service.verify(service.keyword(pdf, "word1;word2", 3)), 0);

		// A cross-page seal over pages 1 to 3 is applied on top of a positioned stamp with erase
		// set. verify then finds a single signature, whereas gmSealService's run without erase
		// keeps both.
		byte[] cross = service.acrossPages(service.position(pdf, at(1, 10, 10)), 1, 3, true);
		allValid(service.verify(cross), 1);
		PdfFixtures.assertColourKeyed(cross);
		// One slice image per page of the three-page range.
		assertEquals(3, imageWidths(cross).size());
	}

	/**
	 * Runs exercise through the SM2-based service. It then checks the keyword edge cases and that
	 * a cross-page seal without erase leaves an earlier stamp in place.
	 */
	@Test
	void gmSealService() throws Exception {
		BiengGMSealServiceImpl gm = new BiengGMSealServiceImpl();
		SealInfo seal = PdfFixtures.seal(fx.sm2.user, false);
		seal.getPictureObject().setXDPI(96);
		seal.getPictureObject().setYDPI(96);
		String id = PdfFixtures.CERTIFICATE_ID;
		exercise(new Service() {
			public byte[] finalPage(byte[] pdf) throws Exception { return gm.pdfStampInFinalPage(seal, id, pdf, 50, 50); }
			public byte[] allPages(byte[] pdf) throws Exception { return gm.pdfStampAllPage(seal, id, pdf, 50, 50); }
			public byte[] position(byte[] pdf, StampPosition p) throws Exception { return gm.pdfStampWithPostion(seal, id, pdf, p); }
			public byte[] keyword(byte[] pdf, String k, int c) throws Exception { return gm.pdfStampWithKeyWordBox(seal, id, pdf, k, c, 0, 0); }
			public byte[] acrossPages(byte[] pdf, int s, int e, boolean erase) throws Exception { return gm.pdfStampQFZ(seal, id, pdf, s, e, 300, erase); }
			public List<StampVerifyResult> verify(byte[] pdf) throws Exception { return GMStamper.verify(pdf, null, null); }
		});
		// A keyword absent from the document throws with the service's fixed not-found message.
		Exception e = assertThrows(Exception.class, () -> gm.pdfStampWithKeyWordBox(seal, id, pdf(3, true), "absent", 0, 0, 0));
		assertEquals("未找到关键字!", e.getMessage());
		// Control 7, which none of the exercise cases uses, returns an empty array rather than
		// throwing.
		assertEquals(0, gm.pdfStampWithKeyWordBox(seal, id, pdf(3, true), "word1", 7, 0, 0).length);

		// A last-page stamp comes first, then a cross-page seal over pages 1 and 2 with erase
		// false, so verify counts two signatures.
		byte[] kept = gm.pdfStampQFZ(seal, id, gm.pdfStampInFinalPage(seal, id, pdf(3, false), 50, 50), 1, 2, 300, false);
		assertEquals(2, GMStamper.verify(kept, null, null).size());
	}

	/**
	 * Same scenario for the RSA service, whose calls take a PKCS#12 container and its password
	 * instead of a certificate id.
	 */
	@Test
	void rsaSealService() throws Exception {
		BiengRSASealServiceImpl rsa = new BiengRSASealServiceImpl();
		SealInfo seal = PdfFixtures.seal(fx.rsa.user, false);
		seal.getPictureObject().setXDPI(96);
		seal.getPictureObject().setYDPI(96);
		// The password used to build the container must match the one passed in every call below.
		byte[] p12 = PdfFixtures.pkcs12(fx.rsa, "secret", null);
		exercise(new Service() {
			public byte[] finalPage(byte[] pdf) throws Exception { return rsa.pdfStampInFinalPage(seal, p12, "secret", pdf, 50, 50); }
			public byte[] allPages(byte[] pdf) throws Exception { return rsa.pdfStampAllPage(seal, p12, "secret", pdf, 50, 50); }
			public byte[] position(byte[] pdf, StampPosition p) throws Exception { return rsa.pdfStampWithPostion(seal, p12, "secret", pdf, p); }
			public byte[] keyword(byte[] pdf, String k, int c) throws Exception { return rsa.pdfStampWithKeyWordBox(seal, p12, "secret", pdf, k, c, 0, 0); }
			public byte[] acrossPages(byte[] pdf, int s, int e, boolean erase) throws Exception { return rsa.pdfStampQFZ(seal, p12, "secret", pdf, s, e, 300, erase); }
			public List<StampVerifyResult> verify(byte[] pdf) throws Exception { return SimpleStamper.verify(pdf, null, null); }
		});
	}

	/**
	 * Same scenario for the GB service, which takes the seal as Base64 text of its encoding plus a
	 * key index.
	 */
	@Test
	void gbSealService() throws Exception {
		GarretorGBSealServiceImpl gb = new GarretorGBSealServiceImpl();
		String seal = Base64.encode(fx.gbSeal().getEncoded());
		String key = PdfFixtures.KEY_INDEX;
		exercise(new Service() {
			public byte[] finalPage(byte[] pdf) throws Exception { return gb.pdfStampInFinalPage(seal, key, pdf, 50, 50); }
			public byte[] allPages(byte[] pdf) throws Exception { return gb.pdfStampAllPage(seal, key, pdf, 50, 50); }
			public byte[] position(byte[] pdf, StampPosition p) throws Exception { return gb.pdfStampWithPostion(seal, key, pdf, p); }
			public byte[] keyword(byte[] pdf, String k, int c) throws Exception { return gb.pdfStampWithKeyWordBox(seal, key, pdf, k, c, 0, 0); }
			public byte[] acrossPages(byte[] pdf, int s, int e, boolean erase) throws Exception { return gb.pdfStampQFZ(seal, key, pdf, s, e, 300, erase); }
			public List<StampVerifyResult> verify(byte[] pdf) throws Exception { return GBStamper.verify(pdf, null, null); }
		});
	}

	/**
	 * A seal passes checkAndGetSeal only as encoded. One flipped bit or a three-byte array makes
	 * it throw, and the service call with the altered seal throws too.
	 */
	@Test
	void gbSealsChecked() throws Exception {
		byte[] good = fx.gbSeal().getEncoded();
		assertNotNull(SealUtil.checkAndGetSeal(good));
		byte[] forged = good.clone();
		// Flips the lowest bit of byte 40, leaving the length unchanged.
		forged[40] ^= 1;
		assertThrows(Exception.class, () -> SealUtil.checkAndGetSeal(forged));
		assertThrows(Exception.class, () -> SealUtil.checkAndGetSeal(new byte[] { 1, 2, 3 }));
		assertThrows(Exception.class, () -> new GarretorGBSealServiceImpl().pdfStampWithPostion(Base64.encode(forged),
				PdfFixtures.KEY_INDEX, pdf(1, false), at(1, 10, 10)));
	}

	/**
	 * Checks how a cross-page seal picture is sliced into per-page image widths, and the scale
	 * used when the picture has no DPI.
	 */
	@Test
	void crossPageSplits() throws Exception {
		BiengGMSealServiceImpl gm = new BiengGMSealServiceImpl();
		SealInfo seal = PdfFixtures.seal(fx.sm2.user, false);
		seal.getPictureObject().setXDPI(96);
		// 60 pixels: 1/3 each; 6 pages: 20% first, then 16%; 12 pages: 1/12 first, 10% last, the rest shared
		int[][] expected = { { 20, 20, 20 }, { 12, 9, 9, 9, 9, 9 }, { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6 } };
		for (int[] widths : expected) {
			// Applies a cross-page seal over every page of a PDF without words, so each page draws
			// exactly one image.
			byte[] signed = gm.pdfStampQFZ(seal, PdfFixtures.CERTIFICATE_ID, pdf(widths.length, false), 1, widths.length, 300, false);
			List<Integer> actual = imageWidths(signed);
			assertEquals(widths.length, actual.size());
			for (int i = 0; i < widths.length; i++)
				assertEquals(widths[i], actual.get(i), 1, "page " + (i + 1) + " of " + widths.length);
		}
		// a picture without a DPI is placed at 96 DPI, as the other GM stamps place it
		seal.getPictureObject().setXDPI(0);
		byte[] signed = gm.pdfStampQFZ(seal, PdfFixtures.CERTIFICATE_ID, pdf(3, false), 1, 3, 300, false);
		List<Float> placed = new ArrayList<>();
		// Reads only page 1, where the first slice is drawn.
		new PdfReaderContentParser(new PdfReader(signed)).processContent(1, new RenderListener() {
			public void renderImage(ImageRenderInfo info) {
				// The CTM's horizontal scale is the width in points the slice is drawn at.
				placed.add(info.getImageCTM().get(Matrix.I11));
			}

			public void renderText(TextRenderInfo info) {
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}
		});
		// A 20-pixel slice at 96 DPI is 20 × 72 / 96 = 15 points wide.
		assertEquals(20 * 72 / 96f, placed.get(0), 0.5);
	}

	/**
	 * Signs the same PDF through five personal-signature paths, each getting a certificate from a
	 * local CA server. Every result must verify, carry the signer name passed in as the
	 * certificate's common name, and be signed by that CA.
	 */
	@Test
	void personalSignatures() throws Exception {
		// The server is stopped in the finally block so a failed assertion does not leave it
		// running.
		EventCertServer ca = EventCertServer.start(0);
		try {
			BiengGMSealServiceImpl gm = new BiengGMSealServiceImpl();
			String picture = Base64.encode(PdfFixtures.png(80));
			byte[] pdf = pdf(3, true);
			List<byte[]> signed = new ArrayList<>();
			signed.add(gm.pdfStampWithPersonalSignature(picture, 120, 60, "李雷", "13800000000", pdf, at(1, 100, 100), ca.getUrl(), false, null, null));
			signed.add(gm.pdfStampWithPersonalSignatureTest(picture, 120, 60, "李雷", "13800000000", pdf, at(2, 100, 100), ca.getUrl(), false, null, null));
			// The keyword variants use control 3, which in exercise stamps a single occurrence.
			signed.add(gm.pdfStampWithPersonalSignatureAndKeyWord(picture, 120, 60, "李雷", "13800000000", pdf, "word2", 3, 0, 0, ca.getUrl(), false, null, null));
			signed.add(gm.pdfStampWithPersonalSignatureAndKeyWordTest(picture, 120, 60, "李雷", "13800000000", pdf, "word2", 3, 0, 0, ca.getUrl(), false, null, null));
			// The last path takes a seal instead of a Base64 picture.
			signed.add(gm.pdfStampWithPersonalSignature(PdfFixtures.seal(fx.sm2.user, true), "李雷", "13800000000", pdf, at(1, 100, 100), ca.getUrl(), false, null, null));
			for (byte[] s : signed) {
				StampVerifyResult r = GMStamper.verify(s, null, null).get(0);
				assertTrue(r.isSuccess(), r.getMessage());
				PdfFixtures.assertColourKeyed(s);
				// The certificate inside the signature is decoded from its Base64 text.
				X509Certificate cert = (X509Certificate) PdfFixtures.x509(Base64.decode(r.getCertificate().getBase64()));
				assertEquals("李雷", CertificateSubject.get(cert.getSubjectX500Principal(), "CN"));
				// Throws, failing the test, if the certificate was not signed with the test CA's
				// key.
				cert.verify(PdfFixtures.x509(ca.getCaCertificate()).getPublicKey(), "BC");
			}
			// An unreachable CA address makes the signing call throw instead of returning a PDF.
			assertThrows(Exception.class, () -> gm.pdfStampWithPersonalSignature(picture, 120, 60, "李雷", "1", pdf, at(1, 1, 1),
					"http://127.0.0.1:1/", false, null, null));
		} finally {
			ca.stop();
		}
	}
}
