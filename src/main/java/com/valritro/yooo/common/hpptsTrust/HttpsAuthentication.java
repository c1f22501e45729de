/*
 * Builds one TLS setup at construction: the platform's default trust manager and an SSL socket
 * factory bound to it. The factory is initialised with a null keystore, so it uses the system CA
 * store. The getters return this matching pair, plus a new hostname verifier on each call.
 */
package com.valritro.yooo.common.hpptsTrust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the HTTP client: the system's trusted certificates and the default host check.
 */
public class HttpsAuthentication {

    private X509TrustManager mTrustManager;
    private SSLSocketFactory mSSLSocketFactory;

    public HttpsAuthentication() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The default factory's first trust manager is taken as the X.509 one.
            mTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{mTrustManager}, null);
            mSSLSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // The platform always has a default trust manager and TLS.
            throw new AssertionError(e);
        }
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return mSSLSocketFactory;
    }

    /**
     * The trust manager behind getSSLSocketFactory.
     */
    public X509TrustManager getX509TrustManager() {
        return mTrustManager;
    }

    public HostnameVerifier getHostnameVerifier() {
        return new TrustHostnameVerifier();
    }
}
