/*
 * Installs two apps for a signed-in user and delivers a shared PNG through a SEND intent to the
 * share receiver. The user picks the notes app and saves. The run then checks that the picture's
 * bytes reach that app's data folder, both at its root and under imports/, and that the app then
 * opens. The gateway serves "hello" from a temporary copy of the sample page and "notes" from an
 * inline page. A final SEND with no content must finish the receiver as cancelled.
 */
package com.weldero.mobile.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.SharedFileReceiverActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A picture shared from another app goes into the installed app the user picks, which then opens. */
@RunWith(AppRunner.class)
public class SharedFileTest {
    /**
     * Set only inside the test body, so it stays null if the test fails before the server is
     * built.
     */
    private GatewayServer gateway;

    @After
    public void stop() {
        // The null check keeps the teardown from throwing and hiding the test's own failure when
        // setup broke early.
        if (gateway != null) gateway.stop();
    }

    @Test
    public void sharePictureIntoChosenApp() throws Exception {
        // The temporary folder becomes the gateway's app root. Only "hello" needs files there,
        // because "notes" is added below with its index page given in memory.
        Path apps = Files.createTempDirectory("apps");
        Files.copy(Paths.get("stubs/gateway/sample-apps/hello/index.html"), Files.createDirectories(apps.resolve("hello")).resolve("index.html"));
        gateway = new GatewayServer(0, apps).addUser("alice", "secret")
                .addApp("notes", "Notes", "1.0.0", "app", Map.of("index.html", "<html><body>notes</body></html>".getBytes(StandardCharsets.UTF_8)));
        gateway.start();
        // The calls nest inside out: sign in first, then install "hello", then "notes". Each call
        // returns the host that the next one uses.
        AppHost host = Apps.install(Apps.install(Apps.signIn(gateway, "alice", "secret"), "hello"), "notes");

        // the sharing app is the host's part: a picture from its provider, as Android hands a SEND on
        byte[] picture = Files.readAllBytes(Paths.get("stubs/gateway/sample-apps/hello/icon.png"));
        Uri uri = Uri.parse("content://com.example.gallery/pictures/holiday.png");
        // Makes the shadow content resolver return the picture bytes when the receiver opens this
        // uri. Without it, the receiver would find nothing to read.
        shadowOf(host.top.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .setClass(host.top, SharedFileReceiverActivity.class);
        // The uri is carried both as EXTRA_STREAM and as clip data, so the receiver finds the
        // picture whichever one it reads.
        send.setClipData(ClipData.newRawUri("", uri));
        // The 500 ms run lets the receiver read the stream and fill its app list before the screen
        // is checked.
        host.start(send).run(500);
        assertTrue(host.screen(), host.screen().contains("holiday.png"));
        ListView list = host.top.findViewById(R.id.share_app_list);
        // Rows of the chooser list are tagged with the app's name, so the tag "notes" finds that
        // app's row.
        View notes = list.findViewWithTag("notes");
        notes.performClick();
        // The save copies the bytes, and the 1000 ms run gives the copy time to finish before the
        // confirmation is looked up.
        host.click(R.id.share_save).run(1000);
        // The dialog is kept so its positive button can be pressed after the screen text is
        // checked.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), host.screen().contains("holiday.png was copied to notes."));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the start screen opens the library, then the app over it: the host brings the last one up
        host.run(3000);
        host.start(shadowOf(host.top).getNextStartedActivity()).run(300);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        assertEquals("notes", ((AppViewActivity) host.top).getAppName());

        // The copy is expected under the app's own data folder inside the files directory. The
        // next two lines require a byte-for-byte match in two places.
        File data = new File(host.top.getFilesDir(), "appworks/app_data/notes");
        assertArrayEquals(picture, Files.readAllBytes(new File(data, "holiday.png").toPath()));
        assertArrayEquals(picture, Files.readAllBytes(new File(data, "imports/holiday.png").toPath()));

        // a SEND with nothing in it is cancelled
        host.start(new Intent(Intent.ACTION_SEND).setClass(host.top, SharedFileReceiverActivity.class));
        // With no type and no stream, the receiver finishes at once with RESULT_CANCELED instead
        // of showing the chooser.
        assertTrue(host.top.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.top).getResultCode());
    }
}
