/*
 * Represents one certificate extension: an identifier, an optional critical flag and the
 * extension's own DER encoding, mapped in that order onto a DER sequence. The constructors that
 * take no critical flag leave it null. ExtensionT builds on this class to encode or decode a typed
 * value.
 */
package cn.torrilin.certificate;

import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.io.IOException;

@DerObject
public class Extension {

	@DerMember(index = 0)
	protected ObjectIdentifier oid;      // 扩展的OID

	/**
	 * Three states: null means the flag was not given, while true and false were set explicitly;
	 * isCritical treats null as false.
	 */
	@DerMember(index = 1, optional = true)
	protected Boolean critical = null; // isCritical

	/**
	 * Holds the DER encoding of the extension content and is carried as an OCTET STRING.
	 */
	@DerMember(index = 2, tag = DerValue.tag_OctetString)
	protected byte[] value;    // DER编码后的数据

	/**
	 * Dotted identifiers in the same form that ext.getExtensionId().toString() produces, so they
	 * can be compared with it directly.
	 */
	public final static String OID_BASIC_CONSTRAINTS = "2.5.29.19";
	public final static String OID_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
	public final static String OID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
	public final static String OID_EXT_CRL_DISTRIBUTION_POINTS = "2.5.29.31";
	public final static String OID_KEY_USAGE = "2.5.29.15";
	public final static String OID_EXT_KEY_USAGE = "2.5.29.37";
	public final static String OID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

	/**
	 * 创建一个扩展
	 * 
	 * @param oid
	 *            扩展数据ID
	 * @param value
	 *            扩展数据的DER编码
	 * @throws IOException
	 */
	public Extension(String oid, byte[] value) throws IOException {
		this.oid = new ObjectIdentifier(oid);
		this.value = value;
	}

	public Extension() {
	}

	public Extension(ObjectIdentifier oid, boolean critical, byte[] value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	/**
	 * 创建一个扩展
	 * 
	 * @param oid
	 *            扩展数据ID
	 * @param value
	 *            扩展数据的DER编码
	 */
	public Extension(ObjectIdentifier oid, byte[] value) {
		this.oid = oid;
		this.value = value;
	}

	/**
	 * 创建扩展的拷贝
	 * 
	 * @param extension
	 * @throws IOException
	 */
	@Deprecated
	public Extension(cn.torrilin.certificate.CertExtensions.Extension extension) throws IOException {
		this.critical = extension.critical;
		this.oid = new ObjectIdentifier(extension.oid);
		this.value = extension.value;
	}

	/**
	 * 返回对象标识符
	 * 
	 * @return 对象标识符
	 */
	public ObjectIdentifier getExtensionId() {
		return oid;
	}

	/**
	 * 是否以关键扩展的方式包含
	 * 
	 * @return 返回一个boolean值，如果是关键扩展，则为true，如果是非关键扩展，则返回false。
	 */
	public boolean isCritical() {
		return critical == null ? false : critical.booleanValue();
	}

	/**
	 * 是否以关键扩展的方式包含
	 * @return 如果该扩展在证书中不存在，返回null；否则，返回一个boolean值，如果是关键扩展，则为true，如果是非关键扩展，则返回false。
	 */
	public Boolean getCritical() {
		return critical;
	}

	/**
	 * 返回本扩展的DER编码值
	 * 
	 * @return 本扩展的DER编码值
	 */
	public byte[] getExtensionValue() {
		// Returns the stored array itself, so changes made by a caller show up in this extension.
		return value;
	}
}
