/*
 * Opens the hello app and calls AWFileChooser's open action twice through the bridge. The chooser
 * is answered first with a file URI and then with a content URI that has no file path. The file is
 * uploaded to the gateway's uploads endpoint while the content URI is refused, so the gateway
 * records exactly one upload with the file's name, type and bytes.
 */
package com.weldero.mobile.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.activities.AWActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** AWFileChooser: a file picked on the device is uploaded through FileTransfer to the gateway. */
@RunWith(AppRunner.class)
public class FileChooserTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void pickAndUpload() throws Exception {
        gateway.start();
        Page page = new Page(Apps.openApp(gateway, "alice", "secret", "hello"));
        // Reading the picked file from external storage needs this permission, so it is granted
        // first.
        shadowOf(page.host.top.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/minutes.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));

        // the picker is the host's part: it answers with the file the user picked, then with one that has no path
        for (Uri uri : new Uri[] {Uri.fromFile(picked), Uri.parse("content://com.example.cloud/document/7")}) {
            // The call returns at once with a callback id; its replies come only after the
            // activity result below is delivered.
            String id = page.bridge.exec("AWFileChooser", "open", gateway.getUrl() + "/uploads");
            // The plugin starts a chooser that wraps a GET_CONTENT intent, and the wrapped intent
            // is the one checked.
            Intent chooser = shadowOf(page.host.top).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            ((AWActivity) page.host.top).onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
            // The last reply is the one that keeps no callback, and it carries the outcome.
            List<Bridge.Reply> replies = page.await(id);
            Bridge.Reply last = replies.get(replies.size() - 1);
            if (uri.getScheme().equals("file")) {
                assertTrue(replies.toString(), last.ok);
                assertEquals(200, ((JSONObject) last.value).getInt("responseCode"));
            } else {
                // Prefixing OK or ERROR puts both the status and the message into one comparison.
                assertEquals("ERROR Invalid file path.", (last.ok ? "OK " : "ERROR ") + last.value);
            }
        }
        GatewayServer.Upload upload = gateway.getUploads().get(0);
        assertEquals("minutes.txt", upload.fileName);
        assertEquals("text/plain", upload.contentType);
        assertEquals("minutes of the meeting", new String(upload.content, StandardCharsets.UTF_8));
        // The content URI never reached the gateway, so only the first upload is recorded.
        assertEquals(1, gateway.getUploads().size());
    }
}
