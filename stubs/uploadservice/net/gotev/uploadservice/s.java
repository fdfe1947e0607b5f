/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice;

import android.content.Context;

/** Hears how an upload goes; each call comes on the main thread. */
public interface s {

    /** Progress. */
    void a(Context context, n uploadInfo);

    /** Cancelled. */
    void b(Context context, n uploadInfo);

    /** The server answered with a code below 400. */
    void c(Context context, n uploadInfo, l serverResponse);

    /**
     * The server answered with 400 or more (exception null), or no answer came (code 0, exception
     * set). The response is never null.
     */
    void d(Context context, n uploadInfo, l serverResponse, Exception exception);
}
