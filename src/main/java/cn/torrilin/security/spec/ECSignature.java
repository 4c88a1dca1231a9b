/*
 * Holds an SM2 signature as the integers r and s. It is read from, and written to, a DER SEQUENCE
 * of two INTEGERs in that order.
 */
package cn.torrilin.security.spec;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * An SM2 signature: SEQUENCE { INTEGER r, INTEGER s }.
 */
public class ECSignature {
	private final BigInteger r;
	private final BigInteger s;

	public ECSignature(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public ECSignature(byte[] der) throws IOException {
		// Bytes after the first value are ignored.
		DerValue value = new DerValue(der);
		if (value.tag != DerValue.tag_Sequence) {
			throw new IOException("Not an SM2 signature.");
		}
		DerInputStream in = value.toDerInputStream();
		// r is read before s. Any further elements in the sequence are not read.
		r = in.getBigInteger();
		s = in.getBigInteger();
	}

	public byte[] getEncoded() throws IOException {
		DerOutputStream inner = new DerOutputStream();
		inner.putInteger(r);
		inner.putInteger(s);
		// Both integers are wrapped in one SEQUENCE.
		return new DerOutputStream(inner).toByteArray();
	}

	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}
}
