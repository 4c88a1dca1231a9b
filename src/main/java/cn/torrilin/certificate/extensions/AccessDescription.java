/*
 * Models one entry of an access-information extension as an access method OID and a location. The
 * nested class decodes the whole extension value as a list of these entries.
 */
package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;
import cn.torrilin.certificate.GeneralName;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.util.List;

/**
 * RFC 5280 AccessDescription: accessMethod OBJECT IDENTIFIER, accessLocation GeneralName.
 */
@DerObject
public class AccessDescription {
	/**
	 * The index values fix the encoding order: method first, then location.
	 */
	@DerMember(index = 0)
	private ObjectIdentifier accessMethod;
	@DerMember(index = 1)
	private GeneralName accessLocation;

	public ObjectIdentifier getAccessMethod() {
		return accessMethod;
	}

	public GeneralName getAccessLocation() {
		return accessLocation;
	}

	/**
	 * Authority information access extension (1.3.6.1.5.5.7.1.1): a SEQUENCE OF AccessDescription.
	 */
	public static class AuthorityInfoAccessExtension extends ExtensionT<List<AccessDescription>> {
		/**
		 * The argument is the encoded extension value, decoded into a list of AccessDescription
		 * under the authority information access OID.
		 */
		public AuthorityInfoAccessExtension(byte[] value) throws Exception {
			super(value, Extension.OID_AUTHORITY_INFO_ACCESS);
		}
	}
}
