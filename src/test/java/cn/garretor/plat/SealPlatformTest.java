/*
 * Runs the user, seal, GB seal, stamp-making and image-filter services against a
 * SealPlatformServer. A new server is started before each test and stopped after it, and each
 * service is pointed at that server's URL. Replies are checked through the ParmUtil parsers, so
 * the tests cover both the request side and the parsing of the reply.
 */
package cn.garretor.plat;

import static org.junit.jupiter.api.Assertions.*;

import cn.garretor.pojo.GarretorBMPDetector;
import cn.garretor.service.impl.BiengUserServiceImpl;
import cn.garretor.util.ImageFilterUtl;
import cn.garretor.util.ParmUtil;
import cn.garretor.util.SealUtil;
import cn.torrilin.bbf.data.Base64;
import cn.torrilin.crypto.ICertificateStore;
import cn.torrilin.crypto.ISignature;
import cn.torrilin.seal.data.SealInfo;
import cn.torrilin.seal.net.StampMaker;
import cn.torrilin.seal.net.StampRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SealPlatformTest {
	private SealPlatformServer platform;
	private final BiengUserServiceImpl users = new BiengUserServiceImpl();

	@BeforeEach
	void start() throws Exception {
		platform = SealPlatformServer.start(0, null);
	}

	@AfterEach
	void stop() {
		platform.stop();
	}

	/**
	 * Opens a PKCS12 store from bytes with the given password, which also checks that the returned
	 * PFX matches that password.
	 */
	private static KeyStore open(byte[] pfx, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
		return ks;
	}

	private static String certificate(KeyStore ks) throws Exception {
		// Uses the first alias, so it expects a store with one entry.
		return Base64.encode(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
	}

	@Test
	void userCertificates() throws Exception {
		// getPFXfromPublicPlat takes no URL argument, so the platform address is given through
		// this system property before the call.
		System.setProperty("cn.garretor.sealplat.url", platform.getUrl());
		KeyStore first = open(ParmUtil.dealResPfx(users.getPFXfromPublicPlat("13800000001", "pw1")), "pw1");
		KeyStore again = open(ParmUtil.dealResPfx(users.getPFXfromPersonalPlat("13800000001", "pw1", platform.getUrl())), "pw1");
		// The public lookup, a repeated personal lookup and a lookup by certificate must all
		// return the same certificate for the same mobile number.
		assertEquals(certificate(first), certificate(again));
		KeyStore byCert = open(ParmUtil.dealResPfx(users.getPFXfromPersonalPlat(certificate(first), platform.getUrl())), "pw1");
		assertEquals(certificate(first), certificate(byCert));
		// The key entry is expected under the alias user, and its subject must contain the mobile
		// number.
		assertTrue(((X509Certificate) first.getCertificate("user")).getSubjectX500Principal().getName().contains("13800000001"));

		String refused = users.getPFXfromPersonalPlat("13800000001", "wrong", platform.getUrl());
		// A wrong password gives an error reply without a result member, and dealResPfx must
		// reject it.
		assertTrue(refused.contains("error") && !refused.contains("result"), refused);
		assertThrows(Exception.class, () -> ParmUtil.dealResPfx(refused));
	}

	@Test
	void seals() throws Exception {
		String mobile = "13800000002";
		String cert = certificate(open(ParmUtil.dealResPfx(users.getPFXfromPersonalPlat(mobile, "pw", platform.getUrl())), "pw"));
		// The four lookups, by mobile or certificate and for one seal or a list, must each parse
		// into the same two seals.
		String[] replies = { users.getSealByMobile(mobile, platform.getUrl(), false, null, null),
				users.getSealByCert(cert, platform.getUrl()), users.getSealListBymobile(mobile, platform.getUrl()),
				users.getSealListByCert(cert, platform.getUrl()) };
		for (String reply : replies) {
			List<SealInfo> seals = ParmUtil.dealResSealList(reply);
			assertEquals(2, seals.size());
			SealInfo seal = seals.get(0);
			assertEquals("公章", seal.getTitle());
			assertEquals(cert, seal.getCertificate());
			// The picture must decode as an image whose size equals the declared pixel width and
			// height. The pixel at 40,3 must be pure red.
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(seal.getPictureObject().getSealPicture()));
			assertEquals(seal.getPictureObject().getPixWidth(), png.getWidth());
			assertEquals(seal.getPictureObject().getPixHeight(), png.getHeight());
			assertEquals(0xFF0000, png.getRGB(40, 3) & 0xFFFFFF);
		}
		assertEquals("公章", ParmUtil.dealResSeal(replies[0], "公章").getTitle());
		// An empty title still selects the first seal, titled 公章.
		assertEquals("公章", ParmUtil.dealResSeal(replies[0], "").getTitle());
		// Asking for the seal titled 过期章 must fail with the over-due message.
		Exception e = assertThrows(Exception.class, () -> ParmUtil.dealResSeal(replies[0], "过期章"));
		assertEquals("this seal is over due!", e.getMessage());
		assertThrows(Exception.class, () -> ParmUtil.dealResSealList(users.getSealByCert("unknown", platform.getUrl())));
	}

	@Test
	void gbSeal() throws Exception {
		Map<String, String> seal = ParmUtil.dealGBSealList(users.getGBSealBySealCode("GB-001", platform.getUrl()));
		assertEquals(SealPlatformServer.GB_KEY_INDEX, seal.get("keyIndex"));
		// The GB seal data is Base64 DER. Once parsed, its picture width must be 40.
		assertEquals(40, SealUtil.checkAndGetSeal(Base64.decode(seal.get("data"))).getEsealInfo().getPicture().getWidth().intValueExact());
		// A second request for the same seal code must return identical data.
		assertEquals(seal.get("data"), ParmUtil.dealGBSealList(users.getGBSealBySealCode("GB-001", platform.getUrl())).get("data"));
	}

	@Test
	void stampsMadeOnTheServer() throws Exception {
		StampMaker maker = new StampMaker();
		// A server address without the http scheme must make make fail. The full URL must work.
		maker.setServerIP(platform.getUrl().substring("http://".length()));
		StampRequest request = new StampRequest();
		request.setUserName("韩梅梅");
		request.setTitle("财务专用章");
		assertThrows(Exception.class, () -> maker.make(request));
		maker.setServerIP(platform.getUrl());
		StampMaker.Stamp stamp = maker.make(request);
		assertEquals("财务专用章", stamp.getSealInfo().getTitle());
		ICertificateStore store = stamp.getStore();
		assertEquals(1, store.getCount());
		ISignature signer = store.createSigner(0);
		signer.update("data".getBytes());
		// The signer from the returned store must produce a SHA1withRSA signature that the JDK
		// verifies with the store's certificate key.
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(store.getCertificate(0))).getPublicKey());
		jdk.update("data".getBytes());
		assertTrue(jdk.verify(signer.sign()));
		assertEquals(stamp.getSealInfo().getPictureObject().getPixWidth(), 80);

		// An empty request must fail with a message starting with the stamp-making error prefix.
		Exception e = assertThrows(Exception.class, () -> maker.make(new StampRequest()));
		assertTrue(e.getMessage().startsWith("制章发生错误："), e.getMessage());
	}

	private static byte[] bmp(int size, int colour) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Index i walks the square row by row. For example, with size 3, i = 4 is pixel 1,1.
		for (int i = 0; i < size * size; i++)
			image.setRGB(i % size, i / size, colour);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "bmp", bos);
		return bos.toByteArray();
	}

	@Test
	void sealImages() throws Exception {
		byte[] bmp = bmp(227, 0xFFFFFF);
		// CheckFormat accepts BMP bytes only under a .bmp name. It rejects them when truncated to
		// 100 bytes, and rejects real PNG bytes named .bmp.
		assertTrue(ImageFilterUtl.CheckFormat(bmp, "seal.bmp"));
		assertFalse(ImageFilterUtl.CheckFormat(bmp, "seal.png"));
		assertFalse(ImageFilterUtl.CheckFormat(java.util.Arrays.copyOf(bmp, 100), "seal.bmp"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(ImageIO.read(new ByteArrayInputStream(bmp)), "png", png);
		assertFalse(ImageFilterUtl.CheckFormat(png.toByteArray(), "seal.bmp"));

		GarretorBMPDetector detector = GarretorBMPDetector.getInstance("seal.bmp", bmp);
		// detectImageSize passes the 227-pixel square and fails the 100-pixel one.
		assertTrue(ImageFilterUtl.detectImageSize(detector, ImageIO.read(new ByteArrayInputStream(bmp))));
		byte[] small = bmp(100, 0xFFFFFF);
		assertFalse(ImageFilterUtl.detectImageSize(GarretorBMPDetector.getInstance("s.bmp", small),
				ImageIO.read(new ByteArrayInputStream(small))));

		BufferedImage mixed = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		mixed.setRGB(0, 0, 0xD01010);
		mixed.setRGB(1, 0, 0x20A020);
		mixed.setRGB(2, 0, 0x808080);
		// colorFilter keeps the reddish pixel and turns the green and grey pixels white.
		BufferedImage red = ImageFilterUtl.colorFilter(mixed);
		assertEquals(0xD01010, red.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFFFFFF, red.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0xFFFFFF, red.getRGB(2, 0) & 0xFFFFFF);

		File src = File.createTempFile("seal", ".png"), dst = File.createTempFile("seal", ".bmp");
		src.deleteOnExit();
		dst.deleteOnExit();
		ImageIO.write(mixed, "png", src);
		// RegFilter must give the same result going from file to file, with the output written as
		// a non-empty image.
		ImageFilterUtl.RegFilter(src.getPath(), dst.getPath());
		BufferedImage filtered = ImageIO.read(dst);
		assertEquals(0xD01010, filtered.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFFFFFF, filtered.getRGB(1, 0) & 0xFFFFFF);
		assertTrue(Files.size(dst.toPath()) > 0);
	}
}
