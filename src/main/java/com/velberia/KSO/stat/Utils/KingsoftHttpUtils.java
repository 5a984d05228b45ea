/*
 * Posts statistics over a single shared HTTP client. A lazily created singleton builds that client
 * in its constructor. It uses a 2 s connect and 10 s read timeout, registers http on port 80 and
 * https on port 443, and runs over a thread-safe connection manager so concurrent callers share
 * it. sentHttpPostRequest returns true only for status 200, and always releases the request
 * afterwards.
 */
package com.velberia.KSO.stat.Utils;

import com.velberia.KSO.stat.KSOStat;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class KingsoftHttpUtils {

	private static final int OK_RESPONSE = 200;
	/**
     * default connect timeout
     */
    private static final int DEFAULT_CONN_TIMEOUT = 2000;
    /**
     * default rcv timeout
     */
    private static final int DEFAULT_SO_TIMEOUT = 10000;	
	
    public static final String TAG = KSOStat.TAG; 

	private static KingsoftHttpUtils mInstance = null;
	private HttpClient mHttpClient = null;

	/**
	 * Uses the same double-checked pattern as AppDeviceInfo.getInstance, so only one client and
	 * connection pool exists.
	 */
	public static KingsoftHttpUtils getInstance() {
		if (mInstance == null) {
			synchronized (com.velberia.KSO.stat.Utils.KingsoftHttpUtils.class) {
				if (mInstance == null) {
					mInstance = new KingsoftHttpUtils();
				}
			}
		}
		return mInstance;
	}

	private KingsoftHttpUtils() {
		// sets up parameters
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT);

        SSLSocketFactory sslSocketFactory = null;
		try {
			// The inner factory needs an enclosing instance, which exists inside the constructor.
			// If building it throws, the library's default SSL factory is used instead.
			sslSocketFactory = new MySSLSocketFactory();
		} catch (Exception e) {
			LogUtil.e(TAG, "create MySSLSocketFactory error", e);
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}
	    
	    SchemeRegistry schemeRegistry = new SchemeRegistry();

	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	    mHttpClient = new DefaultHttpClient(cm, params);
	}

	public boolean sentHttpPostRequest(String url, HttpEntity httpEntity) {
		HttpPost httpPost = new HttpPost(url);
		BufferedReader in = null;
		try {
			httpPost.setEntity(httpEntity);

			HttpResponse response = mHttpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as success; 201, 204 and every other code return false.
			if (statusCode != OK_RESPONSE) {
				LogUtil.e(TAG, "send http post failed, status code: "
						+ statusCode);
				return false;
			}
			LogUtil.i(TAG, "send http post success");

		} catch (Exception e) {
			LogUtil.e(TAG, "Get a send http post exception, message:: "
					+ e.getMessage());
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (httpPost != null) {
					// The response body is never read, so aborting the request is what hands its
					// connection back to the pool, after both success and failure.
					httpPost.abort();
				}
			} catch (Exception e) {
				LogUtil.w(TAG, "close connection failed.", e);
			}
		}
		return true;
	}

	/**
	 * Allow ssl communication.
	 */
	private class MySSLSocketFactory extends SSLSocketFactory {
		private SSLContext sslContext;

		public MySSLSocketFactory() throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super((KeyStore) null);
			// Hosts are checked with the library's browser-compatible hostname verifier.
			setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Sockets come from the TLS context built above rather than from the parent factory's
			// own context.
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an already-open socket, as used when connecting through a proxy.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}

}
