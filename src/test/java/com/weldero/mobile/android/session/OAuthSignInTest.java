/*
 * Drives the app through a web sign-in against a local gateway, then checks two token renewals:
 * one while the library is open and one at a fresh start. The test plays the browser itself. It
 * reads the URL the web view was asked to load, posts the form over HttpURLConnection and feeds
 * the redirect back through the web view's client. Each wait goes through Waits.until, which fails
 * with the visible screen text when the expected activity is not on top in time.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** Sign-in through the OTDS web page, re-authentication of a session that expired in use and the
 *  silent re-login with the refresh token at the next start. */
@RunWith(AppRunner.class)
public class OAuthSignInTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own gateway, which stop()
     * shuts down afterwards.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps"))
            .addUser("alice", "secret").setOAuthClient("weldero-mobile");

    @After
    public void stop() {
        gateway.stop();
    }

    /** The browser's part: the user fills the page's form and posts it; the answer is a redirect. */
    static String submitSignInPage(String pageUrl, String user, String password) throws Exception {
        Uri page = Uri.parse(pageUrl);
        // Only client_id and redirect_uri are taken from the page's query. redirect_uri is
        // URL-encoded because it holds a URL of its own, while user and password go in as given.
        String form = "otds_username=" + user + "&otds_password=" + password + "&client_id=" + page.getQueryParameter("client_id")
                + "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), StandardCharsets.UTF_8.name());
        // The form is posted to the page's scheme, host and path, without its query string.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getAuthority() + page.getPath()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here.
        c.setInstanceFollowRedirects(false);
        // With output enabled and a body written, HttpURLConnection sends a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void signsInOnTheWebPageThenRenewsTheSessionWithTheRefreshToken() throws Exception {
        gateway.start();
        AppHost host = Waits.until(new AppHost().launch(), ServerActivity.class, 10000);
        host.type(R.id.server_edit_text, gateway.getUrl()).click(R.id.server_save_button);
        Waits.until(host, OtdsWebViewActivity.class, 10000);

        WebView web = host.top.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String redirect = submitSignInPage(shadow.getLastLoadedUrl(), "alice", "secret");
        assertTrue(redirect, redirect.startsWith("weldero://"));
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // evaluateJavascript results arrive JSON-encoded, so the user name is given as a quoted
        // string.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"alice\"");
        Waits.until(host, LibraryActivity.class, 10000);
        assertTrue(host.screen(), host.screen().contains("Welcome Alice"));

        // The session expires while the library is in use; its refresh asks for a new one in the background.
        String first = AWContainerApp.mSessionController.getAccessToken();
        // Both sides must see the expiry: the gateway drops the token, and the client's expiry is
        // set just into the past.
        gateway.expireToken(first);
        AWContainerApp.mSessionController.setSessionExpiry(System.currentTimeMillis() - 1);
        ((LibraryActivity) host.top).triggerFetchAppList();
        host.run(2000);
        String second = AWContainerApp.mSessionController.getAccessToken();
        assertNotEquals(first, second);
        assertTrue(AWContainerApp.mSessionController.isSessionValid());
        assertTrue(host.screen(), host.top instanceof LibraryActivity);

        // Opened again after the session ran out: no sign-in page, the refresh token signs in.
        gateway.expireToken(second);
        AWContainerApp.mSessionController.setSessionExpiry(System.currentTimeMillis() - 1);
        // CLEAR_TASK restarts from the startup screen; if the sign-in page showed instead, the
        // wait for the library would time out.
        host.start(new Intent(host.top, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Waits.until(host, LibraryActivity.class, 10000);
        assertNotEquals(second, AWContainerApp.mSessionController.getAccessToken());
        // After two renewals the gateway must still list exactly one session for alice.
        assertEquals(1, gateway.getSessions("alice").size());
    }
}
