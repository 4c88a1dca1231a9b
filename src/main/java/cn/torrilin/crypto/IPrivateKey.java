package cn.torrilin.crypto;

/**
 * 私钥，供签名与非对称加解密使用。
 */
public interface IPrivateKey {
	/**
	 * 取算法名称
	 * @return
	 */
	String getAlgorithm();
	/**
	 * 取算法提供商
	 * @return
	 */
	ICryptoProvider getProvider();
	/**
	 * 与私钥对应的公钥
	 * @return 公钥
	 */
	byte[] getPublicKey() throws Exception;
}
