package cn.torrilin.security.spec;

import cn.torrilin.security.math.ECParameter;

import java.math.BigInteger;

/**
 * An elliptic curve private key: the scalar d and its domain parameters.
 */
public class ECPrivateKey {
	private final BigInteger d;
	private final ECParameter parameter;

	public ECPrivateKey(BigInteger d, ECParameter parameter) {
		this.d = d;
		this.parameter = parameter;
	}
}
