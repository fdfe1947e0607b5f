/*
 * Fetches a URL with GET into a local file on an AsyncTask worker thread, computing a SHA-256 of
 * the bytes as they stream in and then an MD5 of the written file. doTheDownload does all network
 * and file work. doInBackground wraps it and turns an IOException into an error result, and the
 * callbacks receive values through AsyncTask's main-thread hooks. The MD5 is kept in the static
 * MD5Checksum, which every instance shares and every HttpDownloadResult construction clears. After
 * the transfer, the host the connection reports is compared with the ServerController's server,
 * and a mismatch discards the result.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.util.Log;

import com.weldero.mobile.android.appControllers.ServerController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "deprecation"})
public class HttpDownloadTask extends AsyncTask<String, Integer, HttpDownloadTask.HttpDownloadResult> {
    // checksum holds the SHA-256 of the streamed bytes in uppercase hex; errorString is set on a
    // non-200 code or an IOException.
    public static class HttpDownloadResult {
        public boolean success = false;
        public int bytesDownloaded = -1;
        public String checksum = null;
        public String errorString = null;
        public int responseCode = -1;
        public Map<String, List<String>> responseHeaders = null;

        public HttpDownloadResult() {
            // A fresh result clears the last computed MD5 checksum
            MD5Checksum = null;
        }
    }

    public interface HttpDownloadProgressCallback {
        /**
         * total is the server's Content-Length, and updates are sent only when that length is
         * positive.
         */
        void onProgressUpdate(int progress, int total);
    }

    public interface HttpDownloadCompleteCallback {
        void onComplete(HttpDownloadResult result);
    }

    private static final String TAG = "HttpDownloadTask";

    private static final String ACCEPT_LANGUAGE = "Accept-Language";

    // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds per blocking read, not
    // for the whole transfer.
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_BUF_SIZE = 16 * 1024;
    private static final int READ_TIMEOUT = 10 * 1000;

    public static String MD5Checksum = null;

    // Input
    private JSONObject mHeaders;
    private File mDestination;
    private String mUrl;

    // Output
    private HttpDownloadProgressCallback mProgressCallback;
    private HttpDownloadCompleteCallback mCompleteCallback;

    // Supplies the expected server that the connection's final URL is checked against.
    ServerController mServerController;

    public HttpDownloadTask(String url, File destination, JSONObject headers) {
        mServerController = new ServerController();
        setURL(url);
        setDestination(destination);
        setHeaders(headers);
    }

    @Override
    protected HttpDownloadResult doInBackground(String... params) {
        // This fallback is kept only when doTheDownload throws an IOException, and its errorString
        // then carries the exception message.
        HttpDownloadResult result = new HttpDownloadResult();

        try {
            result = doTheDownload(getURL(), getDestination(), getHeaders());
        } catch (IOException e) {
            DebugLog.d(TAG, "File download error:" + e.getMessage());
            result.errorString = e.getMessage();
        }

        return result;
    }

    @SuppressWarnings("resource")
    public HttpDownloadResult doTheDownload(String urlString, File dest, JSONObject headers) throws IOException {
        HttpDownloadResult result = new HttpDownloadResult();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection dc = (HttpsURLConnection) url.openConnection();
                dc.setSSLSocketFactory(new TLSSocketFactory());
                conn = dc;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // Set before the custom headers, so a JSON header with the same key replaces it.
            // Headers must not be null, because the resulting NullPointerException is not caught
            // in this class.
            conn.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

            try {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }

            conn.setDoInput(true);
            conn.connect();
            result.responseCode = conn.getResponseCode();

            if (result.responseCode == HttpURLConnection.HTTP_OK) {
                // Returns -1 when the server sends no Content-Length, which turns off progress
                // updates but not the download.
                int len = conn.getContentLength();

                MessageDigest md = MessageDigest.getInstance("SHA-256");

                int total = 0;
                // The DigestInputStream feeds every byte read into md, so the SHA-256 covers
                // exactly what is written to dest; all three streams are closed before the digest
                // is taken.
                try (InputStream dis = conn.getInputStream();
                     DigestInputStream stream = new DigestInputStream(dis, md);
                     OutputStream os = new FileOutputStream(dest)) {
                    int count = 0;
                    byte[] buf = new byte[READ_BUF_SIZE];
                    while ((count = stream.read(buf)) >= 0) {
                        total += count;
                        if (len > 0) {
                            publishProgress(total, len);
                        }

                        os.write(buf, 0, count);
                    }
                }

                byte[] digest = md.digest();
                result.success = true;
                result.bytesDownloaded = total;
                // BigInteger with signum 1 keeps the value non-negative, and the format gives
                // uppercase hex zero-padded to at least 32 digits.
                result.checksum = String.format("%032X", new BigInteger(1, digest));
                result.responseHeaders = conn.getHeaderFields();

                // Compute file MD5 checksum
                byte[] b = new byte[8192];
                // A second pass over the file on disk; md now holds a fresh MD5 instance.
                md = MessageDigest.getInstance("MD5");

                try (BufferedInputStream dis = new BufferedInputStream(new FileInputStream(dest))) {
                    int bytesRead;
                    while ((bytesRead = dis.read(b)) > 0) {
                        md.update(b, 0, bytesRead);
                    }
                }

                digest = md.digest();

                // MD5 is 128 bits, so 32 digits is its full width. The value goes into the static
                // field and overwrites whatever another instance stored there.
                MD5Checksum = String.format("%032X", new BigInteger(1, digest));
            } else {
                result.errorString = "Http download request failed with response code: " + result.responseCode;
                // Returning here still runs the finally block but skips the server check below.
                return result;
            }

        } catch (NoSuchAlgorithmException e) {
            // These two catches keep the result as built so far; if the MD5 lookup fails, success
            // is already true while MD5Checksum stays null.
            DebugLog.d(TAG, "Failed to close download", e);
        } catch (KeyManagementException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (conn != null && mServerController.isValidUrl(mServerController.getServer())) {
            String currentServer = conn.getURL().getProtocol() + "://" + conn.getURL().getHost();
            if (conn.getURL().getPort() != -1) {
                currentServer = currentServer + ":" + conn.getURL().getPort();
            }
            // A mismatch replaces the result with a fresh one (success false, no error text),
            // which also resets MD5Checksum to null.
            if (!mServerController.getServer().equals(currentServer)) {
                result = new HttpDownloadResult();
            }
        }

        return result;
    }

    public void executeTask(String... params) {
        // The thread pool executor lets downloads overlap instead of queuing serially.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public File getDestination() {
        return mDestination;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    public String getURL() {
        return mUrl;
    }

    @Override
    protected void onPostExecute(HttpDownloadResult httpDownloadResult) {
        if (mCompleteCallback != null) {
            mCompleteCallback.onComplete(httpDownloadResult);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mProgressCallback != null) {
            // values is the pair published in doTheDownload: bytes so far, then the
            // Content-Length.
            mProgressCallback.onProgressUpdate(values[0], values[1]);
        }
    }

    public void setCompleteCallback(HttpDownloadCompleteCallback completeCallback) {
        mCompleteCallback = completeCallback;
    }

    public void setDestination(File destination) {
        mDestination = destination;
    }

    public void setHeaders(JSONObject headers) {
        mHeaders = headers;
    }

    public void setProgressCallback(HttpDownloadProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    public void setURL(String url) {
        mUrl = url;
    }
}
