/*
 * Serves one component, one app and enough extra components to fill the open-app pool, then signs
 * in and installs only the app. The test waits for the components to install on their own, opens
 * one through the launcher, and writes an object to its store through the page bridge. It then
 * fills the pool and opens the app, checking that the app takes over the first opened component's
 * view with its own folder and an empty store.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.AppViewActivity1;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Components install on their own after the library's list fetch (1.7) and open in an app view (1.12); once the
 *  activity pool is full, an app reuses the view of the least recently used component, with its own folder and store. */
@RunWith(AppRunner.class)
public class ComponentTest {
    private GatewayServer gateway;

    @After
    public void stop() {
        // Null if the test failed before creating the server.
        if (gateway != null) gateway.stop();
    }

    @Test
    public void componentIsInstalledUnaskedOpensFromItsFolderAndLendsItsViewToAnAppOnceThePoolIsFull() throws Exception {
        // Only the picker ships component.properties, which the later file check expects.
        gateway = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret")
                .addApp("picker", "Picker", "1.0.0", "component", Map.of("index.html", "<html>picker</html>".getBytes(StandardCharsets.UTF_8),
                        "component.properties", "title=Picker\n".getBytes(StandardCharsets.UTF_8)))
                .addApp("memo", "Memo", "1.0.0", "app", Map.of("index.html", "<html>memo</html>".getBytes(StandardCharsets.UTF_8)));
        int pool = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.max_allowed_open_apps);
        // Adds pool minus one components, so the picker plus these parts fill the pool exactly; a
        // pool of 4 adds part2 to part4.
        for (int i = 2; i <= pool; i++) gateway.addApp("part" + i, "Part " + i, "1.0.0", "component", Map.of("index.html", "<html>part</html>".getBytes(StandardCharsets.UTF_8)));
        gateway.start();
        // Installs only the app; components are never installed by hand.
        AppHost host = Apps.install(Apps.signIn(gateway, "alice", "secret"), "memo");
        // Polls in 200 ms steps for up to ten seconds until every known component is installed; an
        // empty map ends the loop at once, leaving the asserts below to fail.
        for (long end = System.currentTimeMillis() + 10000; !AWContainerApp.mComponentsListData.values().stream().allMatch(c -> "installed".equals(c.installStatus)) && System.currentTimeMillis() < end; ) {
            host.run(200);
        }
        assertEquals("installed", AWContainerApp.mComponentsListData.get("picker").installStatus);
        // Components are kept apart from the apps list.
        assertTrue(AWContainerApp.mAppsListData.get("picker") == null);
        File webapp = new File(AWContainerApp.mFileManager.getComponentContentsFolderPath("picker"));
        // cordova.js shows the container's web assets were added to the component's folder.
        assertTrue(new File(webapp, "component.properties").isFile() && new File(webapp, "cordova.js").isFile());

        // Opened as AWComponent.open opens it: through the launcher, from the screen on top.
        AWContainerApp.mLauncher.launchApp(host.top, "picker", null, null);
        // 1500 ms lets the view open and start loading its page.
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        assertEquals("component", ((AppViewActivity) host.top).getType());
        assertEquals("file://" + webapp + "/index.html", Apps.webView(host).getUrl());
        Apps.pageLoaded(host);
        // Opens the component's store and stores an object in it, used to test the app's store
        // afterwards.
        assertEquals("OK", realm(host, "start_realm"));
        assertEquals("OK", realm(host, "create_object", "Pick"));

        // The other components fill the pool; the app then gets the least recently used one's view, in place.
        for (int i = 2; i <= pool; i++) {
            AWContainerApp.mLauncher.launchApp(host.top, "part" + i, null, null);
            host.run(800);
        }
        // The last part launched is on top, so the pool is full.
        assertEquals("part" + pool, ((AppViewActivity) host.top).getAppName());
        AWContainerApp.mLauncher.launchApp(host.top, "memo", null, null);
        host.run(1500);
        // The app lands in a reused view, with the first opened component, least recently used, no
        // longer running.
        assertTrue(host.screen(), host.top instanceof AppViewActivity1);
        assertEquals("app", ((AppViewActivity) host.top).getType());
        assertEquals("file://" + AWContainerApp.mFileManager.getAppContentsFolderPath("memo") + "/index.html", Apps.webView(host).getUrl());
        assertEquals("Memo", ((TextView) host.top.findViewById(R.id.page_title)).getText().toString());
        assertFalse(AWContainerApp.mLauncher.isRunning("picker"));
        Apps.pageLoaded(host);
        // False, not an error, since the object lookup still replies; the value shows the store is
        // separate.
        assertEquals(false, realm(host, "object_exists", "Pick")); // the app's own store, not the component's
    }

    /** The page's call of an AWRealm action, and its one reply. */
    private static Object realm(AppHost host, String action, Object... args) throws Exception {
        Bridge page = new Bridge(host.top);
        // The returned id matches the replies to this call.
        String id = page.exec("AWRealm", action, args);
        List<Bridge.Reply> replies = new ArrayList<>();
        // Polls in 100 ms steps for up to five seconds, stopping at the first reply.
        for (long end = System.currentTimeMillis() + 5000; replies.isEmpty() && System.currentTimeMillis() < end; ) {
            host.run(100);
            replies.addAll(page.replies(id));
        }
        // Exactly one successful reply; a second or failed reply fails with the action name and
        // replies.
        assertTrue(action + ": " + replies, replies.size() == 1 && replies.get(0).ok);
        return replies.get(0).value;
    }
}
