/*
 * Wraps a revocation list together with its signature. Its convenience constructors build the list
 * from the first certificate and first key of a certificate store, which act as the issuer, and
 * sign it through `SignedObject`.
 */
package cn.torrilin.certificate;

import cn.torrilin.crypto.ICertificateStore;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

public class SignedCertificateRevocationList extends SignedObject<CertificateRevocationList>{

	public SignedCertificateRevocationList(CertificateRevocationList toSign, CommonAlgorithmId signatureAlgorithm,
			byte[] signatureValue) {
		super(toSign, signatureAlgorithm, signatureValue);
	}
	public SignedCertificateRevocationList() {
		super();
	}
	/**
	 * The store's certificate and key at index 0 are used together, so they must belong to the
	 * same issuer for the signature to verify against that certificate.
	 */
	public SignedCertificateRevocationList(ICertificateStore root,Date nextUpdate,List<CertificateRevocationEntry> revokedCertificates,List<Extension> crlExtensions) throws Exception {
		super(new CertificateRevocationList(new CommonCertificate(root.getCertificate(0)),nextUpdate,revokedCertificates,crlExtensions),root.getKey(0));
	}
	public SignedCertificateRevocationList(ICertificateStore root,Date nextUpdate,List<CertificateRevocationEntry> revokedCertificates) throws Exception {
		// Same as above, but passes `null` for the list extensions.
		super(new CertificateRevocationList(new CommonCertificate(root.getCertificate(0)),nextUpdate,revokedCertificates,null),root.getKey(0));
	}
	/**
	 * Checks the serial number against the revocation entries only; it does not check the
	 * signature.
	 */
	public boolean verify(BigInteger serialNumber,Date operationTime) {
		return getToSign().verify(serialNumber,operationTime);
	}
}
