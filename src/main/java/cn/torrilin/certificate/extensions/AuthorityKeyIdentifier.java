/*
 * Models the authority key identifier extension, with all three fields optional and carried under
 * context tags 0 to 2. CommonCertificate decodes the extension into this class and passes it to a
 * CertificateAuthority2 to find the issuer.
 */
package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;
import cn.torrilin.certificate.GeneralName;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.math.BigInteger;
import java.util.List;

/**
 * RFC 5280 AuthorityKeyIdentifier.
 */
@DerObject
public class AuthorityKeyIdentifier {
	/**
	 * The tag values give the underlying OCTET STRING and INTEGER types behind context tags 0 and
	 * 2.
	 */
	@DerMember(index = 0, optional = true, contextSpecific = 0, tag = DerValue.tag_OctetString)
	private byte[] keyIdentifier;
	@DerMember(index = 1, optional = true, contextSpecific = 1)
	private List<GeneralName> authorityCertIssuer;
	@DerMember(index = 2, optional = true, contextSpecific = 2, tag = DerValue.tag_Integer)
	private BigInteger authorityCertSerialNumber;

	public AuthorityKeyIdentifier() {
	}

	/**
	 * Only field 0 is set, so an encoding from this object carries just the key identifier.
	 */
	public AuthorityKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	/**
	 * @return the key identifier, which a CertificateAuthority2 looks the issuer up by.
	 */
	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}

	/**
	 * Authority key identifier extension (2.5.29.35).
	 */
	public static class AuthorityKeyIdentifierExtension extends ExtensionT<AuthorityKeyIdentifier> {
		/**
		 * Builds the extension from an object, whereas the byte[] constructor decodes an existing
		 * extension value.
		 */
		public AuthorityKeyIdentifierExtension(AuthorityKeyIdentifier value) throws Exception {
			super(Extension.OID_AUTHORITY_KEY_IDENTIFIER, value);
		}

		public AuthorityKeyIdentifierExtension(byte[] value) throws Exception {
			super(value, Extension.OID_AUTHORITY_KEY_IDENTIFIER);
		}
	}
}
