/*
 * Pairs a DER-encodable value with a signature algorithm and signature bytes, encoded in that
 * member order. Signing encodes the value with `DerEncoding` and signs it with the key's own
 * provider. Verification re-encodes the value and checks it with the "default" provider.
 * `verify(CertificateAuthority)` finds candidate issuer certificates through the authority, then
 * tries each one's public key until one succeeds.
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.IPrivateKey;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DerObject
public class SignedObject<T>{
	@DerMember(index=0)
	private T toSign;
	@DerMember(index=1)
	private CommonAlgorithmId signatureAlgorithm;
	@DerMember(index=2)
	private byte[] signatureValue;
	public T getToSign() {
		return toSign;
	}
	public CommonAlgorithmId getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	public byte[] getSignatureValue() {
		return signatureValue;
	}
	public SignedObject(T toSign, CommonAlgorithmId signatureAlgorithm, byte[] signatureValue) {
		super();
		this.toSign = toSign;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signatureValue = signatureValue;
	}
	public SignedObject() {
		super();
	}
	@Override
	public String toString() {
		return "SignedObject [toSign=" + toSign + ", signatureAlgorithm=" + signatureAlgorithm + ", signatureValue="
				+ Arrays.toString(signatureValue) + "]";
	}
	/**
	 * `toSign` is assigned before the signer runs because the signed bytes are the DER encoding of
	 * that field. The algorithm derived from the key is then replaced by its hashed variant, which
	 * is what gets recorded and used for signing.
	 */
	public SignedObject(T toSign,IPrivateKey key) throws Exception {
		this.toSign=toSign;
		signatureAlgorithm=new CommonAlgorithmId(key.getAlgorithm());
		signatureAlgorithm=new CommonAlgorithmId(signatureAlgorithm.getHashedAlgorithm());
		ISignature sig = key.getProvider().createSigner(signatureAlgorithm.getAlgorithm());
		sig.initSign(key);
		sig.update(DerEncoding.encode(this.toSign));
		signatureValue = sig.sign();
	}
	/**
	 * Needs `toSign` to be an `IssuedObject` to know the issuer. The authority key identifier is
	 * decoded only when `toSign` carries that extension and the authority is a
	 * `CertificateAuthority2`. Otherwise the lookup is by issuer name alone.
	 */
	public void verify(CertificateAuthority ca) throws Exception{
		if(!(toSign instanceof IssuedObject)) throw new Exception("无法确认其发行者。");
		List<byte[]> issuerCertificates = null;
		AuthorityKeyIdentifier authorityKeyIdentifier = null;
		if(toSign instanceof X509Extension){
			byte[] authorityKeyIdentifierExtension = ((X509Extension)toSign).getExtensionValue(Extension.OID_AUTHORITY_KEY_IDENTIFIER);
			if(authorityKeyIdentifierExtension!=null){
				if(ca instanceof CertificateAuthority2)
					authorityKeyIdentifier = DerEncoding.decode(authorityKeyIdentifierExtension,AuthorityKeyIdentifier.class);
			}
	    }
		// When a key identifier is present but the identifier lookup returns nothing, the list
		// stays null and the method throws below; it does not fall back to the name lookup.
		if(authorityKeyIdentifier!=null&&(ca instanceof CertificateAuthority2)){
			byte[] issuerCertificate = ((CertificateAuthority2)ca).getIssuer(((IssuedObject)toSign).getIssuer(),authorityKeyIdentifier);
			if(issuerCertificate!=null){
				issuerCertificates = new ArrayList<byte[]>(1);
				issuerCertificates.add(issuerCertificate);
			}
	    }else{
	    	issuerCertificates=ca.getIssuer(((IssuedObject)toSign).getIssuer().getName());
	    }
		if(issuerCertificates==null||issuerCertificates.size()==0) throw new Exception("无法找到该吊销列表的颁发机构证书。");
		// A failure with one candidate is printed and the next is tried. The method returns on the
		// first key that verifies, and throws only after all of them fail.
		for (byte[] issuerCertificateBytes : issuerCertificates) {
			CommonCertificate issuerCertificate = new CommonCertificate(issuerCertificateBytes);
			try {
				verify(issuerCertificate.getPublicKey());
				return;
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		throw new Exception("并非有效吊销列表，其颁发机构签名验证失败。");
	}
	/**
	 * Any failure to create a signer for the recorded algorithm becomes
	 * `NoSuchAlgorithmException`. Any failure during initialisation, update or verify becomes
	 * `SignatureException`.
	 */
	public void verify(PublicKey key) throws NoSuchAlgorithmException, SignatureException{
		ISignature signer;
		try {
			signer = ICryptoProvider.getInstance("default").createSigner(signatureAlgorithm.getAlgorithm());
		} catch (Exception e){
			throw new NoSuchAlgorithmException("不支持的算法类型："+signatureAlgorithm.getAlgorithm(),e);
		}
		try {
		signer.initVerify(key.getEncoded());
		signer.update(DerEncoding.encode(toSign));
		signer.verify(signatureValue);
		} catch (Exception ex) {
			throw new SignatureException("Signature verify failed.",ex);
		}
	}
}
