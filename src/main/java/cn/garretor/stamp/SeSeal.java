package cn.garretor.stamp;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * GM/T 0031-2014 电子印章 SES_Seal：SEQUENCE { SES_SealInfo { header, esID, property, picture, extDatas OPTIONAL },
 * SES_SignInfo { cert, signatureAlgorithm, signData } }。
 * （ofdrw-gm 的 v1 类在当前的 BouncyCastle 上无法解析，故以 BouncyCastle 直接读取。）
 */
public class SeSeal extends ASN1Object {
	private final ASN1Sequence seal;

	private SeSeal(ASN1Sequence seal) {
		if (seal.size() != 2) {
			throw new IllegalArgumentException("Not an SES_Seal: " + seal.size() + " elements.");
		}
		this.seal = seal;
	}

	/**
	 * @param obj DER 编码或 ASN.1 对象
	 */
	public static SeSeal getInstance(Object obj) {
		if (obj instanceof SeSeal) {
			return (SeSeal) obj;
		}
		return new SeSeal(ASN1Sequence.getInstance(obj));
	}

	public EsealInfo getEsealInfo() {
		return new EsealInfo(ASN1Sequence.getInstance(seal.getObjectAt(0)));
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return seal;
	}

	/**
	 * SES_SealInfo。
	 */
	public static class EsealInfo {
		private final ASN1Sequence info;

		private EsealInfo(ASN1Sequence info) {
			this.info = info;
		}

		public SesESPictureInfo getPicture() {
			return SesESPictureInfo.getInstance(info.getObjectAt(3));
		}
	}
}
