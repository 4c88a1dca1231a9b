/*
 * Signature over a document: a TbsSign plus the signer's signature bytes over its DER encoding.
 * The two-argument verify checks the whole chain; the other overloads check only the signature,
 * with the default provider or one passed in.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CertificateAuthority;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IHash;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.Arrays;
import java.util.Date;

@DerObject
public class SesSignature {
	@DerMember(index = 0)
	private TbsSign toSign;
	@DerMember(index = 1)
	private byte[] signData;
	public SesSignature(TbsSign toSign, byte[] signData){
		this.toSign = toSign;
		this.signData = signData;
	}
	public SesSignature(){
	}
	public TbsSign getToSign(){
		return toSign;
	}
	public byte[] getSignData(){
		return signData;
	}
	/**
	 * Runs in order: signature over toSign, signer certificate at the signing time decoded from
	 * timeInfo, document hash, the seal at that same time, and last whether the signer is on the
	 * seal's list; the first failure throws.
	 */
	public void verify(byte[] originalText, CertificateAuthority ca) throws Exception{
		Date operationTime = DerEncoding.decode(toSign.getTimeInfo(), Date.class);
		ICryptoProvider prov = ICryptoProvider.getInstance("default");
		verify(prov);
		toSign.getCert().verify(operationTime, ca);
		String alg = toSign.getCert().getSigAlgName();
		
		// This name-to-hash mapping must match the one in TbsSign's constructor, or the hashes
		// differ.
		if(alg.equals("SM3withSM2")){
			alg = "SM3";
		}else if(alg.equals("SHA1withRSA")){
			alg = "SHA1";
		}else{
			throw new Exception("未知的算法："+alg);
		}
		IHash hash = prov.createHash(alg);
		hash.update(originalText);
		byte[] hashed = hash.doFinal();
		if(!Arrays.equals(hashed, toSign.getDataHash()))
			throw new Exception("文档内容已被篡改，印章《"+toSign.getSeal().getSealInfo().getProperty().getName()+"》验证失败。");
		toSign.getSeal().verify(operationTime, ca);
		if(!toSign.isValidSigner())
			throw new Exception("不是合法的签章者。");
	}
	public void verify() throws Exception {
		verify(ICryptoProvider.getInstance("default"));
	}
	public void verify(ICryptoProvider prov) throws Exception {
		ISignature vrf = toSign.getCert().createVerifier(prov);
		vrf.update(DerEncoding.encode(toSign));
		vrf.verify(signData);
	}
}
