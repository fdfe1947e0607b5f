/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice;

import java.util.Map;

/** What the server answered: HTTP code (0 when none came), headers and body. */
public final class l {

    private final int code;
    private final Map<String, String> headers;
    private final String body;

    l(int code, Map<String, String> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    /** The body as text. */
    public String a() {
        return body;
    }

    /** The headers, several values of one name joined by ", ". */
    public Map<String, String> b() {
        return headers;
    }

    /** The HTTP code. */
    public int c() {
        return code;
    }
}
