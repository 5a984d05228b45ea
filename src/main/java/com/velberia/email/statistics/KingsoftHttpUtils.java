/*
 * Sends signed form and multipart POST requests through one shared Apache HttpClient singleton and
 * returns the response body as a string, with failures encoded as "-ERR:<code>:<message>" strings
 * instead of exceptions. The older path DES-encodes a payload, signs it with an MD5, gzips it past
 * 200 characters and usually DES-decodes the reply. The V2 paths add an app key, a millisecond
 * timestamp and a SHA-1 signature over the sorted parameters, and can add an access key derived by
 * iterated hashing. The hashing recipe for that key comes from the server and is kept in
 * AlgoPreference. When the server rejects the access key, the recipe is fetched again and the
 * request is retried once.
 */
package com.velberia.email.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.velberia.email.common.Utility;
import com.velberia.email.jni.DESUtil;
import com.velberia.mail.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KingsoftHttpUtils {

    public static final String TAG = "KingsoftHttpUtils";

    /**
     * Every failure string built by sentHttpPostRequest starts with this prefix, followed by a
     * code, a colon and a message, e.g. "-ERR:net_error:http request failed"; the is...Result
     * helpers test only this prefix.
     */
    public static final String ERROR_HEAD = "-ERR:";

    public static final String NET_ERROR = "net_error";

    public static final String NO_DATA_ERROR = "no_data";

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * The V2 loops count down from this value to 0, so 1 allows at most two attempts: the first
     * and one retry after refetching the access key recipe.
     */
    private static final int RETRY_COUNT = 1;

    /**
     * Compared against the server's "code" field, which sentHttpPostRequest copies into the error
     * string, e.g. "-ERR:100004:..." makes isAccessKeyErrorResult return true.
     */
    public static final String ACCESS_KEY_ERROR = "100004";


    /**
     * Connect timeout in milliseconds; DEFAULT_SO_TIMEOUT below is the socket read timeout, also
     * in milliseconds.
     */
    private static final int DEFAULT_CONN_TIMEOUT = 2000;

    private static final int DEFAULT_SO_TIMEOUT = 10000;

    private static final int OK_RESPONSE = 200;

    /**
     * One client serves every request of the singleton; its thread-safe connection manager lets
     * several threads call the send methods at once.
     */
    private HttpClient mHttpClient;

    private static KingsoftHttpUtils mInstance = null;

    private Context mContext;

    /**
     * Builds the client with 2000 ms connect and 10000 ms read timeouts, plain sockets on port 80
     * and the TLS factory on port 443.
     */
    private KingsoftHttpUtils(Context context) {
        this.mContext = context;
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT);
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new MySSLSocketFactory();
        } catch (Exception e) {
            LogUtils.e(TAG, "create MySSLSocketFactory error", e);
            // If the custom factory cannot be created, the library's default SSL factory is used
            // so https requests still have a scheme.
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        }
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    /**
     * Double-checked creation under the class lock; only the first caller's Context is stored, and
     * Contexts passed on later calls are ignored.
     */
    public static KingsoftHttpUtils getInstance(Context context) {
        if (mInstance == null) {
            synchronized (KingsoftHttpUtils.class) {
                if (mInstance == null) {
                    mInstance = new KingsoftHttpUtils(context);
                }

            }
        }
        return mInstance;
    }

    public void shutdown() {
    }

    /**
     * A null result counts as an error here but not as a net or access-key error in the two checks
     * below.
     */
    public static boolean isErrorResult(String resultStr) {
        return resultStr == null ? true : resultStr.startsWith(KingsoftHttpUtils.ERROR_HEAD);
    }

    public static boolean isNetErrorResult(String resultStr) {
        return resultStr == null ? false : resultStr.startsWith(KingsoftHttpUtils.ERROR_HEAD
                + KingsoftHttpUtils.NET_ERROR);
    }

    public static boolean isAccessKeyErrorResult(String resultStr) {
        return resultStr == null ? false : resultStr.startsWith(KingsoftHttpUtils.ERROR_HEAD
                + KingsoftHttpUtils.ACCESS_KEY_ERROR);
    }

    /**
     * Decrypts the response by default, so this overload suits endpoints whose successful replies
     * are DES-encoded.
     */
    public String sentHttpPostRequest(String url, HttpEntity httpEntity) {
        return sentHttpPostRequest(url, httpEntity, true);
    }

    /**
     * Only a 200 status with a non-null entity yields a body; a null entity gives no_data, any
     * other status parses the body as JSON {code, msg}, a JSON parse failure gives no_data, and
     * any other exception, such as a timeout, gives net_error.
     */
    public String sentHttpPostRequest(String url, HttpEntity httpEntity, boolean decrypt) {
        String errorCode = "";
        String errorMessage = "";
        HttpPost httpPost = new HttpPost(url);
        BufferedReader reader = null;
        String result = "";
        try {
            httpPost.setEntity(httpEntity);
            HttpResponse response = mHttpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                errorCode = KingsoftHttpUtils.NO_DATA_ERROR;
                errorMessage = "entity is null";
            } else if (statusCode == KingsoftHttpUtils.OK_RESPONSE) {
                StringBuilder results = new StringBuilder();
                // readLine drops line terminators, so a multi-line body is joined with no
                // separators before decoding.
                reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = reader.readLine();
                while (line != null) {
                    results.append(line);
                    line = reader.readLine();
                }
                if (decrypt) {
                    result = DESUtil.decode(results.toString(), null);
                } else {
                    result = results.toString();
                }
                // Returning here still runs the finally block, so the reader is closed and the
                // request aborted after a successful read too.
                return result;
            } else {
                LogUtils.e(TAG, "http status code: " + statusCode);
                String resultStr = EntityUtils.toString(entity, HTTP.UTF_8);
                JSONObject jsonObject = new JSONObject(resultStr);
                // getString throws JSONException when the field is absent, which also lands in the
                // no_data branch.
                errorCode = jsonObject.getString(PARAM_ERROR_CODE);
                errorMessage = jsonObject.getString(PARAM_ERROR_MESSAGE);
            }
        } catch (JSONException e) {
            errorCode = KingsoftHttpUtils.NO_DATA_ERROR;
            errorMessage = "server internal error";
        } catch (Exception e) {
            errorCode = KingsoftHttpUtils.NET_ERROR;
            errorMessage = "http request failed";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                // Aborting releases the connection held by this request back to the thread-safe
                // manager, whichever branch was taken.
                httpPost.abort();
            } catch (Exception e) {
                LogUtils.w(TAG, "close connection failed.", e);
            }
        }
        return KingsoftHttpUtils.ERROR_HEAD + errorCode + ":" + errorMessage;
    }

    /**
     * The raw string is DES-encoded as is and marked with urlDecode "0", since it was not
     * URL-encoded here.
     */
    public String sentHttpPostRequest(String url, String par) {
        HttpEntity httpEntity = buildHttpEntity(par, false);
        return sentHttpPostRequest(url, httpEntity);
    }

    public String sentHttpPostRequest(String url, List<NameValuePair> params) {
        return sentHttpPostRequest(url, params, true);
    }

    public String sentHttpPostRequest(String url, List<NameValuePair> params, boolean isNeedEncode) {
        HttpEntity httpEntity = null;
        if (isNeedEncode) {
            // Joins the pairs into one URL-encoded string such as "a=1&b=x%20y", which
            // buildHttpEntity then encodes and flags with urlDecode "1".
            String par = URLEncodedUtils.format(params, HTTP.UTF_8);
            httpEntity = buildHttpEntity(par, true);
        } else {
            try {
                // This branch sends the pairs as a plain form with no DES encoding or signature.
                httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return KingsoftHttpUtils.NO_DATA_ERROR;
            }
        }
        return sentHttpPostRequest(url, httpEntity);
    }

    /**
     * Files become file parts and every other value becomes a text part; the non-file values are
     * also concatenated in HashMap iteration order into the signed data field. The reply is not
     * decrypted. Returns null when params is null or empty, or when an IOException occurs.
     */
    public String upload(String url, HashMap<String, Object> params, Charset charset) {
        String resultStr = null;
        MultipartEntity entity = new MultipartEntity();
        StringBuilder sbPar = new StringBuilder();
        if (params != null && params.size() > 0) {
            Iterator<String> iterator = params.keySet().iterator();
            try {
                while (iterator.hasNext()) {
                    String name = iterator.next().toString();
                    Object value = params.get(name);
                    if (value instanceof File) {
                        entity.addPart(name, new FileBody(((File) value)));
                    } else {
                        entity.addPart(name, new StringBody(value.toString(), charset));
                        sbPar.append(value.toString());
                    }
                }
                // The sign is the MD5 of the DES output, taken before any compression, so
                // compression does not change what is signed.
                String data = DESUtil.encode(sbPar.toString());
                String sign = DESUtil.encodeMd5(data);
                sbPar.delete(0, sbPar.length());
                // Payloads over 200 characters are gzipped and flagged with "c"=1 so the server
                // knows to decompress; shorter ones carry no flag.
                if (data.length() > 200) {
                    data = GzipUtils.compress(data);
                    entity.addPart(PARAMETER_COMPRESS, new StringBody("1", charset));
                }
                entity.addPart(PARAMETER_DATA, new StringBody(data, charset));
                entity.addPart(PARAMETER_SIGN, new StringBody(sign, charset));
                resultStr = sentHttpPostRequest(url, entity, false);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return resultStr;
    }

    /**
     * Produces urlDecode, optional c, data and sign fields as a UTF-8 form. The sign is computed
     * on the uncompressed DES output. If gzip fails, the uncompressed data is sent without the "c"
     * flag. Returns null only if UTF-8 is unsupported.
     */
    private HttpEntity buildHttpEntity(String uploadData, boolean isParamEncoded) {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        String data = DESUtil.encode(uploadData);
        String md5Sign = DESUtil.encodeMd5(data);
        if (isParamEncoded) {
            requestParams.add(new BasicNameValuePair(PARAMETER_URLDECODE, "1"));
        } else {
            requestParams.add(new BasicNameValuePair(PARAMETER_URLDECODE, "0"));
        }

        if (data.length() > 200) {
            try {
                data = GzipUtils.compress(data);
                requestParams.add(new BasicNameValuePair(PARAMETER_COMPRESS, "1"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        requestParams.add(new BasicNameValuePair(PARAMETER_DATA, data));
        requestParams.add(new BasicNameValuePair(PARAMETER_SIGN, md5Sign));

        HttpEntity httpEntity = null;
        try {
            httpEntity = new UrlEncodedFormEntity(requestParams, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpEntity;
    }

    /**
     * Sends without an access key, so no retry ever happens on this overload.
     */
    public String sentHttpPostRequestV2(String url, List<NameValuePair> params) {
        return sentHttpPostRequestV2(url, params, null);
    }

    public String sentHttpPostRequestV2(String url, List<NameValuePair> params,
            String accessKeyValue) {

        for (int tryCount = RETRY_COUNT; tryCount >= 0; tryCount--) {
            // A fresh copy per attempt keeps the previous attempt's access key, time and sign out
            // of the new signature and leaves the caller's list untouched.
            List<NameValuePair> v2Params = new ArrayList<NameValuePair>();
            v2Params.addAll(params);
            String timeStamp = String.valueOf(System.currentTimeMillis());
            if (accessKeyValue != null) {
                // The access key is derived from the same timestamp that is sent, so the server
                // can recompute it.
                v2Params.add(new BasicNameValuePair(PARAM_ACCESS_KEY, makeAccessKey(accessKeyValue,
                        timeStamp)));
            }
            v2Params.add(new BasicNameValuePair(PARAM_APPKEY, APP_KEY));
            v2Params.add(new BasicNameValuePair(PARAM_TIMESTAMP, timeStamp));
            // makeSign sorts v2Params by name in place, so the form is also sent in name order;
            // the sign pair is added after hashing and is therefore not part of its own input.
            v2Params.add(new BasicNameValuePair(PARAM_SIGN, makeSign(v2Params, APP_SECRET)));

            HttpEntity httpEntity = null;
            try {
                httpEntity = new UrlEncodedFormEntity(v2Params, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "failed to build entity", e);
                return ERROR_HEAD + KingsoftHttpUtils.NO_DATA_ERROR + ":failed to build entity";
            }
            String result = sentHttpPostRequest(url, httpEntity, false);
            // A retry happens only when an access key was sent, the server answered with code
            // 100004 and an attempt remains; refetching the recipe makes the next makeAccessKey
            // read fresh preferences.
            if (accessKeyValue != null && isAccessKeyErrorResult(result) && tryCount > 0) {
                fetchAccessKeyAlgorithm();
            } else {
                return result;
            }
        }
        return null;
    }

    /**
     * Static, so it is shared by all instances; it must be set before any request that needs the
     * recipe, because fetchAccessKeyAlgorithm posts to it.
     */
    private static String fetchAccessKeyUrl = null;

    public static void setFetchAccessKeyUrl(String url) {
        fetchAccessKeyUrl = url;
    }

    private void fetchAccessKeyAlgorithm() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Posting with a null access key keeps this call from reaching makeAccessKey, which could
        // otherwise loop back into this method.
        String result = sentHttpPostRequestV2(fetchAccessKeyUrl, params, null);
        if (!isErrorResult(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String algorithm = jsonObject.getString(PARAM_ALGORITHM);
                int count = jsonObject.getInt(PARAM_COUNT);
                String offset = jsonObject.getString(PARAM_OFFSET);

                // The recipe is stored only when all three fields are usable; otherwise the stored
                // values stay as they were.
                if ((!TextUtils.isEmpty(algorithm)) && count > 0 && (!TextUtils.isEmpty(offset))) {
                    AlgoPreference preferences = AlgoPreference.getPreferences(mContext);
                    preferences.setAccessKeyAlgorithm(algorithm);
                    preferences.setAccessKeyProcessCount(count);
                    preferences.setAccessKeyOffset(offset);
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "parse access key error.", e);
            }
        }
    }

    /**
     * Starting from accessKeyValue + timeStamp, each round replaces the value with the lowercase
     * hex digest of value + offset. With count 2 this gives hex(H(hex(H(v + t + offset)) +
     * offset)).
     */
    private String makeAccessKey(String accessKeyValue, String timeStamp) {
        AlgoPreference preferences = AlgoPreference.getPreferences(mContext);
        String algorithm = preferences.getAccessKeyAlgorithm();
        int count = preferences.getAccessKeyProcessCount();
        String offset = preferences.getAccessKeyOffset();

        // A missing or invalid stored recipe triggers one synchronous fetch from the server before
        // the values are read again.
        if (TextUtils.isEmpty(algorithm) || count <= 0 || TextUtils.isEmpty(offset)) {
            fetchAccessKeyAlgorithm();
            algorithm = preferences.getAccessKeyAlgorithm();
            count = preferences.getAccessKeyProcessCount();
            offset = preferences.getAccessKeyOffset();
        }
        String res = accessKeyValue + timeStamp;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (int i = 0; i < count; i++) {
                byte[] digest = md.digest((res + offset).getBytes(HTTP.UTF_8));
                res = toHex(digest);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "make access key error.", e);
        }

        return res;
    }

    public String sendHttpPostRequestV2(String url, Map<String, Object> params) {
        return sendHttpPostRequestV2(url, params, null);
    }

    public String sendHttpPostRequestV2(String url, Map<String, Object> params,
            String accessKeyValue) {
        // TreeMaps keep keys sorted, which gives makeSign a stable order; paramAs holds text
        // fields and paramBs holds SHA-1 digests of the file fields.
        TreeMap<String, String> paramAs = new TreeMap<String, String>();
        TreeMap<String, String> paramBs = new TreeMap<String, String>();
        for (int tryCount = RETRY_COUNT; tryCount >= 0; tryCount--) {
            // Drops the previous attempt's sign so it does not feed into the new signature.
            paramAs.remove(PARAM_SIGN);
            String timeStamp = String.valueOf(System.currentTimeMillis());
            paramAs.put(PARAM_TIMESTAMP, timeStamp);
            if (accessKeyValue != null) {
                paramAs.put(PARAM_ACCESS_KEY, makeAccessKey(accessKeyValue, timeStamp));
            }
            // for the first time.
            if (tryCount == RETRY_COUNT) {
                // App key, string values and file digests are collected only on the first attempt;
                // a retry reuses them and refreshes just the time, the access key and the sign.
                // Values that are neither String, File nor File[] are neither signed nor sent.
                paramAs.put(PARAM_APPKEY, APP_KEY);
                for (String key : params.keySet()) {
                    Object object = params.get(key);
                    String sha1;
                    if (object instanceof String) {
                        paramAs.put(key, (String) object);
                    } else if (object instanceof File) {
                        // The signature covers the file's SHA-1 rather than its bytes; a failed
                        // digest ends the request with a no_data error string.
                        sha1 = Utility.digest("Sha-1", (File) object);
                        if (sha1 == null) {
                            return ERROR_HEAD + KingsoftHttpUtils.NO_DATA_ERROR
                                    + ":failed to digest file";
                        }
                        paramBs.put(key, sha1);
                    } else if (object instanceof File[]) {
                        sha1 = Utility.digest("Sha-1", (File[]) object);
                        if (sha1 == null) {
                            return ERROR_HEAD + KingsoftHttpUtils.NO_DATA_ERROR
                                    + ":failed to digest files";
                        }
                        paramBs.put(key, sha1);
                    }
                }
            }

            String sign = makeSign(paramAs, paramBs, APP_SECRET, timeStamp);
            paramAs.put(PARAM_SIGN, sign);
            MultipartEntity httpEntity = new MultipartEntity();
            try {
                for (String key : paramAs.keySet()) {
                    httpEntity.addPart(key, new StringBody(paramAs.get(key), Charset
                            .forName(HTTP.UTF_8)));
                }
                // Files are looked up again in the caller's map by the keys collected in paramBs;
                // a File[] becomes several parts sharing one name.
                for (String key : paramBs.keySet()) {
                    Object object = params.get(key);
                    if (object instanceof File) {
                        object = (File) object;
                        httpEntity.addPart(key, new FileBody((File) object));
                    } else if (object instanceof File[]) {
                        object = (File[]) object;
                        for (File file : (File[]) object) {
                            httpEntity.addPart(key, new FileBody(file));
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "build entity error", e);
                return ERROR_HEAD + KingsoftHttpUtils.NO_DATA_ERROR + ":failed to build entity";
            }
            String result = sentHttpPostRequest(url, httpEntity, false);
            if (accessKeyValue != null && isAccessKeyErrorResult(result) && tryCount > 0) {
                fetchAccessKeyAlgorithm();
            } else {
                return result;
            }
        }
        return null;
    }

    /**
     * Sorts by name and joins the pairs as "name_value|name_value", then appends the secret and
     * the time value with no separator. For example, [b=2, a=1, time=5] gives "a_1|b_2|time_5" +
     * secret + "5", and the result is its SHA-1 hex. If no "time" pair exists, "null" is appended.
     */
    private static String makeSign(List<NameValuePair> params, String appSecret) {
        StringBuffer signBuffer = new StringBuffer();
        String time = null;
        Collections.sort(params, new Comparator<NameValuePair>() {

            @Override
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        for (NameValuePair param : params) {
            String key = param.getName();
            String value = param.getValue();
            if (key.equals(PARAM_TIMESTAMP)) {
                time = value.toString();
            }
            signBuffer.append(key).append("_").append(value).append("|");
        }
        // Removes only the trailing "|", so the secret follows the last value directly.
        if (signBuffer.length() > 0) {
            signBuffer.deleteCharAt(signBuffer.length() - 1);
        }
        signBuffer.append(appSecret).append(time);
        return sha1Hex(signBuffer.toString());
    }

    /**
     * Same layout as the list version: paramAs pairs, then "|" and the paramBs pairs, then secret
     * and timeStamp. For example, {a=1, time=5} and {f=ab} give "a_1|time_5|f_ab" + secret + "5".
     */
    private static String makeSign(TreeMap<String, String> paramAs,
            TreeMap<String, String> paramBs, String appSecret, String timeStamp) {

        StringBuilder sb = new StringBuilder();
        if (paramAs != null && !paramAs.isEmpty()) {
            sb.append(Joiner.on("|").withKeyValueSeparator("_").join(paramAs));
        }
        if (paramBs != null && !paramBs.isEmpty()) {
            sb.append("|");
            sb.append(Joiner.on("|").withKeyValueSeparator("_").join(paramBs));
        }
        sb.append(appSecret).append(timeStamp);
        return sha1Hex(sb.toString());
    }

    /**
     * Hashes the UTF-8 bytes and returns 40 lowercase hex characters; returns "" if SHA-1 or UTF-8
     * is unavailable.
     */
    private static String sha1Hex(final String input) {
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA-1");
            byte[] md = mdTemp.digest(input.getBytes(HTTP.UTF_8));
            return toHex(md);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "failed to generate sha1 digest", e);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "failed to generate sha1 digest", e);
        }
        return "";
    }

    /**
     * "%02x" on a Byte formats its unsigned value, so every byte becomes exactly two characters,
     * e.g. -1 becomes "ff".
     */
    private static String toHex(byte[] md) {
        final String HEX_STR = "%02x";
        final StringBuffer hexStrBuilder = new StringBuffer();
        for (final byte currentByte : md) {
            hexStrBuilder.append((String.format(HEX_STR, currentByte)));
        }
        return hexStrBuilder.toString();
    }

    private static final String PARAMETER_DATA = "data";

    private static final String PARAMETER_COMPRESS = "c";

    private static final String PARAMETER_SIGN = "sign";

    private static final String PARAMETER_URLDECODE = "urlDecode";

    private static final String PARAM_ACCESS_KEY = "accessKey";

    private static final String PARAM_APPKEY = "authorization";

    private static final String PARAM_SIGN = "sign";

    private static final String PARAM_TIMESTAMP = "time";

    private static final String PARAM_ERROR_CODE = "code";

    private static final String PARAM_ERROR_MESSAGE = "msg";

    private static final String PARAM_ALGORITHM = "algorithm";

    private static final String PARAM_COUNT = "count";

    private static final String PARAM_OFFSET = "offset";

    private class MySSLSocketFactory extends SSLSocketFactory {

        private SSLContext sslContext;

        public MySSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // A null KeyStore means the parent holds no custom trust store; the sockets themselves
            // come from sslContext below.
            super((KeyStore) null);
            // The browser-compatible verifier accepts a wildcard certificate name for subdomains
            // of any depth.
            setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            sslContext = SSLContext.getInstance("TLS");

            // default key and trust managers, so server certificates are verified
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Both overrides hand out sockets from the TLS context built in the constructor
            // instead of the parent's own context.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

    }
}
