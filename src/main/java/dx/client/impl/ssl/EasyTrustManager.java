/*
 * Implements the JDK X509TrustManager with check methods that return normally for any chain and an
 * empty accepted-issuer list.
 */
package dx.client.impl.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate; see {@link EasySslClientContextFactory}.
 */
public class EasyTrustManager implements X509TrustManager {
	public void checkClientTrusted(X509Certificate[] chain, String authType) {}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
