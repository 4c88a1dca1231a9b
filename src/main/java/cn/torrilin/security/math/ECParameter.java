package cn.torrilin.security.math;

import cn.torrilin.crypto.ICryptoProvider;
import cn.torrilin.security.spec.ECPrivateKey;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Domain Parameters for Elliptic Curve Cryptography over a prime field Fp of
 * order q. E is an elliptic curve defined over Fp. G is a base point of E with
 * order n and h is the cofactor.
 */
public class ECParameter {
	/**
	 * The base point <code>G</code> of the elliptic curve.
	 */
	private ECPoint generator;

	/**
	 * The order of the base point of the elliptic curve.
	 */
	private BigInteger order;

	/**
	 * The factor of the elliptic curve.
	 */
	private BigInteger factor;

	/**
	 * The curve argument is not stored; getCurve reads the curve from G, so G must lie on that
	 * curve.
	 */
	public ECParameter(ECCurve curve, ECPoint G, BigInteger n, BigInteger h) {
		this.generator = G;
		this.order = n;
		this.factor = h;
	}

	/**
	 * Returns the base point <code>G</code> of the elliptic curve.
	 * 
	 * @return the base point <code>G</code> of the elliptic curve.
	 */
	public ECPoint getGenerator() {
		return generator;
	}

	/**
	 * Returns the elliptic curve.
	 * 
	 * @return the elliptic curve.
	 */
	public ECCurve getCurve() {
		return generator.getCurve();
	}

	/**
	 * Returns the order of the base point of the elliptic curve.
	 * 
	 * @return the order of the base point of the elliptic curve.
	 */
	public BigInteger getOrder() {
		return order;
	}

