/*
 * Drives a web app's Cordova plugin actions end to end under AppRunner. Each test starts a stub
 * gateway, signs in and opens an app through Apps.openApp, then wraps the activity on top in a
 * Bridge that sends actions as the page would. Every exec returns a callback id; the host is then
 * run for a while so the plugin can act, and the replies gathered under that id are checked.
 * Actions that keep answering (header taps, menu, deep-link listener, shake) are read again under
 * the same id after clicks or events. The gateway field is stopped after each test, and host must
 * be set by a test before the helpers use it.
 */
package com.weldero.mobile.android.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.CustomURIHandlerActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** A web app's calls into the container's Cordova plugins, made through the bridge of the app view it runs in. */
@RunWith(AppRunner.class)
public class PluginActionsTest {
    /**
     * Each test either sets this gateway's policy and starts it or replaces the field outright;
     * the After method stops whichever instance the field holds by then.
     */
    private GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");
    /**
     * Assigned by each test from Apps.openApp; call and text read it, so neither works before that
     * assignment.
     */
    private AppHost host;

    @After
    public void stop() {
        // Runs even when a test fails midway, so a started gateway is always stopped.
        gateway.stop();
    }

    /** Calls an action as the page would and returns the one reply it got within the given time. */
    private Bridge.Reply call(Bridge page, String service, String action, Object... args) throws Exception {
        // exec only queues the action and hands back its callback id; no reply exists until the
        // host has run.
        String id = page.exec(service, action, args);
        // A fixed run gives the plugin time to answer; a reply arriving later is not seen, and the
        // size check below then fails.
        host.run(300);
        List<Bridge.Reply> replies = page.replies(id);
        // Exactly one reply is required, so an action answering twice or not at all fails here,
        // with the service, action and replies in the message.
        assertEquals(service + "." + action + ": " + replies, 1, replies.size());
        return replies.get(0);
    }

    /**
     * Values are compared as text: an expected 2.0 matches a reply value of 2.0 but not 2, and an
     * expected JSON string matches a JSONObject reply by its printed form.
     */
    private static void assertReply(boolean ok, Object value, Bridge.Reply reply) {
        assertEquals(reply.toString(), ok, reply.ok);
        assertEquals(reply.toString(), String.valueOf(value), String.valueOf(reply.value));
    }

    private String text(int id) {
        // Reads from whatever activity is on top now, so after a transition it finds the new
        // screen's views, such as the modal's action button.
        return ((TextView) host.top.findViewById(id)).getText().toString();
    }

