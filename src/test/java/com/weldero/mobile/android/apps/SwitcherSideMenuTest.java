/*
 * Signs in, installs hello and notes, and marks both as favourites so the switcher strip offers a
 * tile for each. Opening hello from the library's strip gives it AppViewActivity1, and opening
 * notes from hello's strip gives it the next pooled class, AppViewActivity2, while mLauncher
 * reports both as running. The side menu then closes notes, which leaves hello's view on top, and
 * its library item returns to LibraryActivity. Each step depends on the one before it, since the
 * activity on top decides which strip and menu are used.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.AppViewActivity2;
import com.weldero.mobile.android.activities.LibraryActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app switcher strip (1.11), the activity pool (1.12) and the side menu's library and close-app items (1.22). */
@RunWith(AppRunner.class)
public class SwitcherSideMenuTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void switcherTilesOpenAppsInTheirOwnViewsAndTheSideMenuClosesThem() throws Exception {
        gateway.start();
        // The installs nest: sign in first, then install hello, then notes, each passing the same
        // host on.
        AppHost host = Apps.install(Apps.install(Apps.signIn(gateway, "alice", "secret"), "hello"), "notes");
        // Tapping the favourite button in each library row is what puts an app on the strip.
        Apps.row(host, "hello").findViewById(R.id.lib_item_fav).performClick();
        Apps.row(host, "notes").findViewById(R.id.lib_item_fav).performClick();

        // The favourites' strip: a tile each; a tap opens the app.
        host.click(R.id.rightButtonOne).run(1000);
        // Tiles are tagged with the app name, which is how the test finds each one.
        ViewGroup strip = host.top.findViewById(R.id.app_switcher);
        // Two tiles, one per favourite marked above.
        assertEquals(2, strip.getChildCount());
        assertTrue(host.screen(), strip.isShown());
        strip.findViewWithTag("hello").performClick();
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity1);
        // Waits for hello's page to load before the tile's running marker is checked.
        Apps.pageLoaded(host);
        View helloTile = host.top.findViewById(R.id.app_switcher).findViewWithTag("hello");
        // The run marker on hello's tile shows that the switcher knows the app is running.
        assertEquals(View.VISIBLE, helloTile.findViewById(R.id.app_tile_run).getVisibility());

        // From the app view's strip, the other app gets the pool's next activity class.
        host.click(R.id.rightButtonOne).run(1000);
        host.top.findViewById(R.id.app_switcher).findViewWithTag("notes").performClick();
        host.run(1500);
        // The second running app gets the pool's next class rather than reusing AppViewActivity1.
        assertTrue(host.screen(), host.top instanceof AppViewActivity2);
        assertEquals("notes", ((AppViewActivity) host.top).getAppName());
        assertTrue(AWContainerApp.mLauncher.isRunning("hello") && AWContainerApp.mLauncher.isRunning("notes"));

        // Side menu: close this app, then go to the library from the other one.
        host.click(R.id.side_nav_app_close).run(1000);
        // Closing stops only notes; hello's view, still running, comes back on top.
        assertFalse(AWContainerApp.mLauncher.isRunning("notes"));
        assertTrue(host.screen(), host.top instanceof AppViewActivity1);
        host.click(R.id.side_nav_library).run(1000);
        assertTrue(host.screen(), host.top instanceof LibraryActivity);
    }
}
