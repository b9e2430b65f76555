/*
 * Sends JSON POST requests on background AsyncTasks and reports each result through a
 * RequestCallback. A static initializer builds one shared DefaultHttpClient and one cookie-keeping
 * context that every request uses. For HTTPS, the client's trust manager stores the server chain,
 * its SHA-1 chain hash and failure bit flags in public static fields, so callers can see why a
 * handshake failed and add the hash to trustedCertHashes. When
 * SafeMobileApplication.encryptionEnabled is set, request bodies are wrapped as a tag plus Base64
 * ciphertext through NativeCryptoUtil, and matching response envelopes are decrypted. Responses
 * with a body are also checked against a truncated HMAC checksum header before any callback sees
 * them.
 */
package com.pelsavio.virdroid.network;

import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.util.FileLogger;
import com.pelsavio.virdroid.util.LogUtils;
import com.pelsavio.virdroid.util.NativeCryptoUtil;
import com.pelsavio.virdroid.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
    /**
     * Built once from the OS release and device model. configureNtlm also passes it as the
     * workstation name in NTCredentials.
     */
    private static final String userAgent = "Android/" + Build.VERSION.RELEASE + "/" + Build.MODEL;
    /**
     * The stored NTLM settings let createClient apply them again to each newly built client
     * through configureNtlm.
     */
    private static boolean ntlmEnabled = false;
    private static String ntlmUser;
    private static String ntlmPassword;

    /**
     * Used only when the chain hash is not in trustedCertHashes. It checks the configured server
     * host against the leaf certificate.
     */
    private static StrictHostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    /**
     * Upper-cased tag sent with every encrypted body. It is filled at class load when encryption
     * is on, and otherwise on first use by encryptBody.
     */
    private static String authTag;

    /**
     * Holds the chain from the most recent server check. Each handshake overwrites it.
     */
    public static X509Certificate[] serverCertificates;
    /**
     * Bit set: 1 means the system CA check failed, 2 means a certificate is expired or not yet
     * valid, 4 means the hostname did not match. executeRequest resets it to 0 and
     * checkServerTrusted ORs bits into it.
     */
    public static int certErrorFlags;
    /**
     * Concatenated per-certificate SHA-1 hex digests from computeChainHash, compared against
     * trustedCertHashes.
     */
    public static String certChainHash;
    /**
     * A chain whose hash is in this set skips the hostname, validity and CA checks in
     * checkServerTrusted.
     */
    public static Set<String> trustedCertHashes = new HashSet<String>();
    public static Set<String> knownCertHashes = new HashSet<String>();

    /**
     * createClient replaces this object, and requests always use the instance current at execution
     * time.
     */
    public static DefaultHttpClient httpClient;

    /**
     * One context is shared by all requests, so cookies set by the server persist across calls and
     * across client rebuilds.
     */
    private static final HttpContext httpContext;

    static {
        CookieStore cookieStore = new BasicCookieStore();
        // SyncBasicHttpContext synchronizes attribute access, because this single context is used
        // from several background tasks.
        httpContext = new SyncBasicHttpContext(null);
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        // Failures here are only logged, which can leave httpClient null. executeRequest then
        // catches the resulting exception and reports -1.
        try {
            initClient();
        }
        catch (Exception e) {
            Log.e("Network", "", e);
        }

        if (SafeMobileApplication.encryptionEnabled) {
            authTag = NativeCryptoUtil.getTag().toUpperCase();
            FileLogger.logFine("Network", "tag = " + authTag);
        }
    }

    /**
     * Initializing the default factory with a null KeyStore loads the platform's system CAs. The
     * returned manager wraps that default manager, records the chain, and collects every failure
     * reason as a bit in certErrorFlags instead of stopping at the first one.
     */
    private static TrustManager createTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        String alg = TrustManagerFactory.getDefaultAlgorithm();
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(alg);
        factory.init((KeyStore) null);

        return new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Casts the factory's first trust manager to X509TrustManager and delegates to it.
                X509TrustManager xtm = (X509TrustManager)factory.getTrustManagers()[0];
                return xtm.getAcceptedIssuers();
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.d("Network", "checkServerTrusted...");
                // The chain and hash are recorded before any check, so callers can read them even
                // when the handshake is then rejected.
                NetworkClient.serverCertificates = chain;
                NetworkClient.certChainHash = NetworkClient.computeChainHash(chain);

                // A hash the user has trusted bypasses all three checks below.
                if (NetworkClient.isCertTrusted(certChainHash)) {
                    Log.d("Network", "certificate chain is trusted by user");
                }
                else {
                    try {
                        Log.d("Network", "checking server hostname...");
                        // The host comes from the pref_server preference, not from the connection.
                        // Text from the first colon onward is removed, e.g. "host:8443" becomes
                        // "host".
                        String server = PreferenceManager.getDefaultSharedPreferences(SafeMobileApplication.getAppContext())
                                .getString("pref_server", "");
                        if (server.contains(":")) {
                            server = server.substring(0, server.indexOf(":"));
                        }
                        // Only the leaf certificate is verified. A mismatch sets bit 4, and
                        // checking continues so the other bits are still collected.
                        NetworkClient.hostnameVerifier.verify(server, chain[0]);
                    }
                    catch (SSLException e) {
                        Log.w("Network", "certificate hostname not match");
                        NetworkClient.certErrorFlags |= 4;
                    }

                    try {
                        Log.d("Network", "checking certificate period");
                        // Validity is checked before the CA check, so an expired chain is reported
                        // as bit 2. A CA failure on an in-period chain gives bit 1. The first
                        // exception ends this block, so at most one of these two bits is set per
                        // call.
                        for (X509Certificate cert : chain) {
                            cert.checkValidity();
                        }
                        X509TrustManager xtm = (X509TrustManager)factory.getTrustManagers()[0];
                        xtm.checkServerTrusted(chain, authType);
                    }
                    catch (CertificateException e) {
                        if (e instanceof CertificateExpiredException || e instanceof CertificateNotYetValidException) {
                            Log.w("Network", "invalid period");
                            NetworkClient.certErrorFlags |= 2;
                        }
                        else {
                            Log.d("Network", "check server with system CA failed: " + e.getMessage());
                            NetworkClient.certErrorFlags |= 1;
                        }
                    }

                    // Any set bit, including one left from an earlier call, fails the handshake.
                    // executeRequest maps the resulting SSLHandshakeException to -2.
                    if (NetworkClient.certErrorFlags != 0) {
                        throw new CertificateException();
                    }
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                Log.d("Network", "checkClientTrusted...");
                try {
                    X509TrustManager xtm = (X509TrustManager)factory.getTrustManagers()[0];
                    xtm.checkClientTrusted(chain, authType);
                }
                catch (CertificateException e) {
                    Log.d("Network", "checkClientTrusted()", e);
                }
            }
        };
    }

    /**
     * Does an exact string match on the full concatenated chain hash.
     */
    public static boolean isCertTrusted(String hash) {
        return trustedCertHashes.contains(hash);
    }

    /**
     * Builds an HttpPost with the given headers and a JSON body, which is encrypted when
     * encryption is enabled, then starts a JsonRequestTask and returns it as the Cancelable. A
     * null headers map or null JSON is logged and the request is still sent without it. Returns
     * null, without starting a task, when the UTF-8 charset is unsupported.
     */
    public static Cancelable requestJson(
            String url, Map<String, String> httpHeaders, JSONObject jsonPost, RequestCallback<JSONObject> requestCallback) {
        LogUtils.debug("Network", "requestJSON(url, headers, json, listener): " + url);

        HttpPost httpPost = new HttpPost(url);
        if (httpHeaders != null) {
            for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
                httpPost.addHeader(header.getKey(), header.getValue());
            }
        }
        else {
            Log.w("Network", "requestJSON(url, headers, json, listener) headers is null");
        }

        StringEntity postEntity;
        if (jsonPost != null) {
            try {
                LogUtils.debug("Network", "http post body:");
                LogUtils.debug("Network", jsonPost.toString());

                FileLogger.logFine("Network", "http post request body:");
                FileLogger.logFine("Network", jsonPost.toString());

                // Encrypted requests send the tag-and-data JSON object built by encryptBody in
                // place of the plain body.
                if (SafeMobileApplication.encryptionEnabled) {
                    postEntity = new StringEntity(encryptBody(jsonPost.toString()), HTTP.UTF_8);
                } else {
                    postEntity = new StringEntity(jsonPost.toString(), HTTP.UTF_8);
                }
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
                return null;
            }

            if (Log.isLoggable("Network", Log.DEBUG)) {
                // with debug logging on, the request entity is written to a stream that is discarded
                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    postEntity.writeTo(os);
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            httpPost.setEntity(postEntity);
        } else {
            Log.w("Network", "requestJSON(url, headers, json, listener) json is null");
        }

        // AsyncTask runs executeRequest off the main thread, and the callback then fires through
        // onPostExecute or onCancelled.
        JsonRequestTask requestTask = new JsonRequestTask(httpPost, requestCallback);
        requestTask.execute();
        LogUtils.debug("Network", "requestJSON(url, headers, json, listener), task started: " + requestTask);
        return requestTask;
    }

    /**
     * Each task is a single-use AsyncTask. responseBytes, decryptedBytes and responseJson are
     * written in doInBackground and read in onPostExecute.
     */
    private static class JsonRequestTask extends AsyncTask<Void, Void, Integer> implements Cancelable {
        final HttpUriRequest request;
        private final RequestCallback<JSONObject> callback;
        /**
         * Raw body as received. The HMAC checksum is computed over these bytes, before any
         * decryption.
         */
        private byte[] responseBytes;
        private JSONObject responseJson;
        /**
         * Plaintext body, which is the same array as responseBytes when nothing was decrypted.
         * performRequest parses it into responseJson.
         */
        private byte[] decryptedBytes;

        JsonRequestTask(HttpUriRequest request, RequestCallback<JSONObject> requestCallback) {
            this.request = request;
            this.callback = requestCallback;
        }

        /**
         * Returns the HTTP status code on success, 401 when unauthorized, 1 when cancelled,
         * -2 on an SSL handshake failure and -1 on any other failure.
         */
        private int executeRequest() {
            HttpResponse response;
            int statusCode;
            boolean isOk = false;
            // Reset before executing, so the trust manager's bits describe this request's
            // handshake.
            NetworkClient.certErrorFlags = 0;
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            HttpEntity entity = null;

            try {
                try {
                    // SSLHandshakeException must be caught before the general Exception, or
                    // certificate rejections would be reported as -1 instead of -2.
                    response = NetworkClient.httpClient.execute(this.request, NetworkClient.httpContext);
                } catch (SSLHandshakeException e) {
                    e.printStackTrace();
                    FileLogger.logFine("Network", e.toString());
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logFine("Network", e.toString());
                    return -1;
                }
                statusCode = response.getStatusLine().getStatusCode();
                Header checksum = null;
                // Only the first checksum header is used. With no header, checksumValue is null.
                Header[] headers = response.getHeaders("checksum");
                if (headers != null && headers.length > 0) {
                    checksum = headers[0];
                }
                String checksumValue = checksum != null ? checksum.getValue() : null;
                LogUtils.debug("Network", "checksum is: " + checksumValue);
                // Accepts only 200 and 400 through 499; every other code returns -1. For example,
                // 204 fails the first test and 503 fails the second.
                if ((statusCode >= 400 || statusCode == 200) && statusCode < 500) {
                    if (statusCode == 401) {
                        try {
                            // A 401 returns a synthetic body {"code":4000} without reading the
                            // entity, and dispatchResult passes that body to onFailure.
                            responseJson = new JSONObject().put("code", 4000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 401;
                    } else {
                        entity = response.getEntity();
                        InputStream in = entity.getContent();
                        byte[] b = new byte[8192];
                        try {
                            int r = 0;
                            // Reads at most 8192 bytes per call and checks isCancelled() before
                            // each read, so a cancel stops the transfer and returns 1. available()
                            // only sizes the read: a value of 0, or of 8192 or more, becomes 8192,
                            // while 3000 reads up to 3000.
                            do {
                                if (isCancelled()) {
                                    return 1;
                                } else {
                                    int available = in.available();
                                    if (available <= 0 || available >= 8192) {
                                        available = 8192;
                                    }
                                    if ((r = in.read(b, 0, available)) > 0) {
                                        resultStream.write(b, 0, r);
                                    }
                                }
                            } while (r != -1);
                        } finally {
                            in.close();
                        }
                        this.responseBytes = resultStream.toByteArray();
                        try {
                            JSONObject jsonObj = new JSONObject(new String(this.responseBytes, HTTP.UTF_8));
                            // An encrypted envelope is recognised as a JSON object whose only key
                            // is "data". A body that is not JSON leaves isOk false.
                            if (jsonObj.length() != 1 || !jsonObj.has("data")) {
                                isOk = false;
                            } else {
                                isOk = true;
                            }
                        } catch (JSONException e) {
                            Log.e("Network", "exception while check response", e);
                        }

                        // Only envelope-shaped bodies are decrypted. Other bodies, such as plain
                        // error JSON, pass through unchanged even when encryption is on.
                        if (SafeMobileApplication.encryptionEnabled && isOk) {
                            try {
                                this.decryptedBytes = decryptBody(this.responseBytes);
                            } catch (Exception e) {
                                Log.e("Network", "extract error!");
                                e.printStackTrace();
                                return -1;
                            }
                            // decryptBody returns null when the data field is empty or decryption
                            // yields nothing.
                            if (this.decryptedBytes == null) {
                                return -1;
                            }
                        } else {
                            this.decryptedBytes = this.responseBytes;
                        }

                        // With no checksum header, the response is accepted only if the manager
                        // version, taken from config or from the body's manager_version field,
                        // maps through Utils.getUniaVersionCode to at most 5051033.
                        if (TextUtils.isEmpty(checksumValue)) {
                            String manageVersion = null;
                            if (SafeMobileApplication.config != null) {
                                manageVersion = SafeMobileApplication.config.getManagerVersion();
                            } else {
                                try {
                                    JSONObject jsonPlain = new JSONObject(new String(this.decryptedBytes, HTTP.UTF_8));
                                    manageVersion = jsonPlain.optString("manager_version");
                                } catch (JSONException e) {
                                    Log.e("Network", "exception while verity checksum", e);
                                }
                            }
                            Log.d("Network", "management version: " + manageVersion);
                            // newer servers must send a checksum
                            if (Utils.getUniaVersionCode(manageVersion) > 5051033) {
                                return -1;
                            }
                        } else {
                            try {
                                // The HMAC key is the server GUID from config, or else the
                                // server_guid field of the decrypted body. A null key throws
                                // inside this try and gives -1.
                                String serverKey = null;
                                if (SafeMobileApplication.config != null) {
                                    serverKey = SafeMobileApplication.config.getServerGuid();
                                } else {
                                    JSONObject jsonPlain = new JSONObject(new String(this.decryptedBytes, HTTP.UTF_8));
                                    serverKey = jsonPlain.optString("server_guid");
                                }
                                // Computes HMAC-SHA1 over the raw received bytes, hex-encodes it
                                // with Utils.bytesToHex and keeps the first 16 characters. The
                                // header must equal that string exactly, letter case included.
                                Mac mac = Mac.getInstance("HmacSHA1");
                                mac.init(new SecretKeySpec(serverKey.getBytes(HTTP.UTF_8), mac.getAlgorithm()));
                                String hash = Utils.bytesToHex(mac.doFinal(this.responseBytes));
                                hash = hash.substring(0, 16);
                                if (!TextUtils.equals(hash, checksumValue)) {
                                    return -1;
                                }
                            } catch (Exception e) {
                                Log.e("Network", "exception while verity checksum", e);
                                return -1;
                            }
                        }
                        return statusCode;
                    }
                } else {
                    Log.e("Network", "http request error: " + statusCode);
                    return -1;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } finally {
                // Runs on every return path, including early ones. abort() releases the connection
                // to the shared manager, and a still-streaming entity has its content closed.
                this.request.abort();
                if (entity != null && entity.isStreaming()) {
                    try {
                        InputStream in = entity.getContent();
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    resultStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses decryptedBytes into responseJson only for real status codes. The special results
         * -2, -1, 1 and 401 skip parsing, so a 401 keeps its synthetic body. A body that is not
         * valid JSON turns even a 200 into -1.
         */
        protected Integer performRequest(Void[] params) {
            LogUtils.debug("Network", "running HttpJSONRequestTask: " + this);
            int responseCode = executeRequest();
            if (!(responseCode == -1 || responseCode == 1 || responseCode == 401 || responseCode == -2)) {
                try {
                    String responseBody = new String(this.decryptedBytes, HTTP.UTF_8);
                    LogUtils.debug("Network", "Response body:");
                    LogUtils.debug("Network", responseBody);

                    FileLogger.logFine("Network", "http post response body:");
                    FileLogger.logFine("Network", responseBody);

                    this.responseJson = new JSONObject(responseBody);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return -1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return responseCode;
        }

        /**
         * Maps results to callbacks: -2 to onSslHandshakeFailed, -1 to onFailure(null), 1 to
         * onCancelled, 200 to onSuccess. Codes 400 through 499, including 401, go to onFailure
         * with the parsed or synthetic body. Any other value is only logged, and no callback
         * fires.
         */
        protected void dispatchResult(Integer requestResult) {
            LogUtils.debug("Network", "HttpJSONRequestTask onPostExecute: " + requestResult);
            FileLogger.logFine("Network", "HttpJSONRequestTask onPostExecute: " + requestResult);
            switch (requestResult) {
                case -2:
                    this.callback.onSslHandshakeFailed();
                    return;
                case -1:
                    this.callback.onFailure(null);
                    return;
                case 1:
                    this.callback.onCancelled();
                    return;
                case 200:
                    this.callback.onSuccess(this.responseJson);
                    return;
                default:
                    if (requestResult.intValue() < 400 || requestResult.intValue() >= 500) {
                        Log.e("Network", "onPostExecute, unknown result: " + requestResult);
                        return;
                    } else {
                        this.callback.onFailure(this.responseJson);
                        return;
                    }
            }
        }

        @Override
        public boolean cancel() {
            return cancel(false);
        }

        @Override
        protected Integer doInBackground(Void[] params) {
            return performRequest(params);
        }

        @Override
        protected void onCancelled() {
            this.callback.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            dispatchResult(result);
        }
    }

    /**
     * Produces {"tag": authTag, "data": Base64 of NativeCryptoUtil.encrypt(body)} with no line
     * wrapping. Any exception is logged and null is returned.
     */
    private static String encryptBody(String json_body) {
        String msg = null;
        if (authTag == null) {
            authTag = NativeCryptoUtil.getTag().toUpperCase();
        }

        try {
            JSONObject objTagData = new JSONObject();
            objTagData.put("tag", authTag);

            byte[] sec = NativeCryptoUtil.encrypt(json_body, 1, null);

            objTagData.put("data", Base64.encodeToString(sec, Base64.NO_WRAP));
            msg = objTagData.toString();
        }
        catch (Exception e) {
            Log.e("Network", "", e);
            FileLogger.logFine("Network", "generateHttpReq()  " + e.toString());
        }

        return msg;
    }

    /**
     * Reverses encryptBody: reads the data field, Base64-decodes it and decrypts it. Returns null
     * when data is empty or decryption yields null. Throws JSONException when the body is not JSON
     * or has no data field.
     */
    private static byte[] decryptBody(byte[] input) throws UnsupportedEncodingException, JSONException {
        byte[] decryptedData = null;
        String str_json = new String(input, HTTP.UTF_8);

        JSONObject jObj = new JSONObject(str_json);
        String strData = jObj.getString("data");

        if (!strData.isEmpty()) {
            byte[] sec = Base64.decode(strData, Base64.NO_WRAP);

            decryptedData = NativeCryptoUtil.decrypt(sec, 1, null);
            if (decryptedData == null) {
                Log.e("Network", "decrypt error");
                FileLogger.logFine("Network", "extractHttpRes()  decrypt error");
            }
        }
        else {
            Log.e("Network", "decrypt error,response not have data tag");
            FileLogger.logFine("Network", "extractHttpRes()  decrypt error,response not have data tag");
        }

        return decryptedData;
    }

    /**
     * Appends the hex SHA-1 digest of each certificate's encoded form in chain order, so the
     * result depends on every certificate and on their order. If an exception occurs, the digests
     * appended so far are returned.
     */
    private static String computeChainHash(Certificate[] chain) {
        StringBuilder builder = new StringBuilder();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            for (Certificate cert : chain) {
                messageDigest.reset();
                messageDigest.update(cert.getEncoded());
                builder.append(Utils.bytesToHex(messageDigest.digest()));
            }
        }
        catch (Exception e) {
            Log.e("Network", "", e);
        }

        String hash = builder.toString();
        LogUtils.debug("Network", "certificate chain hash: " + hash);
        return hash;
    }

    /**
     * The truststore only satisfies the superclass constructor. Both createSocket overrides take
     * their sockets from a TLS context built on createTrustManager, so handshakes go through the
     * custom checks.
     */
    private static class TrustingSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustingSocketFactory(KeyStore truststore)
                throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super("SSL", truststore, null, null, null, null);

            TrustManager tm = NetworkClient.createTrustManager();
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Rebuilds the shared client with a 10000 ms (10 s) connect and read timeout.
     */
    public static void initClient() {
        createClient(10000);
    }

    /**
     * Replaces httpClient with a new client that uses timeoutMilli for both the connect and
     * socket-read timeouts, then applies the stored NTLM settings again. Checked exceptions are
     * rethrown unchecked through sneakyThrow.
     */
    static void createClient(int timeoutMilli) {
        // setup socket factory
        KeyStore trustStore = null;
        ThreadSafeClientConnManager cm;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory socketFactory = new TrustingSocketFactory(trustStore);

            HttpParams clientParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(clientParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(clientParams, HTTP.UTF_8);
            HttpProtocolParams.setUserAgent(clientParams, userAgent);

            HttpConnectionParams.setSoTimeout(clientParams, timeoutMilli);
            HttpConnectionParams.setConnectionTimeout(clientParams, timeoutMilli);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

            cm = new ThreadSafeClientConnManager(clientParams, schemeRegistry);

            httpClient = new DefaultHttpClient(cm, clientParams);
            // Must follow the assignment of httpClient, because configureNtlm registers the scheme
            // and credentials on the new instance.
            configureNtlm(ntlmEnabled, ntlmUser, ntlmPassword);
        }
        catch (Exception e) {
            throw NetworkClient.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Uses the same socket and scheme setup as createClient but empty parameters, so no timeout,
     * user agent or NTLM settings apply. Returns null if setup throws.
     */
    public static DefaultHttpClient createTestHttpClient() {
        DefaultHttpClient httpClient = null;
        try {
            // setup socket factory
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new TrustingSocketFactory(trustStore);

            // setup HTTP parameters
            HttpParams clientParams = new BasicHttpParams();

            // setup scheme registry
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));

            // setup a thread safe client connection manager
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(clientParams, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, clientParams);
        }
        catch (Exception e) {
            Log.e("Network", "error in createHttpClientForTest", e);
        }

        return httpClient;
    }

    static void configureNtlm(boolean enabled, String user, String password) {
        if (enabled) {
            ntlmEnabled = true;
            ntlmUser = user;
            ntlmPassword = password;

            // The regex matches one literal backslash. A limit of 2 keeps any later backslashes
            // inside the user part.
            String[] split = user.split("\\\\", 2);
            if (split.length == 2) {
                httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
                String domain = split[0];
                String userName = split[1];
                Credentials cred = new NTCredentials(userName, password, userAgent, domain);
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, cred);
            }
            else {
                split = user.split("@", 2);
                if (split.length == 2) {
                    httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
                    String domain = split[1];
                    String userName = split[0];
                    Credentials cred = new NTCredentials(userName, password, userAgent, domain);
                    httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, cred);
                }
                else {
                    httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
                    String userName = split[0];
                    Credentials cred = new NTCredentials(userName, password, userAgent, "");
                    httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, cred);
                }
            }
        }
        else {
            ntlmEnabled = false;
            ntlmUser = null;
            ntlmPassword = null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the original checked exception propagates unchanged.
        // The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
