/*
 * Defines the structure whose DER encoding the seal signature covers; SESeal.verify rebuilds it
 * from the seal info and the signer certificate, so field order and tags must match the signing
 * side.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

@DerObject
public class SealToSign {
	@DerMember(index = 0)
	private SesSealInfo sealInfo;
	@DerMember(index = 1, tag = DerValue.tag_OctetString)
	private CommonCertificate certificate;
	@DerMember(index = 2)
	private ObjectIdentifier signatureAlgorithm;
	public SealToSign(){}
	public SealToSign(SesSealInfo sealInfo,CommonCertificate certificate){
		this.sealInfo = sealInfo;
		this.certificate = certificate;
		this.signatureAlgorithm = certificate.getAlgorithmOID();
	}
}
