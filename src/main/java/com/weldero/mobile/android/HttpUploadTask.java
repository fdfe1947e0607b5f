/*
 * Starts a background upload of one file to a URL through the upload service library, taking
 * request headers and form fields from JSON objects, and reports the outcome through an optional
 * callback. execute sets the library's static o from the app's application id, fills p only when
 * it is null, then builds the request with a listener whose c and d overrides turn the server
 * response into a success flag, code, body, error message and headers. A failure while setting up
 * is reported through the same callback with success false and empty headers.
 */
package com.weldero.mobile.android;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.h_2;
import net.gotev.uploadservice.l;
import net.gotev.uploadservice.n;
import net.gotev.uploadservice.s;
import net.gotev.uploadservice.w.b_2;

import org.json.JSONObject;

public class HttpUploadTask {
    private static final String TAG = HttpUploadTask.class.getSimpleName();
    private static final String HTTP_POST = "POST";
    private File mSource;
    private String mDestination;
    private String mFileParamName;
    private JSONObject mFormData;
    private JSONObject mHeaders;
    private HttpUploadTaskCallback mCallback = null;

    public HttpUploadTask(File file, String url, String fileParamName, JSONObject formData, JSONObject headers) {
        setSource(file);
        setDestination(url);
        setFileParamName(fileParamName);
        setFormData(formData);
        setHeaders(headers);
    }

    /**
     * Each call creates a new random UUID as the upload id, so calling it twice starts two
     * independent uploads.
     */
    public void execute(Context context) {
        String applicationId = AWContainerApp.appConfig.getApplicationId();
        UploadService.o = applicationId;

        // Assigned only when null, so a value set elsewhere is kept.
        if (UploadService.p == null) {
            UploadService.p = new b_2();
        }

        try {
            String url = getDestination();

            final String uploadId = UUID.randomUUID().toString();
            h_2 request = new h_2(context, uploadId, url)
                    .i(HTTP_POST)
                    .e(2)
                    .m()
                    .j(true)
                    .d(new s() {
                        @Override
                        public void a(Context context, n uploadInfo) {

                        }

                        @Override
                        public void b(Context context, n uploadInfo) {

                        }

                        @Override
                        public void c(Context context, n uploadInfo, l serverResponse) {
                            // The callback is looked up when the response arrives, so one set
                            // after execute still receives it.
                            HttpUploadTaskCallback callback = getCallback();

                            if (null != callback) {
                                // Success means the status code, as a string, is exactly "200"; a
                                // 201 or 204 reports false.
                                String code = String.valueOf(serverResponse.c());
                                JSONObject headers = new JSONObject(serverResponse.b());
                                callback.onComplete("200".equals(code),
                                        code, serverResponse.a(), null, headers);
                            }
                        }

                        @Override
                        public void d(Context context, n uploadInfo, l serverResponse, Exception exception) {
                            HttpUploadTaskCallback callback = getCallback();

                            if (null != callback) {
                                String code = String.valueOf(serverResponse.c());
                                JSONObject headers = new JSONObject(serverResponse.b());
                                String errorMessage;

                                // With no exception given the message falls back to "Exception";
                                // success is still decided only by the code, so a 200 on this path
                                // reports true.
                                if (null != exception) {
                                    errorMessage = exception.getLocalizedMessage();
                                } else {
                                    errorMessage = "Exception";
                                }
                                callback.onComplete("200".equals(code), code,
                                        serverResponse.a(), errorMessage, headers);
                            }
                        }
                    });

            // A null headers or formData object throws here and is reported through the catch
            // below, so pass an empty JSONObject when there are none.
            JSONObject headers = getHeaders();
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headers.getString(key);
                request.g(key, value);
            }

            JSONObject formData = getFormData();
            keys = formData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = formData.getString(key);
                request.h(key, value);
            }

            // Passes the file's path and the form field name for the file.
            request.k(getSource().getPath(), getFileParamName());

            request.f();
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            HttpUploadTaskCallback callback = getCallback();

            if (null != callback) {
                // Code and body are null here because no response exists.
                callback.onComplete(false, null, null, e.getLocalizedMessage(), new JSONObject());
            }
        }
    }

    public HttpUploadTaskCallback getCallback() {
        return mCallback;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getFileParamName() {
        return mFileParamName;
    }

    public JSONObject getFormData() {
        return mFormData;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    public File getSource() {
        return mSource;
    }

    public void setCallback(HttpUploadTaskCallback mCallback) {
        this.mCallback = mCallback;
    }

    public void setDestination(String url) {
        this.mDestination = url;
    }

    public void setFileParamName(String fileParamName) {
        this.mFileParamName = fileParamName;
    }

    public void setFormData(JSONObject formData) {
        this.mFormData = formData;
    }

    public void setHeaders(JSONObject headers) {
        this.mHeaders = headers;
    }

    public void setSource(File file) {
        this.mSource = file;
    }

    /**
     * success is true only when responseCode is "200"; errorMessage is null on the c path.
     */
    public interface HttpUploadTaskCallback {
        void onComplete(boolean success, String responseCode, String responseBody, String errorMessage, JSONObject headers);
    }
}
