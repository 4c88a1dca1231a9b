/*
 * Stand-in for gmhelper's SM2PublicKey (ZZMarquis/gmhelper, not served by any package registry):
 * a BouncyCastle EC public key whose encoding names the sm2p256v1 curve, as BouncyCastle's already does.
 */
package gmhelper.cert;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class SM2PublicKey extends BCECPublicKey {
	private static final long serialVersionUID = 1L;

	public SM2PublicKey(String algorithm, BCECPublicKey key) {
		super(algorithm, key);
	}
}
