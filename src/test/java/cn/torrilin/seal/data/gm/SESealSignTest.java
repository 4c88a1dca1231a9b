/*
 * Builds a GM seal whose property lists only the signer's certificate and has the maker sign it.
 * It round-trips the seal through DER and verifies it at two dates. It then signs a text with the
 * signer's key, and checks that altered text, the maker acting as signer, and a seal signed with
 * the wrong key are all rejected. Both the maker's and the signer's signatures come from the sign
 * helper.
 */
package cn.torrilin.seal.data.gm;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.certificate.TestAuthority;
import cn.torrilin.certificate.TestCertificates;
import cn.torrilin.crypto.ICertificateStore;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IPrivateKey;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.data.ex.DerEncoding;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SESealSignTest {

	/**
	 * Encodes the structure to DER and signs those bytes with SM3withSM2 from the provider named
	 * "default". It serves both the seal (SealToSign) and the document signature (TbsSign).
	 */
	private static byte[] sign(IPrivateKey key, Object toSign) throws Exception {
		ISignature signer = ICryptoProvider.getInstance("default").createSigner("SM3withSM2");
		signer.initSign(key);
		signer.update(DerEncoding.encode(toSign));
		return signer.sign();
	}

	@Test
	void sealAndSignatureVerify() throws Exception {
		TestCertificates ca = new TestCertificates(true);
		TestAuthority authority = new TestAuthority(ca.ca);
		ICertificateStore store = ICryptoProvider.getInstance("default").openStore("temp");
		IPrivateKey makerKey = store.newKey("SM2"), signerKey = store.newKey("SM2");
		CommonCertificate maker = new CommonCertificate(ca.issue("CN=Maker,O=Torrilin,C=CN", makerKey.getPublicKey(),
				BigInteger.valueOf(100), TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, false));
		CommonCertificate signer = new CommonCertificate(ca.issue("CN=Signer,O=Torrilin,C=CN", signerKey.getPublicKey(),
				BigInteger.valueOf(101), TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER, false));

		// Only signer is in the certificate list, so the maker's attempt to sign below must fail.
		// Creation date and validity start are both NOT_BEFORE, and the validity end is NOT_AFTER.
		SesSealInfo info = new SesSealInfo("ES-1", new SesPropertyInfo(SesPropertyInfo.ESEAL_TYPE_ORGANIZATIONAL, "公章",
				List.of(signer), TestCertificates.NOT_BEFORE, TestCertificates.NOT_BEFORE, TestCertificates.NOT_AFTER),
				new SesPictureInfo("png", new byte[] { 1 }, 40, 40), List.of());
		SESeal made = new SESeal(info, new SesSignInfo(maker, sign(makerKey, new SealToSign(info, maker))));
		// Verification runs on the decoded copy, so the encoding must keep every field the
		// signature covers.
		SESeal seal = DerEncoding.decode(DerEncoding.encode(made), SESeal.class);
		Date now = new Date();
		seal.verify(now, authority);
		// One second (1000 ms) past NOT_AFTER lies outside the seal's validity and must be
		// rejected.
		assertThrows(Exception.class, () -> seal.verify(new Date(TestCertificates.NOT_AFTER.getTime() + 1000), authority));

		byte[] text = "合同原文".getBytes("UTF-8");
		TbsSign tbs = new TbsSign(seal, text, "page 1", signer);
		SesSignature signature = DerEncoding.decode(DerEncoding.encode(new SesSignature(tbs, sign(signerKey, tbs))),
				SesSignature.class);
		signature.verify(text, authority);
		// The signature was made over a TbsSign built from the original text, so different bytes
		// must fail.
		assertThrows(Exception.class, () -> signature.verify("altered".getBytes("UTF-8"), authority));

		// The maker signs with its own key, so the signature itself is sound; the failure comes
		// from the maker missing from the seal's certificate list, with the exact message
		// asserted.
		TbsSign byMaker = new TbsSign(seal, text, "page 1", maker);
		Exception e = assertThrows(Exception.class, () -> new SesSignature(byMaker, sign(makerKey, byMaker)).verify(text, authority));
		assertEquals("不是合法的签章者。", e.getMessage());
		// Names the maker's certificate but signs with signerKey, so the seal signature cannot
		// match the certificate's key.
		SESeal forged = new SESeal(info, new SesSignInfo(maker, sign(signerKey, new SealToSign(info, maker))));
		assertThrows(Exception.class, forged::verify);
	}
}
