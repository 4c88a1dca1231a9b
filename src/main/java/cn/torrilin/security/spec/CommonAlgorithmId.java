/*
 * Maps between algorithm names such as SM2 or SHA1withRSA and their DER AlgorithmIdentifier. Two
 * static maps are filled once with the same name and dotted-OID pairs in both directions. The
 * DerValue constructor decodes an identifier and names it. An EC public key on the SM2 curve
 * becomes SM2, and an unknown OID keeps its dotted form as the name. The String constructor builds
 * an identifier from a known name, and encode writes the OID with the parameters held.
 */
package cn.torrilin.security.spec;

import cn.torrilin.data.DerInputStream;
import cn.torrilin.data.DerOutputStream;
import cn.torrilin.data.DerValue;
import cn.torrilin.data.ObjectIdentifier;
import cn.torrilin.data.ex.DerMember;
import cn.torrilin.data.ex.DerObject;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OID, parameters ANY OPTIONAL },
 * named as the crypto provider names its algorithms.
 */
@DerObject
public class CommonAlgorithmId {
	private static final Map<String, String> s_oids = new HashMap<String, String>();
	private static final Map<String, String> s_names = new HashMap<String, String>();
	private static final String EC_PUBLIC_KEY = "1.2.840.10045.2.1";
	private static final String SM2P256V1 = "1.2.156.10197.1.301";
	/**
	 * The DER encoding of NULL is its tag and a zero length.
	 */
	private static final byte[] NULL_PARAMETERS = { DerValue.tag_Null, 0 };

	private static void add(String name, String oid) {
		s_oids.put(name, oid);
		s_names.put(oid, name);
	}

	static {
		add("SM2", SM2P256V1);
		add("RSA", "1.2.840.113549.1.1.1");
		add("SM3", "1.2.156.10197.1.401");
		add("SHA1", "1.3.14.3.2.26");
		add("SM3withSM2", "1.2.156.10197.1.501");
		add("SHA1withRSA", "1.2.840.113549.1.1.5");
		add("ECC", EC_PUBLIC_KEY);
	}

	private ObjectIdentifier oid;
	/** The encoded parameters, or null when there are none. */
	private byte[] parameters;
	private String name;

	public CommonAlgorithmId(DerValue value) throws IOException {
		if (value.tag != DerValue.tag_Sequence) {
			throw new IOException("Not an algorithm identifier: tag " + value.tag + ".");
		}
		DerInputStream in = value.toDerInputStream();
		oid = in.getOID();
		if (in.available() > 0) {
			// The parameters are kept as raw encoded bytes, whatever their type, so that encode
			// can write them back unchanged.
			parameters = in.getDerValue().toByteArray();
		}
		name = s_names.get(oid.toString());
		// The first byte is checked to be an OID tag before the parameters are decoded. This way
		// an EC key with explicit curve parameters keeps the name ECC and does not fail.
		if (EC_PUBLIC_KEY.equals(oid.toString()) && parameters != null && parameters[0] == DerValue.tag_ObjectId
				&& SM2P256V1.equals(new DerValue(parameters).getOID().toString())) {
			name = "SM2";
		}
		if (name == null) {
			name = oid.toString();
		}
	}

	public CommonAlgorithmId(String name) throws Exception {
		String dotted = s_oids.get(name);
		if (dotted == null) {
			throw new NoSuchAlgorithmException("Unknown algorithm: " + name + ".");
		}
		this.name = name;
		oid = new ObjectIdentifier(dotted);
		// Only the RSA and SHA1 family get NULL parameters. SM2, SM3, SM3withSM2 and ECC are
		// encoded with the OID alone.
		if (name.equals("RSA") || name.equals("SHA1") || name.equals("SHA1withRSA")) {
			parameters = NULL_PARAMETERS;
		}
	}

	public String getAlgorithm() {
		return name;
	}

	/**
	 * @return the signature algorithm for a key algorithm: SM3withSM2 for SM2,
	 *         SHA1withRSA for RSA, otherwise this algorithm.
	 */
	public String getHashedAlgorithm() {
		// For example, a certificate key read as SM2 gives SM3withSM2, and one read as RSA gives
		// SHA1withRSA. Any other name, SM3 for instance, is returned as it is.
		if (name.equals("SM2")) {
			return "SM3withSM2";
		} else if (name.equals("RSA")) {
			return "SHA1withRSA";
		}
		return name;
	}

	/**
	 * Writes the identifier with the parameters it was read with.
	 */
	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream inner = new DerOutputStream();
		inner.putOID(oid);
		if (parameters != null) {
			inner.write(parameters);
		}
		out.write(DerValue.tag_Sequence, inner);
	}

	@DerMember
	public byte[] getEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		encode(out);
		return out.toByteArray();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommonAlgorithmId)) {
			return false;
		}
		CommonAlgorithmId other = (CommonAlgorithmId) obj;
		// The name is not compared. Two identifiers are equal only when their OID and their
		// parameter bytes match, and a missing parameter is not equal to an encoded NULL.
		return oid.equals(other.oid) && Arrays.equals(parameters, other.parameters);
	}

	@Override
	public int hashCode() {
		return oid.hashCode() * 31 + Arrays.hashCode(parameters);
	}

	@Override
	public String toString() {
		return name;
	}
}
