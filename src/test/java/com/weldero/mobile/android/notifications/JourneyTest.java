/*
 * Follows one user from sign-in with two apps installed through the notification features in
 * order. It covers the grouped feed, a push while in the background that lands in the tray, and
 * the tap that opens the target app and marks the entry read. Then come the app's sectioned list,
 * the gateway acknowledgement, and a swipe delete. Last, client notifications scheduled from the
 * page go through the alarm manager. Each step depends on the store left by the one before, for
 * example the count of 3 after the delete.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.Bridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppNotificationsActivity;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** As a new user: sign in with two apps installed, the feed, a push in the background, its tray entry opening its
 *  app, the app's own list with its sections, a delete and the acknowledgement the gateway gets. */
@RunWith(AppRunner.class)
public class JourneyTest {
    /**
     * Built at field init and started inside the test. The teardown can therefore stop it without
     * a null check.
     */
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void feedPushTrayAndAppList() throws Exception {
        AppHost host = Apps.install(Apps.install(Apps.signIn(gateway.start(), "alice", "secret"), "hello"), "notes");
        // Two notifications for "hello" and one for "notes". The feed groups them per app as a
        // name, a count and the newest title, so the regex expects "Hello", "2", "Order delivered"
        // and then "Notes", "1", "Note shared". The (?s) flag lets ".*" cross line breaks.
        gateway.addNotification("alice", "hello", "Order shipped", "On its way");
        gateway.addNotification("alice", "notes", "Note shared", "Bob shared a note");
        gateway.addNotification("alice", "hello", "Order delivered", "Left at the door");
        Notify.poll(host);

        host.click(R.id.side_nav_activity).run(1000);
        String feed = host.screen();
        assertTrue(feed, host.top instanceof NotificationsActivity);
        assertTrue(feed, feed.matches("(?s).*Hello\n2\nOrder delivered\n.*Notes\n1\nNote shared\n.*"));

        // Going to the background first makes the push land in the tray instead of being handed to
        // an open page.
        host.background();
        long paid = gateway.addNotification("alice", "hello", "Payment received", "Thank you");
        Notify.pushFull("hello", paid, "Payment received", "Thank you");
        Notify.until(host, () -> Notify.tray().size() > 0);
        // Exactly one tray entry: the three notifications loaded by the earlier poll never reached
        // the tray.
        assertEquals(1, Notify.tray().size());
        Notification tray = Notify.tray().getAllNotifications().get(0);
        assertEquals("Payment received", shadowOf(tray).getContentTitle());

        // Replays the tray entry's saved content intent, as a tap on it would do.
        host.start(shadowOf(tray.contentIntent).getSavedIntent()).run(1500);
        assertTrue(host.screen(), host.top instanceof AppViewActivity);
        assertEquals("hello", ((AppViewActivity) host.top).getAppName());
        Apps.pageLoaded(host);
        // The entry counts as read only after the page has loaded, which is why pageLoaded runs
        // first.
        assertTrue(AWContainerApp.mNotificationsData.get(paid).read);

        host.click(R.id.side_nav_notifications).run(1000);
        String list = host.screen();
        assertTrue(list, host.top instanceof AppNotificationsActivity);
        // The two older unread orders sit under "New" in either order, since both alternations
        // allow either title. The one just opened sits under "Today".
        assertTrue(list, list.matches("(?s).*New\n.*Order (shipped|delivered)\n.*Order (shipped|delivered)\n.*Today\n.*Payment received\n.*"));
        // The acknowledgement is sent off the main thread, so the looper is run until the gateway
        // has one.
        Notify.until(host, () -> !gateway.getAcknowledgements().isEmpty());
        assertEquals("hello", gateway.getAcknowledgements().get(0).get("appName"));

        android.view.View row = Notify.rowWith(host.top.findViewById(R.id.notifications_list_view), R.id.app_notification_title, "Order shipped");
        // A 150 px swipe to the left over the row's touchable part uncovers its delete button,
        // which is clicked next.
        Notify.swipe(row.findViewById(R.id.app_notification_touchable_view), -150);
        row.findViewById(R.id.app_notification_delete).performClick();
        host.run(500);
        assertTrue(host.screen(), !host.screen().contains("Order shipped"));
        // There were four stored entries, and after deleting "Order shipped" three remain.
        assertEquals(3, AWContainerApp.mNotificationsData.size());

        // back in the app, its page subscribes to a topic and schedules a notification, which fires in the background
        host.click(R.id.notifications_cancel_button).run(800);
        Bridge bridge = new Bridge(host.top);
        bridge.exec("AWNotificationManager", "registerForTopic", "orders");
        // Each exec returns a callback id for reading the reply later. The arguments are an id, a
        // title, a text and a delay of 5 or 10 (WebAppApiTest reads 5 as about 5000 ms).
        String cb = bridge.exec("AWNotificationManager", "createClientNotification", "r1", "Reminder", "Pay the invoice", 5);
        String cb2 = bridge.exec("AWNotificationManager", "createClientNotification", "r2", "Reminder", "Book the flight", 10);
        host.run(300);
        assertTrue(bridge.replies(cb).get(0).ok && bridge.replies(cb2).get(0).ok);
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // One alarm for each client notification scheduled above.
        assertEquals(2, alarms.getScheduledAlarms().size());
        host.background();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarm.operation.send(); // the alarms going off: the host's part
        host.run(300);
        List<String> texts = Notify.tray().getAllNotifications().stream().map(n -> String.valueOf(shadowOf(n).getContentText())).collect(Collectors.toList());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pay the invoice", "Book the flight")));
        // The tray entry's id is the hash of the client id "r1", so the reminder is fetched by
        // that number.
        Notification reminder = Notify.tray().getNotification("r1".hashCode());
        assertEquals("Reminder", shadowOf(reminder).getContentTitle());
        assertEquals("Pay the invoice", shadowOf(reminder).getContentText());
    }
}
