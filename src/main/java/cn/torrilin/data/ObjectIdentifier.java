package cn.torrilin.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An object identifier, with a registry of the names the library uses.
 */
public class ObjectIdentifier {

	private final ASN1ObjectIdentifier oid;

	public ObjectIdentifier(String dotted) throws IOException {
		try {
			oid = new ASN1ObjectIdentifier(dotted);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid object identifier: " + dotted + ".", e);
		}
	}

	public ObjectIdentifier(int[] components) throws IOException {
		this(dotted(components));
	}

	private ObjectIdentifier(ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	/**
	 * @param encoded the whole DER encoding.
	 */
	static ObjectIdentifier decode(byte[] encoded) throws IOException {
		try {
			return new ObjectIdentifier(ASN1ObjectIdentifier.getInstance(encoded));
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid object identifier encoding.", e);
		}
	}

	private static String dotted(int[] components) {
		StringBuilder sb = new StringBuilder();
		for (int c : components) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * For identifiers known to be valid.
	 */
	public static ObjectIdentifier newInternal(int[] components) {
		try {
			return new ObjectIdentifier(components);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	byte[] getEncoded() throws IOException {
		return oid.getEncoded();
	}

	private static final Map<String, ObjectIdentifier> s_byName = new HashMap<String, ObjectIdentifier>();
	private static final Map<ObjectIdentifier, String> s_names = new HashMap<ObjectIdentifier, String>();

	private static void register(String name, String dotted) {
		try {
			ObjectIdentifier oid = new ObjectIdentifier(dotted);
			s_byName.put(name, oid);
			s_names.put(oid, name);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static {
		register("CertificateExtensions", "1.2.840.113549.1.9.14");
		register("SM2", "1.2.156.10197.1.301");
		register("pbeWithSHAAnd3-KeyTripleDES-CBC", "1.2.840.113549.1.12.1.3");
		register("pbeWithSHAAnd40BitRC2-CBC", "1.2.840.113549.1.12.1.6");
		// the product's own identifier is not known: the SM4-CBC one (GM/T 0006) stands for it
		register("pbeWithSM3AndSM4-CBC", "1.2.156.10197.1.104.2");
	}

	/**
	 * @return the identifier registered under the name, or null.
	 */
	public static ObjectIdentifier getIndentifier(String name) {
		return s_byName.get(name);
	}

	/**
	 * @return the registered name of the identifier, or null.
	 */
	public static String getName(ObjectIdentifier oid) {
		return s_names.get(oid);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) obj).oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid.getId();
	}
}
