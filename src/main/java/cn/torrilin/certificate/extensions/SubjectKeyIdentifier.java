package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;

/**
 * Subject key identifier extension (2.5.29.14): the key identifier OCTET STRING.
 */
public class SubjectKeyIdentifier extends ExtensionT<byte[]> {
	public SubjectKeyIdentifier(byte[] value) throws Exception {
		super(value, Extension.OID_SUBJECT_KEY_IDENTIFIER);
	}

	public byte[] getKeyIdentifier() {
		return getObject();
	}
}
