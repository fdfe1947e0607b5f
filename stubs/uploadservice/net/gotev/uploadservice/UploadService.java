/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.w.b_2;

/** Settings shared by all uploads. */
public final class UploadService {

    /** Namespace of the app's uploads (its application id). */
    public static String o;

    /** The HTTP stack that opens the uploads' connections; a plain one is used while it is unset. */
    public static b_2 p;

    private UploadService() {
    }
}
