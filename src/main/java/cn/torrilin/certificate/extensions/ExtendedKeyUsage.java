/*
 * Wraps the extended key usage extension as a list of purpose OIDs, which are either built from an
 * array or decoded from an encoded value.
 */
package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;
import cn.torrilin.data.ObjectIdentifier;

import java.util.Arrays;
import java.util.List;

/**
 * Extended key usage extension (2.5.29.37): a SEQUENCE OF key purpose identifiers.
 */
public class ExtendedKeyUsage extends ExtensionT<List<ObjectIdentifier>> {
	/**
	 * The client authentication and email protection purposes from RFC 5280, given as fixed arcs.
	 */
	public static final ObjectIdentifier EXT_USAGE_CLIENT_AUTH = ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 2 });
	public static final ObjectIdentifier EXT_USAGE_EMAIL_PROTECTION = ObjectIdentifier.newInternal(new int[] { 1, 3, 6, 1, 5, 5, 7, 3, 4 });

	/**
	 * Purposes keep the order of the array when encoded.
	 */
	public ExtendedKeyUsage(ObjectIdentifier[] usages) throws Exception {
		super(Extension.OID_EXT_KEY_USAGE, Arrays.asList(usages));
	}

	/**
	 * Decodes an existing extension value rather than building one.
	 */
	public ExtendedKeyUsage(byte[] value) throws Exception {
		super(value, Extension.OID_EXT_KEY_USAGE);
	}
}
