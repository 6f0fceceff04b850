/*
 * Builds one process-wide client SSL context and hands it out through a lazily created singleton.
 * The context's only trust manager is an EasyTrustManager. The private constructor builds the
 * context, getInstance triggers that constructor through the holder, and sslContext returns the
 * stored context.
 */
package dx.client.impl.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Creates a bogus {@link SSLContext}.  A client-side context created by this
 * factory accepts any certificate even if it is invalid.
 * <p>
 * You can use this in order to bypass the validation failure in testing
 * environment or using PKI such as <tt>keytool</tt>.
 * Of course, this is not recommended for production.
 */
public final class EasySslClientContextFactory {

    private final SSLContext _secureContext;

    /**
     * Returns the singleton instance of this factory.
     */
    public static EasySslClientContextFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private EasySslClientContextFactory() {
        SSLContext secureContext = null;
        try {
        	try {
        		TrustManager[] trustAllCerts = new TrustManager[]{
						new EasyTrustManager()
                    };
			    // Install the all-trusting trust manager
			    secureContext = SSLContext.getInstance("SSL");
			    // Null key managers mean the context offers no client certificate, and a null
			    // SecureRandom makes JSSE use its default source.
			    secureContext.init(null, trustAllCerts, null);
        	}
        	catch (final Exception e) {
        		throw new Error("Failed to initialize the SSLContext", e);
        	}

        }
        catch (final Exception ex) {
        	ex.printStackTrace();
        	System.exit(1);
        }
        finally{
        	_secureContext = secureContext;
        }
    }

    /**
     * Returns the client-side {@link SSLContext} created by this factory.
     */
    public SSLContext sslContext() {
        return _secureContext;
    }

    /**
     * Interface fields are implicitly public static final, so INSTANCE is built when the holder is
     * first initialized. That happens on the first getInstance call, and class initialization runs
     * it once, even when calls are concurrent.
     */
    private static interface SingletonHolder {

        EasySslClientContextFactory INSTANCE = new EasySslClientContextFactory();
    }
}