	/**
	 * Returns the factor of the elliptic curve.
	 * 
	 * @return the factor of the elliptic curve.
	 */
	public BigInteger getFactor() {
		return factor;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ECParameter ))
			return false;

		ECParameter other = (ECParameter) obj;

		if (this.generator.equals(other.generator) && this.order.equals(other.order)
				&& this.factor.equals(other.factor))
			return true;

		return false;
	}

	/**
	 * This is the registry of named parameters; adding an existing name replaces its entry.
	 */
	static private Map<String, ECParameter> s_namedParameters = new HashMap<String, ECParameter>();

	static {
		// A registration failure is only printed, and getParameter then returns null for that
		// name.
		try {
			addNamedParameter(
				"test",
				"8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3", // p
				"787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498", // a
				"63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A", // b
				"8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7", // n
				"421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D", // gx
				"0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2" // gy
			);
			addNamedParameter(
					"default",
					"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", // p
					"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", // a
					"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", // b
					"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", // n
					"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", // gx
					"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" // gy
				);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 添加一个命名参数。
	 * 
	 * @param name
	 *            名称。
	 * @param p
	 *            定义Fp系统的素数 (p>0) 。
	 * @param a
	 *            椭圆曲线系数 a
	 * @param b
	 *            椭圆曲线系数 b
	 * @param n
	 *            基点的阶 n
	 * @param xG
	 *            基点坐标 xG
	 * @param yG
	 *            基点坐标 yG
	 * @throws Exception
	 *            如果曲线参数不合理。
	 */
	static public void addNamedParameter(String name, BigInteger p, BigInteger a, BigInteger b, BigInteger n,
			BigInteger xG, BigInteger yG, BigInteger factor) throws Exception {
		// Creating the point does not validate it; check does that below.
		ECCurve curve = new ECCurve.Fp(p, a, b);
		ECPoint generator = curve.createPoint(xG, yG);

		ECParameter ecps = new ECParameter(curve, generator, n, factor);
		if (!ecps.check())
			throw new Exception("不合理的曲线参数。");

		s_namedParameters.put(name, ecps);
	}

	static public void addNamedParameter(String name, BigInteger p, BigInteger a, BigInteger b, BigInteger n,
			BigInteger xG, BigInteger yG) throws Exception {
		// The cofactor defaults to 1; check never reads it.
		addNamedParameter(name, p, a, b, n, xG, yG, BigInteger.ONE);
	}

	/**
	 * 添加一个命名参数。
	 * 
	 * @param name
	 *            名称。
	 * @param p
	 *            定义Fp系统的素数 (p>0) 的十六进制字符串。
	 * @param a
	 *            椭圆曲线系数 a 的十六进制字符串
	 * @param b
	 *            椭圆曲线系数 b 的十六进制字符串
	 * @param n
	 *            基点的阶 n 的十六进制字符串
	 * @param xG
	 *            基点坐标 xG 十六进制字符串
	 * @param yG
	 *            基点坐标 yG 的十六进制字符串
	 * @throws Exception
	 *            如果曲线参数不合理。
	 */
	static public void addNamedParameter(String name, String p, String a, String b, String n, String xG, String yG)
			throws Exception {
		// Every value is parsed as hexadecimal, and a malformed string throws
		// NumberFormatException.
		addNamedParameter(name, new BigInteger(p, 16), new BigInteger(a, 16), new BigInteger(b, 16), new BigInteger(n,
				16), new BigInteger(xG, 16), new BigInteger(yG, 16));
	}

	/**
	 * 为一个命名参数赋予一个别名。
	 * 
	 * @param alias
	 *            别名。
	 * @param name
	 *            已添加的命名参数。
	 */
	static public void addNamedParameter(String alias, String name) {
		// Aliasing an unregistered name stores null under the alias.
		s_namedParameters.put(alias, s_namedParameters.get(name));
	}

	/**
	 * 获取一个命名参数。
	 * 
	 * @param name
	 *            命名参数。
	 * @return 一个ECParameter对象。
	 */
	static public ECParameter getParameter(String name) {
		return s_namedParameters.get(name);

	}

	/**
	 * This uses rejection sampling: it draws bitLen random bits and retries until 0 < k < n, which
	 * keeps k uniform.
	 */
	public BigInteger randomSeed(ICryptoProvider prov) throws Exception {
		int bitLen = order.bitLength();

		// 重复取随机数，直到 0 < k < n
		BigInteger k;
		do {
			int numBytes = (bitLen + 7) / 8;
			byte[] randomBits = new byte[numBytes];

			if (numBytes > 0) {
				prov.randomBytes(randomBits, 0, numBytes);
				// For example, bitLen 255 gives 32 bytes and 1 excess bit, so the mask 0x7F clears
				// the top bit; for bitLen 256 the mask is 0xFF.
				int excessBits = 8 * numBytes - bitLen;
				// Note: Bitwise operations below only allowed on non-negative
				// values
				randomBits[0] &= (1 << (8 - excessBits)) - 1;
			}

			k = new BigInteger(1, randomBits);
		}
		while (k.equals(BigInteger.ZERO) || k.compareTo(this.order) >= 0);

		return k;
	}

	/**
	 * 随机创建一组 ECC 密钥对。
	 * 
	 * @param prov
	 *            随机数生成器。
	 * @throws Exception
	 * 
	 */
	public ECPrivateKey generateKeyPair(ICryptoProvider prov) throws Exception {
		return new ECPrivateKey(randomSeed(prov), this);
	}

	/**
	 * Validate the elliptic curve domain parameters.
	 * 
	 * @return whether the parameters are valid or not.
	 */
	public boolean check() {
		// 检查曲线的系数
		if (!checkCurve((ECCurve.Fp) generator.getCurve()))
			return false;

		// 检查基点
		if (!generator.isValid())
			return false;

		// 检查 nG 是否为无穷远点
		if (!generator.multiply(order).isInfinity())
			return false;

		// The order must be prime.
		if (!order.isProbablePrime(32))
			return false;

		// 基点的阶至少192位
		if (order.bitLength() <= 191)
			return false;

		// n > 4√q
		ECCurve.Fp cp = (ECCurve.Fp) generator.getCurve();
		BigInteger q = cp.getQ();
		// n² > 16q is the same as n > 4√q without a square root.
		if (order.multiply(order).compareTo(q.shiftLeft(4)) <= 0)
			return false;

		{
			// 检查 q^i mod n != 1 (i = 1..30)
			BigInteger g = BigInteger.ONE;
			// This rules out curves of small embedding degree, up to 30, which are open to MOV
			// reduction.
			for (int i = 0; i < 30; i++) {
				g = g.multiply(q).mod(order);
				if (g.equals(BigInteger.ONE))
					return false;
			}
		}

		// Anomalous curves with n == q are rejected.
		if (order.equals(q))
			return false;

		return true;
	}

	/**
	 * 检查曲线：q 为素数，且 4a^3 + 27b^2 mod q 不为 0。
	 */
	private static boolean checkCurve(ECCurve.Fp curve) {
		BigInteger q = curve.getQ();
		BigInteger a = curve.getA().toBigInteger();
		BigInteger b = curve.getB().toBigInteger();
		// d = 4a³ + 27b² mod q; a nonzero d means the curve is non-singular.
		BigInteger d = a.pow(3).shiftLeft(2).add(b.pow(2).multiply(BigInteger.valueOf(27))).mod(q);
		return q.isProbablePrime(64) && d.signum() != 0;
	}

}
