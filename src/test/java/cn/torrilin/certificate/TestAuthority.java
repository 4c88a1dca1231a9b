package cn.torrilin.certificate;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a CertificateAuthority that hands back one issuer certificate
 * and answers revocation lookups from a map.
 */
public class TestAuthority implements CertificateAuthority {
	private final byte[] issuer;
	public final Map<BigInteger, Date> revoked = new HashMap<>();

	public TestAuthority(byte[] issuer) {
		this.issuer = issuer;
	}

	/**
	 * The name is ignored. Every lookup yields the one issuer certificate.
	 */
	public List<byte[]> getIssuer(String name) {
		return List.of(issuer);
	}

	public byte[] fetchCRL(String url) {
		// No CRL bytes are ever served. Revocation comes only from the map below, and null means
		// not revoked.
		return null;
	}

	public Date getCertificateRevocationTime(String url, BigInteger serial) {
		return revoked.get(serial);
	}
}
