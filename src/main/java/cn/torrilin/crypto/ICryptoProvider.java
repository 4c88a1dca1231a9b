package cn.torrilin.crypto;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * 算法提供商。建议以单态模式保存并使用其实例，而不要重复创建实例。
 */
public abstract class ICryptoProvider {
	/**
	 * A mode word combines one value from each mask: direction in the top byte, block mode in the
	 * next, parameters in the low 16 bits.
	 */
	public static final int MASK_ENC_DEC = 0xff000000;
	public static final int MASK_BLOCK = 0xff0000;
	public static final int MASK_PARAMETER = 0xffff;
	public static final int MODE_ENCRYPT = 0x00000000;
	/**
	 * Only the sign bit marks decryption, so MODE_ENCRYPT being 0 means "not decrypt".
	 */
	public static final int MODE_DECRYPT = 0x80000000;
	public static final int MODE_ECB = 0x00010000;
	/**
	 * CBC is 0, so a mode word with neither the ECB nor the MAC bit means CBC.
	 */
	public static final int MODE_CBC = 0x00000000;
	public static final int MODE_MAC = 0x00020000;
	public static final int DECRYPT_MODE = 0;
	public static final int ENVELOP_MODE = 1;
	public static final int ENCRYPT_MODE = 2;
	/**
	 * 提供商名称与类路径对应。
	 */
	private static Map<String, String> s_providers = new HashMap<String, String>();
	static {
		s_providers.put("default", "cn.torrilin.crypto.CryptoProvider");
	}
	/**
	 * 创建一个提供商对象。
	 * @param name 提供商名称
	 */
	public static ICryptoProvider getInstance(String name) throws Exception {
		// Every call builds a new instance by reflection, so the class needs a public no-argument
		// constructor.
		String cls = s_providers.get(name);
		if(cls==null) {
			// Unknown names fail here rather than returning null.
			throw new Exception("No provider exists for name "+name);
		}
		Class<?> provCls = Class.forName(cls);
		Constructor<?> constructor = provCls.getConstructor();
		Object prov = constructor.newInstance();
		return (ICryptoProvider)prov;
	}
	/**
	 * 增加一个提供商。
	 * @param name 提供商名称
	 * @param cls 提供商类(implements ICryptoProvider)
	 * @throws Exception 类不合法时抛出异常
	 */
	public static void addProvider(String name, String cls) throws Exception {
		if(name==null || cls==null) {
			throw new Exception("Null value.");
		}
		// The class must load and be a subtype now. Its no-argument constructor is only looked up
		// later, in getInstance.
		Class<?> provCls = Class.forName(cls);
		if(!ICryptoProvider.class.isAssignableFrom(provCls)) {
			throw new Exception("Not assignable for ICryptoProvider.");
		}
		// Reusing a name replaces the earlier mapping, including "default".
		s_providers.put(name, cls);
	}
	/**
	 * 创建一个哈希算法对象
	 * @param algorithm 哈希算法
	 * @return 哈希算法对象
	 * @throws Exception 不支持该算法时抛出异常
	 */
	public abstract IHash createHash(String algorithm) throws Exception;
	/**
	 * 打开一个普通证书仓库。
	 * @param password 证书仓库保护密码
	 * @return 证书仓库
	 * @throws Exception 访问失败或密码错误时抛出异常
	 */
	public abstract ICertificateStore openStore(String password) throws Exception;
	/**
	 * 打开一个证书仓库
	 * @param backup 证书仓库备份数据
	 * @param password 证书仓库保护密码
	 * @return 证书仓库
	 * @throws Exception 访问失败或密码错误时抛出异常
	 */
	public abstract ICertificateStore openStore(byte[] backup, String password) throws Exception;
	/**
	 * 创建一个签名算法对象
	 * @param algorithm 签名算法
	 * @return 签名算法对象
	 * @throws Exception 不支持该算法时抛出异常
	 */
	public abstract ISignature createSigner(String algorithm) throws Exception;
	/**
	 * 创建一个非对称加解密算法对象
	 * @param algorithm 加解密算法
	 * @return 加解密算法对象
	 * @throws Exception 不支持该算法时抛出异常
	 */
	public abstract IAsymEncryption createAsymEncryption(String algorithm) throws Exception;
	/**
	 * 创建一个对称算法对象
	 * @param algorithm 对称算法
	 * @return 对称算法对象
	 */
	public abstract IEncryption createEncryption(String algorithm) throws Exception;
	/**
	 * 取算法提供商名
	 * @return 算法提供商名
	 */
	public abstract String getName();
	/**
	 * 取算法提供商版本
	 * @return 算法提供商版本
	 */
	public abstract String getVersion();
	/**
	 * 生成随机字节序列
	 * @param result 生成的随机字节保存在此
	 * @param offset 保存位置
	 * @param nSize 长度
	 */
	public abstract void randomBytes(byte[] result, int offset, int nSize) throws Exception;
	/**
	 * 生成随机字节序列
	 * @param result 生成的随机字节保存在此
	 */
	public void randomBytes(byte[] result) throws Exception {
		// Fills the whole array; an empty array requests zero bytes.
		randomBytes(result, 0, result.length);
	}
	/**
	 * 数字签名对象
	 */
	public abstract ISignedData createDataSigner();
	/**
	 * 加解密对象
	 */
	public abstract ISecureData createEnveloper();
}
