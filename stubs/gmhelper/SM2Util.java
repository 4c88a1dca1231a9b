/*
 * Stand-in for the SM2Util of gmhelper (ZZMarquis/gmhelper), an outside helper library that no
 * package registry serves: only the member this code calls, on BouncyCastle.
 */
package gmhelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2Util {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * @return a new key pair on the sm2p256v1 curve
	 */
	public static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		return generator.generateKeyPair();
	}
}
