/*
 * Installs nine apps from a local gateway, opens the app info list from settings, scrolls it to
 * the end and back a row at a time, and checks after each step that every shown row matches its
 * model's kind. This catches recycled rows of one layout reused for the other. The gateway is
 * shared with the after-hook that stops it.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppInfoActivity;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppInfoRowModel;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Nine apps installed, the app info list scrolled down to its link row and back up. */
@RunWith(AppRunner.class)
public class AppInfoScrollTest {
    /**
     * Set in the test, stopped after it.
     */
    private GatewayServer gateway;

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void rowsKeepTheirKindWhenScrolled() throws Exception {
        // Port 0 lets the server pick a free port.
        gateway = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret");
        // Versions run 0.1.0 through 0.9.0, so each row's version text differs.
        for (int i = 1; i <= 9; i++) gateway.addApp("app" + i, "App " + i, "0." + i + ".0", "app", Apps.page("app " + i));
        AppHost host = Apps.signIn(gateway.start(), "alice", "secret");
        ListView library = host.top.findViewById(R.id.library_list);
        for (int i = 1; i <= 9; i++) {
            library.setSelection(i - 1); // the user scrolls the library to the app's row
            // Runs the host 200 ms first so the selection has laid out before the row is used.
            Apps.install(host.run(200), "app" + i);
        }
        host.click(R.id.side_nav_settings).run(500);
        LibraryJourneyTest.clickRow(host, R.id.settings_list_view, host.top.getString(R.string.settings_app_info));
        assertTrue(host.screen(), host.top instanceof AppInfoActivity);

        ListView list = host.top.findViewById(R.id.settings_app_info_list_view);
        // One row's height is the scroll step, so each step shifts the window by about one row.
        int rowHeight = list.getChildAt(0).getHeight();
        // Needs more rows than fit on screen, or the loops would not scroll and no row would be
        // recycled.
        assertTrue(list.getChildCount() + " of " + list.getCount(), list.getChildCount() < list.getCount());
        while (list.getLastVisiblePosition() < list.getCount() - 1) checkRows(list, rowHeight);
        while (list.getFirstVisiblePosition() > 0) checkRows(list, -rowHeight);
        // A last check without scrolling, on the restored top of the list.
        checkRows(list, 0);
    }

    /** Scrolls the list by dy pixels, then reads each row shown against its model. */
    private static void checkRows(ListView list, int dy) {
        // A negative dy scrolls back up.
        list.scrollListBy(dy);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Child i shows the adapter position of the first visible row plus i.
            AppInfoRowModel model = (AppInfoRowModel) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // App rows show a name and a version, and any other row must use the link layout with
            // no version view.
            if (model.getAppInfoType() == AppInfoController.AppInfoType.APP) {
                assertEquals(model.getAppDisplayName(), text(row, R.id.appinfo_app_display_name));
                assertEquals(model.getAppVersion(), text(row, R.id.appinfo_app_version));
            } else {
                assertEquals(model.getAppDisplayName(), text(row, R.id.settings_link));
                assertNull(row.findViewById(R.id.appinfo_app_version));
            }
        }
    }

    private static String text(View row, int id) {
        // Throws ClassCastException or NullPointerException if the row lacks that id as a
        // TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
