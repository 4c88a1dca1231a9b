/*
 * Stand-in for the seal platform ("sealplat"), the JSON-RPC server over HTTP that BiengUserServiceImpl,
 * ParmUtil and StampMaker talk to; this code does not have it. It serves, for real and in memory:
 *   /jsonrpc.action?classParam=garretorUserInnerService  syncUserPFX, syncUserPFXByCert: the user's PKCS#12
 *       (an RSA key and a certificate it issues on first use and keeps);
 *   /jsonrpc.action?classParam=garretorSealInnerService  getSeal: the user's seals as Data50, each expired
 *       or not by the end date kept beside it (a new user's first seal ends in a year, the second ended
 *       yesterday); getGBSeal: a GM/T 0031 seal by seal code, signed by a maker key made at start, and its key index;
 *       the seal's certList names the certificate that the signing device (KeyDevice) holds under that index
 *       when the key store setting -Dcn.garretor.keystore is given, else the maker's certificate;
 *   /jsonrpc.action?classParam=garretorSDKServiceForPlat createUserAndSeal: a new PKCS#12 and the seal's XML;
 *       the user and the seal are kept, found by the user's certificate.
 * The seals carry the picture given at start, or a red ring it draws. Run it with
 * `java ... cn.garretor.plat.SealPlatformServer [port [picture.png]]`; it listens on 127.0.0.1.
 */
package cn.garretor.plat;

