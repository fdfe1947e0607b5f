/*
 * Covers two ways into the library besides a plain form login: a ticket handed over by the web
 * sign-in page, and an app build set for anonymous use. Both tests store the gateway address in
 * the app's preferences before launch, so the server entry screen is expected to be skipped.
 */
package com.weldero.mobile.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The OTDS page hands the app a ticket, with which it signs in to the gateway; anonymous use. */
@RunWith(AppRunner.class)
public class OtdsTicketAndAnonymousTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    private void serverIsSet() {
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the address is stored before
        // the app is launched.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientPreferences", 0).edit()
                .putString("ServerAddress", gateway.getUrl()).commit();
    }

    @Test
    public void signsInWithTheTicketThatTheOtdsPageGives() throws Exception {
        gateway.setOtdsTicketSignIn(true).start();
        serverIsSet();
        AppHost host = Waits.until(new AppHost().launch(), OtdsWebViewActivity.class, 10000);

        // The browser's part: the form is posted, the answer sets the ticket cookie and redirects to the app's
        // scheme, which the web view cannot load.
        WebView web = host.top.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        Uri page = Uri.parse(shadow.getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getAuthority() + page.getPath()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // The RFA value from the page's query is sent back URL-encoded along with the credentials.
        c.getOutputStream().write(("otds_username=alice&otds_password=secret&RFA="
                + URLEncoder.encode(page.getQueryParameter("RFA"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        // This connection does not share cookies with the web view, so the ticket cookie from the
        // answer is copied into CookieManager under the page URL by hand.
        CookieManager.getInstance().setCookie(shadow.getLastLoadedUrl(), c.getHeaderField("Set-Cookie"));
        // Delivers the Location URL as the failing URL of a load error; this is the route by which
        // the app receives the redirect in this test.
        shadow.getWebViewClient().onReceivedError(web, -10, "unknown scheme", c.getHeaderField("Location"));

        Waits.until(host, LibraryActivity.class, 10000);
        assertTrue(host.screen(), host.screen().contains("Welcome Alice"));
        // Exactly one gateway session for alice must exist after the ticket sign-in.
        assertEquals(1, gateway.getSessions("alice").size());
    }

    @Test
    public void anAnonymousBuildGoesStraightToTheLibrary() throws Exception {
        gateway.setOAuthClient("weldero-mobile").setAnonymousAccess(true).start();
        serverIsSet();
        // Set before launch so that the startup flow sees the anonymous build from its first step.
        AWContainerApp.appConfig.setIsAnonymousUser(true); // a build made for anonymous use
        AppHost host = Waits.until(new AppHost().launch(), LibraryActivity.class, 10000);
        assertEquals("anonymous", AWContainerApp.mSessionController.getLoginType());
        assertTrue(host.screen(), host.screen().contains("Hello"));
    }
}
