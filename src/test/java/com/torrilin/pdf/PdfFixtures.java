package com.torrilin.pdf;

import static org.junit.jupiter.api.Assertions.*;

import cn.garretor.plat.SealPlatformServer;
import cn.garretor.stamp.SeSeal;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.certificate.TestCertificates;
import cn.torrilin.seal.data.SealInfo;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.ofdrw.gm.ses.v1.SESeal;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v1.SES_SealInfo;
import org.ofdrw.gm.ses.v1.SES_SignInfo;

/**
 * Test helper: PDFs, seals, SM2 and RSA keys and the key store that the key-device setting names.
 */
public class PdfFixtures {
	public static final String CERTIFICATE_ID = "cert-1";
	/** The seal platform stand-in hands GB seals out with this index, so its seals name this store's certificate. */
	public static final String KEY_INDEX = SealPlatformServer.GB_KEY_INDEX;
	public static final Date CREATED = new Date(1700000000000L);

	public final TestCertificates sm2, rsa;

	public PdfFixtures() throws Exception {
		sm2 = new TestCertificates(true);
		rsa = new TestCertificates(false);
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		// The same key and certificate are stored under both aliases, so stamping by certificate
		// id and by GB key index both find the SM2 user's key.
		for (String alias : new String[] { CERTIFICATE_ID, KEY_INDEX })
			ks.setKeyEntry(alias, sm2.keys.getPrivate(), "device".toCharArray(), new Certificate[] { x509(sm2.user) });
		File file = File.createTempFile("keydevice", ".p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, "device".toCharArray());
		}
		// These system properties persist for the whole JVM, so every later test in it uses this
		// store.
		System.setProperty("cn.garretor.keystore", file.getPath());
		System.setProperty("cn.garretor.keystore.password", "device");
	}

	public static Certificate x509(byte[] der) throws Exception {
		return CertificateFactory.getInstance("X.509", "BC").generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	/** A PKCS#12 of the key and certificate, made with the given provider's key store. */
	public static byte[] pkcs12(TestCertificates certs, String password, String provider) throws Exception {
		// A null provider means the platform default key store.
		KeyStore ks = provider == null ? KeyStore.getInstance("PKCS12") : KeyStore.getInstance("PKCS12", provider);
		ks.load(null, null);
		ks.setKeyEntry("key", certs.keys.getPrivate(), password.toCharArray(), new Certificate[] { x509(certs.user) });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ks.store(bos, password.toCharArray());
		return bos.toByteArray();
	}

	/** A PDF of two A4 pages. */
	public static byte[] pdf(String... lines) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Document doc = new Document(PageSize.A4);
		PdfWriter.getInstance(doc, bos);
		doc.open();
		// The lines vary page one's text; page two is fixed.
		doc.add(new Paragraph("Page one " + String.join(" ", lines)));
		doc.newPage();
		doc.add(new Paragraph("Page two"));
		doc.close();
		return bos.toByteArray();
	}

	/** A red ring on opaque white, as a PNG with an alpha channel. */
	public static byte[] png(int size) throws Exception {
		// ARGB with a white fill: the alpha channel exists, but every pixel is opaque. The ring
		// sits 2 pixels inside the edges.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(Color.RED);
		g.drawOval(2, 2, size - 4, size - 4);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		return bos.toByteArray();
	}

	/** Each image in the PDF has its near-white keyed out by a colour-key /Mask, and no /SMask paints it over. */
	public static void assertColourKeyed(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		int images = 0;
		// Object 0 is never a real object, so the scan starts at 1.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject o = reader.getPdfObject(i);
			if (o instanceof PdfDictionary && PdfName.IMAGE.equals(((PdfDictionary) o).getAsName(PdfName.SUBTYPE))) {
				images++;
				assertTrue(((PdfDictionary) o).get(PdfName.MASK) instanceof PdfArray);
				assertNull(((PdfDictionary) o).get(PdfName.SMASK));
			}
		}
		// A PDF without any image would pass the loop vacuously.
		assertTrue(images > 0);
	}

	/** A seal record whose certificate is the given one; its picture raw pixels or a PNG. */
	public static SealInfo seal(byte[] certificate, boolean pngPicture) throws Exception {
		SealInfo seal = new SealInfo();
		seal.setTitle("合同专用章");
		seal.setSealSerialNumber("SN-0001");
		seal.setSealId(7);
		seal.setCreateTime(CREATED);
		seal.setCertificate(Base64.encode(certificate));
		seal.getPictureObject().setPixWidth(60);
		seal.getPictureObject().setPixHeight(60);
		seal.getPictureObject().setSealPicture(png(60));
		if (!pngPicture) {
			// Reading the PNG back as pixels and storing them again turns the picture into raw
			// pixels.
			seal.getPictureObject().setPixelsRGB(seal.getPictureObject().getPixelsRGB());
		}
		return seal;
	}

	/** A GM/T 0031 v1 seal for the SM2 user, built with ofdrw-gm and signed by the CA key as its maker. */
	public SeSeal gbSeal() throws Exception {
		return gbSeal(sm2.user);
	}

	/** The same seal, with the given certificate as its only listed signer. */
	public SeSeal gbSeal(byte[] listed) throws Exception {
		ASN1EncodableVector certs = new ASN1EncodableVector();
		certs.add(new DEROctetString(listed));
		SES_SealInfo info = new SES_SealInfo().setHeader(new SES_Header(new ASN1Integer(1), new DERIA5String("torrilin")))
				.setEsID("ES-0001")
				.setProperty(new SES_ESPropertyInfo().setType(1).setName("公章").setCertList(new DERSequence(certs))
						.setCreateDate(new ASN1UTCTime(CREATED)).setValidStart(new ASN1UTCTime(TestCertificates.NOT_BEFORE))
						.setValidEnd(new ASN1UTCTime(TestCertificates.NOT_AFTER)))
				.setPicture(new SES_ESPictrueInfo().setType("png").setData(png(60)).setWidth(40).setHeight(40));
		java.security.Signature maker = java.security.Signature.getInstance("SM3withSM2", "BC");
		maker.initSign(sm2.caKeys.getPrivate());
		// The maker signs SEQUENCE { seal info, maker certificate, algorithm id }, the same
		// content SealToSign covers.
		maker.update(new DERSequence(new ASN1Encodable[] { info, new DEROctetString(sm2.ca), GMObjectIdentifiers.sm2sign_with_sm3 })
				.getEncoded());
		return SeSeal.getInstance(new SESeal(info, new SES_SignInfo(new DEROctetString(sm2.ca),
				GMObjectIdentifiers.sm2sign_with_sm3, new DERBitString(maker.sign()))).getEncoded());
	}
}
