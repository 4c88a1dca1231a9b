/*
 * Stand-in for gmhelper's SM2PfxMaker (ZZMarquis/gmhelper, not served by any package registry):
 * builds a PKCS#12 of an SM2 key and its certificate with BouncyCastle.
 */
package gmhelper.cert;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class SM2PfxMaker {
	/**
	 * @return a PKCS#12 with the certificate and the key (both 3DES-protected with the password) and a MAC
	 */
	public PKCS12PfxPdu makePfx(PrivateKey privateKey, PublicKey publicKey, X509Certificate certificate, String password)
			throws Exception {
		char[] pw = password.toCharArray();
		OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
				.setProvider("BC").build(pw);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		PKCS12SafeBagBuilder certBag = new JcaPKCS12SafeBagBuilder(certificate);
		certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, utils.createSubjectKeyIdentifier(publicKey));
		PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(privateKey, encryptor);
		keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, utils.createSubjectKeyIdentifier(publicKey));
		PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
		builder.addEncryptedData(encryptor, new PKCS12SafeBag[] { certBag.build() });
		builder.addData(keyBag.build());
		return builder.build(new JcePKCS12MacCalculatorBuilder(), pw);
	}
}
