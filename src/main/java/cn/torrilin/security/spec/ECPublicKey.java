/*
 * Holds an SM2 public key as a curve point with its parameters. One constructor reads a
 * SubjectPublicKeyInfo, checks that its algorithm is SM2 and decodes the bit string as a point on
 * the "default" curve. getEncoded writes the same structure back with the sm2p256v1 curve
 * identifier and an uncompressed point.
 */
package cn.torrilin.security.spec;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.security.math.ECParameter;

import java.io.IOException;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 public key: a point on the curve of ECParameter "default".
 */
public class ECPublicKey {
	private static final ObjectIdentifier EC_PUBLIC_KEY = ObjectIdentifier.newInternal(new int[] { 1, 2, 840, 10045, 2, 1 });
	private static final ObjectIdentifier SM2P256V1 = ObjectIdentifier.newInternal(new int[] { 1, 2, 156, 10197, 1, 301 });

	private final ECPoint p;
	private final ECParameter parameter;

	/**
	 * Reads a SubjectPublicKeyInfo of an SM2 key.
	 */
	public ECPublicKey(DerValue spki) throws Exception {
		DerInputStream in = spki.toDerInputStream();
		// The first element is the AlgorithmIdentifier, whose name must be "SM2".
		CommonAlgorithmId alg = new CommonAlgorithmId(in.getDerValue());
		if (!"SM2".equals(alg.getAlgorithm())) {
			throw new Exception("Not an SM2 public key: " + alg + ".");
		}
		// The curve named in the encoding is not used, because the "default" parameters are always
		// taken.
		parameter = ECParameter.getParameter("default");
		// The bit string content, padding count removed, is the encoded point that the curve
		// decodes.
		p = parameter.getCurve().decodePoint(in.getUnalignedBitString().toByteArray());
	}

	public ECPublicKey(ECPoint p, ECParameter parameter) {
		this.p = p;
		this.parameter = parameter;
	}

	/**
	 * @return the SubjectPublicKeyInfo: id-ecPublicKey with the sm2p256v1 curve and the uncompressed point.
	 */
	public byte[] getEncoded() throws IOException {
		DerOutputStream alg = new DerOutputStream();
		alg.putOID(EC_PUBLIC_KEY);
		alg.putOID(SM2P256V1);
		DerOutputStream spki = new DerOutputStream();
		spki.write(DerValue.tag_Sequence, alg);
		// false asks for the uncompressed point, 04 followed by X and Y, stored with zero unused
		// bits.
		spki.putBitString(p.getEncoded(false));
		// The algorithm SEQUENCE and the bit string are wrapped in the outer SEQUENCE.
		return new DerOutputStream(spki).toByteArray();
	}

	public ECParameter getParameter() {
		return parameter;
	}

	public ECPoint getP() {
		return p;
	}
}
