/*
 * Builds one TLS SSLContext per JVM from a client key store and a trust store, both loaded from
 * files. The holder idiom delays construction until the first getInstance, so the four static
 * fields must be filled before then.
 */
package dx.client.impl.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Creates the client-side {@link SSLContext} from the key store and the trust store that
 * cli.cfg names (see CliCfg.loadConfig), which must be set before the first getInstance.
 */
public final class SslClientContextFactory {

	/**
	 * Read once, when the singleton is built. Changes after the first getInstance have no effect.
	 */
	public static String key_store_file_path;
	public static String CLIENT_KEY_PASSWORD;
	public static String trust_store_file_path;
	public static String CLIENT_TRUST_PASSWORD;

	private final SSLContext _secureContext;

	public static SslClientContextFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private SslClientContextFactory() {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key store password also unlocks the private keys. A null password throws here
			// and surfaces as the Error below.
			kmf.init(load(key_store_file_path, CLIENT_KEY_PASSWORD), CLIENT_KEY_PASSWORD.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trust_store_file_path, CLIENT_TRUST_PASSWORD));
			_secureContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the platform default.
			_secureContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			// Thrown during the holder's class initialization. After that, later getInstance calls
			// fail with NoClassDefFoundError instead of retrying.
			throw new Error("Failed to initialize the SSLContext", e);
		}
	}

	public static KeyStore load(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Uses the platform's default key store type. The stream is closed even when loading
		// fails.
		try (FileInputStream in = new FileInputStream(path)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	public SSLContext sslContext() {
		return _secureContext;
	}

	private static interface SingletonHolder {

		/**
		 * Interface fields are implicitly static and final. The JVM initializes this holder once,
		 * on first access, under its class-init lock.
		 */
		SslClientContextFactory INSTANCE = new SslClientContextFactory();
	}
}
