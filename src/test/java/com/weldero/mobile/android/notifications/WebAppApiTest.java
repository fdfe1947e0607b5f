/*
 * Opens "hello" by tapping its notification in the feed, then drives the AWNotificationManager
 * plugin through a bridge to the app's page. It checks the opening notification, the stored push
 * messages, and foreground and silent push delivery. It also checks the open listener and removal
 * by number. The topic calls must show in Firebase's operation queue, and client notifications are
 * created, removed and cancelled through the alarm manager. Replies are read by callback id
 * through the helper "one".
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** With foreground and silent pushes, a notification's tap and client notifications: the web-app API
 *  AWNotificationManager, called from the page of an app opened from the feed. */
@RunWith(AppRunner.class)
public class WebAppApiTest {
    /**
     * The plugin name passed to every bridge call.
     */
    private static final String P = "AWNotificationManager";
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    /**
     * Runs the looper 300 ms, then requires exactly one reply for the callback. If there are none
     * or several, the assertion fails and shows the list.
     */
    private static Bridge.Reply one(Bridge bridge, AppHost host, String callbackId) throws Exception {
        host.run(300);
        List<Bridge.Reply> r = bridge.replies(callbackId);
        assertEquals(r.toString(), 1, r.size());
        return r.get(0);
    }

    @Test
    public void allActionsFromTheAppsPage() throws Exception {
        AppHost host = Apps.install(Apps.signIn(gateway.start(), "alice", "secret"), "hello");
        long s1 = gateway.addNotification("alice", "hello", "Welcome", "Read me");
        Notify.poll(host);
        // the feed, its group opened, its notification tapped: the app opens with it
        host.click(R.id.side_nav_activity).run(1000);
        // The first tap expands the app's group, and the second taps the notification row tagged
        // with s1, which opens the app.
        Notify.swipe(host.top.findViewById(R.id.activity_list).findViewWithTag("hello").findViewById(R.id.lib_item_base), 0);
        host.run(500);
        Notify.swipe(host.top.findViewById(R.id.activity_list).findViewWithTag(Long.toString(s1)).findViewById(R.id.lib_item_base), 0);
        host.run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        Apps.pageLoaded(host);
        assertTrue(AWContainerApp.mNotificationsData.get(s1).read);
        Bridge bridge = new Bridge(host.top);

        // The first call returns the notification that opened the app. The same call without the
        // flag then answers with the plain message checked below.
        JSONObject opening = (JSONObject) one(bridge, host, bridge.exec(P, "getOpeningNotification", true)).value;
        assertEquals(Long.toString(s1), opening.getString("seqno"));
        assertEquals("Welcome", opening.getString("title"));
        Bridge.Reply none = one(bridge, host, bridge.exec(P, "getOpeningNotification"));
        assertEquals("App was not opened by notification.", none.value);
        // The stored push messages come back as a JSON array of their texts, here only "Read me".
        assertEquals("[\"Read me\"]", one(bridge, host, bridge.exec(P, "getPushNotifications")).value.toString());

        // in the foreground: the open web app gets it, it is stored read, acknowledged, and no tray entry shows
        String pushes = bridge.exec(P, "enablePushNotifications", true);
        long s2 = gateway.addNotification("alice", "hello", "Update", "New version");
        Notify.pushFull("hello", s2, "Update", "New version");
        Bridge.Reply got = one(bridge, host, pushes);
        assertTrue(got.keep);
        assertEquals("Update", ((JSONObject) got.value).getString("title"));
        assertTrue(AWContainerApp.mNotificationsData.get(s2).read);
        Notify.until(host, () -> !gateway.getAcknowledgements().isEmpty());
        assertEquals("hello", gateway.getAcknowledgements().get(0).get("appName"));
        // A silent push, number 90, that the gateway never issued, still reaches the page through
        // the kept callback.
        Notify.push("aw_target_app", "hello", "seqNo", "90", "message", "silent ping");
        assertEquals("silent ping", ((JSONObject) one(bridge, host, pushes).value).getString("message"));
        // Neither foreground push put anything in the tray.
        assertEquals(0, Notify.tray().size());
        one(bridge, host, bridge.exec(P, "disablePushNotifications"));
        Notify.push("aw_target_app", "hello", "seqNo", "91", "message", "unheard");
        host.run(300);
        // After disabling, push 91 gets no reply on the kept callback.
        assertTrue(bridge.replies(pushes).isEmpty());

        // a tap on the notification in the app's own list hands it to the running app's open listener
        String listener = bridge.exec(P, "openListener");
        host.click(R.id.side_nav_notifications).run(800);
        Notify.swipe(Notify.rowWith(host.top.findViewById(R.id.notifications_list_view), R.id.app_notification_title, "Update")
                .findViewById(R.id.app_notification_touchable_view), 0);
        host.run(800);
        assertEquals("New version", one(bridge, host, listener).value);

        assertTrue(one(bridge, host, bridge.exec(P, "removeNotification", Long.toString(s2))).ok);
        assertNull(AWContainerApp.mNotificationsData.get(s2));
        // Without a sequence number the removal is refused.
        assertFalse(one(bridge, host, bridge.exec(P, "removeNotification")).ok);

        assertTrue(one(bridge, host, bridge.exec(P, "registerForTopic", "news")).ok);
        assertTrue(one(bridge, host, bridge.exec(P, "unregisterFromTopic", "news")).ok);
        host.run(1000);
        SharedPreferences firebase = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0);
        // Firebase's own queue of topic operations, which it then syncs with its server
        assertEquals("S!news,U!news,", firebase.getString("topic_operation_queue", ""));

        // scheduled, removed (the alarm then shows nothing), and all removed (the alarm is cancelled)
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        assertTrue(one(bridge, host, bridge.exec(P, "createClientNotification", "n7", "Reminder", "Stand-up", 5)).ok);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The delay of 5 maps to a trigger time about 5000 ms from now, with a 2000 ms tolerance.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 5000) < 2000);
        assertTrue(one(bridge, host, bridge.exec(P, "removeClientNotification", "n7")).ok);
        host.background();
        // The alarm still goes off after the removal but shows nothing, so the tray stays empty.
        alarm.operation.send();
        host.run(300);
        assertEquals(0, Notify.tray().size());
        // An empty title is refused, so n8 is created only by the next call.
        assertFalse(one(bridge, host, bridge.exec(P, "createClientNotification", "n8", "", "Empty title", 5)).ok);
        assertTrue(one(bridge, host, bridge.exec(P, "createClientNotification", "n8", "Later", "Lunch", 60)).ok);
        assertTrue(one(bridge, host, bridge.exec(P, "removeAllClientNotifications")).ok);
        // Removing all client notifications cancels the pending n8 alarm, leaving none scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
