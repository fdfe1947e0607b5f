/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice.w;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP stack on the platform's HttpURLConnection. */
public class b_2 {

    /** Opens a connection for a request with a body. */
    public HttpURLConnection a(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }
}
