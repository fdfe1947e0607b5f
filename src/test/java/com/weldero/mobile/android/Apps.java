package com.weldero.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.models.AppDataModel;

/**
 * Test fixture: a user's way to a running app, through the app's own screens against a started gateway stand-in.
 * Sign in (server, user, password, as a user types them), install an app from the library screen (its row's +
 * button, as a tap), open it from its row (LauncherController hands out an AppViewActivityN) and let the web view
 * finish loading its page.
 */
public final class Apps {
    private Apps() {
    }

    /** Launches the app and signs the user in; the host's top is the library screen. */
    public static AppHost signIn(GatewayServer gateway, String user, String password) throws Exception {
        return signIn(gateway, user, password, LibraryActivity.class);
    }

    /** Launches the app and signs the user in; the host's top is then the given screen (the base screen). */
    public static AppHost signIn(GatewayServer gateway, String user, String password, Class<? extends Activity> landing) throws Exception {
        AppHost host = new AppHost().launch().run(2000);
        host.type(R.id.server_edit_text, gateway.getUrl()).click(R.id.server_save_button).run(1000);
        for (long end = System.currentTimeMillis() + 10000; host.top.findViewById(R.id.login_userid) == null && System.currentTimeMillis() < end; ) host.run(200);
        assertTrue(host.screen(), host.top.findViewById(R.id.login_userid) != null);
        host.type(R.id.login_userid, user).type(R.id.login_password, password).click(R.id.login_button).run(2000);
        for (long end = System.currentTimeMillis() + 20000; !landing.isInstance(host.top) && System.currentTimeMillis() < end; ) host.run(200);
        host.run(1000);
        assertTrue(host.screen(), landing.isInstance(host.top));
        return host;
    }

    /** The library row of an app (tagged with its name), once the list shows it. */
    public static View row(AppHost host, String name) throws Exception {
        View row = null;
        for (long end = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < end; ) {
            row = host.top.findViewById(R.id.library_list).findViewWithTag(name);
            if (row == null) host.run(200);
        }
        assertTrue(name + " not in the library:\n" + host.screen(), row != null);
        return row;
    }

    /** Taps the app's + (or update) button in the library and waits until the install has ended. */
    public static AppHost install(AppHost host, String name) throws Exception {
        row(host, name).findViewById(R.id.lib_item_command).performClick();
        AppDataModel app = AWContainerApp.mAppsListData.get(name);
        for (long end = System.currentTimeMillis() + 20000; !"installed".equals(app.installStatus) && System.currentTimeMillis() < end; ) {
            host.run(200);
            app = AWContainerApp.mAppsListData.get(name);
        }
        host.run(300);
        assertTrue(name + " not installed: " + app.installStatus + "\n" + host.screen(), "installed".equals(app.installStatus));
        return host;
    }

    /** Taps the installed app's library row; the host's top is then its AppViewActivityN, with the page loaded. */
    public static AppHost open(AppHost host, String name) throws Exception {
        row(host, name).performClick();
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        return pageLoaded(host);
    }

    /** Signs in, installs the app and opens it. */
    public static AppHost openApp(GatewayServer gateway, String user, String password, String name) throws Exception {
        return open(install(signIn(gateway, user, password), name), name);
    }

    /** The host's part of a page load: the app view's web view reports its page started and finished. */
    public static AppHost pageLoaded(AppHost host) throws Exception {
        shadowOf(webView(host)).performSuccessfulPageLoadClientCallbacks();
        return host.run(300);
    }

    /** The web view of the app view on top. */
    public static WebView webView(AppHost host) {
        ViewGroup container = host.top.findViewById(R.id.app_web_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        throw new AssertionError("no web view in the app view");
    }

    /** An app's files for the gateway stand-in: one page with the given text. */
    public static java.util.Map<String, byte[]> page(String text) {
        return java.util.Map.of("index.html", ("<html><body>" + text + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
