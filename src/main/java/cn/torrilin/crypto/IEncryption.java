package cn.torrilin.crypto;

/**
 * 对称加解密算法。按照情况既可以加密也可以解密。可以一次性结束加解密运算，也可以多次计算。
 */
public interface IEncryption {
	/**
	 * 初始化
	 * @param enc 加解密方式
	 * @param key 密钥
	 * @param iv 向量
	 */
	void init(int enc, byte[] key, byte[] iv) throws Exception;
	/**
	 * 初始化
	 * @param enc 加解密方式
	 * @param key 密钥
	 */
	void init(int enc, byte[] key) throws Exception;
	/**
	 * 取 IV
	 * @return IV
	 */
	byte[] getIV() throws Exception;
	/**
	 * 加解密运算，并确定是否要结束本次运算。
	 * @param isFinal true 表示要终结, false 表示本次结束后还要继续运算
	 * @param data 要加解密运算的数据
	 * @return 传入后运算结果
	 */
	byte[] update(boolean isFinal, byte[] data) throws Exception;
	/**
	 * 加解密运算，并确定是否要结束本次运算。
	 * @param isFinal true 表示要终结, false 表示本次结束后还要继续运算
	 * @param data 要加解密运算的数据
	 * @param length 要运算的数据长度
	 * @return 传入后运算结果
	 */
	byte[] update(boolean isFinal, byte[] data, int length) throws Exception;
	/**
	 * 加解密运算，并确定是否要结束本次运算。
	 * @param isFinal true 表示要终结, false 表示本次结束后还要继续运算
	 * @param data 要加解密运算的数据
	 * @param offset 起始位置
	 * @param length 要运算的数据长度
	 * @return 传入后运算结果
	 */
	byte[] update(boolean isFinal, byte[] data, int offset, int length) throws Exception;
	/**
	 * 算法名称
	 * @return 算法名称
	 */
	String getAlgorithm();
}
