/*
 * Validates an electronic seal before use: it parses the seal, verifies the maker's signature and
 * checks the validity period at a given time. MyVerfiyResultWithGB calls the two-argument form
 * with the signing time, so a seal that expired after signing still passes there.
 */
package cn.garretor.util;

import cn.garretor.caservice.GMSigner;
import cn.garretor.stamp.SeSeal;

import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;

/**
 * GM/T 0031 电子印章的检查。
 */
public class SealUtil {
	/**
	 * 解析印章，检查制章者对 { SES_SealInfo, 制章者证书, 签名算法 } 的 SM3withSM2 签名和印章的有效期。
	 * 
	 * @return 印章
	 * @throws Exception 不是合法的印章时
	 */
	public static SeSeal checkAndGetSeal(byte[] sealDer) throws Exception {
		// Checks validity at the current time.
		return checkAndGetSeal(sealDer, new Date());
	}

	/**
	 * 同上，但检查印章在给定时间（如签章时间）是否在有效期内。
	 */
	public static SeSeal checkAndGetSeal(byte[] sealDer, Date now) throws Exception {
		SeSeal seal;
		try {
			seal = SeSeal.getInstance(sealDer);
		} catch (RuntimeException e) {
			throw new Exception("不是合法的印章数据。", e);
		}
		ASN1Sequence sealSeq = (ASN1Sequence) seal.toASN1Primitive();
		ASN1Sequence info = ASN1Sequence.getInstance(sealSeq.getObjectAt(0));
		ASN1Sequence signInfo = ASN1Sequence.getInstance(sealSeq.getObjectAt(1));
		byte[] makerCert = ASN1OctetString.getInstance(signInfo.getObjectAt(0)).getOctets();
		// The signed content is rebuilt as a DER sequence of SealInfo, maker certificate and
		// algorithm, so it matches only if the maker signed that DER form.
		byte[] toSign = new DERSequence(new ASN1Encodable[] { info, signInfo.getObjectAt(0), signInfo.getObjectAt(1) }).getEncoded();
		if (!GMSigner.VerifyX509(toSign, ASN1BitString.getInstance(signInfo.getObjectAt(2)).getOctets(), makerCert)) {
			throw new Exception("印章的制章签名验证失败。");
		}
		ASN1Sequence property = ASN1Sequence.getInstance(info.getObjectAt(2));
		// Property elements 4 and 5 are the start and end of validity. Both bounds are inclusive,
		// since only times strictly before the start or after the end fail.
		if (now.before(ASN1UTCTime.getInstance(property.getObjectAt(4)).getAdjustedDate())
				|| now.after(ASN1UTCTime.getInstance(property.getObjectAt(5)).getAdjustedDate())) {
			throw new Exception("印章不在有效期内。");
		}
		return seal;
	}
}
