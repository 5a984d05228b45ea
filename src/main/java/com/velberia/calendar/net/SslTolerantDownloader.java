/*
 * Image downloader that opens URLs itself so that HTTPS connections use an SSL socket factory
 * built once per instance. Its trust manager hands every certificate check to the platform's
 * default X509 trust manager, and its hostname verifier hands off to the default verifier. If no
 * platform trust manager is found, server and client checks throw. Plain HTTP connections skip
 * this setup and only get the inherited connect and read timeouts.
 */
package com.velberia.calendar.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTolerantDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    public SslTolerantDownloader(Context context) {
        super(context);
        // Built once per instance and reused by every connection that getStreamFromNetwork opens.
        sslSocketFactory = createSslContext().getSocketFactory();
    }

    private SSLSocketFactory sslSocketFactory;

    // Verifies host names with the platform's default verifier
    final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default verifier is fetched on each call, so a later change to the default is
            // picked up.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Initialising with a null KeyStore loads the platform's default trusted certificates. Returns
     * the first X509TrustManager found, or null if there is none or the factory fails, in which
     * case the error is only printed.
     */
    private static X509TrustManager findPlatformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected InputStream getStreamFromNetwork(String url, Object extra) throws IOException {
        URL url2 = null;
        try {
            url2 = new URL(url);
        } catch (MalformedURLException e) {
        }
        // Expects an http or https URL, since the connection is cast to HttpURLConnection to apply
        // the base class's connectTimeout and readTimeout.
        URLConnection con = url2.openConnection();
        ((HttpURLConnection) con).setConnectTimeout(connectTimeout);
        ((HttpURLConnection) con).setReadTimeout(readTimeout);
        // Only HTTPS connections get the custom factory and verifier.
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
        }
        // The connection and the read start here, and the response is wrapped in a 32768-byte
        // buffer.
        return new BufferedInputStream(con.getInputStream(), 32768);
    }

    /**
     * Forwards each check to the platform trust manager, so a chain the platform rejects throws
     * CertificateException here as well.
     */
    class TrustAllManager implements TrustManager, X509TrustManager {

        /**
         * Looked up once per instance of this class, which means once per createSslContext call.
         */
        private final X509TrustManager platformTrustManager = findPlatformTrustManager();

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // With no platform manager, no chain is ever accepted.
            if (platformTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (platformTrustManager == null) {
                // Returns an empty array rather than null when no platform manager exists.
                return new X509Certificate[0];
            }
            return platformTrustManager.getAcceptedIssuers();
        }

    }

    /**
     * Builds a context whose only trust manager is TrustAllManager, with no key managers. The
     * return inside finally hands back whatever sc holds, which is null if getInstance failed,
     * after the exception has been printed.
     */
    public SSLContext createSslContext() {
        // Create a trust manager that validates certificate chains with the platform defaults
        TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllManager()};

        // Install the trust manager
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source of randomness.
            sc.init(null, trustAllCerts, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            return sc;
        }
    }
}
