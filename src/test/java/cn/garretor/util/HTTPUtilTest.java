/*
 * Checks that each HTTP helper lets a connection failure reach the caller, and that the package's
 * trust manager refuses a server certificate it does not know.
 */
package cn.garretor.util;

import static org.junit.jupiter.api.Assertions.*;

import cn.torrilin.certificate.TestCertificates;

import com.torrilin.pdf.PdfFixtures;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class HTTPUtilTest {

	/**
	 * Binding port 0 asks the system for a free port. Closing the socket leaves nothing listening
	 * there, so every connect is refused.
	 */
	@Test
	void failuresReachTheCaller() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/";
		byte[] body = "<Request/>".getBytes();
		assertThrows(ConnectException.class, () -> HTTPUtil.sendRequest(body, url));
		assertThrows(ConnectException.class, () -> HTTPUtil.sendJsonRequest(body, url, false, null, null));
		assertThrows(ConnectException.class, () -> HTTPUtil.sendxmlRequest(body, url, false, null, null));
		assertThrows(ConnectException.class, () -> HTTPUtil.sendHttpsRequest(body, "https://127.0.0.1:" + port + "/"));
		// httpPost reports the same failure wrapped in a RuntimeException rather than as a
		// ConnectException.
		assertThrows(RuntimeException.class, () -> HTTPUtil.httpPost(url, "{}", false));
	}

	@Test
	void unknownServerCertificatesRefused() throws Exception {
		// The test set's CA certificate, presented alone as the chain, must make
		// checkServerTrusted throw CertificateException.
		X509Certificate self = (X509Certificate) PdfFixtures.x509(new TestCertificates(false).ca);
		assertThrows(CertificateException.class,
				() -> new GarretorX509TrustManager().checkServerTrusted(new X509Certificate[] { self }, "RSA"));
	}
}
