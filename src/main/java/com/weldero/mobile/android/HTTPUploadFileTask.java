/*
 * Sends one local file to a URL as a multipart/form-data POST on an AsyncTask worker thread, along
 * with extra form fields and request headers taken from JSON objects. doUpload builds the preamble
 * in memory: the form fields first, then the file part header. It fixes the total length up front,
 * streams the file in chunks while publishing the running byte count, then writes the closing
 * boundary and reads the response into an HttpUploadFileResult. The progress and completion
 * callbacks are reached only through AsyncTask's onProgressUpdate and onPostExecute.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HTTPUploadFileTask extends AsyncTask<String, Integer, HTTPUploadFileTask.HttpUploadFileResult>
{
    /**
     * Outcome of one upload. The defaults (success false, codes -1, strings null) are what the
     * caller gets when doUpload hits an exception early, and doUpload never sets bytesDownloaded.
     */
    public static class HttpUploadFileResult
    {
        public boolean success = false;
        public int bytesDownloaded = -1;
        public String errorString = null;
        public String successString = null;
        public int responseCode = -1;
        public Map<String, List<String>> responseHeaders = null;
    }

    public interface HttpUploadFileProgressCallback
    {
        /**
         * current is the number of bytes written so far, and total is the source file's length
         * read at the moment of the callback.
         */
        void onProgressUpdate(int current, long total);
    }

    public interface HttpUploadFileCompleteCallback
    {
        void onComplete(HttpUploadFileResult result);
    }

    private static final String TAG = HTTPUploadFileTask.class.getSimpleName();

    // Constants
    private static final int PROGRESS_SIZE = 3072; // 3KB

    private static final String HTTP_POST = "POST";

    private final String LINE_FEED = "\r\n";
    /**
     * A 36-character random UUID string that separates the multipart parts; it is fixed per task
     * instance, so the Content-Type header, every part and the closing marker share the same
     * value.
     */
    private final String boundary = UUID.randomUUID().toString();

    // Input
    private File mSource;
    private String mDestination;
    private String mFileParamName;
    private JSONObject mFormData;
    private JSONObject mHeaders;

    // Output
    private HttpUploadFileProgressCallback mProgressCallback;
    private HttpUploadFileCompleteCallback mCompleteCallback;

    public HTTPUploadFileTask(File source, String destination, String fileParamName, JSONObject formData,
                              JSONObject headers)
    {
        setSource(source);
        setDestination(destination);
        setFileParamName(fileParamName);
        setFormData(formData);
        setHeaders(headers);
    }

    @Override
    protected HttpUploadFileResult doInBackground(String... params)
    {
        // The execute params are ignored; the URL always comes from the destination set in the
        // constructor or setter.
        return doUpload(getDestination());
    }

    /**
     * Runs synchronously on the calling thread. Every exception is logged and caught here, and the
     * result keeps whatever fields were set before the failure.
     */
    public HttpUploadFileResult doUpload(String upload_url)
    {
        HttpUploadFileResult result = new HttpUploadFileResult();

        HttpURLConnection conn = null;

        try
        {
            String fileName = getSource().getName();
            URL u = new URL(upload_url);
            // https URLs get the custom TLSSocketFactory, and other URLs are cast to
            // HttpURLConnection directly, so a non-HTTP scheme fails the cast and ends in the
            // outer catch.
            if (u.getProtocol().equals("https"))
            {
                HttpsURLConnection dc = (HttpsURLConnection) u.openConnection();
                dc.setSSLSocketFactory(new TLSSocketFactory());
                conn = dc;
            }
            else
            {
                conn = (HttpURLConnection) u.openConnection();
            }

            conn.setRequestMethod(HTTP_POST);
            conn.setUseCaches(false);

            // Set headers
            try
            {
                // A null headers object throws a NullPointerException that only the outer catch
                // handles, which ends the upload with the default failed result; a JSONException
                // just skips the remaining headers and the upload continues.
                JSONObject headers = getHeaders();
                Iterator<String> keys = headers.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
            }
            catch (JSONException e)
            {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }

            // Closing marker written after the file bytes; with the 36-character UUID it is 2 + 2
            // + 36 + 2 + 2 = 44 characters.
            final String end = LINE_FEED + "--" + boundary + "--" + LINE_FEED;
            // Set after the custom headers, so it replaces any Content-Type supplied in them.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);

            // Add form data
            JSONObject data = getFormData();
            // Each field becomes its own part: a boundary line, a Content-Disposition naming the
            // key, a blank line, then the value as text. Form data must not be null.
            Iterator<String> keys = data.keys();
            StringBuilder formData = new StringBuilder();
            String key;
            while (keys.hasNext())
            {
                key = keys.next();
                formData.append(
                        "--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + key + "\"" +
                                LINE_FEED + LINE_FEED + data.getString(key) + LINE_FEED);
            }

            // Add file data
            String fileContentType = URLConnection.guessContentTypeFromName(fileName);
            // guessContentTypeFromName works from the file name only, and names it cannot match
            // fall back to a generic binary type.
            if (fileContentType == null)
            {
                fileContentType = "application/octet-stream";
            }
            String filePartHeader = "--" + boundary + LINE_FEED +
                    "Content-Disposition: form-data; " +
                    "name=\"" + getFileParamName() + "\"; " +
                    "filename=\"" + fileName + "\"" +
                    LINE_FEED +
                    "Content-Type: " + fileContentType +
                    LINE_FEED;

            long fileSize = getSource().length();
            // This line goes inside the file part's own headers and counts the file plus the
            // closing marker, so a 1000-byte file gives 1044.
            String contentLength = "Content-length: " + (fileSize + end.length()) + LINE_FEED;

            // The final bare LINE_FEED ends the file part's headers, and the file bytes follow
            // directly after these bytes.
            String data_single_string = formData.append(filePartHeader).append(contentLength).append(LINE_FEED).toString();
            byte[] data_single_bytes = data_single_string.getBytes("UTF-8");
            // The declared body size must match the bytes written exactly, because fixed-length
            // streaming will not send more or fewer. For example, 200 preamble bytes, a 1000-byte
            // file and the 44-character ASCII marker give 1244. The int cast means the total has
            // to fit in an int.
            long content_length = data_single_bytes.length + fileSize + end.length();
            conn.setRequestProperty("Content-length", "" + content_length);
            conn.setFixedLengthStreamingMode((int) content_length);
            // Fixed-length mode has to be set before connect, and the body can only be written
            // afterwards.
            conn.connect();

            // Write data
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            ds.write(data_single_bytes);
            ds.flush();

            byte[] buf = new byte[PROGRESS_SIZE];
            int length;
            int total = 0;
            // The file is reopened here, so its length must not change after the length() call
            // above, or the bytes written will not match the declared length.
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(getSource()));
            try
            {
                while ((length = is.read(buf)) != -1)
                {
                    ds.write(buf, 0, length);
                    ds.flush();
                    total += length;

                    // Called on the worker thread; AsyncTask delivers each value to
                    // onProgressUpdate on the main thread.
                    publishProgress(total);
                }
            }
            finally
            {
                is.close();
            }

            // writeBytes keeps only the low byte of each char, which is exact for the ASCII
            // marker.
            ds.writeBytes(end);
            ds.flush();
            ds.close();

            // HttpURLConnection throws from getInputStream for status 400 and above, so those are
            // read from the error stream instead. Any non-200 code is reported as an error.
            result.responseCode = conn.getResponseCode();
            InputStream responseStream = result.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ?
                    conn.getErrorStream() : conn.getInputStream();
            StringBuilder responseString = new StringBuilder();
            if (responseStream != null)
            {
                // readLine drops line terminators, so a multi-line body is joined into one string
                // with no separators; the reader decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    responseString.append(line);
                }

                reader.close();
            }
            // Only exactly 200 counts as success, so a 201 or 204 body lands in errorString even
            // though it was read from getInputStream. Headers are kept only on success.
            if (result.responseCode != HttpURLConnection.HTTP_OK)
            {
                result.errorString = responseString.toString();
                result.success = false;
            }
            else
            {
                result.success = true;
                result.successString = responseString.toString();
                result.responseHeaders = conn.getHeaderFields();
            }
        }
        catch (Exception e)
        {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        finally
        {
            // Runs on both success and failure; conn is null only when the failure came before a
            // connection object was opened.
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return result;
    }

    public void executeTask(String... params)
    {
        // The thread pool executor lets several uploads run at once instead of queuing on
        // AsyncTask's default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public String getDestination()
    {
        return mDestination;
    }

    public String getFileParamName()
    {
        return mFileParamName;
    }

    public JSONObject getFormData()
    {
        return mFormData;
    }

    public JSONObject getHeaders()
    {
        return mHeaders;
    }

    public File getSource()
    {
        return mSource;
    }

    @Override
    protected void onPostExecute(HttpUploadFileResult httpUploadFileResult)
    {
        // Runs on the main thread after doInBackground; without a complete callback the result is
        // dropped.
        if (mCompleteCallback != null)
        {
            mCompleteCallback.onComplete(httpUploadFileResult);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if (mProgressCallback != null)
        {
            // Reads the file length again on every update rather than reusing the size computed in
            // doUpload.
            mProgressCallback.onProgressUpdate(values[0], getSource().length());
        }
    }

    public void setCompleteCallback(HttpUploadFileCompleteCallback completeCallback)
    {
        mCompleteCallback = completeCallback;
    }

    public void setDestination(String destination)
    {
        mDestination = destination;
    }

    public void setFileParamName(String fileParamName)
    {
        mFileParamName = fileParamName;
    }

    public void setFormData(JSONObject formData)
    {
        mFormData = formData;
    }

    public void setHeaders(JSONObject headers)
    {
        mHeaders = headers;
    }

    public void setProgressCallback(HttpUploadFileProgressCallback progressCallback)
    {
        mProgressCallback = progressCallback;
    }

    public void setSource(File source)
    {
        mSource = source;
    }
}
