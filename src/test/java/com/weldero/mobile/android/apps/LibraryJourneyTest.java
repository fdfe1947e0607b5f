/*
 * Walks the library as a new user would: sign in, install and open an app, favourite and reorder
 * apps, delete one, then visit settings. It checks files, launcher state and list order at each
 * step. A second test shows the sorter renumbering favourite orders with a gap. The clickRow
 * helper finds a shown row by its exact text, and the app info scroll test uses it too.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mobeta.android.dslv.DragSortListView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppInfoActivity;
import com.weldero.mobile.android.activities.AppSorterActivity;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.StartPageActivity;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.views.AWWebView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library tried as a new user would, against the gateway stand-in and its two sample apps. */
@RunWith(AppRunner.class)
public class LibraryJourneyTest {
    /**
     * Built once per test instance from the sample apps folder but started only by the test that
     * uses it.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void signInInstallOpenFavouriteReorderDeleteAndSettings() throws Exception {
        gateway.start();
        AppHost host = Apps.signIn(gateway, "alice", "secret");
        // Looks up both rows before the text check, so the list has loaded.
        Apps.row(host, "hello");
        Apps.row(host, "notes");
        assertTrue(host.screen(), host.screen().contains("Hello") && host.screen().contains("Notes"));
        // The icon is fetched with the list, before any install.
        assertTrue(AWContainerApp.mFileManager.hasAppIconFile("hello"));

        // Install: the gateway's zip, unpacked and completed with the container's web assets.
        Apps.install(host, "hello");
        File webapp = new File(AWContainerApp.mFileManager.getAppContentsFolderPath("hello"));
        // The package supplies only index.html; the rest are container assets added at install,
        // including plugin scripts under plugins/.
        for (String f : new String[] {"index.html", "cordova.js", "cordova_plugins.js", "appworks.js", "appworks.min.js",
                "plugins/cordova-plugin-device/www/device.js", "plugins/weldero-container/www/AWPage.js"}) {
            assertTrue(f, new File(webapp, f).isFile());
        }

        // Open it from its row: AppViewActivity1 loads its page under the container's header.
        Apps.open(host, "hello");
        assertTrue(host.top instanceof AppViewActivity1);
        assertEquals("file://" + webapp + "/index.html", Apps.webView(host).getUrl());
        assertTrue(Apps.webView(host) instanceof AWWebView);
        assertEquals("Hello", ((TextView) host.top.findViewById(R.id.page_title)).getText().toString());
        // Opening registers the app as running with the launcher.
        assertTrue(AWContainerApp.mLauncher.isRunning("hello"));

        // Back to the library; favourite it: the star turns on and the header offers switcher and sorter.
        host.top.onBackPressed();
        // Half a second for the library to come back on top.
        host.run(500);
        assertTrue(host.screen(), host.top instanceof LibraryActivity);
        Apps.row(host, "hello").findViewById(R.id.lib_item_fav).performClick();
        // The first favourite gets order 0.
        assertEquals(0, AWContainerApp.mAppsListData.get("hello").listOrder);
        // The header's second button, the sorter, shows once a favourite exists.
        assertEquals(View.VISIBLE, host.top.findViewById(R.id.rightButtonTwo).getVisibility());

        // A second favourite, then reorder them in the sorter (the drag ends as a move of row 0 to row 1).
        Apps.install(host, "notes");
        Apps.row(host, "notes").findViewById(R.id.lib_item_fav).performClick();
        // A second favourite gets the next order, 1.
        assertEquals(1, AWContainerApp.mAppsListData.get("notes").listOrder);
        // Opens the sorter from the header.
        host.click(R.id.rightButtonTwo).run(500);
        assertTrue(host.screen(), host.top instanceof AppSorterActivity);
        ((DragSortListView) host.top.findViewById(R.id.app_sorter_list)).moveItem(0, 1);
        // Saving returns to the library and applies the drag.
        host.click(R.id.app_sorter_save).run(500);
        assertTrue(host.screen(), host.top instanceof LibraryActivity);
        // Launcher slot 0 now holds notes, and hello has moved to order 1.
        assertEquals("notes", AWContainerApp.mLauncher.getAppName(0));
        assertEquals(1, AWContainerApp.mAppsListData.get("hello").listOrder);

        // Delete the other one: confirm, its files go and its row offers + again.
        Apps.row(host, "notes").findViewById(R.id.lib_item_command).performClick();
        // The delete asks first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1500);
        assertEquals("installable", AWContainerApp.mAppsListData.get("notes").installStatus);
        assertFalse(new File(AWContainerApp.mFileManager.getAppContentsFolderPath("notes")).exists());
        // Deleting the favourite notes leaves hello first in the launcher.
        assertEquals("hello", AWContainerApp.mLauncher.getAppName(0));

        // Settings from the side menu: start page -> Activity; app info lists the installed app.
        host.click(R.id.side_nav_settings).run(500);
        assertTrue(host.screen(), host.top instanceof SettingsActivity);
        // Settings shows the gateway address in use.
        assertTrue(host.screen(), host.screen().contains(gateway.getUrl()));
        clickRow(host, R.id.settings_list_view, host.top.getString(R.string.settings_start_page));
        assertTrue(host.screen(), host.top instanceof StartPageActivity);
        clickRow(host, R.id.startpage_list_view, host.top.getString(R.string.settings_start_page_activity));
        // The choice is stored, and the app's base activity becomes the notifications screen.
        assertEquals("activity", new StartPageController().getStartPage());
        assertEquals(NotificationsActivity.class, AWContainerApp.Application.getBaseActivityClass());
        // Back to the settings list for the next row.
        host.click(R.id.startpage_back_button).run(500);
        clickRow(host, R.id.settings_list_view, host.top.getString(R.string.settings_app_info));
        assertTrue(host.screen(), host.top instanceof AppInfoActivity);
        // Only installed apps appear, so deleted notes is absent.
        assertTrue(host.screen(), host.screen().contains("Hello") && !host.screen().contains("Notes"));
        // The privacy policy opens in the modal external web view.
        clickRow(host, R.id.settings_app_info_list_view, host.top.getString(R.string.settings_privacy_policy));
        assertTrue(host.screen(), host.top instanceof ModalExternalWebviewActivity);
    }

    @Test
    public void sorterSavesFavouritesWhoseOrdersHaveAGap() throws Exception {
        // Its own server with three apps, stopped in the finally block because the after-hook
        // stops only the field.
        GatewayServer three = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret")
                .addApp("hello", "Hello", "1.0.0", "app", Apps.page("hello")).addApp("memo", "Memo", "1.0.0", "app", Apps.page("memo"))
                .addApp("notes", "Notes", "1.0.0", "app", Apps.page("notes")).start();
        try {
            AppHost host = Apps.install(Apps.install(Apps.signIn(three, "alice", "secret"), "hello"), "memo");
            Apps.row(host, "hello").findViewById(R.id.lib_item_fav).performClick();
            Apps.row(host, "memo").findViewById(R.id.lib_item_fav).performClick();
            // Forces a gap, orders 0 and 2, without a third favourite.
            AWContainerApp.mAppsListData.get("memo").listOrder = 2;
            host.click(R.id.rightButtonTwo).run(500);
            assertTrue(host.screen(), host.top instanceof AppSorterActivity);
            // Saving without moving anything must still renumber to 0 and 1.
            host.click(R.id.app_sorter_save).run(500);
            assertTrue(host.screen(), host.top instanceof LibraryActivity);
            assertEquals(0, AWContainerApp.mAppsListData.get("hello").listOrder);
            assertEquals(1, AWContainerApp.mAppsListData.get("memo").listOrder);
        } finally {
            three.stop();
        }
    }

    /** Taps the row of a list that shows the given text. */
    static void clickRow(AppHost host, int listId, String text) throws Exception {
        ListView list = host.top.findViewById(listId);
        // Searches only the rows on screen, so the target row must already be visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (readsAs(row, text)) {
                // The position adds the first visible position, since child i is not adapter item
                // i once scrolled.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                // Half a second for the click's screen to appear.
                host.run(500);
                return;
            }
        }
        // The message carries the screen dump to show what was there.
        throw new AssertionError("no row " + text + "\n" + host.screen());
    }

    private static boolean readsAs(View v, String text) {
        // Exact match on the whole text, not a substring.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        // Searches groups depth first, so any nested TextView counts.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (readsAs(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
