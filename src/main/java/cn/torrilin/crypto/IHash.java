package cn.torrilin.crypto;

/**
 * 哈希算法接口
 */
public interface IHash {
	/**
	 * 输入我们要计算哈希值的数据内容
	 * @param data 待计算哈希值的数据
	 */
	void update(byte[] data) throws Exception;
	/**
	 * 做哈希运算，将运算完的摘要返回，返回后算法恢复初始态。
	 * @return 哈希值
	 * @throws Exception
	 */
	byte[] doFinal() throws Exception;
	/**
	 * 复制一个相应状态的类
	 * @return
	 * @throws Exception
	 */
	IHash copy() throws Exception;
	/**
	 * 算法名称
	 * @return 算法名称
	 */
	String getAlgorithm();
}