    @Test
    public void headerMenuAndPages() throws Exception {
        gateway.setPolicy(false, false, false, 86400).start(); // no password kept: a re-login asks for it
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        AppViewActivity view = (AppViewActivity) host.top;
        Bridge page = new Bridge(view);

        // The header: a title and a back button whose taps come back to the page.
        String header = page.exec("AWHeaderBar", "setHeader",
                new JSONObject("{title:'Orders',backButtonVisible:true,callback:true,retain:true}"));
        // setHeader is sent with exec, not call, because with callback set its id stays open for
        // the back-button taps read later.
        host.run(200);
        assertEquals("Orders", text(R.id.page_title));
        // The expected text depends on getHeader returning the keys in the order they were set.
        assertReply(true, "{\"title\":\"Orders\",\"backButtonVisible\":true,\"callback\":true,\"retain\":true}",
                call(page, "AWHeaderBar", "getHeader"));
        host.click(R.id.leftButtonOne).run(200);
        Bridge.Reply tap = page.replies(header).get(0);
        // The tap is the first reply on the setHeader id and has keep set, so later taps can
        // answer the same callback.
        assertTrue(tap.toString(), tap.ok && tap.keep);
        assertReply(true, "OK", call(page, "AWBackButton", "backButtonTap"));
        // backButtonTap answers its own call, and the header callback still holding one reply
        // shows it sent nothing there.
        assertEquals(1, page.replies(header).size());
        // An unknown action yields an error reply rather than silence, which is what call needs.
        assertReply(false, "Method not found", call(page, "AWBackButton", "forward"));

        String buttons = page.exec("AWHeaderBar", "setHeaderButtons",
                new JSONArray("[{button:2,function:'text',text:'Save'}]"));
        host.run(200);
        assertEquals("Save", text(R.id.rightTextButton));
        host.click(R.id.rightTextButton).run(200);
        host.click(R.id.rightTextButton).run(200);
        List<Bridge.Reply> taps = page.replies(buttons);
        // Two clicks give two replies on one id; each carries the button number, which prints as
        // 2.0.
        assertEquals(taps.toString(), 2, taps.size());
        assertReply(true, 2.0, taps.get(1));
        // Without its array argument the action answers an error instead of throwing.
        assertReply(false, "Array of buttons not provided correctly.", call(page, "AWHeaderBar", "setHeaderButtons"));
        assertReply(true, "OK", call(page, "AWHeaderBar", "maskHeader", true));
        assertEquals(View.VISIBLE, host.top.findViewById(R.id.header_mask).getVisibility());

        // The side menu shows the pushed commands; a tap on one comes back to the page.
        assertReply(true, "OK", call(page, "AWMenu", "push", new JSONArray("[{title:'New order',action:'new'}]")));
        // receive stays open so that a later tap on a menu command answers on this id.
        String menu = page.exec("AWMenu", "receive");
        page.exec("AWMenu", "showMenu");
        host.run(500);
        DrawerLayout drawer = host.top.findViewById(R.id.drawer_layout);
        // The drawer opens by animation that host.run does not finish alone; this loop polls for
        // up to two seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 2000; !drawer.isDrawerOpen(GravityCompat.START) && System.currentTimeMillis() < end; ) {
            host.run(50);
            drawer.computeScroll(); // the host's part: a frame drawn moves the drawer on
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The pushed command becomes the first child of the commands list.
        TextView command = (TextView) ((ViewGroup) host.top.findViewById(R.id.side_nav_app_commands)).getChildAt(0);
        assertEquals("New order", command.getText().toString());
        command.performClick();
        host.run(200);
        // The reply carries the command's action, not its title.
        assertReply(true, "new", page.replies(menu).get(0));

        // Pages: the page URL, the modal app page with its action button, the external page, a video.
        assertReply(true, "OK", call(page, "AWPage", "setPageUrl", "second.html"));
        // The web view is the container's first child; its shadow records the last URL loaded,
        // here the relative name exactly as passed.
        WebView shown = (WebView) ((ViewGroup) Apps.webView(host)).getChildAt(0);
        assertEquals("second.html", shadowOf(shown).getLastLoadedUrl());
        assertReply(false, "No URL provided", call(page, "AWPage", "setPageUrl"));
        // From the main view this action is refused; the same action from the modal page below
        // succeeds.
        assertReply(false, "setModalAppWebViewActionCallback can only be used in main app view",
                call(page, "AWPage", "setModalAppWebViewActionCallback", "Save"));

        page.exec("AWPage", "showModalAppWebView", "index.html", "Details", "Back");
        host.run(1000);
        assertTrue(host.screen(), host.top instanceof ModalAppWebviewActivity);
        Bridge modal = new Bridge(host.top);
        // Inside the modal page, header actions are refused and no app name is known.
        assertReply(false, "getHeader can only be used in main app view", call(modal, "AWHeaderBar", "getHeader"));
        assertReply(false, "No app name", call(modal, "AWAppManager", "getAppName"));
        String action = modal.exec("AWPage", "setModalAppWebViewActionCallback", "Done");
        host.run(200);
        assertEquals("Done", text(R.id.modal_action_button));
        host.click(R.id.modal_action_button).run(200);
        host.click(R.id.modal_action_button).run(200);
        // Each tap of the action button answers the same callback again.
        assertEquals(2, modal.replies(action).size());
        // A re-login started from the modal page answers the modal page.
        String relogin = modal.exec("AWAuth", "authobject", true);
        host.run(1000);
        // With no password kept, the forced refresh shows the sign-in screen; once signed in, the
        // modal page returns to the top and its bridge receives the reply.
        assertTrue(host.screen(), host.top instanceof LoginActivity);
        host.type(R.id.login_password, "secret").click(R.id.login_button).run(4000);
        assertTrue(host.screen(), host.top instanceof ModalAppWebviewActivity);
        assertTrue(modal.replies(relogin).get(0).ok);
        // Kept before closing so the container can be checked after the modal activity is gone.
        ViewGroup modalContainer = host.top.findViewById(R.id.webview_container);
        assertReply(true, "OK", call(modal, "AWPage", "closeModalAppWebView"));
        host.run(500);
        assertTrue(host.screen(), host.top == view);
        // Closing detaches the modal's web view from its container.
        assertEquals(0, modalContainer.getChildCount());

        // Given only one argument, the action answers this error; the full four-argument call
        // follows.
        assertReply(false, "No URL provided", call(page, "AWPage", "showModalExternalWebView", "https://example.com/"));
        page.exec("AWPage", "showModalExternalWebView", "https://example.com/", "Example", "Close", new JSONObject("{headers:{a:'b'}}"));
        // This action is checked through the next intent the app view started, not a reply; the
        // headers option arrives as a JSON string extra.
        Intent external = shadowOf(view).getNextStartedActivity();
        assertEquals(ModalExternalWebviewActivity.class.getName(), external.getComponent().getClassName());
        assertEquals("{\"a\":\"b\"}", external.getStringExtra("headers"));
        assertReply(true, "OK", call(page, "AWPage", "video", "movie.mp4"));
        Intent video = shadowOf(view).getNextStartedActivity();
        assertEquals(Html5Video.class.getName(), video.getComponent().getClassName());
        // video starts the player activity with the passed URL as its extra.
        assertEquals("movie.mp4", video.getStringExtra("url"));
    }

