/*
 * Decodes an SES_Signature made by MySignaturnContainerWithGB and fills the result with its
 * certificate, type, seal title, seal serial number and signing time. It then checks, in order,
 * the document digest, the seal's validity at the signing time, that the certificate is listed in
 * the seal, and the SM3withSM2 signature over TBS_Sign. Any failed check throws, and the catch
 * turns it into an unsuccessful result, so the metadata set first is kept even when verification
 * fails.
 */
package cn.garretor;

import cn.garretor.caservice.GMSigner;
import cn.garretor.util.SealUtil;

import com.torrilin.pdf.IGmVerifyResult;
import com.torrilin.pdf.StampVerifyResult;
import com.torrilin.util.Base64Util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;

/**
 * 验证 GM/T 0031 签章：签名范围的摘要与 SES_Signature 中的一致，其中的印章有效，签名由其中的证书验证。
 */
public class MyVerfiyResultWithGB implements IGmVerifyResult {
	@Override
	public StampVerifyResult verify(StampVerifyResult result, String originData, String signedData) {
		try {
			// SES_Signature { TBS_Sign { version, eseal, timeInfo, dataHash, propertyInfo, cert, signatureAlgorithm }, signature }
			ASN1Sequence signature;
			try (ASN1InputStream in = new ASN1InputStream(Base64Util.decode(signedData))) {
				// Only the first ASN.1 object is read; any bytes after it are ignored.
				signature = ASN1Sequence.getInstance(in.readObject());
			}
			ASN1Sequence tbs = ASN1Sequence.getInstance(signature.getObjectAt(0));
			// eseal is TBS_Sign element 1, an SES_Seal, and its element 0 is SES_SealInfo; that
			// info's element 2 (property) holds the name at index 1 and the certificate list at
			// index 2.
			ASN1Sequence sealInfo = ASN1Sequence.getInstance(ASN1Sequence.getInstance(tbs.getObjectAt(1)).getObjectAt(0));
			byte[] cert = ASN1OctetString.getInstance(tbs.getObjectAt(5)).getOctets();
			result.setCertificate(new StampVerifyResult.Certificate(Base64Util.encode(cert)));
			result.setType(StampVerifyResult.TYPE_ESEAL);
			result.setTitle(ASN1UTF8String.getInstance(ASN1Sequence.getInstance(sealInfo.getObjectAt(2)).getObjectAt(1)).getString());
			// esID, the seal's identifier string, is SES_SealInfo element 1.
			result.setSealSerialNumber(ASN1IA5String.getInstance(sealInfo.getObjectAt(1)).getString());
			SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			time.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Must use the format and zone of MySignaturnContainerWithGB; a parse failure ends as
			// a failed result.
			result.setSignTime(time.parse(new String(ASN1BitString.getInstance(tbs.getObjectAt(2)).getOctets(), StandardCharsets.US_ASCII)));

			// originData is decoded and hashed here, so it must be the raw byte range, not a
			// digest.
			if (!Arrays.equals(MySignaturnContainer.sm3(Base64Util.decode(originData)),
					ASN1BitString.getInstance(tbs.getObjectAt(3)).getOctets())) {
				throw new Exception("文档内容已被篡改。");
			}
			// 印章的制章签名、签章时印章的有效期，以及签章者证书在印章的证书列表中
			SealUtil.checkAndGetSeal(tbs.getObjectAt(1).toASN1Primitive().getEncoded(), result.getSignTime());
			// Every listed certificate is compared byte for byte; an empty list leaves listed
			// false, and verification fails.
			boolean listed = false;
			for (Object listedCert : ASN1Sequence.getInstance(ASN1Sequence.getInstance(sealInfo.getObjectAt(2)).getObjectAt(2))) {
				listed |= Arrays.equals(cert, ASN1OctetString.getInstance(listedCert).getOctets());
			}
			if (!listed) {
				throw new Exception("签章者证书不在印章的证书列表中。");
			}
			// The signature is checked over the re-encoded TBS_Sign, which matches the signed
			// bytes only when they were DER, as the signer produces.
			boolean valid = GMSigner.VerifyX509(tbs.getEncoded(), ASN1BitString.getInstance(signature.getObjectAt(1)).getOctets(), cert);
			result.setSuccess(valid);
			result.setMessage(valid ? "签名验证成功。" : "签名验证失败。");
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return result;
	}
}
