/*
 * Parses a DER certificate with Bouncy Castle and derives the signature algorithm, its OID and the
 * extension set once, in the constructor. Accessors rebuild keys and names from the parsed
 * structure. verify checks the validity period first, then finds issuer certificates through the
 * authority and tries each one's key on the signed part. It then asks the authority about
 * revocation for every CRL URL the certificate lists. Equality and hashing use only the encoded
 * bytes.
 */
package cn.torrilin.certificate;

import cn.torrilin.certificate.extensions.AuthorityKeyIdentifier;
import cn.torrilin.certificate.extensions.CrlDistributionPoint.CrlDistributionPointExtension;
import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerEncoding;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;
import cn.torrilin.security.spec.CommonAlgorithmId;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * An X.509 certificate (v1 or v3; SM2 or RSA), read from its DER encoding.
 */
@DerObject
public class CommonCertificate {
	private final byte[] encoded;
	private final Certificate cert;
	private final CommonAlgorithmId signatureAlgorithm;
	private final ObjectIdentifier algorithmOID;
	private final CertificateExtensions extensions;

	/**
	 * Throws CertificateException if the bytes do not parse as a certificate.
	 */
	public CommonCertificate(byte[] encoded) throws Exception {
		try {
			// Parse failures that surface as runtime exceptions are rewrapped so callers see a
			// CertificateException.
			cert = Certificate.getInstance(encoded);
		} catch (RuntimeException e) {
			throw new CertificateException("Not an X.509 certificate.", e);
		}
		// getInstance returns null for null input, so this catches a null argument.
		if (cert == null) {
			throw new CertificateException("Not an X.509 certificate.");
		}
		// Copies the input so later changes by the caller cannot alter equals or hashCode.
		this.encoded = encoded.clone();
		signatureAlgorithm = new CommonAlgorithmId(new DerValue(cert.getSignatureAlgorithm().getEncoded()));
		algorithmOID = new ObjectIdentifier(cert.getSignatureAlgorithm().getAlgorithm().getId());
		// With no extensions an empty set is used, so the extension lookups below need no null
		// check.
		extensions = cert.getTBSCertificate().getExtensions() == null ? new CertificateExtensions()
				: new CertificateExtensions(new DerInputStream(cert.getTBSCertificate().getExtensions().getEncoded()));
	}

	@DerMember
	public byte[] getEncoded() {
		// Returns a copy so callers cannot change the stored bytes.
		return encoded.clone();
	}

	public CommonPublicKey getPublicKey() throws Exception {
		return new CommonPublicKey(new DerValue(cert.getSubjectPublicKeyInfo().getEncoded()));
	}

	public Principal getIssuerDN() throws Exception {
		return new X509Principal(cert.getIssuer().getEncoded());
	}

	public Principal getSubjectDN() throws Exception {
		return new X509Principal(cert.getSubject().getEncoded());
	}

	public X500Principal getIssuerX500Principal() throws Exception {
		return new X500Principal(cert.getIssuer().getEncoded());
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber().getValue();
	}

	public CommonAlgorithmId getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * @return "SM3withSM2", "SHA1withRSA", or the dotted identifier of another algorithm.
	 */
	public String getSigAlgName() {
		return signatureAlgorithm.getAlgorithm();
	}

	public ObjectIdentifier getAlgorithmOID() {
		return algorithmOID;
	}

	/**
	 * @return the key identifier of the subject key identifier extension, or null.
	 */
	public byte[] getSubjectKeyIdentifier() throws Exception {
		byte[] value = extensions.getExtensionValue(Extension.OID_SUBJECT_KEY_IDENTIFIER);
		return value == null ? null : new DerValue(value).getOctetString();
	}

	/**
	 * @return a signature verifier initialised with this certificate's key.
	 */
	public ISignature createVerifier(ICryptoProvider provider) throws Exception {
		// Uses the caller's provider, whereas verify always uses the "default" provider.
		ISignature verifier = provider.createSigner(getSigAlgName());
		verifier.initVerify(getPublicKey().getEncoded());
		return verifier;
	}

	/**
	 * Checks that the certificate is valid at the time, signed by an issuer
	 * that the authority hands back, and not revoked at that time by the
	 * CRLs it names.
	 */
	public void verify(Date time, CertificateAuthority ca) throws Exception {
		// before and after are strict, so a time equal to the start or end date passes.
		if (time.before(cert.getStartDate().getDate())) {
			throw new CertificateNotYetValidException("Certificate not valid before " + cert.getStartDate().getDate() + ".");
		}
		if (time.after(cert.getEndDate().getDate())) {
			throw new CertificateExpiredException("Certificate expired at " + cert.getEndDate().getDate() + ".");
		}

		List<byte[]> issuers = null;
		// Looks the issuer up by key identifier only when the extension exists and the authority
		// is a CertificateAuthority2. Otherwise it looks up by issuer name, which may return
		// several candidates.
		byte[] aki = extensions.getExtensionValue(Extension.OID_AUTHORITY_KEY_IDENTIFIER);
		if (aki != null && ca instanceof CertificateAuthority2) {
			byte[] issuer = ((CertificateAuthority2) ca).getIssuer(getIssuerDN(),
					DerEncoding.decode(aki, AuthorityKeyIdentifier.class));
			if (issuer != null) {
				issuers = new ArrayList<byte[]>();
				issuers.add(issuer);
			}
		} else {
			issuers = ca.getIssuer(getIssuerDN().getName());
		}
		// A lookup that returns null or nothing ends verification.
		if (issuers == null || issuers.isEmpty()) {
			throw new CertificateException("Issuer certificate not found: " + getIssuerDN() + ".");
		}
		// Any exception from one candidate moves on to the next. The first candidate that
		// completes without an exception clears failure and stops the loop, and failure keeps the
		// last exception if none does.
		Exception failure = null;
		for (byte[] issuer : issuers) {
			try {
				ISignature verifier = ICryptoProvider.getInstance("default").createSigner(getSigAlgName());
				verifier.initVerify(new CommonCertificate(issuer).getPublicKey().getEncoded());
				verifier.update(cert.getTBSCertificate().getEncoded());
				verifier.verify(cert.getSignature().getOctets());
				failure = null;
				break;
			} catch (Exception e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw new CertificateException("Certificate signature not verified by its issuer.", failure);
		}

		// Example: with time 10:00, a revocation at 09:00 or 10:00 throws, but one at 11:00
		// passes, because only revocations not after time count.
		if (extensions.getExtensionValue(Extension.OID_EXT_CRL_DISTRIBUTION_POINTS) != null) {
			for (String url : extensions.getExtension(CrlDistributionPointExtension.class).getObject().getDistributionURLs()) {
				Date revoked = ca.getCertificateRevocationTime(url, getSerialNumber());
				if (revoked != null && !revoked.after(time)) {
					throw new CertificateException("Certificate revoked at " + revoked + ".");
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two certificates are equal only when their DER bytes match exactly, and hashCode follows
		// the same bytes.
		return obj instanceof CommonCertificate && Arrays.equals(encoded, ((CommonCertificate) obj).encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}
