/*
 * Calls AWFinder and AWSharedDocumentProvider through the bridge from the hello app's page, where
 * paths are taken relative to the app's storage directory. The first test lists folders and opens,
 * shares and Base64-encodes a text file. It also sends a PDF to the app's own viewer and downloads
 * a remote file to quick-look it, checking the error messages for missing files and for a file
 * outside the directory. The second test answers the provider's permission request first with a
 * denial and then with a grant.
 */
package com.weldero.mobile.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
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

/** AWFinder's actions and AWSharedDocumentProvider's container from an installed app's page. */
@RunWith(AppRunner.class)
public class FinderTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void finderActions() throws Exception {
        gateway.start();
        Page page = new Page(Apps.openApp(gateway, "alice", "secret", "hello"));
        ShadowActivity activity = shadowOf(page.host.top);
        // The app's storage directory, against which AWFinder resolves its paths.
        File dir = new File(page.host.top.getFilesDir(), "appworks/app_data/hello");
        new File(dir, "docs").mkdirs();
        Files.write(new File(dir, "docs/report.txt").toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));

        JSONArray list = (JSONArray) page.call("AWFinder", "list", "docs").value;
        assertEquals("report.txt", list.getJSONObject(0).getString("filename"));
        assertEquals("file", list.getJSONObject(0).getString("type"));
        // At the root the only entry is the docs folder, so the first entry has type folder.
        assertEquals("folder", ((JSONArray) page.call("AWFinder", "list", "/").value).getJSONObject(0).getString("type"));

        // open takes the folder and the file name as two separate arguments.
        assertTrue(page.call("AWFinder", "open", "docs", "report.txt").ok);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("quarterly", new String(page.host.top.getContentResolver().openInputStream(view.getData()).readAllBytes(), StandardCharsets.UTF_8));
        // openDirect takes the absolute path and yields the same content URI as open.
        assertTrue(page.call("AWFinder", "openDirect", new File(dir, "docs/report.txt").getPath()).ok);
        assertEquals(view.getData(), activity.getNextStartedActivity().getData());
        assertTrue(page.call("AWFinder", "share", "docs/report.txt").ok);
        Intent send = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bridge.Reply missing = page.call("AWFinder", "open", "docs/none.txt");
        // A missing file has no viewer to start, so the reply is an error.
        assertEquals("ERROR File viewer error: no viewer found.", (missing.ok ? "OK " : "ERROR ") + missing.value);

        JSONObject data = (JSONObject) page.call("AWFinder", "filePathToData", new File(dir, "docs/report.txt").getPath()).value;
        // The filename comes back without its extension.
        assertEquals("report", data.getString("filename"));
        assertEquals("text/plain", data.getString("mimetype"));
        assertEquals("quarterly", new String(Base64.decode(data.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("File to Base64 failed. Unable to read file.", page.call("AWFinder", "filePathToData", "/nowhere/x.txt").value);
        File outside = new File(page.host.top.getFilesDir(), "outside.txt");
        Files.write(outside.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // A file under the files directory but outside the app's directory is refused with the
        // same message as a path that does not exist.
        assertEquals("File to Base64 failed. Unable to read file.", page.call("AWFinder", "filePathToData", outside.getPath()).value);

        // a PDF goes to the app's own viewer (the platform's PDF renderer is the host's part), anything else to others
        Files.write(new File(dir, "guide.pdf").toPath(), new byte[] {'%', 'P', 'D', 'F'});
        assertEquals("File opened", page.call("AWFinder", "quickLook", "guide.pdf").value);
        Intent viewer = activity.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(dir, "guide.pdf").getPath(), viewer.getStringExtra("document_filename"));
        // A URL is first downloaded into the storage directory and then opened with the type of
        // its file.
        assertEquals("File opened", page.call("AWFinder", "quickLook", gateway.getUrl() + "/hello/icon.png").value);
        assertEquals("image/png", activity.getNextStartedActivity().getType());
        assertTrue(new File(dir, "icon.png").length() > 0);
        // A 404 from the gateway ends quickLook with this message.
        assertEquals("Could not download file", page.call("AWFinder", "quickLook", gateway.getUrl() + "/hello/none.pdf").value);
    }

    @Test
    public void sharedDocumentContainer() throws Exception {
        gateway.start();
        Page page = new Page(Apps.openApp(gateway, "alice", "secret", "hello"));
        // the app asks for the storage permissions: the user first denies, then allows
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The same call is made twice, and each round gives a different answer to the permission
        // request.
        for (int[] answer : new int[][] {denied, granted}) {
            String id = page.bridge.exec("AWSharedDocumentProvider", "containerForCurrentApp");
            // The shadow records the request the plugin made, and its code and permissions are
            // passed back in the answer.
            ShadowActivity.PermissionsRequest asked = shadowOf(page.host.top).getLastRequestedPermission();
            // On the grant round the permissions are granted before the answer arrives, so a later
            // check by the plugin finds them.
            if (answer == granted) shadowOf(page.host.top.getApplication()).grantPermissions(asked.requestedPermissions);
            page.host.top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
            List<Bridge.Reply> replies = page.await(id);
            // A denial gives an error whose value is the number 20, read back as 20.0; a grant
            // gives the storage directory's path.
            assertEquals(answer == denied ? "ERROR 20.0" : "OK " + new File(page.host.top.getFilesDir(), "appworks/app_data/hello"),
                    (replies.get(0).ok ? "OK " : "ERROR ") + replies.get(0).value);
        }
    }
}
