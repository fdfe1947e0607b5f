/*
 * Drives installs against a gateway serving packages from a temporary folder. One test installs an
 * app, republishes it with a new version, pulls to refresh, and updates it, then checks the new
 * files and the gateway's upgrade audit record. The other breaks a package after the list has
 * loaded, once by deleting it and once by changing a file. It checks that each install shows its
 * error and leaves the app installable. A pull calls the swipe layout's listener directly and then
 * runs the host.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Install and update from the gateway (1.6) with its failed-download and bad-checksum errors; pull to refresh (1.4). */
@RunWith(AppRunner.class)
public class InstallUpdateTest {
    private GatewayServer gateway;

    @After
    public void stop() {
        // Null if a test failed before creating the server.
        if (gateway != null) gateway.stop();
    }

    /** The host's part of a pull on the list: the swipe layout tells its listener. */
    private static void pull(AppHost host) throws Exception {
        SwipeRefreshLayout swipe = host.top.findViewById(R.id.library_swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Two seconds for the refreshed list to arrive and be applied.
        host.run(2000);
    }

    @Test
    public void updateAfterPullToRefreshIsAuditedAsUpgrade() throws Exception {
        Path apps = Files.createTempDirectory("apps");
        // Version 1.0.0 with a page containing "one", the marker checked after install.
        gateway = new GatewayServer(0, apps).addUser("alice", "secret").addApp("memo", "Memo", "1.0.0", "app", Apps.page("one")).start();
        AppHost host = Apps.install(Apps.signIn(gateway, "alice", "secret"), "memo");
        File index = new File(AWContainerApp.mFileManager.getAppContentsFolderPath("memo"), "index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("one"));

        // Same id, higher version, new marker; the app only sees it after a refresh.
        gateway.addApp("memo", "Memo", "1.1.0", "app", Apps.page("two"));
        pull(host);
        // The pull alone marks the app updatable without installing.
        assertEquals("updatable", AWContainerApp.mAppsListData.get("memo").installStatus);
        Apps.install(host, "memo");
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("two"));
        // The update also restores the container's web assets.
        assertTrue(new File(index.getParentFile(), "cordova.js").isFile());
        // Lets the audit report reach the gateway before its records are read.
        host.run(1000);
        assertTrue(gateway.getAuditRecords().toString(), gateway.getAuditRecords().toString().contains("UpgradeApp"));
    }

    @Test
    public void failedDownloadAndBadChecksumLeaveTheAppInstallable() throws Exception {
        Path apps = Files.createTempDirectory("apps");
        gateway = new GatewayServer(0, apps).addUser("alice", "secret")
                .addApp("gone", "Gone", "1.0.0", "app", Apps.page("gone")).addApp("memo", "Memo", "1.0.0", "app", Apps.page("one")).start();
        AppHost host = Apps.signIn(gateway, "alice", "secret");
        // Waits for the list so both rows exist before their packages are broken.
        Apps.row(host, "memo");

        // The package went away after the list came: the download fails.
        Files.walk(apps.resolve("gone")).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // The row's command button starts the install.
        Apps.row(host, "gone").findViewById(R.id.lib_item_command).performClick();
        host.run(3000);
        assertTrue(host.screen(), host.screen().contains(host.top.getString(R.string.app_error_download_fail))
                && host.screen().contains(host.top.getString(R.string.error_dialog_title))); // AWActivity's error dialog
        // A failed download resets the row to installable and clears in-progress.
        assertEquals("installable", AWContainerApp.mAppsListData.get("gone").installStatus);
        assertFalse(AWContainerApp.mAppsListData.get("gone").installInProgress);

        // The package changed after the list came: its checksum no longer matches.
        Files.write(apps.resolve("memo/index.html"), "changed".getBytes(StandardCharsets.UTF_8));
        // The list still carries the old checksum, so the new download fails its check.
        Apps.row(host, "memo").findViewById(R.id.lib_item_command).performClick();
        host.run(3000);
        assertTrue(host.screen(), host.screen().contains(host.top.getString(R.string.app_error_download_checksum)));
        assertEquals("installable", AWContainerApp.mAppsListData.get("memo").installStatus);
        // A package that fails its checksum leaves no files behind.
        assertFalse(new File(AWContainerApp.mFileManager.getAppContentsFolderPath("memo"), "index.html").exists());
    }
}
