/*
 * Covers deleting from an app's notification list and from the feed. In the list it checks the
 * delete button of the "New" header, which removes only that section, and "clear all". In the feed
 * it checks a swipe delete of one row inside an opened app group, then of the whole group. Each
 * step is checked against the shared store AWContainerApp.mNotificationsData and against the
 * views. Counts carry over from step to step: 3 stored, then 2 after the header delete, 0 after
 * clear all, 2 new, then 1, then 0.
 */
package com.weldero.mobile.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.weldero.gateway.GatewayServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.AppRunner;
import com.weldero.mobile.android.Apps;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppNotificationsActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The section delete and clear all, the swipe deletes of a notification and of an app's group. */
@RunWith(AppRunner.class)
public class ListsTest {
    private final GatewayServer gateway = new GatewayServer(0, Paths.get("stubs/gateway/sample-apps")).addUser("alice", "secret");

    @After
    public void stop() {
        gateway.stop();
    }

    @Test
    public void sectionDeleteClearAllAndSwipeDeletes() throws Exception {
        // Apps.open leaves "hello" open, so the side navigation can reach its own notification
        // list.
        AppHost host = Apps.open(Apps.install(Apps.signIn(gateway.start(), "alice", "secret"), "hello"), "hello");
        gateway.addNotification("alice", "hello", "Alpha", "a");
        gateway.addNotification("alice", "hello", "Bravo", "b");
        Notify.poll(host);
        host.click(R.id.side_nav_notifications).run(800); // opening the list marks them read
        host.click(R.id.notifications_cancel_button).run(800);
        // Added after the first list was read, so "Charlie" is the only unread entry and goes
        // under "New".
        long charlie = gateway.addNotification("alice", "hello", "Charlie", "c");
        Notify.poll(host);

        host.click(R.id.side_nav_notifications).run(800);
        assertTrue(host.top instanceof AppNotificationsActivity);
        // Waits until the gateway holds two acknowledgements, the count reached after the list has
        // been opened twice.
        Notify.until(host, () -> gateway.getAcknowledgements().size() == 2);
        assertEquals(2, gateway.getAcknowledgements().size());
        String list = host.screen();
        assertTrue(list, list.matches("(?s).*New\n.*Charlie\n.*Today\n.*"));
        // findViewById returns the first match in view order, which is the "New" header. Only its
        // section, "Charlie", is deleted, so 3 entries become 2.
        host.top.findViewById(R.id.app_notification_header_delete_button).performClick(); // the first header: New
        host.run(300);
        assertNull(AWContainerApp.mNotificationsData.get(charlie));
        assertEquals(2, AWContainerApp.mNotificationsData.size());
        assertFalse(host.screen(), host.screen().contains("Charlie"));
        // Clear all empties the store but leaves the list activity open, and the "Today" header
        // goes with the rows.
        host.click(R.id.notifications_clear_all_button).run(300);
        assertTrue(AWContainerApp.mNotificationsData.isEmpty());
        assertTrue(host.top instanceof AppNotificationsActivity);
        assertFalse(host.screen(), host.screen().contains("Today"));
        host.click(R.id.notifications_cancel_button).run(800);

        gateway.addNotification("alice", "hello", "Delta", "d");
        long echo = gateway.addNotification("alice", "hello", "Echo", "e"); // the newest: the group's first row
        Notify.poll(host);
        host.click(R.id.side_nav_activity).run(1000);
        assertTrue(host.screen(), host.top instanceof NotificationsActivity);
        View feed = host.top.findViewById(R.id.activity_list);
        // A dx of 0 makes the swipe helper send only down and up, a tap that expands the group.
        Notify.swipe(feed.findViewWithTag("hello").findViewById(R.id.lib_item_base), 0); // opens the group
        host.run(500);
        // Feed rows of single notifications are tagged with their sequence number as a string.
        // Group rows are tagged with the app's name.
        View row = feed.findViewWithTag(Long.toString(echo));
        Notify.swipe(row.findViewById(R.id.lib_item_base), -150);
        row.findViewById(R.id.activity_action).performClick();
        host.run(500);
        // Echo is gone from the store and the feed, so only Delta is left, 1 entry.
        assertNull(AWContainerApp.mNotificationsData.get(echo));
        assertEquals(1, AWContainerApp.mNotificationsData.size());
        assertNull(feed.findViewWithTag(Long.toString(echo)));
        View group = feed.findViewWithTag("hello");
        // The same swipe and action on the group row removes all of the app's remaining entries,
        // so the store ends empty and the group row disappears.
        Notify.swipe(group.findViewById(R.id.lib_item_base), -150);
        group.findViewById(R.id.activity_action).performClick();
        host.run(500);
        assertTrue(AWContainerApp.mNotificationsData.isEmpty());
        assertNull(feed.findViewWithTag("hello"));
    }
}
