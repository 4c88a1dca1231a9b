package cn.torrilin.crypto;

/**
 * 分组算法：原地处理一个分组。
 */
interface BlockCipher {
	String getAlgorithm();

	void init(boolean enc, byte[] key) throws Exception;

	int getBlockSize();

	/**
	 * 原地处理 data 中 offset 处的一个分组。
	 */
	void update(byte[] data, int offset) throws Exception;
}
