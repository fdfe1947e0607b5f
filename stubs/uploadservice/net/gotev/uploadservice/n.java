/*
 * Stand-in for the android-upload-service library (not served by any reachable registry), written
 * from its caller HttpUploadTask under the names that caller uses. Not the real library.
 */
package net.gotev.uploadservice;

/** The upload that a delegate call is about. Its caller reads nothing from it. */
public final class n {

    n() {
    }
}
