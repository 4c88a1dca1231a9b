/*
 * Collects the subject, public key, validity window, serial number and extensions for a
 * certificate being built. It can be filled through setters or seeded from a PKCS#10 request. The
 * request constructor copies the subject and key, then decodes the request's extension attribute,
 * if there is one, and loads each extension into the map. The validity helpers take the current
 * time as the start and count forward from it.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerEncoding;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CertificateInfo {

	private CommonPublicKey publicKey;
	private X509Principal subject;
	private Date       notAfter;
	private Date       notBefore;
	private BigInteger serial;

	/**
	 * Keyed by identifier, so adding a second extension with the same OID replaces the first.
	 * Because this is a HashMap, getExtensions returns the extensions in no particular order.
	 */
	private Map<ObjectIdentifier, Extension> extensions = new HashMap<ObjectIdentifier, Extension>();

	public CertificateInfo()
	{
	}

	public CertificateInfo(CertReqPKCS10 certReq) throws Exception
	{
		subject = certReq.getSubjectName();
		publicKey = certReq.getPublicKey();
		PKCS10Attribute attr = certReq.getAttributes().getAttribute(ObjectIdentifier.getIndentifier("CertificateExtensions").toString());
		// Without an extension attribute the constructor stops here with only the subject and key
		// set; serial and both dates stay null.
		if (attr == null)
			return;
		CertificateExtensions extensions = DerEncoding.decode(attr.getAttributeValue(), CertificateExtensions.class);
		for (Extension extension : extensions) {
			this.extensions.put(extension.getExtensionId(), extension);
		}
	}

	public BigInteger getSerial()
	{
		return serial;
	}

	public void setSerial(BigInteger serial)
	{
		this.serial = serial;
	}

	public void setSerial(byte[] value)
	{
		// The bytes are read as a signed big-endian two's-complement number: {0x00, 0x80} gives
		// 128 but {0x80} gives -128, and an empty array throws NumberFormatException.
		serial = new BigInteger(value);
	}

	public CommonPublicKey getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(CommonPublicKey publicKey)
	{
		this.publicKey = publicKey;
	}

	public X509Principal getSubject()
	{
		return subject;
	}

	public void setSubject(X509Principal subject)
	{
		this.subject = subject;
	}

	public void setSubject(String subject) throws Exception
	{
		this.subject = new X509Principal(subject);
	}

	public Date getNotAfter()
	{
		return notAfter;
	}

	public void setNotAfter(Date notAfter)
	{
		this.notAfter = notAfter;
	}

	public Date getNotBefore()
	{
		return notBefore;
	}

	public void setNotBefore(Date notBefore)
	{
		this.notBefore = notBefore;
	}

	public void addCertificateExtension(Extension ext)
	{
		extensions.put(ext.getExtensionId(), ext);
	}

	public void setValidYears(int years)
	{
		Calendar calendar = Calendar.getInstance();
		this.notBefore = calendar.getTime();
		// notAfter is the same instant as notBefore shifted by whole years, so 0 years makes
		// notAfter equal to notBefore.
		calendar.add(Calendar.YEAR, years);
		this.notAfter = calendar.getTime();
	}

	public void setValidMonths(int years, int months)
	{
		Calendar calendar = Calendar.getInstance();
		this.notBefore = calendar.getTime();
		calendar.add(Calendar.YEAR, years);
		// Months are added after years and may be above 12 or negative, and Calendar carries the
		// overflow: (0, 14) from a January start ends in March of the next year.
		calendar.add(Calendar.MONTH, months);
		this.notAfter = calendar.getTime();
	}

	public Collection<Extension> getExtensions()
	{
		return this.extensions.values();
	}

	public void setPublicKey(byte[] derKey) throws Exception
	{
		publicKey = new CommonPublicKey(new DerValue(derKey));
	}

	public Extension getExtension(String oid)
	{
		// the map is keyed by ObjectIdentifier, so match on the dotted string form
		for (Extension ext : extensions.values()) {
			if (ext.getExtensionId().toString().equals(oid))
				return ext;
		}
		return null;
	}
}