    @Test
    public void appLifecycleComponentsAndDeepLinks() throws Exception {
        // This test needs its own apps, so the shared gateway is replaced by one serving a temp
        // folder: an app and a component whose component.properties supplies what list reports.
        gateway = new GatewayServer(0, Files.createTempDirectory("apps")).addUser("alice", "secret")
                .addApp("hello", "Hello", "1.0.0", "app", Map.of("index.html", "<html>Hello</html>".getBytes()))
                .addApp("widget", "Widget", "1.0.0", "component", Map.of("index.html", "<html>Widget</html>".getBytes(),
                        "component.properties", "kind = picker\n".getBytes())).start();
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        AppViewActivity view = (AppViewActivity) host.top;
        Bridge page = new Bridge(view);

        assertReply(true, "hello", call(page, "AWAppManager", "getAppName"));
        assertReply(true, "1.0.0", call(page, "AWAppManager", "getAppVersion"));
        assertReply(true, true, call(page, "AWAppManager", "isFirstRun"));
        assertReply(true, "OK", call(page, "AWAppManager", "setAppHasRun"));
        assertReply(true, false, call(page, "AWAppManager", "shouldClearCache"));
        assertReply(true, "OK", call(page, "AWAppManager", "resetShouldClearCache"));

        // Components: listed with their properties, checked, opened; the child's close answers the opener.
        assertReply(true, "[{\"name\":\"widget\",\"properties\":{\"kind\":\"picker\"}}]", call(page, "AWComponent", "list"));
        assertReply(true, 1.0, call(page, "AWComponent", "check", "widget"));
        // check answers 1.0 for an available component and 0.0 when the app is asked for as a
        // component.
        assertReply(true, 0.0, call(page, "AWComponent", "check", "hello", "component"));
        assertReply(false, "App or component name must be supplied", call(page, "AWComponent", "check"));
        assertReply(false, "Component not available", call(page, "AWComponent", "open", "nothing"));
        assertReply(false, "Close component called on application.", call(page, "AWComponent", "close"));
        // Left open: the opener's reply comes only when the child component closes.
        String opened = page.exec("AWComponent", "open", "widget", "q=1");
        host.run(1500);
        // The component runs in a second AppViewActivity, not the first one.
        assertTrue(host.screen(), host.top instanceof AppViewActivity && host.top != view);
        assertEquals("widget", ((AppViewActivity) host.top).getAppName());
        Bridge child = new Bridge(Apps.pageLoaded(host).top);
        assertReply(true, "OK", call(child, "AWComponent", "close", new JSONObject("{picked:1}")));
        host.run(1500);
        assertTrue(host.screen(), host.top == view);
        // The object passed to close becomes the reply to the opener's open call, once the child
        // has finished and the first view is back on top.
        assertReply(true, "{\"picked\":1}", page.replies(opened).get(0));

        // Deep links: the launch URL and data that a link brings, and the listener that hears of them.
        assertReply(false, "No launch url", call(page, "AWLauncher", "getLaunchURL"));
        // registerListener stays open; each deep link handled afterwards answers it with keep set.
        String links = page.exec("AWLauncher", "registerListener");
        Robolectric.buildActivity(CustomURIHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("weldero://open?launchUrl=orders%2F42&data=abc"))).create();
        host.run(300);
        Bridge.Reply link = page.replies(links).get(0);
        assertTrue(link.keep);
        assertReply(true, "orders/42", link);
        assertReply(true, "orders/42", call(page, "AWLauncher", "getLaunchURL"));
        assertReply(true, "abc", call(page, "AWLauncher", "getLaunchData"));
        assertReply(true, "OK", call(page, "AWLauncher", "clearLaunchData"));
        // clearLaunchData removes the data, so getLaunchData now answers an error.
        assertReply(false, "No launch data", call(page, "AWLauncher", "getLaunchData"));
        Robolectric.buildActivity(CustomURIHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("weldero://open?launchUrl=sale%2F50%25"))).create();
        host.run(300);
        assertReply(true, "sale/50%", call(page, "AWLauncher", "getLaunchURL"));
        assertReply(true, "OK", call(page, "AWLauncher", "clearLaunchURL"));
        assertReply(true, "weldero", call(page, "AWLauncher", "getCustomScheme"));

        // A shake, given to the accelerometer's listener, reaches the page each time until shake is disabled.
        SensorManager sensors = (SensorManager) view.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow sensor manager is given an accelerometer before enableShake is sent.
        shadowOf(sensors).addSensor(accelerometer);
        String shakes = page.exec("AWShake", "enableShake");
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {40f, 0f, 0f}).build();
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(shake);
            // The run between events spaces the two shakes, and each must produce its own reply.
            host.run(700);
        }
        assertEquals(2, page.replies(shakes).size());
        page.exec("AWShake", "disableShake");
        // disableShake must unregister its sensor listener, which leaves the listener list empty.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        page.exec("AWAppManager", "closeActiveApp");
        host.run(300);
        // closeActiveApp finishes the app view.
        assertTrue(view.isFinishing());
    }

    @Test
    public void identityCacheAndSecureStore() throws Exception {
        gateway.setPolicy(false, false, false, 86400).start();
        host = Apps.openApp(gateway, "alice", "secret", "hello");
        Bridge page = new Bridge(host.top);

        // Auth: the gateway, the session's token, a forced re-login, the OTDS ticket.
        // A page's calls made at once each get their own answer.
        String authenticate = page.exec("AWAuth", "authenticate");
        String online = page.exec("AWAuth", "online");
        String gatewayUrl = page.exec("AWAuth", "gateway");
        // All three actions are queued before any run, so their replies can be told apart only by
        // id.
        host.run(500);
        assertReply(true, true, page.replies(online).get(0));
        assertReply(true, gateway.getUrl(), page.replies(gatewayUrl).get(0));
        // The session sits under authData; its token is kept to compare with the one issued after
        // the re-login.
        JSONObject auth = ((JSONObject) page.replies(authenticate).get(0).value).getJSONObject("authData");
        assertEquals(gateway.getUrl(), auth.getString("gatewayUrl"));
        String token = auth.getString("otagtoken");
        String ticket = (String) call(page, "AWAuth", "otdsssoticket").value;
        assertEquals(auth.getString("otdsticket"), ticket);
        // A forced refresh: with no password kept (the gateway's policy), the sign-in screen asks for it again.
        LOG.setLogLevel(LOG.WARN); // Cordova then logs a second answer to a callback
        String relogin = page.exec("AWAuth", "authobject", true);
        host.run(1000);
        assertTrue(host.screen(), host.top instanceof LoginActivity);
        host.type(R.id.login_password, "secret").click(R.id.login_button).run(4000);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        List<Bridge.Reply> relogged = page.replies(relogin);
        // Besides the count, the logs are searched for a second answer to this id.
        assertEquals(relogged.toString(), 1, relogged.size());
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) // the sign-in's result is answered once, not twice
            assertFalse(log.msg, log.msg.contains("second callback for ID: " + relogin + "\n"));
        String renewed = ((JSONObject) relogged.get(0).value).getJSONObject("authData").getString("otagtoken");
        // The re-login must issue a new token, and the renewed one is what the downloads below
        // send.
        assertFalse(token.equals(renewed));
        assertReply(true, false, call(page, "AWAnonymous", "isAnonymousMode"));
        assertReply(true, "", call(page, "AWAnonymous", "getAnonymousUrl"));

        // The secure store keeps a file that the page has it fetch from the gateway with the session's token.
        String store = page.exec("AWSecureStorage", "store", gateway.getUrl() + "/hello/icon.png", "hello.png", false, "dl1",
                new JSONObject().put("otagtoken", renewed));
        host.run(1500);
        List<Bridge.Reply> stored = page.replies(store);
        Bridge.Reply entry = stored.get(stored.size() - 1);
        // store may reply more than once while downloading; only the last reply is checked, and it
        // must succeed and close the callback.
        assertTrue(entry.toString(), entry.ok && !entry.keep);
        String exists = page.exec("AWSecureStorage", "fileExistsAtPath", "hello.png");
        String retrieve = page.exec("AWSecureStorage", "retrieve", "hello.png");
        host.run(300);
        assertReply(true, true, page.replies(exists).get(0));
        JSONObject file = (JSONObject) page.replies(retrieve).get(0).value;
        // The path is relative to the store with a leading slash; nativeURL is a file URI whose
        // path is read to compare bytes with the source file.
        assertEquals("/hello.png", file.getString("path"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway/sample-apps/hello/icon.png")),
                Files.readAllBytes(Paths.get(Uri.parse(file.getString("nativeURL")).getPath())));
        assertReply(true, "OK", call(page, "AWSecureStorage", "removeFile", "hello.png"));
        assertReply(true, false, call(page, "AWSecureStorage", "fileExistsAtPath", "hello.png"));
        // Removing a file that is already gone answers an error.
        assertReply(false, "Attempt to delete non-file.", call(page, "AWSecureStorage", "removeFile", "hello.png"));
        // a path with a leading slash keeps its folders
        Files.createDirectories(Paths.get(Uri.parse(file.getString("nativeURL")).getPath()).resolveSibling("docs"));
        page.exec("AWSecureStorage", "store", gateway.getUrl() + "/hello/icon.png", "/docs/hello.png", false, "dl3",
                new JSONObject().put("otagtoken", renewed));
        host.run(1500);
        assertReply(true, true, call(page, "AWSecureStorage", "fileExistsAtPath", "/docs/hello.png"));
        // The same URL stored under a name that climbs with .. and with no token answers this
        // error.
        assertReply(false, "Unable to download file.", call(page, "AWSecureStorage", "store",
                gateway.getUrl() + "/hello/icon.png", "../../escape.png", false, "dl2", new JSONObject()));

        // The cache keeps its value across a restart of the app view.
        assertReply(true, "{}", call(page, "AWCache", "getAllCacheData"));
        assertReply(true, "OK", call(page, "AWCache", "setAllCacheData", "{\"n\":1}"));
        Bridge.Reply missing = call(page, "AWCache", "setAllCacheData");
        // Only ok is checked here, not the error text.
        assertFalse(missing.toString(), missing.ok);
        page.exec("AWAppManager", "closeActiveApp");
        host.run(1000);
        // The old bridge belongs to the finished view, so a new one is made on the reopened app.
        page = new Bridge(Apps.open(host, "hello").top);
        // The value set before closing is still there after the app view restarts.
        assertReply(true, "{\"n\":1}", call(page, "AWCache", "getAllCacheData"));
        assertReply(true, "OK", call(page, "AWCache", "clearAllCacheData"));
        assertReply(true, "{}", call(page, "AWCache", "getAllCacheData"));
    }
}
