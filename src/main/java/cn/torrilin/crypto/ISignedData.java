package cn.torrilin.crypto;

/**
 * PKCS#7 数字签名结果，可以是签名或验签。
 */
public interface ISignedData {
	/**
	 * 设置原始数据，为验签准备。
	 * @param content 原始数据
	 */
	void init(byte[] content) throws Exception;
	/**
	 * 设置原始数据和证书，为附带证书数据的验签准备。
	 * @param content 原始数据
	 * @param cert 证书
	 */
	void init(byte[] content, byte[] cert) throws Exception;
	/**
	 * 设置原始数据和私钥，为私钥签名准备。
	 * @param content 原始数据
	 * @param prvKey 私钥
	 */
	void init(byte[] content, IPrivateKey prvKey) throws Exception;
	/**
	 * 设置原始数据、私钥和证书，为私钥添加证书签名准备。证书不能参加签名，但如证书鉴定需要用到其它有关证书。
	 * @param content 原始数据
	 * @param prvKey 私钥
	 * @param cert 证书
	 */
	void init(byte[] content, IPrivateKey prvKey, byte[] cert) throws Exception;
	/**
	 * 向签名中添加数据。此时可能需要初始化证书或私钥。
	 * @param data 添加的数据
	 */
	void update(byte[] data) throws Exception;
	/**
	 * 向签名中添加字符串。是update方法的封装，把字符串转成字节存入。
	 * @param str 字符串
	 */
	void setStringData(String str) throws Exception;
	/**
	 * 取结果中的证书数据，如果没有则返回null。
	 */
	byte[] getCertificate() throws Exception;
	/**
	 * 私钥签名。此时可能需要提前初始化原始数据和私钥。
	 * @return PKCS#7 数据
	 */
	byte[] sign() throws Exception;
	/**
	 * 验签。此时可能需要提前初始化原始数据、或原始数据和证书。
	 */
	void verify() throws Exception;
}
