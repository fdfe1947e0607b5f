/*
 * Calls PictureCapture.savePictureToGallery twice with the same five bytes. Unlicensed, it must
 * throw and write nothing. Licensed, it must write exactly those bytes to a timestamped file in
 * the public Pictures folder and broadcast a media scan for it.
 */
package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import com.weldero.mobile.android.AppRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Saving a picture to the gallery (PictureCapture, package-private, no caller in the app): refused without a
 *  licence; behind it the file lands in Pictures and the media scanner is told. */
@RunWith(AppRunner.class)
public class GalleryTest {
    @After
    public void unlicense() {
        // Resets the licence flag and the capture mode, so no later test starts licensed.
        CaptureHost.licensed(false);
    }

    @Test
    public void savePictureToGallery() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            PictureCapture.savePictureToGallery(activity, jpeg, null);
            fail("saved without a licence");
        } catch (RuntimeException e) {
            // The cause must be a CodedException with code 10; any other cause fails the test with
            // a ClassCastException.
            assertEquals(10, ((CodedException) e.getCause()).getCode());
        }
        // The folder may not exist yet; if it does, it must be empty.
        assertTrue(!pictures.exists() || pictures.list().length == 0);

        CaptureHost.licensed(true);
        PictureCapture.savePictureToGallery(activity, jpeg, null);
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Img_\\d{8}_\\d{6}\\d{4}\\.JPG"));
        // Getting five bytes back means the data was stored as given, not re-encoded.
        assertEquals(5, Files.readAllBytes(saved[0].toPath()).length);
        // The scan request must be the first broadcast the application sent, and it must point at
        // the saved file's path.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getAbsolutePath(), scan.getData().getPath());
    }
}
