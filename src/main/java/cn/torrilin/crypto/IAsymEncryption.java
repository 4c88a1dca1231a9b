package cn.torrilin.crypto;

/**
 * 使用非对称算法对数据加解密。通过给定明文与证书等实现加密，给定密文和私钥实现解密。明文数据最大长度与非对称算法类型有关。
 */
public interface IAsymEncryption {
	/**
	 * 取原始数据
	 * @return
	 */
	byte[] getOriginalData();
	/**
	 * 设置原始数据
	 * @param originalData 待加密的原始数据
	 */
	void setOriginalData(byte[] originalData) throws Exception;
	/**
	 * 取接收者证书
	 * @return
	 */
	byte[] getCertificate();
	/**
	 * 设置接收者证书
	 * @param cert 接收者证书
	 */
	void setCertificate(byte[] cert) throws Exception;
	/**
	 * 取密文数据
	 * @return
	 */
	byte[] getEncryptedData();
	/**
	 * 设置待解密数据
	 * @param encryptedData 待解密的密文数据
	 */
	void setEncryptedData(byte[] encryptedData) throws Exception;
	/**
	 * 私钥
	 * @return IPrivateKey 私钥
	 */
	IPrivateKey getPrivateKey();
	/**
	 * 设置私钥
	 * @param key
	 */
	void setPrivateKey(IPrivateKey key) throws Exception;
	/**
	 * 加密运算
	 */
	void encrypt() throws Exception;
	/**
	 * 解密运算
	 */
	void decrypt() throws Exception;
	/**
	 * 算法名称
	 * @return 算法名称
	 */
	String getAlgorithm();
	/**
	 * 算法提供商
	 * @return 算法提供商
	 */
	ICryptoProvider getProvider();
}
