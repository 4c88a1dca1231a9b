/*
 * Holds the parameters of a password-based encryption key (key bytes, IV, salt and iteration
 * count) and converts between them and the DER header that frames encrypted data. Two static
 * factories choose the concrete key class. generateKey works from a name the caller gives.
 * analyseEncryptedData works from the algorithm identifier at the head of a record read from a
 * stream. getEncryptionData writes the reverse form, which the untyped branch of
 * analyseEncryptedData reads back.
 */
package cn.torrilin.crypto;

import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 密钥及加密数据分析
 */
public abstract class SecureKey {
	/**
	 * None of these four is assigned in this class, and the getters copy the arrays, so each array
	 * must be non-null before its getter is called.
	 */
	protected byte[] keyData;
	protected byte[] iv;
	protected int ic;
	protected byte[] salt;
	
	/**
	 * 获取密钥数据
	 */
	public byte[] getKeyData() {
		return Arrays.copyOf(this.keyData, this.keyData.length);
	}
	
	/**
	 * 获取密钥初始值
	 */
	public byte[] getIV() {
		return Arrays.copyOf(this.iv, this.iv.length);
	}
	
	/**
	 * 获取密钥计算迭代次数
	 */
	public int getIC() {
		return ic;
	}
	
	/**
	 * 获取密钥算法OID
	 */
	public abstract ObjectIdentifier getAlgOID();
	
	/**
	 * 获取密钥算法名
	 */
	public abstract String getAlg();
	
	/**
	 * 获取密钥计算盐
	 */
	public byte[] getSalt() {
		return Arrays.copyOf(this.salt, this.salt.length);
	}
	
	/**
	 * 创建密码
	 * @param operationType 操作类型
	 * @return 密码, 实现IEncryption接口对象
	 */
	public abstract IEncryption createCipher(int operationType, ICryptoProvider provider) throws Exception;
	
	/**
	 * 创建一个密钥
	 * @param alg 算法; 为空或者pbeWithSM3AndSM4-CBC即创建SM4密钥; 为pbeWithSHAAnd3-KeyTripleDES-CBC即3DES密钥.
	 * @param key 密钥相关数据
	 * @return 密钥
	 * @throws Exception
	 */
	public static SecureKey generateKey(String alg, Object key, ICryptoProvider provider) throws Exception {
		// A null name counts as the SM4 choice, and names are compared without case, so passing no
		// algorithm yields an SM3andSM4SecureKey.
		if ((alg == null) || (alg.equalsIgnoreCase("pbeWithSM3AndSM4-CBC"))) { //SM4
			return new SM3andSM4SecureKey(key, provider);
		} else if (alg.equalsIgnoreCase("pbeWithSHAAnd3-KeyTripleDES-CBC")) { //3DES
			return new PKCS12SecureKey(key, provider);
		} else {
			throw new Exception("Unknown algorithm not supported.");
		}
	}
	
	/**
	 * 分析密文; 只分析第一个数据块; 不解密, 只分析出密钥对象.
	 * @param is 要分析的数据流
	 * @param encryptedData null表示跳过原文输出; [0]为原数据
	 * @return 加密数据结构分析出使用的密钥, null为数据已结束.
	 */
	public static SecureKey analyseEncryptedData(InputStream is, Object key, ICryptoProvider provider, byte[][] encryptedData) throws Exception {
		DerValue total = null;
		try {
			total = new DerValue(is);
		}catch (IOException ex) {
			// DerValue reports running out of input before a new record as an IOException with
			// this message. That case is treated as the normal end and returns null; any other
			// read error is wrapped as a format error.
			if ("End of stream reached.".equals(ex.getMessage())) {
				return null;
			} else {
				throw new Exception("Invalid encrypted data format.", ex);
			}
		}
		if (total.tag != DerValue.tag_Sequence) {
			throw new Exception("Invalid encrypted data tag.");
		}
		
		// An optional OID may come first in the outer sequence. When it is present, the content is
		// later taken as the contents of the following element rather than as an octet string.
		boolean typed = false;
		DerValue alg = total.data.getDerValue();
		if (alg.tag == DerValue.tag_ObjectId) {
			typed = true;
			alg = total.data.getDerValue();
		}
		if (alg.tag != DerValue.tag_Sequence) {
			throw new Exception("Invalid encrypted algorithm tag.");
		}
		ObjectIdentifier algOID = null;
		try {
			algOID = alg.data.getOID();
		}catch (Exception ex) {
			throw new Exception("Invalid encrypted algorithm.", ex);
		}
		String algName = ObjectIdentifier.getName(algOID);
		if (algName == null) {
			throw new Exception("Not found: encrypted algorithm " + algOID + ".");
		}
		DerValue params = null;
		try {
			params = alg.data.getDerValue();
		}catch (Exception ex) {
			throw new Exception("Invalid encrypted algorithm parameters.", ex);
		}
		if (params.tag != DerValue.tag_Sequence) {
			throw new Exception("Invalid encrypted algorithm parameters tag.");
		}
		byte[] salt = null;
		int ic = 0;
		try {
			salt = params.data.getOctetString();
		}catch (Exception ex) {
			throw new Exception("Invalid encrypted algorithm salt.", ex);
		}
		try {
			ic = params.data.getInteger();
		}catch (Exception ex) {
			throw new Exception("Invalid encrypted algorithm ic.", ex);
		}
		
		// Passing null skips reading the content. Otherwise the content bytes land in
		// encryptedData[0], so the array needs at least one slot.
		if (encryptedData != null) {
			try {
				if (typed) {
					encryptedData[0] = total.data.getDerValue().data.toByteArray();
				} else {
					encryptedData[0] = total.data.getOctetString();
				}
			}catch (Exception ex) {
				throw new Exception("Invalid encrypted data content.", ex);
			}
		}
		
		// Unlike generateKey, this also accepts the 40-bit RC2 name and passes it to
		// PKCS12SecureKey with the parsed salt and count.
		if (algName.equalsIgnoreCase("pbeWithSM3AndSM4-CBC")) {
			return new SM3andSM4SecureKey(key, provider, salt, ic);
		} else if (algName.equalsIgnoreCase("pbeWithSHAAnd3-KeyTripleDES-CBC")
				|| algName.equalsIgnoreCase("pbeWithSHAAnd40BitRC2-CBC")) {
			return new PKCS12SecureKey(algName, key, provider, salt, ic);
		} else {
			throw new Exception("Unknown algorithm not supported.");
		}
	}
	
	/**
	 * Builds SEQUENCE { SEQUENCE { OID, SEQUENCE { salt, count } }, OCTET STRING data } with no
	 * leading OID. salt must be set before the call.
	 */
	public byte[] getEncryptionData(byte[] encryptedData) throws Exception {
		DerOutputStream params = new DerOutputStream();
		params.putOctetString(salt);
		params.putInteger(ic);
		DerOutputStream alg = new DerOutputStream();
		alg.putOID(getAlgOID());
		alg.write(DerValue.tag_Sequence, params);
		
		DerOutputStream head = new DerOutputStream();
		head.write(DerValue.tag_Sequence, alg);
		head.putOctetString(encryptedData);
		DerOutputStream total = new DerOutputStream();
		total.write(DerValue.tag_Sequence, head);
		
		total.close();
		return total.toByteArray();
	}
	
	public byte[] getEncryptionHead() throws Exception {
		// Same framing with an empty octet string, giving a complete record whose content is zero
		// bytes.
		return getEncryptionData(new byte[0]);
	}
}
