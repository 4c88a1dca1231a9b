/*
 * Wraps the JDK's default X509 trust manager, so HTTPS peers are judged against the same trusted
 * certificates as an unconfigured JVM. Every check is passed straight to that delegate. The static
 * factory method builds a TLS socket factory around a fresh instance.
 */
package cn.garretor.util;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 按 JDK 默认的受信证书检查服务器证书的 X509TrustManager，供 HTTPUtil 的 HTTPS 请求使用。
 */
public class GarretorX509TrustManager implements X509TrustManager {
	private final X509TrustManager trusted;

	public GarretorX509TrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore makes the factory load the JVM's default trust
		// material rather than a custom store.
		factory.init((KeyStore) null);
		// Only the first trust manager is kept; the cast assumes it is an X509TrustManager.
		trusted = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trusted.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trusted.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trusted.getAcceptedIssuers();
	}

	public static SSLSocketFactory getSSFactory() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. Each call builds a new
		// SSLContext, so callers should reuse the returned factory.
		context.init(null, new TrustManager[] { new GarretorX509TrustManager() }, new SecureRandom());
		return context.getSocketFactory();
	}
}
