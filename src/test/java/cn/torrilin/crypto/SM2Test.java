/*
 * Cross-checks the provider's SM2 with BouncyCastle. Signatures made by either side, both
 * SM3withSM2 and raw SM2 over a precomputed digest, are verified by the other, and BouncyCastle
 * ciphertext is decrypted by the provider. The key comes from a temporary store, and its SPKI and
 * private scalar feed both sides.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.jupiter.api.Test;

class SM2Test {
	private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * BouncyCastle's signer and key parameters take the curve, generator and order as
	 * ECDomainParameters.
	 */
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
	private static final byte[] DATA = "电子印章 data".getBytes(StandardCharsets.UTF_8);

	private final ICryptoProvider provider;
	private final IPrivateKey key;
	private final byte[] spki;

	SM2Test() throws Exception {
		provider = ICryptoProvider.getInstance("default");
		// JUnit Jupiter creates a new instance for each test method by default, so each test gets
		// a fresh key.
		key = provider.openStore("temp").newKey("SM2");
		spki = key.getPublicKey();
	}

	private SM2Signer bcSigner(boolean sign) throws Exception {
		SM2Signer signer = new SM2Signer();
		// Signing needs the raw private scalar, read through PrivateKeySM2, and verifying uses the
		// public key decoded from the SPKI.
		signer.init(sign, sign ? new ParametersWithRandom(new ECPrivateKeyParameters(((PrivateKeySM2) key).getS(), DOMAIN),
				new SecureRandom()) : PublicKeyFactory.createKey(spki));
		signer.update(DATA, 0, DATA.length);
		return signer;
	}

	private ISignature verifier(String algorithm, byte[] data) throws Exception {
		ISignature v = provider.createSigner(algorithm);
		v.initVerify(spki);
		v.update(data);
		return v;
	}

	/** e = SM3(Za || M) with the default user ID, as SM2Signer computes it. */
	private byte[] digest(byte[] data) throws Exception {
		ByteArrayOutputStream za = new ByteArrayOutputStream();
		// ENTL is the bit length of the user ID: 16 bytes times 8 is 128, written as two bytes, 0
		// and 128.
		za.write(new byte[] { 0, (byte) 128 });
		za.write("1234567812345678".getBytes());
		for (BigInteger v : new BigInteger[] { X9.getCurve().getA().toBigInteger(), X9.getCurve().getB().toBigInteger(),
				X9.getG().getAffineXCoord().toBigInteger(), X9.getG().getAffineYCoord().toBigInteger() })
			za.write(X9.getCurve().fromBigInteger(v).getEncoded());
		// The last 64 bytes of the SPKI are the uncompressed point's X and Y, after its 0x04
		// prefix byte.
		za.write(spki, spki.length - 64, 64);
		IHash sm3 = provider.createHash("SM3");
		sm3.update(za.toByteArray());
		byte[] z = sm3.doFinal();
		// The same IHash is used again after doFinal, which relies on doFinal resetting it.
		sm3.update(z);
		sm3.update(data);
		return sm3.doFinal();
	}

	@Test
	void sm3WithSm2AgainstBouncyCastle() throws Exception {
		ISignature signer = provider.createSigner("SM3withSM2");
		signer.initSign(key);
		signer.update(DATA);
		byte[] sig = signer.sign();
		assertTrue(bcSigner(false).verifySignature(sig));

		verifier("SM3withSM2", DATA).verify(bcSigner(true).generateSignature());
		assertThrows(Exception.class, () -> verifier("SM3withSM2", "altered".getBytes()).verify(sig));
		// Decoding the SPKI with the library's ECPublicKey and encoding it again must keep the
		// same length.
		assertEquals(spki.length, new cn.torrilin.security.spec.ECPublicKey(new cn.torrilin.data.DerValue(spki)).getEncoded().length);

		// Encoding the private key and decoding it again must keep the same scalar and still sign
		// in a way BouncyCastle accepts.
		PrivateKeySM2 decoded = new PrivateKeySM2(((PrivateKeySM2) key).getEncoded());
		assertEquals(((PrivateKeySM2) key).getS(), decoded.getS());
		ISignature again = decoded.getProvider().createSigner("SM3withSM2");
		again.initSign(decoded);
		again.update(DATA);
		assertTrue(bcSigner(false).verifySignature(again.sign()));
	}

	@Test
	void rawSm2AgainstBouncyCastle() throws Exception {
		// The raw "SM2" signer is given e directly and does no Za hashing, so its signature
		// matches SM3withSM2 over DATA.
		byte[] e = digest(DATA);
		ISignature signer = provider.createSigner("SM2");
		signer.initSign(key);
		signer.update(e);
		byte[] sig = signer.sign();
		assertTrue(bcSigner(false).verifySignature(sig));

		verifier("SM2", e).verify(bcSigner(true).generateSignature());
		assertThrows(Exception.class, () -> verifier("SM2", digest("altered".getBytes())).verify(sig));
	}

	@Test
	void decryptsBouncyCastleCiphertext() throws Exception {
		// C1C2C3 puts the hash C3 last, so the bit flipped below falls inside C3 and decryption
		// must fail.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(spki), new SecureRandom()));
		byte[] cipher = engine.processBlock(DATA, 0, DATA.length);

		IAsymEncryption sm2 = provider.createAsymEncryption("SM2");
		sm2.setPrivateKey(key);
		sm2.setEncryptedData(cipher);
		sm2.decrypt();
		assertArrayEquals(DATA, sm2.getOriginalData());

		cipher[cipher.length - 1] ^= 1;
		sm2.setEncryptedData(cipher);
		assertThrows(Exception.class, sm2::decrypt);
		// The public point from the SPKI must lie on the curve.
		assertTrue(((ECPublicKeyParameters) PublicKeyFactory.createKey(spki)).getQ().isValid());
	}
}
