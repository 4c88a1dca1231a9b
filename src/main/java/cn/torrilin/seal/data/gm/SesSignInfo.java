/*
 * Issuer signature block of a seal: signer certificate, algorithm OID and signature bytes, which
 * SESeal.verify checks against the DER encoding of a SealToSign.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

@DerObject
public class SesSignInfo {
	@DerMember(index = 0, tag = DerValue.tag_OctetString)
	private CommonCertificate certificate;
	@DerMember(index = 1)
	private ObjectIdentifier signatureAlgorithm;
	@DerMember(index = 2)
	private byte[] signData;
	public SesSignInfo(CommonCertificate certificate, byte[] signData){
		this.certificate = certificate;
		// The OID is taken from the certificate instead of being passed in, so here it matches the
		// certificate stored beside it.
		this.signatureAlgorithm = certificate.getAlgorithmOID();
		this.signData = signData;
	}
	public SesSignInfo(){}
	public CommonCertificate getCertificate() {
		return certificate;
	}
	public ObjectIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	public byte[] getSignData() {
		return signData;
	}
}
