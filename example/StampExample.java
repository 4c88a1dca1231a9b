import cn.garretor.pojo.StampPosition;
import cn.garretor.service.impl.BiengGMSealServiceImpl;
import cn.garretor.util.ParmUtil;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.seal.data.SealInfo;

import com.torrilin.pdf.GMStamper;
import com.torrilin.pdf.StampVerifyResult;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stamps a seal picture onto page 1 of a PDF as a GM (SM2/SM3) e-seal, then verifies it.
 * Usage: StampExample input.pdf seal.png output.pdf
 */
public class StampExample {
	public static void main(String[] args) throws Exception {
		byte[] pdf = Files.readAllBytes(Paths.get(args[0]));
		byte[] picture = Files.readAllBytes(Paths.get(args[1]));

		// 1. A key store with an SM2 key and its certificate; the key-device settings name it
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Example Signer,C=CN");
		X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
						name, keys.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry("example", keys.getPrivate(), "example".toCharArray(), new Certificate[] { cert });
		String keyStore = args[2] + ".p12";
		try (FileOutputStream out = new FileOutputStream(keyStore)) {
			ks.store(out, "example".toCharArray());
		}
		System.setProperty("cn.garretor.keystore", keyStore);
		System.setProperty("cn.garretor.keystore.password", "example");

		// 2. The seal: the picture at 120 × 120 pixels, with the certificate
		SealInfo seal = ParmUtil.makeSeal(picture, 120, 120, "13800000000", "Example Signer", Base64.encode(cert.getEncoded()));

		// 3. Stamp it 100 points from the left and top of page 1
		StampPosition position = new StampPosition();
		position.setPage(1);
		position.setLeft(100);
		position.setTop(100);
		byte[] signed = new BiengGMSealServiceImpl().pdfStampWithPostion(seal, "example", pdf, position);
		Files.write(Paths.get(args[2]), signed);

		// 4. Verify the signed PDF
		for (StampVerifyResult r : GMStamper.verify(signed, null, null)) {
			System.out.println("success=" + r.isSuccess() + " page=" + (r.getPosition().page + 1) + " title=" + r.getTitle());
		}
	}
}
