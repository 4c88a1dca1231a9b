package cn.torrilin.crypto;

/**
 * 加解密数据。
 */
public interface ISecureData {
	/**
	 * 初始化密钥。
	 * @param enc 标记本次为加密还是解密
	 * @param key 密钥或保护密码
	 * @param algorithm 加解密算法
	 */
	void init(int enc, Object key, String algorithm) throws Exception;
	/**
	 * 初始化密钥。
	 * @param enc 标记本次为加密还是解密
	 * @param key 密钥或保护密码
	 */
	void init(int enc, Object key) throws Exception;
	/**
	 * 保存密钥时调用。
	 */
	void init() throws Exception;
	/**
	 * 加密/解密输入的字节流。
	 * @param isFinal 是否本次后就全部结束
	 * @param data 要加解密的字节
	 */
	byte[] update(boolean isFinal, byte[] data) throws Exception;
	/**
	 * 加密/解密输入的字节流。
	 * @param isFinal 是否本次后就全部结束
	 * @param data 要加解密的字节
	 * @param count 要运算的数据长度
	 */
	byte[] update(boolean isFinal, byte[] data, int count) throws Exception;
	/**
	 * 加密/解密输入的字节流。
	 * @param isFinal 是否本次后就全部结束
	 * @param data 要加解密的字节
	 * @param offset 数据起始位置
	 * @param count 要运算的数据长度
	 */
	byte[] update(boolean isFinal, byte[] data, int offset, int count) throws Exception;
	/**
	 * 取加密类型
	 * @return
	 */
	String getAlgorithm();
	/**
	 * 取算法提供商
	 * @return
	 */
	ICryptoProvider getProvider();
	/**
	 * 设置算法提供商
	 * @param provider 算法提供商
	 */
	void setProvider(ICryptoProvider provider);
}
