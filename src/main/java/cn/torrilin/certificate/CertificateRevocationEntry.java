/*
 * Holds one revoked-certificate row of a revocation list: the certificate's serial number, when it
 * was revoked and optional entry extensions. The annotations give the DER sequence order.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

@DerObject
public class CertificateRevocationEntry {

	@DerMember(index = 0)
	private BigInteger userCertificateSerial;

	@DerMember(index = 1)
	private Date revocationDate;

	/**
	 * Null when the entry has no extensions; both two-argument constructors leave it null.
	 */
	@DerMember(index = 2,optional=true)
	private List<Extension> crlEntryExtensions;

	public List<Extension> getCrlEntryExtensions()
	{
		return crlEntryExtensions;
	}

	public Date getRevocationDate()
	{
		return revocationDate;
	}

	public BigInteger getUserCertificateSerial()
	{
		return userCertificateSerial;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CertificateRevocationEntry [userCertificateSerial=");
		builder.append(userCertificateSerial);
		builder.append(", revocationDate=");
		builder.append(revocationDate);
		builder.append(", crlEntryExtensions=");
		builder.append(crlEntryExtensions);
		builder.append("]");
		return builder.toString();
	}

	public CertificateRevocationEntry()
	{
	}

	public CertificateRevocationEntry(Date revocationDate, BigInteger userCertificateSerial)
	{
		this.revocationDate = revocationDate;
		this.userCertificateSerial = userCertificateSerial;
	}

	public CertificateRevocationEntry(Date revocationDate, BigInteger userCertificateSerial, List<Extension> crlEntryExtensions)
	{
		this.revocationDate = revocationDate;
		this.userCertificateSerial = userCertificateSerial;
		this.crlEntryExtensions = crlEntryExtensions;
	}

	/**
	 * Accepts the serial as raw bytes, which are read as a signed two's-complement value, so a
	 * leading byte of 0x80 or higher gives a negative serial.
	 */
	public CertificateRevocationEntry(Date revocationDate, byte[] userCertificateSerial)
	{
		this.revocationDate = revocationDate;
		this.userCertificateSerial = new BigInteger(userCertificateSerial);
		this.crlEntryExtensions = null;
	}
}
