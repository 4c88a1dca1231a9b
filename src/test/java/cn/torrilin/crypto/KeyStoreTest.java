/*
 * Tests the provider's certificate store against PKCS#12 files built with BouncyCastle, key backup
 * and restore, a temporary key store, and password envelopes. Files and stores are built and
 * opened in the tests themselves, and each key's signatures are checked by a separate verifier.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.TestCertificates;

import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.junit.jupiter.api.Test;

class KeyStoreTest {

	@Test
	void emptyPasswordPkcs12AndKeyBackup() throws Exception {
		TestCertificates sm2 = new TestCertificates(true), rsa = new TestCertificates(false);
		// Triple-DES PBE with an empty password, shared by the certificate bag and both key bags.
		OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
				.setProvider("BC").build(new char[0]);
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		// Both certificates sit in one encrypted safe, and each private key sits in its own data
		// safe as a shrouded key bag.
		pfx.addEncryptedData(encryptor, new PKCS12SafeBag[] { new PKCS12SafeBagBuilder(new X509CertificateHolder(sm2.user)).build(),
				new PKCS12SafeBagBuilder(new X509CertificateHolder(rsa.user)).build() });
		pfx.addData(new JcaPKCS12SafeBagBuilder(sm2.keys.getPrivate(), encryptor).build());
		pfx.addData(new JcaPKCS12SafeBagBuilder(rsa.keys.getPrivate(), encryptor).build());
		// The MAC also uses an empty password, which matches the "" passed to openStore.
		byte[] der = pfx.build(new JcePKCS12MacCalculatorBuilder(), new char[0]).getEncoded("DER");

		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		ICertificateStore store = provider.openStore(der, "");
		// Certificates and keys are matched by index in the order they were added: SM2 at 0 and
		// RSA at 1.
		assertEquals(2, store.getCount());
		assertArrayEquals(sm2.user, store.getCertificate(0));
		assertArrayEquals(sm2.keys.getPublic().getEncoded(), store.getKey(0).getPublicKey());
		assertArrayEquals(rsa.user, store.getCertificate(1));
		assertEquals("RSA", store.getKey(1).getAlgorithm());

		for (int i = 0; i < 2; i++) {
			IPrivateKey key = store.getKey(i);
			// backup wraps the key under "pwd" and restore unwraps it; matching public keys show
			// it is the same key.
			IPrivateKey restored = store.restore("pwd", store.backup(key, "pwd"));
			assertArrayEquals(key.getPublicKey(), restored.getPublicKey());
			ISignature signer = store.createSigner(i);
			signer.update("x".getBytes());
			ISignature verifier = provider.createSigner(i == 0 ? "SM3withSM2" : "SHA1withRSA");
			verifier.initVerify(restored.getPublicKey());
			verifier.update("x".getBytes());
			// verify throws on a mismatch, so a signature from the stored key must check against
			// the restored public key.
			verifier.verify(signer.sign());
		}
		// A file cut in half must be refused.
		assertThrows(Exception.class, () -> provider.openStore(Arrays.copyOf(der, der.length / 2), ""));
	}

	@Test
	void temporaryStoreTakesItsCertificate() throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		// A "temp" store makes keys in memory; a new key has no certificate until setCertificate
		// links one to it.
		ICertificateStore store = provider.openStore("temp");
		IPrivateKey key = store.newKey("RSA");
		assertNull(store.getCertificate(0));
		TestCertificates certs = new TestCertificates(false);
		store.setCertificate(key, certs.user);
		assertArrayEquals(certs.user, store.getCertificate(0));
		// DSA keys are refused, and so is any store name other than "temp".
		assertThrows(Exception.class, () -> store.newKey("DSA"));
		assertThrows(Exception.class, () -> provider.openStore("other"));
	}

	@Test
	void passwordEnvelope() throws Exception {
		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		byte[] data = "secret contents of some length".getBytes();
		// null leaves the choice of algorithm to the enveloper. Decryption below never names an
		// algorithm, so the sealed bytes must identify it.
		for (String alg : new String[] { null, "pbeWithSM3AndSM4-CBC", "pbeWithSHAAnd3-KeyTripleDES-CBC" }) {
			ISecureData enc = provider.createEnveloper();
			enc.init(ICryptoProvider.ENCRYPT_MODE, "口令", alg);
			byte[] sealed = enc.update(true, data);

			ISecureData dec = provider.createEnveloper();
			dec.init(ICryptoProvider.DECRYPT_MODE, "口令");
			assertArrayEquals(data, dec.update(true, sealed), alg);
			// A wrong password may either throw or yield other bytes; the test accepts both
			// outcomes.
			dec.init(ICryptoProvider.DECRYPT_MODE, "wrong");
			try {
				assertFalse(Arrays.equals(data, dec.update(true, sealed)), alg);
			} catch (Exception expected) {
			}
		}
		ISecureData bad = provider.createEnveloper();
		// MD5 with DES is accepted by init, but the failure comes at update.
		bad.init(ICryptoProvider.ENCRYPT_MODE, "p", "pbeWithMD5AndDES-CBC");
		assertThrows(Exception.class, () -> bad.update(true, data));
	}
}
