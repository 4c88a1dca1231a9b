package cn.torrilin.crypto;

/**
 * 证书仓库
 */
public interface ICertificateStore {
	/**
	 * 取对象个数
	 */
	int getCount() throws Exception;
	/**
	 * 取证书 DER
	 * @param index
	 * @return 证书 DER
	 */
	byte[] getCertificate(int index) throws Exception;
	/**
	 * 取存储的对象
	 * @param index
	 * @return 对象
	 */
	IPrivateKey getKey(int index) throws Exception;
	/**
	 * 生成密钥
	 * @param algorithm 算法名称 
	 */
	IPrivateKey newKey(String algorithm) throws Exception;
	/**
	 * 备份密钥
	 * @param prvKey 密钥对象
	 * @param password 保护密码
	 */
	byte[] backup(IPrivateKey prvKey, String password) throws Exception;
	/**
	 * 恢复密钥
	 * @param password 保护密码
	 * @param backup 密钥备份结果
	 */
	IPrivateKey restore(String password, byte[] backup) throws Exception;
	/**
	 * 设置证书
	 * @param prvKey 密钥对象
	 * @param cert 证书 DER
	 */
	void setCertificate(IPrivateKey prvKey, byte[] cert) throws Exception;
	/**
	 * 取提供商
	 * @return 提供商
	 */
	ICryptoProvider getProvider() throws Exception;
	/**
	 * 备份整个证书仓库
	 * @param password 保护密码
	 */
	byte[] backupStore(String password) throws Exception;
	/**
	 * 创建一个签名算法对象
	 * @param nc 序号
	 * @return 签名算法对象
	 */
	ISignature createSigner(int nc) throws Exception;
}
