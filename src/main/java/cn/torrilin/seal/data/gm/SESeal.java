/*
 * Holds an electronic seal as a DER sequence of the seal info and the issuer's signature over it.
 * It checks that signature, the signer certificate and the seal's validity window. The no-argument
 * verify checks only the signature; the dated overload adds the certificate and date checks.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CertificateAuthority;
import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.Date;

@DerObject
public class SESeal {
	@DerMember(index = 0)
	private SesSealInfo sealInfo;
	@DerMember(index = 1)
	private SesSignInfo signInfo;
	public SESeal(){}
	public SESeal(SesSealInfo sealInfo, SesSignInfo signInfo){
		this.sealInfo = sealInfo;
		this.signInfo = signInfo;
	}
	public SesSealInfo getSealInfo(){
		return sealInfo;
	}
	public SesSignInfo getSignInfo(){
		return signInfo;
	}
	/**
	 * Checks run in order: the signature, then the certificate at operationTime against ca, then
	 * the window. Before and after are strict, so a time equal to validStart or validEnd passes.
	 */
	public void verify(Date operationTime, CertificateAuthority ca) throws Exception{
		verify();
		signInfo.getCertificate().verify(operationTime, ca);
		if(operationTime.after(sealInfo.getProperty().getValidEnd()) || operationTime.before(sealInfo.getProperty().getValidStart())){
			throw new Exception("印章不在有效期内。");
		}
	}
	public void verify() throws Exception{
		SealToSign sts = new SealToSign(sealInfo, signInfo.getCertificate());
		ISignature sig = signInfo.getCertificate().createVerifier(ICryptoProvider.getInstance("default"));
		sig.update(DerEncoding.encode(sts));
		sig.verify(signInfo.getSignData());
	}
	public boolean isValidSigner(CommonCertificate signerCertificate) {
		for(CommonCertificate cert : sealInfo.getProperty().getCertList()) {
			if(cert.equals(signerCertificate))
				return true;
		}
		return false;
	}
}
