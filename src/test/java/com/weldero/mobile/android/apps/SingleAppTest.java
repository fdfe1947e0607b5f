/*
 * Tests single-app mode by switching it on in AWContainerApp.appConfig before sign-in, so signing
 * in lands in the named app's AppViewActivity instead of the library. Each test builds its own
 * gateway over a fresh temp directory that offers one app at 1.0.0. The first test then publishes
 * 1.1.0, logs out and back in so the list is fetched again, and runs the update from the side
 * menu. It checks the install status, the update screen's dialog and the new page contents. The
 * second test checks that a default bundled app keeps its own page when the gateway's copy is not
 * newer.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.SingleAppUpdateActivity;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Single-app mode (1.20), a build setting: on here before the app's first screen. */
@RunWith(AppRunner.class)
public class SingleAppTest {
    /**
     * Stays null until signInToTheOneApp runs, because each test chooses its own app.
     */
    private GatewayServer gateway;

    @After
    public void stop() {
        // A test that fails before creating the gateway leaves it null.
        if (gateway != null) gateway.stop();
    }

    /** The gateway offers one app at 1.0.0, the container runs in single-app mode for it, and alice signs in. */
    private AppHost signInToTheOneApp(String name, String displayName, String page) throws Exception {
        // An empty temp directory means the gateway offers only the app added here; the page text
        // given is later looked for in index.html.
        gateway = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret")
                .addApp(name, displayName, "1.0.0", "app", Apps.page(page)).start();
        // Both settings must be in place before Apps.signIn, which expects the sign-in to end in
        // AppViewActivity.
        AWContainerApp.appConfig.setInSingleAppMode(true);
        AWContainerApp.appConfig.setSingleAppName(name);
        return Apps.signIn(gateway, "alice", "secret", AppViewActivity.class);
    }

    @Test
    public void signInInstallsAndOpensTheOneAppThenUpdatesItFromTheSideMenu() throws Exception {
        AppHost host = signInToTheOneApp("memo", "Memo", "one");
        assertEquals("memo", ((AppViewActivity) host.top).getAppName());
        assertEquals("installed", AWContainerApp.mAppsListData.get("memo").installStatus);
        // In single-app mode the side menu hides its library item.
        assertEquals(View.GONE, host.top.findViewById(R.id.side_nav_library).getVisibility());

        // A newer version on the gateway; signing in again fetches the list, which marks it updatable.
        gateway.addApp("memo", "Memo", "1.1.0", "app", Apps.page("two"));
        host.click(R.id.side_nav_logout);
        // Logout reaches the login screen asynchronously, so the test polls every 200 ms for up to
        // 10 s until the user id field exists.
        for (long end = System.currentTimeMillis() + 10000; host.top.findViewById(R.id.login_userid) == null && System.currentTimeMillis() < end; ) host.run(200);
        host.type(R.id.login_userid, "alice").type(R.id.login_password, "secret").click(R.id.login_button).run(2000);
        // Sign-in plus the app list fetch can take a while, so the test polls for up to 20 s for
        // the app view.
        for (long end = System.currentTimeMillis() + 20000; !(host.top instanceof AppViewActivity) && System.currentTimeMillis() < end; ) host.run(200);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        // The gateway now has 1.1.0 against the installed 1.0.0, so the fetched list marks memo
        // updatable and the side menu shows its update item.
        assertEquals("updatable", AWContainerApp.mAppsListData.get("memo").installStatus);
        assertEquals(View.VISIBLE, host.top.findViewById(R.id.side_nav_update).getVisibility());
        host.click(R.id.side_nav_update).run(500);
        assertTrue(host.screen(), host.top instanceof SingleAppUpdateActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button stays disabled while the update runs; once enabled (waiting
        // up to 15 s) the status is back to installed.
        for (long end = System.currentTimeMillis() + 15000; !dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() && System.currentTimeMillis() < end; ) host.run(200);
        assertEquals("installed", AWContainerApp.mAppsListData.get("memo").installStatus);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        // The new version's page carries "two", which proves the files on disk were replaced.
        assertTrue(new String(Files.readAllBytes(new java.io.File(AWContainerApp.mFileManager.getAppContentsFolderPath("memo"),
                "index.html").toPath())).contains("two"));
    }

    @Test
    public void aBundledDefaultAppIsInstalledWhenTheGatewayHasNoNewerVersion() throws Exception {
        // The gateway offers hello at 1.0.0 with its own text, yet the installed page is the
        // bundled one with its Hello heading.
        AppHost host = signInToTheOneApp("hello", "Hello", "from the gateway");
        assertEquals("installed", AWContainerApp.mAppsListData.get("hello").installStatus);
        String page = new String(Files.readAllBytes(new java.io.File(AWContainerApp.mFileManager.getAppContentsFolderPath("hello"),
                "index.html").toPath()));
        assertTrue(page, page.contains("<h1>Hello</h1>"));
    }
}