import cn.garretor.caservice.KeyDevice;
import cn.torrilin.seal.data.SealInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SealPlatformServer {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/** The key index that GB seals are handed out with. */
	public static final String GB_KEY_INDEX = "1";
	private static final long DAY = 86400000L;

	private static class User {
		String password;
		byte[] pfx;
		String certificate;
		List<SealInfo> seals;
		List<Date> ends = new ArrayList<Date>();
	}

	private final HttpServer server;
	private final byte[] picture;
	private final KeyPair caKeys;
	private final KeyPair makerKeys;
	private final byte[] makerCertificate;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, byte[]> gbSeals = new HashMap<String, byte[]>();

	private SealPlatformServer(int port, byte[] picture) throws Exception {
		this.picture = picture != null ? picture : drawPicture();
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		caKeys = rsa.generateKeyPair();
		KeyPairGenerator sm2 = KeyPairGenerator.getInstance("EC", "BC");
		sm2.initialize(new ECGenParameterSpec("sm2p256v1"));
		makerKeys = sm2.generateKeyPair();
		makerCertificate = certificate("CN=Seal Maker,O=Seal Platform Stand-in,C=CN", makerKeys.getPublic().getEncoded(),
				makerKeys.getPrivate(), "SM3withSM2");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/jsonrpc.action", exchange -> {
			JsonObject reply = new JsonObject();
			reply.addProperty("jsonrpc", "2.0");
			try {
				JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getAsJsonObject();
				reply.add("id", request.get("id"));
				String bean = exchange.getRequestURI().getQuery().replaceFirst("^classParam=", "");
				reply.add("result", call(bean, request.get("method").getAsString(), request.getAsJsonArray("params")));
			} catch (Exception e) {
				JsonObject error = new JsonObject();
				error.addProperty("code", -32000);
				error.addProperty("message", String.valueOf(e.getMessage()));
				reply.add("error", error);
			}
			byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	private static byte[] drawPicture() throws Exception {
		BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 80);
		g.setColor(Color.RED);
		g.drawOval(3, 3, 73, 73);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		return bos.toByteArray();
	}

	private synchronized JsonElement call(String bean, String method, JsonArray params) throws Exception {
		String key = bean + "." + method;
		if (key.equals("garretorUserInnerService.syncUserPFX")) {
			boolean object = params.get(0).isJsonObject();
			String mobile = object ? params.get(0).getAsJsonObject().get("mobile").getAsString() : params.get(0).getAsString();
			String password = object ? params.get(0).getAsJsonObject().get("password").getAsString() : params.get(1).getAsString();
			User user = user(mobile);
			if (user.pfx == null) {
				user.password = password;
				user.pfx = pfx(mobile, password, user);
			} else if (!user.password.equals(password)) {
				throw new Exception("用户名或密码错误。");
			}
			return data(Base64.getEncoder().encodeToString(user.pfx));
		} else if (key.equals("garretorUserInnerService.syncUserPFXByCert")) {
			return data(Base64.getEncoder().encodeToString(byCertificate(params.get(0).getAsString()).pfx));
		} else if (key.equals("garretorSealInnerService.getSeal")) {
			JsonObject query = params.get(0).getAsJsonObject();
			String mobile = query.has("mobile") ? query.get("mobile").getAsString() : "";
			User user = mobile.isEmpty() ? byCertificate(query.get("userCert").getAsString()) : user(mobile);
			JsonArray data50s = new JsonArray();
			JsonArray expiry = new JsonArray();
			List<SealInfo> seals = seals(user);
			for (int i = 0; i < seals.size(); i++) {
				data50s.add(Base64.getEncoder().encodeToString(seals.get(i).getData50()));
				expiry.add(user.ends.get(i).before(new Date()) ? "已到期" : "正常");
			}
			JsonObject data = new JsonObject();
			data.add("data50s", data50s);
			data.add("isExpire", expiry);
			return data(data);
		} else if (key.equals("garretorSealInnerService.getGBSeal")) {
			String code = params.get(0).getAsJsonObject().get("sealCode").getAsString();
			if (!gbSeals.containsKey(code)) {
				gbSeals.put(code, gbSeal(code));
			}
			JsonObject result = data(Base64.getEncoder().encodeToString(gbSeals.get(code)));
			result.addProperty("desc", GB_KEY_INDEX);
			return result;
		} else if (key.equals("garretorSDKServiceForPlat.createUserAndSeal")) {
			JsonObject request = params.get(0).getAsJsonObject();
			JsonObject result = new JsonObject();
			if (!request.has("title") || request.get("title").getAsString().isEmpty()) {
				result.addProperty("status", 0);
				result.addProperty("desc", "没有印章名称。");
				return result;
			}
			String name = request.has("userName") ? request.get("userName").getAsString() : "user";
			String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
			User user = new User();
			JsonObject data = new JsonObject();
			user.password = password;
			user.pfx = pfx(name, password, user);
			data.addProperty("pfxData", Base64.getEncoder().encodeToString(user.pfx));
			data.addProperty("pfxPassword", password);
			users.put(user.certificate, user);
			user.seals = new ArrayList<SealInfo>();
			user.seals.add(seal(user, request.get("title").getAsString(), 1, new Date(System.currentTimeMillis() + 365 * DAY)));
			// the platform sends its dates to the second
			data.addProperty("sealInfo", user.seals.get(0).getXML()
					.replaceAll("(\\d\\d:\\d\\d:\\d\\d)\\.\\d{3}<", "$1<"));
			result.addProperty("status", 1);
			result.addProperty("desc", "");
			result.add("data", data);
			return result;
		}
		throw new Exception("Method not found: " + key);
	}

	private static JsonObject data(Object data) {
		JsonObject result = new JsonObject();
		result.addProperty("status", 1);
		if (data instanceof JsonElement) {
			result.add("data", (JsonElement) data);
		} else {
			result.addProperty("data", (String) data);
		}
		return result;
	}

	private User user(String mobile) {
		return users.computeIfAbsent(mobile, m -> new User());
	}

	private User byCertificate(String certificate) throws Exception {
		String wanted = certificate.replaceAll("\\s", "");
		for (User user : users.values()) {
			if (wanted.equals(user.certificate)) {
				return user;
			}
		}
		throw new Exception("证书没有登记。");
	}

	private List<SealInfo> seals(User user) throws Exception {
		if (user.seals == null) {
			user.seals = new ArrayList<SealInfo>();
			user.seals.add(seal(user, "公章", 1, new Date(System.currentTimeMillis() + 365 * DAY)));
			user.seals.add(seal(user, "过期章", 2, new Date(System.currentTimeMillis() - DAY)));
		}
		return user.seals;
	}

	/**
	 * A seal whose picture is stored as the Windows client sends it: B,G,R pixels and a DPI trailer;
	 * its end date is kept beside it in the user's list.
	 */
	private SealInfo seal(User user, String title, int id, Date end) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		int w = image.getWidth(), h = image.getHeight();
		SealInfo seal = new SealInfo();
		seal.getPictureObject().setSealPicture(picture);
		byte[] rgb = Arrays.copyOf(seal.getPictureObject().getPixelsRGB(), w * h * 3 + 4);
		rgb[w * h * 3] = 96;
		rgb[w * h * 3 + 2] = 96;
		seal.setTitle(title);
		seal.setSealId(id);
		seal.setSealSerialNumber("SP-" + id);
		seal.setCreateTime(new Date(System.currentTimeMillis() / 1000 * 1000));
		seal.setInitDate(seal.getCreateTime());
		seal.setCertificate(user.certificate);
		seal.setServerCertHash("sealplat");
		seal.setServerIP("localhost");
		seal.setWatermarkID(-1);
		seal.getPictureObject().setPixWidth(w);
		seal.getPictureObject().setPixHeight(h);
		seal.getPictureObject().setPixelsRGB(rgb);
		user.ends.add(end);
		return seal;
	}

	private byte[] certificate(String subject, byte[] spki, java.security.PrivateKey issuerKey, String algorithm) throws Exception {
		Date now = new Date();
		return new X509v3CertificateBuilder(new X500Name("CN=Seal Platform Stand-in CA,C=CN"),
				new BigInteger(64, new SecureRandom()), new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY),
				new X500Name(subject), SubjectPublicKeyInfo.getInstance(spki))
				.build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(issuerKey)).getEncoded();
	}

	/** A PKCS#12 with a new RSA key and a certificate for it; the user keeps the certificate. */
	private byte[] pfx(String name, String password, User user) throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair keys = rsa.generateKeyPair();
		byte[] cert = certificate("CN=" + name + ",C=CN", keys.getPublic().getEncoded(), caKeys.getPrivate(), "SHA1withRSA");
		user.certificate = Base64.getEncoder().encodeToString(cert);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("user", keys.getPrivate(), password.toCharArray(), new Certificate[] {
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)) });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ks.store(bos, password.toCharArray());
		return bos.toByteArray();
	}

	/** A GM/T 0031 seal signed by the maker over { SES_SealInfo, maker certificate, signature algorithm }. */
	private byte[] gbSeal(String code) throws Exception {
		Date now = new Date();
		byte[] signer = System.getProperty("cn.garretor.keystore") == null ? makerCertificate
				: KeyDevice.getEntry(GB_KEY_INDEX).getCertificate().getEncoded();
		DERSequence info = new DERSequence(new ASN1Encodable[] {
				new DERSequence(new ASN1Encodable[] { new DERIA5String("ES"), new ASN1Integer(1), new DERIA5String("sealplat") }),
				new DERIA5String(code),
				new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new DERUTF8String("公章 " + code),
						new DERSequence(new DEROctetString(signer)), new ASN1UTCTime(now),
						new ASN1UTCTime(new Date(now.getTime() - DAY)), new ASN1UTCTime(new Date(now.getTime() + 365 * DAY)) }),
				new DERSequence(new ASN1Encodable[] { new DERIA5String("png"), new DEROctetString(picture), new ASN1Integer(40),
						new ASN1Integer(40) }) });
		DEROctetString cert = new DEROctetString(makerCertificate);
		Signature maker = Signature.getInstance("SM3withSM2", "BC");
		maker.initSign(makerKeys.getPrivate());
		maker.update(new DERSequence(new ASN1Encodable[] { info, cert, GMObjectIdentifiers.sm2sign_with_sm3 }).getEncoded());
		return new DERSequence(new ASN1Encodable[] { info,
				new DERSequence(new ASN1Encodable[] { cert, GMObjectIdentifiers.sm2sign_with_sm3, new DERBitString(maker.sign()) }) })
				.getEncoded();
	}

	/**
	 * @param port the port to listen on, 0 for a free one
	 * @param picture the seals' picture (PNG), or null for a drawn one
	 */
	public static SealPlatformServer start(int port, byte[] picture) throws Exception {
		return new SealPlatformServer(port, picture);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		SealPlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null);
		System.out.println("Seal platform stand-in listening at " + server.getUrl());
	}
}
