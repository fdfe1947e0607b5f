/*
 * Opens three overlay screens from the signed-in hello app through bridge calls: its own modal
 * page, an external page and a video. After each one closes, the test checks that the very same
 * app view activity is on top again. The gateway serves the sample apps from the stubs folder; the
 * test starts it and stop tears it down after every test. Each call builds its bridge from the
 * screen on top, so every step must first return to the app view before the next call is made.
 */
package com.weldero.mobile.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The pages an app opens over itself: its own modal page (1.14), an external URL (1.15) and HTML5 video (1.16). */
@RunWith(AppRunner.class)
public class ModalPagesTest {
    /**
     * Port 0 is passed, and the test reads the real address back through getUrl, so no fixed port
     * is assumed.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        // Runs even when an assertion fails, so the server never outlives its test.
        gateway.stop();
    }

    /** The web app's call into the Cordova bridge. */
    private static AppHost call(AppHost host, String action, Object... args) throws Exception {
        // The bridge is built from whatever activity is on top, so the call only reaches the web
        // app while its app view is showing.
        new Bridge(host.top).exec("AWPage", action, args);
        // Runs the host for 1500 ms so the activity start that the action triggers is processed
        // before the caller asserts on host.top.
        return host.run(1500);
    }

    private static String title(AppHost host, int id) {
        // The cast assumes the id names a TextView on the top screen; a missing view ends in an
        // exception rather than a failed assertion.
        return ((TextView) host.top.findViewById(id)).getText().toString();
    }

    @Test
    public void appPageExternalPageAndVideoOpenOverTheAppAndCloseBackToIt() throws Exception {
        gateway.start();
        AppHost host = Apps.openApp(gateway, "alice", "secret", "hello");
        AppViewActivity app = (AppViewActivity) host.top;

        // The arguments are a page path relative to the app with a query, the title and the close
        // button's label.
        call(host, "showModalAppWebView", "index.html?x=1", "Second page", "Done");
        assertTrue(host.screen(), host.top instanceof ModalAppWebviewActivity);
        assertEquals("Second page", title(host, R.id.modal_page_title));
        WebView page = (WebView) ((android.view.ViewGroup) host.top.findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals("file://" + AWContainerApp.mFileManager.getAppContentsFolderPath("hello") + "/index.html?x=1", page.getUrl());
        // Rotation recreates the activity: the old web view held in page is destroyed, and the
        // title must survive on the new instance.
        host.rotate();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertEquals("Second page", title(host, R.id.modal_page_title));
        host.click(R.id.modal_close_button).run(1000);
        // Identity, not type: closing must return to the original app view instead of starting a
        // new one.
        assertTrue(host.screen(), host.top == app);

        String site = gateway.getUrl() + "/terms.html";
        call(host, "showModalExternalWebView", site, "Terms", "Close");
        assertTrue(host.screen(), host.top instanceof ModalExternalWebviewActivity);
        assertEquals("Terms", title(host, R.id.modal_page_title));
        assertEquals(site, ((WebView) host.top.findViewById(6)).getUrl()); // the activity gives its web view id 6
        host.click(R.id.modal_close_button).run(1000);
        assertTrue(host.screen(), host.top == app);

        String video = gateway.getUrl() + "/clip.mp4";
        // The video action takes only the URL, which is served by the same gateway.
        call(host, "video", video);
        assertTrue(host.screen(), host.top instanceof Html5Video);
        assertEquals(video, shadowOf((WebView) host.top.findViewById(R.id.video_webView)).getLastLoadedUrl());
        // The video screen is left with a back press rather than a close button.
        host.top.onBackPressed();
        host.run(1000);
        assertTrue(host.screen(), host.top == app);
    }
}
