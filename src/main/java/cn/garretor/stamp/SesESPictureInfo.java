/*
 * Wraps an ASN.1 picture-info sequence and reads its elements by position. The element count is
 * not checked up front, so a short sequence fails only when a getter reaches past its end.
 */
package cn.garretor.stamp;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * GM/T 0031-2014 印章图片 SES_ESPictrueInfo：SEQUENCE { type IA5String, data OCTET STRING, width INTEGER (mm), height INTEGER (mm) }。
 */
public class SesESPictureInfo extends ASN1Object {
	private final ASN1Sequence picture;

	private SesESPictureInfo(ASN1Sequence picture) {
		this.picture = picture;
	}

	public static SesESPictureInfo getInstance(Object obj) {
		// Always wraps anew; an existing instance is also accepted, because
		// ASN1Sequence.getInstance takes any object whose primitive is a sequence.
		return new SesESPictureInfo(ASN1Sequence.getInstance(obj));
	}

	public ASN1OctetString getData() {
		return ASN1OctetString.getInstance(picture.getObjectAt(1));
	}

	public ASN1Integer getWidth() {
		return ASN1Integer.getInstance(picture.getObjectAt(2));
	}

	public ASN1Integer getHeight() {
		return ASN1Integer.getInstance(picture.getObjectAt(3));
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return picture;
	}
}
