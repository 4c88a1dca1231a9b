/*
 * Data a signer signs when applying a seal to a document: version, the seal, signing time as DER
 * bytes, the document hash, a property string, the signer certificate and its algorithm OID.
 * SesSignature signs or verifies its DER encoding.
 */
package cn.torrilin.seal.data.gm;

import cn.torrilin.certificate.CommonCertificate;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IHash;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.Date;

@DerObject
public class TbsSign {
	@DerMember(index = 0)
	private int version = 1;
	@DerMember(index = 1)
	private SESeal seal;
	@DerMember(index = 2)
	private byte[] timeInfo;
	@DerMember(index = 3)
	private byte[] dataHash;
	@DerMember(index = 4, tag = DerValue.tag_IA5String)
	private String propertyInfo;
	@DerMember(index = 5, tag = DerValue.tag_OctetString)
	private CommonCertificate cert;
	@DerMember(index = 6)
	private ObjectIdentifier signatureAlgorithm;
	public TbsSign(SESeal seal, byte[] originalText, String propertyInfo, CommonCertificate cert) throws Exception{
		this.seal = seal;
		this.propertyInfo = propertyInfo;
		this.cert = cert;
		// Stores the current time already DER-encoded; SesSignature.verify decodes it back to a
		// Date to check certificates and the seal at that time.
		this.timeInfo = DerEncoding.encode(new Date());
		this.signatureAlgorithm =  cert.getAlgorithmOID();
		String alg = cert.getSigAlgName();
		// Maps the certificate's algorithm name to a hash name, for example SM3withSM2 becomes
		// SM3; any other name throws before hashing.
		if(alg.equals("SM3withSM2")){
			alg = "SM3";
		}else if(alg.equals("SHA1withRSA")){
			alg = "SHA1";
		}else{
			throw new Exception("未知的算法："+alg);
		}
		IHash hash = ICryptoProvider.getInstance("default").createHash(alg);
		hash.update(originalText);
		this.dataHash = hash.doFinal();
	}
	public TbsSign(){}
	public int getVersion(){
		return version;
	}
	public SESeal getSeal(){
		return seal;
	}
	public byte[] getTimeInfo(){
		return timeInfo;
	}
	public byte[] getDataHash(){
		return dataHash;
	}
	public String getPropertyInfo(){
		return propertyInfo;
	}
	public CommonCertificate getCert() {
		return cert;
	}
	public ObjectIdentifier getSignatureAlgorithm(){
		return signatureAlgorithm;
	}
	/**
	 * True only when cert equals an entry in the seal's certificate list.
	 */
	public boolean isValidSigner(){
		return seal.isValidSigner(cert);
	}
}
