/*
 * Builds a GM/T 0031 signature value for iText's external-signature hook. The byte range is read
 * and SM3-hashed, then placed with the seal, a GMT timestamp, the text PDF and the signer's
 * certificate into a TBS_Sign sequence, which is DER-encoded and signed with SM3withSM2. The
 * returned value is TBS_Sign followed by the signature as a BIT STRING. MyVerfiyResultWithGB
 * decodes it by element position, so the element order here must not change.
 */
package cn.garretor;

import cn.garretor.caservice.KeyDevice;
import cn.garretor.stamp.SeSeal;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;


/**
 * GM/T 0031 签章：签名值为 SES_Signature（印章、时间、签名范围的 SM3 摘要、签章者证书，SM3withSM2 签名）。
 */
public class MySignaturnContainerWithGB implements ExternalSignatureContainer {
	/**
	 * Identifier passed to KeyDevice.getEntry at signing time; it picks both the private key and
	 * the certificate.
	 */
	private String keyIndex;
	/**
	 * Placed unchanged as element 1 of TBS_Sign; the verifier checks it again with SealUtil.
	 */
	private SeSeal seal;

	public MySignaturnContainerWithGB(String keyIndex, SeSeal seal) {
		this.keyIndex = keyIndex;
		this.seal = seal;
	}

	@Override
	public void modifySigningDictionary(PdfDictionary signDic) {
		signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
		// This subfilter differs from the one MySignaturnContainer.SUBFILTER gives the other two
		// containers.
		signDic.put(PdfName.SUBFILTER, new PdfName("gb.ses.sm2sm3"));
	}

	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {
		try {
			KeyStore.PrivateKeyEntry entry = KeyDevice.getEntry(keyIndex);
			// Created per call because SimpleDateFormat is not thread-safe. The output is fourteen
			// digits and a trailing Z, in GMT; MyVerfiyResultWithGB parses the stored text with
			// the same pattern and zone, so the two must change together.
			SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			time.setTimeZone(TimeZone.getTimeZone("GMT"));
			// TBS_Sign { version, eseal, timeInfo, dataHash, propertyInfo, cert, signatureAlgorithm }
			DERSequence tbs = new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), seal,
					new DERBitString(time.format(new Date()).getBytes(StandardCharsets.US_ASCII)),
					new DERBitString(MySignaturnContainer.sm3(MySignaturnContainer.readAll(data))), new DERIA5String("PDF"),
					new DEROctetString(entry.getCertificate().getEncoded()), GMObjectIdentifiers.sm2sign_with_sm3 });
			// The signature covers the DER encoding of tbs; the verifier re-encodes the TBS_Sign
			// it parsed and verifies against those bytes.
			byte[] signature = MySignaturnContainer.sign(entry.getPrivateKey(), tbs.getEncoded());
			return new DERSequence(new ASN1Encodable[] { tbs, new DERBitString(signature) }).getEncoded();
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
