/*
 * Runs AWMobileFileSystem's actions through the bridge from the hello app's page, where relative
 * paths resolve inside the app's storage directory under the files directory. The first test
 * creates a file with the Cordova File plugin, then reads, lists, copies, moves, renames, removes
 * and imports it. It also checks that paths escaping the directory are refused and that the file
 * reaches other apps as intents. The second test downloads from the gateway into that directory
 * and uploads the file back through both upload actions. It then checks that refused paths and a
 * missing file send nothing more.
 */
package com.weldero.mobile.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** AWMobileFileSystem from an installed app's page: its file actions, the uploads both ways and the download. */
@RunWith(AppRunner.class)
public class FileSystemTest {
    /**
     * The service name shared by every file system call below.
     */
    private static final String FS = "AWMobileFileSystem";
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void writeListCopyMoveDeleteAndOpen() throws Exception {
        gateway.start();
        Page page = new Page(Apps.openApp(gateway, "alice", "secret", "hello"));
        // The app's storage directory is created here so the File plugin can place a file in it.
        File dir = new File(page.host.top.getFilesDir(), "appworks/app_data/hello");
        dir.mkdirs();
        // This cdvfile URL names the same directory through the File plugin. A file written with
        // it is therefore seen by the file system plugin under a path relative to the directory.
        String url = "cdvfile://localhost/__cdvfile_files__/appworks/app_data/hello/";
        Bridge.Reply r = page.call("File", "getFile", url, "notes.txt", new JSONObject().put("create", true));
        assertTrue(r.toString(), r.ok);
        // Writes the text at offset 0, which gives the 11 bytes checked below.
        r = page.call("File", "write", url + "notes.txt", "hello world", 0, false);
        assertTrue(r.toString(), r.ok);

        assertEquals("hello world", page.call(FS, "read", "notes.txt", false).value);
        JSONArray list = (JSONArray) page.call(FS, "list", "", false).value;
        assertEquals(1, list.length());
        assertEquals("notes.txt", list.getJSONObject(0).getString("filename"));
        // The size is the byte count of "hello world": 5 + 1 + 5 = 11.
        assertEquals(11, list.getJSONObject(0).getInt("filesize"));
        assertTrue(page.call(FS, "exists", "notes.txt", false).ok);
        // For a missing path only the message is checked, not the reply's status.
        assertEquals("Path does not exist", page.call(FS, "exists", "missing.txt", false).value);
        // The answer is a JSON number, read back as the double 0.0.
        assertEquals(0.0, page.call(FS, "isOpen", "notes.txt", false).value);

        // The target folder docs did not exist, so the copy creates it.
        assertTrue(page.call(FS, "copy", "notes.txt", false, "docs/copy.txt", false).ok);
        assertTrue(page.call(FS, "move", "docs/copy.txt", false, "docs/moved.txt", false).ok);
        assertTrue(page.call(FS, "rename", "docs/moved.txt", "docs/renamed.txt", false).ok);
        assertEquals("hello world", read(new File(dir, "docs/renamed.txt")));
        // Move and rename leave no file under the old names.
        assertFalse(new File(dir, "docs/copy.txt").exists() || new File(dir, "docs/moved.txt").exists());
        JSONObject attributes = (JSONObject) page.call(FS, "attributes", "docs/renamed.txt", false, true).value;
        assertEquals(11, attributes.getInt("fileSize"));
        assertEquals("text/plain", attributes.getString("mimeType"));
        assertTrue(page.call(FS, "remove", "docs/renamed.txt", false).ok);
        // Removing the same file a second time fails with this message.
        assertEquals("File was not removed", page.call(FS, "remove", "docs/renamed.txt", false).value);
        // Both "." and "docs/.." resolve to the storage root and are refused, and the root's files
        // stay in place.
        assertEquals("Cannot remove root directory", page.call(FS, "removeDirectory", ".", false).value);
        assertEquals("Cannot remove root directory", page.call(FS, "removeDirectory", "docs/..", false).value);
        assertTrue(new File(dir, "notes.txt").exists());
        // docs is empty by now, since its only file was removed.
        assertTrue(page.call(FS, "removeDirectory", "docs", false).ok);
        // "/" is also taken as the storage root, not as the device's root.
        assertEquals("Cannot remove root directory", page.call(FS, "removeDirectory", "/", false).value);
        assertFalse(new File(dir, "docs").exists());

        // Copying into imports puts the file where listImports looks for it.
        assertTrue(page.call(FS, "copy", "notes.txt", false, "imports/in.txt", false).ok);
        assertEquals("in.txt", ((JSONArray) page.call(FS, "listImports").value).getJSONObject(0).getString("filename"));
        // moveImport takes the name inside imports and a new name in the storage root.
        assertTrue(page.call(FS, "moveImport", "in.txt", "imported.txt", false).ok);
        assertEquals("hello world", read(new File(dir, "imported.txt")));

        Bridge.Reply outside = page.call(FS, "read", "../other/secret.txt", false);
        // A path that climbs out of the directory with ".." gets an error reply.
        assertEquals("ERROR Path is outside of the storage directory", (outside.ok ? "OK " : "ERROR ") + outside.value);

        // view, edit and send go to other apps through the FileProvider: the receiving app is the host's part
        ShadowActivity activity = shadowOf(page.host.top);
        assertTrue(page.call(FS, "open", "notes.txt", false).ok);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent carries a content URI, and reading it through the content resolver gives
        // the file's bytes.
        assertEquals("hello world", read(page.host.top.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        assertTrue(page.call(FS, "edit", "notes.txt", false).ok);
        // Unlike view, edit and share are wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent edit = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(page.call(FS, "share", "notes.txt", false).ok);
        Intent send = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the same content URI as the one viewed.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a PDF goes to the app's own viewer (the platform's PDF renderer is the host's part)
        Files.write(new File(dir, "guide.pdf").toPath(), new byte[] {'%', 'P', 'D', 'F'});
        assertEquals("File opened", page.call(FS, "quicklook", "guide.pdf", false).value);
        Intent viewer = activity.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(dir, "guide.pdf").getPath(), viewer.getStringExtra("document_filename"));
    }

    @Test
    public void uploadBothWaysAndDownload() throws Exception {
        gateway.start();
        Page page = new Page(Apps.openApp(gateway, "alice", "secret", "hello"));
        File dir = new File(page.host.top.getFilesDir(), "appworks/app_data/hello");

        // The reply's status is a string, and data.filePath gives the absolute path the file was
        // saved to.
        JSONObject done = (JSONObject) page.call(FS, "download", gateway.getUrl() + "/hello/icon.png", "pictures/icon.png", new JSONObject(), false).value;
        assertEquals("200", done.getString("status"));
        assertEquals(new File(dir, "pictures/icon.png").getPath(), done.getJSONObject("data").getString("filePath"));
        byte[] icon = Files.readAllBytes(Paths.get("stubs/gateway/sample-apps/hello/icon.png"));
        assertArrayEquals(icon, Files.readAllBytes(new File(dir, "pictures/icon.png").toPath()));
        // A missing file on the gateway gives an error message that names the HTTP code.
        Bridge.Reply missing = page.call(FS, "download", gateway.getUrl() + "/hello/none.png", "none.png", new JSONObject(), false);
        assertEquals("Http download request failed with response code: 404", missing.value);

        // Sent under the file field "picture" with one extra form field, and the gateway records
        // both.
        JSONObject up = (JSONObject) page.call(FS, "upload", "pictures/icon.png", gateway.getUrl() + "/uploads", "picture",
                new JSONObject().put("album", "holiday"), new JSONObject(), false).value;
        assertEquals(up.toString(), true, up.getBoolean("success"));
        // uploadFile answers more than once. The early replies keep the callback open, and the
        // last one carries the HTTP status and the size received.
        List<Bridge.Reply> replies = page.replies(FS, "uploadFile", "pictures/icon.png", gateway.getUrl() + "/uploads/files", "file",
                new JSONObject().put("album", "Köln"), new JSONObject(), false, true);
        JSONObject last = (JSONObject) replies.get(replies.size() - 1).value;
        assertEquals(last.toString(), "200", last.getString("status"));
        // The size received equals the icon's length, so the whole file was sent.
        assertEquals(icon.length, last.getJSONObject("data").getInt("size"));
        assertTrue(replies.get(0).keep);

        List<GatewayServer.Upload> uploads = gateway.getUploads();
        // The gateway records each upload in order, under the user who opened the app.
        assertEquals(2, uploads.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("icon.png", uploads.get(i).fileName);
            assertEquals("alice", uploads.get(i).user);
            assertArrayEquals(icon, uploads.get(i).content);
        }
        assertEquals("picture", uploads.get(0).fileField);
        assertEquals("holiday", uploads.get(0).fields.get("album"));
        // The non-ASCII form value reaches the gateway unchanged.
        assertEquals("Köln", uploads.get(1).fields.get("album"));

        // The ".." path is refused before any request is made.
        Bridge.Reply outside = page.call(FS, "upload", "../secret.txt", gateway.getUrl() + "/uploads", "file", new JSONObject(), new JSONObject(), false);
        assertEquals("Path is outside of the storage directory", outside.value);
        // without the storage flag the path is absolute, and it too must lie in the storage directory
        File secret = new File(page.host.top.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // secret.txt lies in the files directory but outside the app's storage directory.
        outside = page.call(FS, "uploadFile", secret.getPath(), gateway.getUrl() + "/uploads/files", "file", new JSONObject(), new JSONObject(), false);
        assertEquals("Path is outside of the storage directory", outside.value);
        JSONObject gone = (JSONObject) page.call(FS, "upload", "gone.png", gateway.getUrl() + "/uploads", "file", new JSONObject(), new JSONObject(), false).value;
        // A file that does not exist gives success false in the reply value rather than an error
        // message.
        assertEquals(gone.toString(), false, gone.getBoolean("success"));
        // None of the refused or failed calls reached the gateway.
        assertEquals(2, gateway.getUploads().size());
    }

    private static String read(File f) throws Exception {
        // Read as UTF-8, matching how the test files were written.
        return read(Files.readAllBytes(f.toPath()));
    }

    private static String read(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
