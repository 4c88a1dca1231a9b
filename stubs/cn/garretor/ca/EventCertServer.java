/*
 * Stand-in for the GuoXin CA's event-certificate service, which cannot be reached from here. It
 * answers the JSON request GuoXinEventCertUtil sends (biz_body.CERT_PKCS10_REQUEST): it checks the
 * PKCS#10 signature and issues an SM2 certificate for the request's subject and key from an SM2 CA key
 * made at start. Run it with `java ... cn.garretor.ca.EventCertServer [port]` (a free port when none is
 * given); it listens on 127.0.0.1 and prints its URL.
 */
package cn.garretor.ca;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class EventCertServer {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final HttpServer server;
	private final KeyPair caKeys;
	private final X500Name caName = new X500Name("CN=Event CA Stand-in,O=GuoXin Stand-in,C=CN");
	private final byte[] caCertificate;

	private EventCertServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		caKeys = generator.generateKeyPair();
		caCertificate = issue(caName, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()),
				KeyUsage.keyCertSign | KeyUsage.cRLSign);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			JsonObject reply = new JsonObject();
			try {
				JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject body = request.getAsJsonObject("biz_body");
				PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
						Base64.getMimeDecoder().decode(body.get("CERT_PKCS10_REQUEST").getAsString()));
				if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()))) {
					throw new Exception("PKCS#10 signature invalid");
				}
				byte[] cert = issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
				reply.addProperty("code", "0");
				reply.addProperty("message", "ok");
				reply.addProperty("biz_type", request.get("biz_type").getAsString());
				reply.addProperty("cert", Base64.getEncoder().encodeToString(cert));
			} catch (Exception e) {
				reply.addProperty("code", "1");
				reply.addProperty("message", String.valueOf(e.getMessage()));
			}
			byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	private byte[] issue(X500Name subject, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo key, int usage) throws Exception {
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(64, new SecureRandom()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 365L * 86400000), subject, key);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(caKeys.getPrivate());
		return builder.build(signer).getEncoded();
	}

	/**
	 * @param port the port to listen on, 0 for a free one
	 */
	public static EventCertServer start(int port) throws Exception {
		return new EventCertServer(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public byte[] getCaCertificate() {
		return caCertificate.clone();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		EventCertServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Event certificate stand-in listening at " + server.getUrl());
	}
}
