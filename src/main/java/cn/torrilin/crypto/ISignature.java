package cn.torrilin.crypto;

/**
 * 数字签名。
 */
public interface ISignature {
	/**
	 * 更新签名数据
	 * @param data 要更新的字节数据
	 */
	void update(byte[] data) throws Exception;
	/**
	 * 设置签名算法为私钥签名
	 * @param key 私钥
	 * @param id 标识数据，如中文等。目前ECC签名需要此参数。建议所有实现都采用本参数
	 */
	void initSign(IPrivateKey key, byte[] id) throws Exception;
	/**
	 * 设置签名算法为私钥签名
	 * @param key 私钥
	 */
	void initSign(IPrivateKey key) throws Exception;
	/**
	 * 设置签名算法为证书验签
	 * @param certder 证书 DER
	 * @param id 标识数据，如中文等。目前ECC签名需要此参数。建议所有实现都采用本参数
	 */
	void initVerify(byte[] certder, byte[] id) throws Exception;
	/**
	 * 设置签名算法为证书验签
	 * @param certder 证书 DER
	 */
	void initVerify(byte[] certder) throws Exception;
	/**
	 * 按当前私钥做签名
	 * @return 签名数据，不同算法有不同数据格式。对 RSA 是 DER 编码的 Sequence；对 ECC 是 DER 编码的 Sequence
	 */
	byte[] sign() throws Exception;
	/**
	 * 与当前证书验签
	 * @param signed 签名数据，不同算法有不同数据格式。对 RSA 是 DER 编码的 Sequence；对 ECC 是 DER 编码的 Sequence
	 */
	void verify(byte[] signed) throws Exception;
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
