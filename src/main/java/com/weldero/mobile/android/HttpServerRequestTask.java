/*
 * Runs one HTTP or HTTPS request on a worker thread from a positional string array and hands the
 * HttpRequestResult to a callback on the main thread unless the task was cancelled. The Builder
 * packs URL, method, body, content type, token, timeout, the default-header flag and "name;value"
 * extra headers into that array in the fixed order doTheRequest reads them. doTheRequest adds
 * session credentials, saves the server certificate to a keystore file for HTTPS, sends the body,
 * reads the body and Set-Cookie headers on a 200, and updates the session's gateway-visibility
 * flag. Most failures come back as an error string on the result, not as a thrown exception.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.appControllers.GatewayReachabilityController;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpServerRequestTask extends AsyncTask<String, Void, HttpRequestResult> {
    private static final String TAG = "HttpServerRequestTask";
    public static final String HTTP_POST = "POST";
    public static final String CONTENT_APPLICATION_JSON = "application/json;charset=utf-8";
    private static final String OTAG_TOKEN_HEADER = "otagtoken";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Default read timeout in milliseconds, replaced when params[5] is a non-empty string.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int READ_BUF_SIZE = 16384;

    /**
     * Supplies the configured server address, used both as the cookie URL and in the gateway
     * check.
     */
    ServerController mServerController;

    public HttpServerRequestTask() {
        super();

        mServerController = new ServerController();
    }

    /**
     * Stays null unless setCallback is called, in which case onPostExecute delivers nothing.
     */
    private HttpRequestCallback mCallback = null;

    /**
     * An IOException that escapes doTheRequest becomes a result carrying only its message, so the
     * callback still receives a non-null result.
     */
    @Override
    protected HttpRequestResult doInBackground(String... params) {
        try {
            return doTheRequest(params);
        } catch (IOException e) {
            HttpRequestResult result = new HttpRequestResult();
            result.setErrorString(e.getMessage());
            DebugLog.d(TAG, e.getLocalizedMessage());
            return result;
        }
    }

    /**
     * Runs on the main thread; once the task is cancelled the callback is never called, so callers
     * must not wait for it after cancelling.
     */
    @Override
    protected void onPostExecute(HttpRequestResult result) {
        if (null != mCallback) {
            if (!isCancelled()) {
                mCallback.OnComplete(result);
            }
        }
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Reads params by position: 0 URL, 1 method, 2 body, 3 content type, 4 token, 5 read timeout,
     * 6 disable-default-headers flag, 7 and later extra headers. Fewer than two entries throws
     * InvalidParameterException, which the catch at the end turns into the error string.
     */
    private HttpRequestResult doTheRequest(String[] params) throws IOException {
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        Boolean disableDefaultHeaders = false;
        String requestBody;
        String otagToken;
        String otagTokenName;

        int numParams = params.length;
        HttpRequestResult requestResult = new HttpRequestResult();

        HttpURLConnection connection;

        try {
            if (numParams < 2) {
                throw new InvalidParameterException("Too few parameters to form request");
            }

            String urlString = params[0];
            String requestMethod = params[1];
            requestBody = (numParams >= 3) ? params[2] : null;
            String contentType = (numParams >= 4) ? params[3] : null;
            otagToken = (numParams >= 5) ? params[4] : null;
            String timeout = (numParams >= 6) ? params[5] : null;
            if (numParams >= 7) {
                disableDefaultHeaders = Boolean.parseBoolean(params[6]);
            }
            // Each extra header is split at its first semicolon, so "X-Trace;a;b" gives name
            // "X-Trace" and value "a;b". Null entries are skipped; an entry with no semicolon
            // makes indexOf return -1, substring then throws, and the whole request fails through
            // the catch.
            if (numParams >= 8) {
                for (int idx = 7; idx < numParams; idx++) {
                    if (params[idx] != null) {
                        int i = params[idx].indexOf(";");
                        extraHeaders.put(params[idx].substring(0, i), params[idx].substring(i + 1));
                    }
                }
            }
            DebugLog.d(TAG, "Issuing " + requestMethod + " request to " + urlString);

            URL url = new URL(urlString);
            // For https URLs the connection is cast to HttpsURLConnection and given a
            // TLSSocketFactory before connecting.
            if (url.getProtocol().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)connection).setSSLSocketFactory(new TLSSocketFactory());
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            int iReadTimeout = READ_TIMEOUT;
            if (null != timeout && timeout.length() > 0) {
                // Integer.decode also accepts "0x" hex and leading-zero octal, so "010" means 8
                // ms; a non-number throws NumberFormatException and fails the request.
                iReadTimeout = Integer.decode(timeout);
            }
            connection.setReadTimeout(iReadTimeout);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod(requestMethod);
            if (null != contentType && contentType.length() > 0) {
                connection.setRequestProperty("content-type", contentType);
            }
            if (null != otagToken && otagToken.length() > 0) {
                connection.setRequestProperty(OTAG_TOKEN_HEADER, otagToken);
            }
            // Session credentials are added unless params[6] parses as true. An oauth2 login adds
            // an Authorization header; any other login with a non-empty session token replaces the
            // otagtoken header set from params[4].
            if (!disableDefaultHeaders && AWContainerApp.mSessionController.isSignedInOnline()) {
                if("oauth2".equals(AWContainerApp.mSessionController.getLoginType())){
                    otagTokenName = "Authorization";
                    otagToken = AWContainerApp.mSessionController.getAuthorizationHeader();
                    connection.setRequestProperty(otagTokenName, otagToken);
                } else if (AWContainerApp.mSessionController.getOtagToken() != null && AWContainerApp.mSessionController.getOtagToken().length() > 0) {
                    otagTokenName = OTAG_TOKEN_HEADER;
                    otagToken = AWContainerApp.mSessionController.getOtagToken();
                    connection.setRequestProperty(otagTokenName, otagToken);
                }
            }
            // Sends only the bare language code of the default locale, for example "en".
            connection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
            // Extra headers are set last, so one with the same name replaces the content type,
            // token or Accept-Language set above.
            for (String key : extraHeaders.keySet()) {
                connection.setRequestProperty(key, extraHeaders.get(key));
            }
            connection.setDoInput(true);
            // Output is enabled only when there is a body to write.
            connection.setDoOutput(null != requestBody && requestBody.length() > 0);

            connection.connect();

            // After connecting, the first certificate the server presented is put into a fresh
            // keystore of the default type and written to the cert download path; if writing
            // fails, the file is deleted and the request goes on.
            if (url.getProtocol().equals("https")) {
                Certificate cert = HttpsURLConnection.class.cast(connection).getServerCertificates()[0];
                KeyStore keyStore = null;
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("myCertAlias", cert);
                FileOutputStream keyStoreOutputStream = null;
                try {
                    keyStoreOutputStream = new FileOutputStream(AWContainerApp.mFileManager.getCertDownloadPath("cert"));
                    keyStore.store(keyStoreOutputStream, "1234".toCharArray());
                } catch (IOException e) {
                    new File(AWContainerApp.mFileManager.getCertDownloadPath("cert")).delete();
                    e.printStackTrace();
                } finally {
                    if (keyStoreOutputStream != null) {
                        keyStoreOutputStream.close();
                    }
                }
            }

            if (null != requestBody && requestBody.length() > 0) {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                }
            }

            requestResult.setResponseCode(connection.getResponseCode());
            DebugLog.d(TAG, "The response code: " + requestResult.getResponseCode());
            // The body is read only for a 200; any other code leaves it unset, though headers are
            // still recorded below. Reading is in 16384-char chunks, and a cancel during the read
            // disconnects and keeps the text read so far.
            if (HttpURLConnection.HTTP_OK == requestResult.getResponseCode()) {
                char[] buf = new char[READ_BUF_SIZE];
                int l;
                StringBuilder sb = new StringBuilder();
                try (InputStream is = connection.getInputStream()) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        while ((l = r.read(buf, 0, buf.length)) >= 0) {
                            sb.append(buf, 0, l);
                            if (isCancelled()) {
                                connection.disconnect();
                                break;
                            }
                        }
                    }
                }
                requestResult.setResponseBody(sb.toString());

                // For each Set-Cookie header only the first parsed cookie is kept; its name and
                // value are saved in the app and put into the WebView cookie store under the
                // configured server.
                Map<String, List<String>> headers = connection.getHeaderFields();
                List<String> cookies = headers.get("Set-Cookie");
                if (null != cookies) {
                    if (cookies.size() > 0) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        final String server = mServerController.getServer();

                        for (String cookieStr : cookies) {
                            // Use java http cookie parsing to extract name and value
                            List<HttpCookie> cookieList = HttpCookie.parse(cookieStr);
                            HttpCookie cookie = cookieList.get(0);
                            final String name = cookie.getName();
                            final String value = cookie.getValue();
                            AWContainerApp.saveCookie(name, value);
                            cookieManager.setCookie(server, name + "=" + value);
                        }
                    }
                }
            }
            // Headers are recorded for every status code, not only 200.
            requestResult.setResponseHeaders(connection.getHeaderFields());

            if (HttpURLConnection.HTTP_INTERNAL_ERROR == requestResult.getResponseCode()) {
                connection.disconnect();
            }

            // The gateway check is skipped while ServerActivity is the current activity or when
            // the configured server URL is not valid.
            if(AWContainerApp.Application.currentActivity.getClass() != ServerActivity.class) {
                if (mServerController.isValidUrl(mServerController.getServer())) { //If it is valid, detect gateway
                    String loginURL = connection.getURL().getProtocol() + "://" + connection.getURL().getHost();
                    if (connection.getURL().getPort() != -1) {
                        loginURL += ":"+connection.getURL().getPort();
                    }
                    boolean isTenantUrl = loginURL.equalsIgnoreCase(mServerController.getServer());
                    boolean isGatewayUrl = AWContainerApp.mOtdsLoginUrlData.getLoginUrl().replace("/otdsws/login", "").equalsIgnoreCase(loginURL);
                    if (isTenantUrl || isGatewayUrl) {
                        AWContainerApp.mSessionController.setCanSeeGateway(true);
                    } else {
                        // Discards the response code and body read above and returns an empty
                        // result.
                        return new HttpRequestResult(); // Host matches neither the server nor the login URL
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.d(TAG, "Request fail", e);
            requestResult.setErrorString(e.getMessage());
            // Requests whose URL contains "notifications", and HEAD requests, do not mark the
            // gateway unreachable or start a reachability test.
            if (params[0] != null && !params[0].contains("notifications") && !params[1].equals("HEAD")) {
                AWContainerApp.mSessionController.setCanSeeGateway(false);
                GatewayReachabilityController.getInstance().testGatewayReachability();
            }
        }

        return requestResult;
    }

    /**
     * Uses the shared thread pool, so several requests can run at the same time instead of one
     * after another.
     */
    public void executeTask(String... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setCallback(HttpRequestCallback mCallback) {
        this.mCallback = mCallback;
    }

    public interface HttpRequestCallback {
        void OnComplete(HttpRequestResult result);
    }

    /**
     * Fields left unset stay null; doTheRequest treats null or empty values as absent.
     */
    public static class Builder {
        private String mReqUrl;
        private String[] mReqHeaders;
        private String mReqMethod;
        private String mReqBody;
        private String mReqContentType;
        private String mReqOTAGToken;
        private String mReqTimeout;
        private String mReqNoHeaders;
        private HttpRequestCallback mCallback;
        private HttpServerRequestTask mRequest;

        public Builder() {
            mRequest = new HttpServerRequestTask();
        }

        /**
         * Lets the caller supply its own task; an AsyncTask can execute only once, so it must not
         * have been started already.
         */
        public Builder(HttpServerRequestTask request) {
            mRequest = request;
        }

        public HttpServerRequestTask buildAndExecute() {
            if (null != mCallback) {
                mRequest.setCallback(mCallback);
            }

            int numHeaders = 0;
            if (null != mReqHeaders) {
                numHeaders = mReqHeaders.length;
            }
            // Always reserves the seven fixed slots, so headers start at index 7; with two headers
            // the array has nine entries. A null params[6] parses as false, which keeps the
            // default headers on.
            String[] params = new String[7 + numHeaders];
            params[0] = mReqUrl;
            params[1] = mReqMethod;
            params[2] = mReqBody;
            params[3] = mReqContentType;
            params[4] = mReqOTAGToken;
            params[5] = mReqTimeout;
            params[6] = mReqNoHeaders;
            if (numHeaders > 0) {
                System.arraycopy(mReqHeaders, 0, params, 7, numHeaders);
            }

            // Returns the running task so the caller can cancel it.
            mRequest.executeTask(params);

            return mRequest;
        }

        public Builder setUrl(String url) {
            mReqUrl = url;
            return this;
        }

        public Builder setExtraHeaders(String[] extraHeaders) {
            mReqHeaders = extraHeaders;
            return this;
        }

        public Builder setMethod(String method) {
            mReqMethod = method;
            return this;
        }

        public Builder setBody(String body) {
            mReqBody = body;
            return this;
        }

        public Builder setContentType(String contentType) {
            mReqContentType = contentType;
            return this;
        }

        public Builder setOTAGToken(String token) {
            mReqOTAGToken = token;
            return this;
        }

        /**
         * A null timeout throws NullPointerException here; the value is later decoded as an int,
         * so one beyond int range fails the request.
         */
        public Builder setTimeout(Long timeout) {
            mReqTimeout = timeout.toString();
            return this;
        }

        /**
         * "true", in any letter case, turns off the session credential headers.
         */
        public Builder setNoHeaders(String noHeaders) {
            mReqNoHeaders = noHeaders;
            return this;
        }

        public Builder setCallback(HttpRequestCallback callback) {
            mCallback = callback;
            return this;
        }
    }
}
