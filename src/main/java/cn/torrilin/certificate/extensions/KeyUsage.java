package cn.torrilin.certificate.extensions;

import cn.torrilin.certificate.Extension;
import cn.torrilin.certificate.ExtensionT;

/**
 * Key usage extension (2.5.29.15): a BIT STRING of one byte, 0x80 being digitalSignature.
 */
public class KeyUsage extends ExtensionT<byte[]> {
	public KeyUsage(byte usage) throws Exception {
		super(Extension.OID_KEY_USAGE, new byte[] { usage }, true);
	}

	public KeyUsage(byte[] value) throws Exception {
		super(value, Extension.OID_KEY_USAGE);
	}
}
