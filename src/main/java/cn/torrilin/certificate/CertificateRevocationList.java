/*
 * Models a certificate revocation list whose annotated fields map, in index order, onto a DER
 * sequence. A list can be built from the issuing certificate, which supplies the signature
 * algorithm, the issuer name and, when the certificate has one, an authority key identifier
 * extension. The X509Extension methods answer from crlExtensions. verify looks up a serial number
 * among the revoked entries.
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.math.BigInteger;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 证书吊销列表
 */
@DerObject
public class CertificateRevocationList implements X509Extension,IssuedObject
{

	@DerMember(index = 0, defaultValue = "0")
	private int vesion = 1;

	@DerMember(index = 1)
	private CommonAlgorithmId signatureAlgorithm;

	@DerMember(index = 2)
	private X509Principal issuer;

	@DerMember(index = 3)
	private Date thisUpdate;

	@DerMember(index = 4)
	private Date nextUpdate;

	@DerMember(index = 5)
	private List<CertificateRevocationEntry> revokedCertificates;

	/**
	 * Optional and wrapped in an explicit context tag [0].
	 */
	@DerMember(index = 6, optional = true, contextSpecific = DerMember.EXPLICIT | 0)
	private List<Extension> crlExtensions;

	public int getVesion()
	{
		return vesion;
	}

	public CommonAlgorithmId getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	@Override
	public X509Principal getIssuer()
	{
		return issuer;
	}

	public Date getThisUpdate()
	{
		return thisUpdate;
	}

	public Date getNextUpdate()
	{
		return nextUpdate;
	}

	public List<CertificateRevocationEntry> getRevokedCertificates()
	{
		return revokedCertificates;
	}

	public List<Extension> getCrlExtensions()
	{
		return crlExtensions;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CertificateRevocationList [vesion=");
		builder.append(vesion);
		builder.append(", signatureAlgorithm=");
		builder.append(signatureAlgorithm);
		builder.append(", issuer=");
		builder.append(issuer);
		builder.append(", thisUpdate=");
		builder.append(thisUpdate);
		builder.append(", nextUpdate=");
		builder.append(nextUpdate);
		builder.append(", revokedCertificates=");
		builder.append(revokedCertificates);
		builder.append(", crlExtensions=");
		builder.append(crlExtensions);
		builder.append("]");
		return builder.toString();
	}

	public CertificateRevocationList()
	{

	}

	public CertificateRevocationList(CommonCertificate issuer, Date nextUpdate, List<CertificateRevocationEntry> revokedCertificates, List<Extension> crlExtensions) throws Exception
	{
		// Derived from the issuer certificate's signature algorithm, rebuilt from its
		// hashed-algorithm name.
		signatureAlgorithm = new CommonAlgorithmId(issuer.getSignatureAlgorithm().getHashedAlgorithm());
		// The issuer certificate's subject DN must be an X509Principal, otherwise this cast throws
		// ClassCastException.
		this.issuer = (X509Principal) issuer.getSubjectDN();
		// thisUpdate is always the moment of construction; only nextUpdate comes from the caller.
		this.thisUpdate = new Date();
		this.nextUpdate = nextUpdate;
		this.revokedCertificates = revokedCertificates;
		this.crlExtensions = crlExtensions;
		byte[] authorityKeyIdentifier = issuer.getSubjectKeyIdentifier();
		if (authorityKeyIdentifier != null) {
			// A caller-supplied list is appended to in place, so the caller's own list gains the
			// authority key identifier extension; a new list is created only when none was given.
			if(this.crlExtensions ==null){
				this.crlExtensions = new ArrayList<Extension>();
			}
			this.crlExtensions.add(new AuthorityKeyIdentifier.AuthorityKeyIdentifierExtension(new AuthorityKeyIdentifier(authorityKeyIdentifier)));
		}
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		Set<String> ret = new HashSet<String>();
		// With no extensions both OID sets come back empty. An extension without a critical flag
		// counts as non-critical through isCritical.
		if(crlExtensions == null)
			return ret;
		for(Extension ext:crlExtensions){
			if(ext.isCritical()){
				ret.add(ext.getExtensionId().toString());
			}
		}
		return ret;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		if(crlExtensions == null)
			return null;
		for(Extension ext:crlExtensions){
			// Compares dotted OID strings and returns the stored value array of the first match;
			// null when nothing matches or there are no extensions.
			if(ext.getExtensionId().toString().equals(oid)){
				return ext.getExtensionValue();
			}
		}
		return null;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		Set<String> ret = new HashSet<String>();
		if(crlExtensions == null)
			return ret;
		for(Extension ext:crlExtensions){
			if(!ext.isCritical()){
				ret.add(ext.getExtensionId().toString());
			}
		}
		return ret;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}

	/**
	 * Scans the entries in order. For the first entry with an equal serial it returns true only if
	 * the revocation date is strictly later than operationTime: an entry revoked on day 10 gives
	 * true for day 9 and false for day 10 or later. A serial that is not listed gives true. A null
	 * entry list throws NullPointerException.
	 */
	public boolean verify(BigInteger serialNumber,Date operationTime){
		for(CertificateRevocationEntry entry:this.revokedCertificates){
			if(entry.getUserCertificateSerial().equals(serialNumber)){
				return entry.getRevocationDate().after(operationTime);
			}
		}
		return true;
	}
}
