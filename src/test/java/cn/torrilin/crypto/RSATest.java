/*
 * Checks RSA interop with the JDK. A PKCS#12 file written by the JDK's KeyStore is opened by the
 * provider, the provider's SHA1withRSA signature is verified by the JDK, and a JDK signature is
 * verified by the provider.
 */
package cn.torrilin.crypto;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.TestCertificates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.Test;

class RSATest {

	@Test
	void passwordPkcs12SignsAndVerifies() throws Exception {
		TestCertificates certs = new TestCertificates(false);
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certs.user));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) gives an empty keystore that entries can be added to.
		ks.load(null, null);
		ks.setKeyEntry("user", certs.keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		ks.store(pfx, "secret".toCharArray());

		ICryptoProvider provider = ICryptoProvider.getInstance("default");
		ICertificateStore store = provider.openStore(pfx.toByteArray(), "secret");
		assertEquals(1, store.getCount());
		assertArrayEquals(certs.user, store.getCertificate(0));
		assertArrayEquals(certs.keys.getPublic().getEncoded(), store.getKey(0).getPublicKey());

		byte[] data = "to sign".getBytes();
		ISignature signer = store.createSigner(0);
		signer.update(data);
		byte[] sig = signer.sign();
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(certs.keys.getPublic());
		jdk.update(data);
		assertTrue(jdk.verify(sig));

		jdk.initSign(certs.keys.getPrivate());
		jdk.update(data);
		byte[] jdkSig = jdk.sign();
		ISignature verifier = provider.createSigner("SHA1withRSA");
		verifier.initVerify(certs.keys.getPublic().getEncoded());
		verifier.update(data);
		verifier.verify(jdkSig);
		// Once more data is fed after a successful verify, the same signature must fail.
		verifier.update("other".getBytes());
		assertThrows(Exception.class, () -> verifier.verify(jdkSig));
		// A wrong store password must be refused.
		assertThrows(Exception.class, () -> provider.openStore(pfx.toByteArray(), "wrong"));
	}
}
